/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services: an audio player and an audio cache. onStart loads the playlist and
 * track, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them. Each service connection callback re-syncs the screen once
 * its service arrives, and the receivers keep the seek bar, play/pause buttons, status line and
 * menus in step with service broadcasts. Broadcasts are acted on only when their URL or playlist
 * matches the track shown, identified by trackIndex in playlist. The shared player-type value 2 is
 * used in every intent and check, so this screen ignores players of other types.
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

import com.mivorio.dev430593.app476307.AudioService.PlaybackState;
import com.mivorio.dev430593.app476307.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Holds no playback state of its own beyond the shown trackIndex and a cached seek position; the
 * audio service owns playback and the cache service owns per-URL status and saved progress, and
 * every refresh reads them back.
 */
public class Podcast21647_Episode extends MivorioActivity {

    /**
     * Gates the download-related context items and, in onPrepareOptionsMenu, the download, cancel
     * and delete options; it is static, so one value is shared by every instance of this screen.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reports the same title resource used for the toolbar in onCreate.
        return getString(R.string.Podcast21647_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts at -1 meaning unresolved; onCreate fills it once, and loadTrack uses it to name the
     * podcast in its analytics event.
     */
    int podcastId = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, -1 when none. loadTrack sets it only after
     * finding an item, and onSaveInstanceState stores it under "Track" so a recreated screen
     * reopens the same episode.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Read from preferences on every onStart. startPlayback only consults it for remote items not
     * yet in the cache: STREAM plays them directly, any other value starts a background download
     * instead.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set only once onServiceConnected gets a non-null service; audioBindRequested is set before
     * bindService so a second onStart while the bind is pending does not bind again. onStop clears
     * both.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * Same pattern as the audio pair: cacheBindRequested guards against double binding while the
     * connection is pending, and onStop resets both so the next onStart binds again.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Flipped by the blinker's runnable on each tick to alternate the current-time text between
     * visible and invisible.
     */
    private boolean blinkVisible;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on the activity's thread, so the delayed runnable posted after a deletion updates
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Used until applyTintColor settles on a colour; if the theme lookup yields nothing, this
     * starting value is what gets applied.
     */
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * Kept as single instances so updateControlButtons can point the shared buttons view at
     * whichever one matches the current play state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the key "material" to the shared helper; the result decides
        // whether the parent screen counts as reachable.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Returns true if part of a detail activity */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
        // finish runs before the base handling, so the screen closes even if the base class would
        // otherwise keep it.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast21647_activity_title);

        // The stub is filled with the episode controls layout; with NO_ID the inflated root keeps
        // its own id from that layout instead of taking one from the stub, so later lookups of the
        // controls by id reach the inflated view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons come from the freshly inflated controls; each is registered for a context
        // menu so a long press opens the menu built in onCreateContextMenu.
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

        // Resolved once per instance; -1 is the unresolved marker.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast21647");
        }

        // On recreation the saved index is restored, but the track is loaded here only if a
        // playlist is already held; otherwise onStart loads the playlist and then the track from
        // this index.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // Fallback to the launching intent's TRACK_INDEX when no saved index applies; the playlist
        // is refreshed from the manager before loading.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21647_PlaylistManager.getLoadedPlaylist();
                loadTrack(index);
            }
        }

        // Load ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this screen is in front, the volume keys adjust the music stream rather than the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyTintColor to take the colour from the toolbar theme.
        applyTintColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again when the base class signals a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the new intent makes later getIntent calls, such as the one in onStart, read
            // its extras rather than the old ones.
            setIntent(intent);
            Playlist loadedPlaylist = Podcast21647_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                // The held playlist is replaced only when the manager has one, so a missing
                // playlist does not wipe the current one.
                playlist = loadedPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without TRACK_INDEX leaves the shown episode unchanged.
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is taken from the manager only if none is held, so one set by onNewIntent
        // or the audio connection survives a restart.
        if (playlist == null) {
            playlist = Podcast21647_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // A known trackIndex wins over the intent, so a restart or recreation reopens the
            // episode last shown rather than the one the screen was launched with.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Re-read on every start so a change made in the preferences screen applies when returning
        // here.
        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // Binding with BIND_AUTO_CREATE creates the audio service if needed; the first real UI
            // sync happens in audioConnection once the binder arrives.
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is both started and bound: being started keeps it running after
            // onStop unbinds, so downloads can continue while this screen is stopped.
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast21647_cache.dat");
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls them, so each start/stop pair registers exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Returns early while audioService is null, so on a first start the real refresh is done
        // by the audio connection callback.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs before the unbind below, while cacheService still refers to the bound service.
        AudioCacheService.requestCacheSave(this, cacheService);

        // Only an established binding is unbound; both flags are reset so the next onStart binds
        // afresh.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregistering stops updates to views of a stopped screen; nulling the fields lets
        // onStart register fresh receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing seekBar also ends the once-a-second progressUpdater loop, which returns without
        // rescheduling when seekBar is null; the lazy getters find both views again later.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back under the same key in onCreate.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Finds the seek bar on first use and caches it in the field; callers then use the field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex; the broadcast handlers
     * require a non-empty matching URL, so such an episode matches no broadcast.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Without a bound cache service every URL reads as NONE.
     */
    private CacheStatus getCacheStatus(String url) {
        if (cacheService != null) {
            return cacheService.getStatus(url);
        }
        else {
            return CacheStatus.NONE;
        }
    }

    /**
     * Substitutes the caller's default only for NONE: with default PLAYING, a NONE status shows as
     * PLAYING while DOWNLOADED stays DOWNLOADED.
     */
    private CacheStatus resolveCacheStatus(String url, CacheStatus defaultStatus) {
        CacheStatus status = getCacheStatus(url);
        return (status == CacheStatus.NONE) ? defaultStatus : status;
    }

    /**
     * False when the cache service is not bound; otherwise true for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, ERROR or CANCELLED allow a new download.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) return false;
        CacheStatus status = cacheService.getStatus(url);
        return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
    }

    private boolean isDownloading(String url) {
        if (cacheService == null) return false;
        CacheStatus status = cacheService.getStatus(url);
        return (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Wider than isDownloading: also true while the URL waits in the queue, which is when the
     * cancel item is offered in menus.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) return false;
        CacheStatus status = cacheService.getStatus(url);
        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
    }

    /**
     * True when the service holds this playlist, whatever track or state it is in.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track, without consulting the
     * service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the service holds this playlist on the shown track; it does not check whether
     * audio is actually running.
     */
    private boolean isCurrentTrackPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Sets visibility of the download, cancel and delete options, counting changes in written so
     * the menu is invalidated only when something changed. The items are null until
     * onCreateOptionsMenu has run.
     */
    private void updateMenuItems() {
        boolean written = false;
        if (cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Only remote items not already available in the cache can be downloaded; this local
            // flag is combined with the status checks below.
            boolean canDownload = (item != null && item.isRemote() && !cacheService.isAvailable(url));

            if (downloadItem != null) {
                // Example: a remote, uncached episode with status QUEUED gives canDownload true
                // but canDownload(url) false, so the item is hidden.
                boolean enabled = canDownload && canDownload(url);
                if (downloadItem.isVisible() != enabled) {
                    downloadItem.setVisible(enabled);
                    written = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean enabled = canDownload && isDownloading(url);
                if (cancelDownloadItem.isVisible() != enabled) {
                    cancelDownloadItem.setVisible(enabled);
                    written = true;
                }
            }

            if (deleteItem != null) {
                // Delete depends only on the file being in the cache, even for a non-remote item.
                boolean enabled = cacheService.isAvailable(getCurrentUrl());
                if (deleteItem.isVisible() != enabled) {
                    deleteItem.setVisible(enabled);
                    written = true;
                }
            }
        }
        else {
            // Without the cache service or a playlist, every download-related option is hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                written = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                written = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                written = true;
            }
        }

        // Invalidation triggers onPrepareOptionsMenu, which recomputes these items again.
        if (written) {
            supportInvalidateOptionsMenu();
        }
    }

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            // Visible when the service plays this playlist but on another episode: with the
            // playlist's current index 4 and trackIndex 2 it shows; after going to track 4 it
            // hides.
            boolean newVisible = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateCacheStatus(String url) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(url));
        }
    }

    /**
     * STOPPED and READY blank the status line instead of showing a label; every other status shows
     * its own label.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            switch (status) {
                case STOPPED :
                case READY : {
                    statusText.setText("");
                    return;
                }
                default : {
                    statusText.setText(status.getLabel(this));
                }
            }
        }
    }

    /**
     * Returns 0 when the bar is not found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Only pauses when the service is on this playlist and this track; otherwise a pause from here
     * would stop another episode.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (!playing) return;
            if (cacheService != null) {
                // The cache status is marked PAUSED before the PAUSE action is sent to the
                // service.
                cacheService.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The intent is delivered with startService; if not yet bound, the same intent is used to bind
     * and the UI sync waits for the connection, otherwise the screen refreshes at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    /**
     * Picks one of four paths for the shown item: local or asset files play directly; live streams
     * and non-remote items do nothing; cached remote items play from the cache; uncached remote
     * ones stream or download according to playerType.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        // The playlist is handed to the service before PLAY so that TRACK_INDEX in the intent
        // indexes this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (item.isLocal() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            // Playback starts from the bar's current position, and that position is saved in the
            // cache so the same point is restored later.
            int seek = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seek);
            if (cacheService != null) {
                cacheService.setProgress(item.uri, seek);
            }
            // The status is shown before the service reports back, so the screen reacts at once.
            showCacheStatus(CacheStatus.PLAYING);
            startAudioService(intent);
        }
        else if (item.type.isLiveStream() || !item.isRemote()) {
            // Neither playable directly nor downloadable
        }
        else {
            // Item is downloadable
            if (cacheService != null) {
                // A cached remote file plays from the cache; the label is PLAYING unless the
                // service is already on this file and reports streaming.
                if (cacheService.isAvailable(item.uri)) {
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    int seek = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seek);
                    cacheService.setProgress(item.uri, seek);
                    CacheStatus status = CacheStatus.PLAYING;
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                        if (audioService.isStreaming()) {
                            status = CacheStatus.STREAMING;
                        }
                    }
                    showCacheStatus(status);
                    startAudioService(intent);
                }
                else if (playerType == PlayerType.STREAM) {
                    // Stream mode plays an uncached remote file directly; the same intent is built
                    // as in the cached branch.
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    int seek = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seek);
                    cacheService.setProgress(item.uri, seek);
                    // Starts from STREAMING and switches to PLAYING when the service is already on
                    // this file and playing it from the cache.
                    CacheStatus status = CacheStatus.STREAMING;
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                        if (audioService.isPlayingFromCache()) {
                            status = CacheStatus.PLAYING;
                        }
                    }
                    showCacheStatus(status);
                    startAudioService(intent);
                }
                else {
                    // Start a background download
                    if (!canDownload(item.uri)) return;
                    // An empty URL cannot be queued, so the method stops here.
                    String url = item.uri;
                    if (url == null || url.length() <= 0) return;
                    // Downloads need external storage; without it only a toast appears.
                    if (StorageUtils.isExternalStorageAvailable()) {
                        // The seek position is saved first so that playing the downloaded file
                        // later resumes from it.
                        cacheService.setProgress(item.uri, getSeekPosition());
                        // A false return from download means the download did not start, shown as
                        // a long toast.
                        if (!cacheService.download(url, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Reached only for remote items when the cache service is not bound.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows exactly one of play or pause; the surrounding buttons view gets the listener for the
     * action opposite to the current state, so a tap on it toggles playback.
     */
    private void updateControlButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Example: with the shown item's URI equal to filePath this is true; null or "" are always
     * false, so they never match the empty URL of a missing item.
     */
    private boolean isCurrentFile(String filePath) {
        return (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentUrl()));
    }

    /**
     * Fills every episode view from the item at index and then syncs cache status, seek bar, menus
     * and play state. An index with no item returns before anything changes, leaving the previous
     * episode on screen.
     */
    private void loadTrack(int index) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // Set before the views are filled because updateCacheStatus, the menus and
        // syncPlaybackState all read trackIndex.
        this.trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateString = "";
        // A parseable date becomes a relative phrase with minute resolution and abbreviated units
        // and month; an unparseable one is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date today = new Date();
            if (date != null) {
                dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else {
                dateString = item.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex == -1 || playlist == null) {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }
        else {
            // One-based position: trackIndex 0 in a 12-item playlist passes 1 and 12 to the x_of_y
            // string.
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(text);
                trackText.setVisibility(View.VISIBLE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        // The date line is hidden when no date text resulted.
        if (dateString == null || dateString.length() <= 0) {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }
        else {
            if (dateText != null) {
                dateText.setText(dateString);
                dateText.setVisibility(View.VISIBLE);
            }
        }

        TextView descrText = (TextView) findViewById(R.id.description_text);
        if (descrText != null) {
            // A null description falls back to the no_description string.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descrText.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        // The heading, divider and artist text are shown together only for a non-empty artist, and
        // hidden together otherwise.
        if (artist != null && artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.uri);
        // The download bar stays only while this URL is downloading, so progress from an earlier
        // episode does not linger.
        if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The total time and bar maximum are set only for a positive duration; the bar maximum is
        // duration times 1000, so a duration of 90 gives a maximum of 90000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The bar is zeroed first and then the saved cache position, if positive, is laid over it.
        resetSeekBar();
        restoreCacheProgress(item.uri);

        updateGotoTrackItem();
        updateMenuItems();
        // Runs last so the buttons and status reflect the service after the views are filled.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        // The event names the podcast by the activity name at podcastId and records the episode
        // title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Only starts while the current-time view has been found, and forces it visible so toggling
     * begins from a shown state.
     */
    private void startBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Halts toggling; the current-time text keeps whatever visibility the last tick left.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Reads the service directly to show its state for the shown episode, using the same per-state
     * handling as the STATE_CHANGED broadcast. It does nothing while the service is unbound.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        if (!isCurrentTrackPlaying()) {
            // The service is on another track; this one shows as not playing.
            updateControlButtons(false);
            startBlink();
            return;
        }
        // The buttons follow isPlaying, while the rest follows the detailed state below.
        updateControlButtons(audioService.isPlaying());
        PlaybackState state = audioService.getState();
        if (state == PlaybackState.Playing) {
            refreshPlaybackUi();
            startBlink();
            // A DOWNLOADED or STREAMING status from the cache is kept; only NONE becomes PLAYING.
            showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));
        }
        else if (state == PlaybackState.Paused) {
            stopBlink();
            showCacheStatus(CacheStatus.PAUSED);
        }
        else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            startBlink();
            showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));
        }
        else if (state == PlaybackState.Preparing) {
            startBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    boolean isCached = false;
                    if (cacheService != null) {
                        isCached = cacheService.isAvailable(item.uri);
                    }
                    if (!isCached) {
                        showStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Listens for the audio service's state, position, track and error broadcasts and applies
     * those that concern the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");

                // Broadcasts from another player type, or while the shown episode is not the
                // playlist's current one or is not the item being played, reset the screen to a
                // not-playing state that shows only the saved cache position.
                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem())) {
                    resetSeekBar();
                    restoreCacheProgress(getCurrentUrl());
                    updateControlButtons(false);
                    startBlink();
                    return;
                }

                // valueOf requires the extra to name an exact PlaybackState constant; a missing or
                // unknown name throws.
                PlaybackState state = PlaybackState.valueOf(stateName);
                updateControlButtons(state == PlaybackState.Playing);
                if (state == PlaybackState.Playing) {
                    refreshPlaybackUi();
                    startBlink();
                    showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));
                }
                else if (state == PlaybackState.Paused) {
                    stopBlink();
                    showCacheStatus(CacheStatus.PAUSED);
                }
                else if (state == PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();
                    showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));
                }
                else if (state == PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()) {
                            boolean isCached = false;
                            if (cacheService != null) {
                                isCached = cacheService.isAvailable(item.uri);
                            }
                            if (!isCached) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                // Once this track plays, the go-to-track item is rechecked, as it may need hiding.
                if (state == PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // Only positions for the shown file move the bar; each is also stored in the cache
                // so it is restored after leaving the screen.
                if (isCurrentFile(filePath)) {
                    int progress = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filePath, progress);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                // Follows the service when it advances to another episode of this playlist; a
                // change in an unrelated playlist is ignored.
                if (index != trackIndex && isPlaylistPlaying()) {
                    loadTrack(index);
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * -1 asks for the text colour of the theme referenced by the toolbar_theme attribute; any
     * other value is used as given. The chosen colour tints the play and pause icons and the time,
     * status, track and date texts.
     */
    private void applyTintColor(int tintColor) {
        if (tintColor == -1) {
            int textSecondaryAndroid = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // The attribute may be empty when the theme does not define it
            if (textSecondaryAndroid != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, textSecondaryAndroid));
                this.tintColor = tintColor;
            }
        }
        else {
            this.tintColor = tintColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN recolours the icon's opaque pixels in the tint while keeping its shape.
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rawColor, int bodyTextColor) {
        if (rawColor != -1) {
            toolbarColor = rawColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTintColor(bodyTextColor);
    }

    /**
     * Plays with the current preference mode and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast21647");
        }
    }

    /**
     * Pausing only affects this episode; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Adds the item only if no item with that id exists yet, so a menu built from several branches
     * never shows duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Sets free text on the status line, unlike showCacheStatus, which shows a status label.
     */
    private void showStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Zeroes the bar and shows "0:00"; the saved cache position is left untouched.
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
     * Binding the audio service decides which playlist this screen and the service share and then
     * syncs the screen.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference can yield null; the connection is then ignored and audioBound
            // stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            audioBound = true;
            refreshPlaybackUi();
            if (playlist != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // An empty service simply takes this screen's playlist.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    // For the same playlist the service's instance is adopted, so its current
                    // index and state become what this screen reads.
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                    }
                    else {
                        // A different playlist is replaced only when the service is not preparing,
                        // playing or paused, so active playback started elsewhere is not taken
                        // over.
                        if (newPlaylist.state != PlaybackState.Preparing && newPlaylist.state != PlaybackState.Playing && newPlaylist.state != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                supportInvalidateOptionsMenu();

                if (audioService == null) return;
                // When this episode is paused in the service, blinking stops so the paused state
                // matches syncPlaybackState.
                boolean playing = (playlist.getCurrentIndex() == trackIndex);
                if (playing && audioService.state == PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                // With no playlist of its own, the screen adopts the service's playlist when it
                // was created with the same player type and its stored class name matches this
                // activity, then shows its current episode.
                Playlist playList = audioService.getPlaylist();
                if (playList != null && playList.size() > 0 && audioService.getPlayerType() == 2) {
                    String thisActivity = Podcast21647_Episode.this.getClass().getName();
                    // Matches either the exact class name or a class-name fragment contained in
                    // it.
                    if (thisActivity.equals(playList.activityClassName) || thisActivity.contains(playList.classNameFragment)) {
                        playlist = playList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process goes away; the flags are cleared so onStop will not
            // unbind a dead connection.
            audioBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is pointed at its files and the shown episode's cache
            // state is displayed.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // These two names are the ones the LOADED broadcast handler checks for before
                // refreshing the menus.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast21647_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The saved position is restored only when the service is not on this
                        // episode; otherwise the live position from the service is used.
                        boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!isPlaying) {
                            restoreCacheProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Only a positive saved position is applied; 0 leaves the bar as it is.
     */
    private void restoreCacheProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Re-finds the seek bar, fills it from the service when this episode is prepared and loaded
     * there, otherwise from the cache's saved position, then installs the drag listener and
     * updates the buttons. Without the bar or the service it does nothing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null) return;

        boolean playing = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        if (audioService.isPrepared() && playing) {
            // The bar's maximum is taken from the service's duration in this branch, so positions
            // from the service and the bar share one scale.
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatTime(duration));
            }
            else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                // The once-a-second updater is started only while audio runs; a paused episode
                // shows a still position.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && item != null) {
                // Not loaded in the service: the bar shows where this episode was left, or 0 if
                // nothing was saved.
                int progress = cacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // Set on every refresh, replacing the previous listener instead of adding a new one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags act: the service is asked to seek only when it plays this
                // episode, while the new position is always saved, so a later play starts from it.
                if (fromUser && audioService != null) {
                    boolean playing = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                    if (playing) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUrl(), progress);
                    }
                }
            }
        });
        // Pause is shown only when the service is playing and this episode is the one loaded.
        updateControlButtons(audioService.isPlaying() && playing);
    }

    /**
     * Moves the bar once a second. It stops when the bar is cleared in onStop, when the service
     * goes, or when the service is neither playing nor paused, and it reschedules only while
     * playing, so a pause ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused())) return;
            boolean playing = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (playing) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The runnable alternates the current-time text; which views blink is decided by startBlink
     * and stopBlink.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText == null) return;
            // Visibility is set from the flag before flipping it, so successive ticks go visible,
            // invisible, visible.
            currentTimeText.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Handles the context items built in onCreateContextMenu. Items that return true inside their
     * case skip the analytics at the end; only a download-and-play that found its item, stream and
     * play break out and get logged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11 : {
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code is taken for each callback; Android treats
                        // PendingIntents with an equal request code and matching intent as the
                        // same one.
                        int requestCode = RequestCodes.next();
                        PendingIntent callbackIntent = Podcast21647.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            // When bound, the service queues the download with autoplay and the
                            // callback; otherwise an intent carries the same URL, autoplay flag
                            // and callback to the service.
                            cacheService.startDownload(getCurrentUrl(), false, true, callbackIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", callbackIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12 : {
                // Download
                if (cacheService != null) {
                    // Without autoplay the download only fills the cache; the unbound fallback
                    // sends the same request as an intent.
                    cacheService.download(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13 : {
                // Cancel download
                if (cacheService != null) {
                    // Cancel only works while the cache service is bound; otherwise nothing
                    // happens.
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }
            case 14 : {
                // Stream
                startPlayback(PlayerType.STREAM);
                // Streams regardless of the play-mode preference.
                break;
            }
            case 15 : {
                // Play
                startPlayback(playMode);
                // Uses the preference mode, like a tap on the play button.
                break;
            }
            case 16 : {
                // Pause
                if (isCurrentTrackPlaying()) {
                    // The check above is repeated inside pausePlayback.
                    pausePlayback();
                }
                return true;
            }
            case 17 : {
                // Stop
                if (isPlaylistPlaying()) {
                    // Stop applies to the whole playlist in the service, not only the shown
                    // episode.
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18 : {
                // Rewind
                if (isPlaylistPlaying()) {
                    // The service is sent back to the start and the playlist's current item's
                    // saved position is reset; the bar is zeroed only if that item is the episode
                    // shown.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case 19 : {
                // Delete
                if (cacheService != null) {
                    // Deleting when unbound falls back to a DELETE intent for the same URL.
                    cacheService.deleteDownload(getCurrentUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            }
            default : {
                return super.onContextItemSelected(item);
            }
        }
        // Logged only for the cases that reach here by break, all of which start playback or a
        // download with autoplay.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21647");
        return true;
    }

    /**
     * Rebuilds the long-press menu from the current cache and service state; without the cache
     * service or a playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means remote and not yet in the cache, as in updateMenuItems.
            boolean canDownload = (item != null && item.isRemote() && !cacheService.isAvailable(getCurrentUrl()));

            if (canDownload) {
                // Download items also need the shared downloadsEnabled flag and a status that
                // allows a new download.
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the episode is streaming, downloading, downloaded,
                // playing or paused; a NONE or ERROR status keeps it.
                boolean canStream = true;
                if (cacheService != null) {
                    String url = getCurrentUrl();
                    CacheStatus status = cacheService.getStatus(url);
                    if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
                        canStream = false;
                    }
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause is offered only while this episode plays in the service; stop also while
                // it is paused.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // For a cached or non-remote episode, Play is offered unless this episode is
                    // already playing, with Pause and Stop as the state allows.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // The items below should appear in all cases.

            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind appears only once the bar has moved past 0.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete appears whenever the file is in the cache, whether or not it can be
            // downloaded again.
            if (cacheService.isAvailable(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Listens for the cache service's broadcasts; every action except LOADED is acted on only when
     * its URL or file equals the shown episode's URL.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // These file names are the two selected in cacheConnection and onStart.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21647_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    // After a finished or already-cached download the progress bar hides and the
                    // status reads DOWNLOADED.
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    if (url != null && cacheService != null && playlist != null) {
                        // -1 marks no playing position; when this episode is playing, its current
                        // position is stored along with the DOWNLOADED status.
                        int progress = -1;
                        if (isCurrentTrackPlaying()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            cacheService.updateProgress(url, progress, CacheStatus.DOWNLOADED);
                        }
                        else {
                            cacheService.setStatus(url, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    // The deletion notice stays for 4500 ms, then the runnable replaces it with
                    // the live status: PLAYING or PAUSED from the service, or the cache status for
                    // the URL.
                    showStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheStatus.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                else {
                                    if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // A long toast confirms the deletion alongside the status line.
                    Toast.makeText(Podcast21647_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    // The menus change because a cancelled URL can be downloaded again.
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    // A non-empty error message is shown inside the error_message string;
                    // otherwise the generic ERROR label is used.
                    String msg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, msg));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (filePath != null && filePath.length() > 0 && filePath.equals(getCurrentUrl())) {
                    String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (name != null) {
                        // valueOf requires the extra to name an exact CacheStatus constant; an
                        // unknown name throws.
                        CacheStatus status = CacheStatus.valueOf(name);
                        showCacheStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Listens for downloader progress, cancel and error broadcasts for the shown episode's URL and
     * drives the status line and download bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    long totalRead = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                    // With a known total both counts are converted by the same function, so max
                    // and progress share one scale; for example 5 of 10 units shows the bar and 10
                    // of 10 hides it.
                    if (total > 0) {
                        String progress = TimeFormatter.formatProgress(context, totalRead, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(progress);

                        int progressInt = TimeFormatter.toProgressUnits(totalRead);
                        int totalInt = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility((progressInt < totalInt) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        // With no total known only the bytes read so far are shown, and the bar is
                        // left unchanged.
                        String progress = TimeFormatter.formatProgress(context, totalRead, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(progress);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String msg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, msg));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    // The bar is hidden on error as on cancel, so a failed download does not leave
                    // it half filled.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Runs after every menu invalidation and recomputes visibility from scratch. Go-to-track shows
     * when the service holds this playlist whose current index is set and differs from the shown
     * episode; download items also need downloadsEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlaylist && index != -1 && index != trackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = (item != null && item.isRemote() && !cacheService.isAvailable(url));
            if (downloadItem != null) {
                // Same rules as in updateMenuItems, except that cancel is offered for queued
                // downloads as well as running ones.
                downloadItem.setVisible(canDownload && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isAvailable(getCurrentUrl()));
            }
        }
        else {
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

    /**
     * Keeps references to the dynamic items so updateMenuItems and onPrepareOptionsMenu can change
     * them later without searching the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is forced onto the toolbar with its icon when enabled and removed from the menu
        // otherwise.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Actions that act inline return true at once; share and preferences only build an intent and
     * break to the startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.download : {
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download : {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }
            case R.id.delete : {
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUrl());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            }
            // Same steps as the rewind context item.
            case R.id.rewind : {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.stop : {
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                // Returns true even when nothing was playing, so the base class does not handle
                // the item.
                return true;
            }
            // Jumps the screen to the playlist's current episode; index -1 means none, which only
            // shows a toast.
            case R.id.goto_current_track : {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            // Builds "title (show, author, date) uri" from whichever parts exist: title T with
            // show S and author A gives "T (S, A) uri"; with only a parseable date it is "T (date)
            // uri".
            case R.id.share : {
                String title = "";
                AudioItem track = null;
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String trackTitle = track.title;
                        String show = track.album;
                        String author = track.author;
                        String date = track.date;
                        boolean hasShowTitle = (show != null && show.length() > 0);
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasShowTitle || hasAuthor || hasDate) {
                            trackTitle += " (";
                            if (hasShowTitle) {
                                trackTitle += show;
                                if (hasAuthor) {
                                    trackTitle += ", " + author;
                                }
                                if (hasDate) {
                                    // The date is added only if it parses; an unparseable one is
                                    // left out, while the parentheses still close.
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else {
                                if (hasAuthor) {
                                    trackTitle += author;
                                    if (hasDate) {
                                        Date parsedDate = DateParser.parse(date);
                                        if (parsedDate != null) {
                                            trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }
                            // This branch handles a date alone, which the branches above skip; no
                            // comma precedes it because it is the first part.
                            if (hasDate && !hasShowTitle && !hasAuthor) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    trackTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle += ")";
                        }
                        title = trackTitle;
                        title += " ";
                        title += track.uri;
                    }
                }
                else {
                    // With no playlist the screen's title stands in for the episode.
                    title = getTitle().toString();
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is placed into the listening_to string and sent as plain text,
                // so the system offers every app that accepts it.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            case R.id.preferences : {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default : {
                return super.onOptionsItemSelected(item);
            }
        }

        // Reached only by share and preferences, the two cases that set intent and break.
        startActivity(intent);
        return true;
    }
}
