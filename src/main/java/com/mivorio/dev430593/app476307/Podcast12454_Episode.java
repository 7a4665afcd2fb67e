/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete or share it. In onStart the activity binds to two services, an audio
 * player and an audio cache, and in onStop it unbinds; each connection callback fills in
 * audioService or cacheService, and the helpers check those fields for null because either one may
 * be missing when a click, menu or broadcast arrives. Once bound, local broadcasts from the
 * player, the file downloader and the cache drive the screen. Each is matched against the current
 * track's URI or index and then updates the seek bar, play and pause buttons, status text,
 * download bar and menu items. loadTrack switches the shown episode, and the pair playlist and
 * trackIndex decide which item every other method acts on.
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
import android.text.TextUtils;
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

import java.util.Date;

/**
 * Overrides of MivorioActivity hooks supply the layout, titles, analytics labels and toolbar
 * colours; the playback, caching and menu handling all live in this class.
 */
public class Podcast12454_Episode extends MivorioActivity {
    /**
     * Activity index used to build the Show Track analytics label; it stays -1 until onCreate
     * looks it up, so the lookup runs once per instance.
     */
    int analyticsId = -1;
    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 while none is loaded. loadTrack sets it only when the
     * playlist has an item at the index, and onCreate restores it from the state saved under the
     * key Track.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShare = false;
    private AudioService audioService;
    /**
     * audioBound becomes true only after the connection delivers a non-null service.
     */
    private boolean audioBound;
    /**
     * Marks a bind request already issued, so a second onStart doesn't bind again while the first
     * is pending; startAudioService checks only audioBound.
     */
    private boolean audioBindStarted;
    /**
     * Controls how startPlayback treats a remote episode that isn't cached: STREAM plays it at
     * once, any other value queues a download instead. onStart reloads it from the preferences
     * each time.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Runs the delayed status refresh that follows the deletion of a cached file.
     */
    private final Handler handler = new Handler();
    /**
     * Swatch background colour from the toolbar, copied onto the controls bar and the episode
     * header.
     */
    private int accentColor;
    /**
     * Tint for the play and pause icons and the time, status, track and date texts; this starting
     * value stays in effect when neither a swatch title colour nor the toolbar theme supplies one.
     */
    private int tintColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsLayout;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Gates the download entries: while false, the context menu adds no download items and
     * onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean canDownload;
    private AudioCacheService cacheService;
    /**
     * Same role as audioBound, for the cache connection; onStop clears it and cacheBindStarted so
     * the next onStart binds again.
     */
    private boolean cacheBound;
    private boolean cacheBindStarted;
    /**
     * onStart registers the three receivers only when their fields are null, and onStop
     * unregisters and nulls them, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Captured in onCreateOptionsMenu and null before the menu exists, which is why every updater
     * checks them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Single listener instances, so updatePlayPauseButtons can switch which one the controls
     * layout fires without creating new objects.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();
    private static ParentChecker navHelper = new ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12454_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 is treated as no swatch colour, so the controls and header keep their
     * colour; the tint is applied in either case, and a title colour of -1 makes applyTintColor
     * fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            accentColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(accentColor);
            }
        }

        applyTintColor(titleColor);
    }

    /**
     * Given -1, reads the text colour of the theme named by the toolbar_theme attribute; if that
     * attribute resolves to 0, tintColor keeps its previous value. Any other value is used as is.
     */
    private void applyTintColor(int color) {
        if (color == -1) {
            // Get the default from the toolbar theme
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // SRC_IN paints the tint over the icon's own alpha, so the icon shape stays and only its
        // colour changes; each view is skipped when the layout doesn't contain it.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12454_activity_title);

        // The controls live in a ViewStub that is filled with the episode_controls layout; with an
        // inflated id of -1 (View.NO_ID) the inflated root keeps its own id rather than taking the
        // stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are cached in fields; updatePlayPauseButtons uses the same lazy lookup, so
        // whichever runs first finds the views.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // Registering the buttons and their container for a context menu makes a long press
            // open onCreateContextMenu with the playback, download and rewind entries.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsLayout == null) {
            controlsLayout = findViewById(R.id.buttons);
        }
        if (controlsLayout != null) {
            registerForContextMenu(controlsLayout);
        }
        
        // The class name passed here identifies this podcast when the activity index is looked up
        // for analytics.
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12454");
        }
        
        // Only the index is restored; onStart prefers a trackIndex other than -1 over the intent
        // extra, so after recreation the episode that was on screen is shown again instead of the
        // one the intent first named.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // With a playlist present but no index, the intent's TRACK_INDEX chooses the episode, and
        // the playlist is refreshed from the manager first so the index refers to the current
        // list.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12454_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }        

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sets the toolbar theme's text colour as the starting tint; a later onToolbarSwatchReady
        // can replace it with the swatch title colour.
        applyTintColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Plays the shown episode in the preference-driven playMode and records a Play analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast12454");
        }
    }

    /**
     * Sends a pause only when the service is on this playlist and track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Lazy lookup of the seek bar; onStop nulls the field, so the bar is found again after a
     * restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches, whatever track the
     * service is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrows isPlaylistActive to the service being on this screen's track, which seeking, the
     * pause and stop entries and the progress updates require.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares with the playlist's own current index rather than the service's;
     * updateGotoTrackMenu uses it to decide whether to offer a jump to the playing track.
     */
    private boolean isAtCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * These status helpers all return false while the cache service is unbound, so the download
     * entries disappear until it connects.
     */
    private boolean isDownloading(String f) {
        if (cacheService == null)
            return false;
        return cacheService.getStatus(f) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String f) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(f);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Downloadable means any status except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, for example
     * NONE, CANCELLED or ERROR.
     */
    private boolean isDownloadable(String f) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(f);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Matches a broadcast's file against the shown track's URI; a null or empty name never
     * matches, even when no track is loaded and getCurrentUri returns an empty string.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 &&
                filename.equals(getCurrentUri());
    }

    /**
     * Prefers the cache's status and falls back to preferredStatus when the cache says NONE or is
     * unbound. For example, refreshPlaybackState passes PLAYING: an uncached file that is playing
     * shows Playing, while a DOWNLOADED file keeps its cache label.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus preferredStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(filename);
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = preferredStatus;
        }

        return status;
    }

    /**
     * Same lookup without a fallback: NONE when the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(String f) {
        if (cacheService != null) {
            return cacheService.getStatus(f);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * URI of the shown track, or an empty string when there is no playlist or no item at
     * trackIndex; the receivers' non-empty checks and isCurrentFile therefore ignore broadcasts
     * until a track is loaded.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                return track.uri;
            }
        }
        return "";
    }

    /**
     * Switches the screen to the item at index; an index with no item leaves everything,
     * trackIndex included, unchanged. It fills the texts first, then refreshes cache status, seek
     * bar, menus and buttons, and finally logs a Show Track event.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                trackIndex = index;
                String title = track.title;
                String description = track.description;
                String date = "";

                // A parseable date is shown relative to now with minute granularity and
                // abbreviated units and months; an unparseable one is shown as stored, and an
                // empty one hides the date view.
                if (track.date != null && track.date.length() > 0) {
                    Date pubDate = DateParser.parse(track.date);
                    Date currentDate = new Date();

                    if (pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = track.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                // Shows a one-based position: the item at index 2 in a list of 10 fills x_of_y
                // with 3 and 10.
                if (trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());

                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (!TextUtils.isEmpty(date)) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description text instead; an empty string is
                    // shown as it is.
                    textView.setText(description == null ? getString(R.string.no_description) : description);
                }

                textView = (TextView) findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistlist = "";
                if (artistlist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistlist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache; the download bar stays only while this file is
                // DOWNLOADING, so moving away from an episode that is still downloading hides its
                // bar.
                updateCacheStatus(track.uri);
                if (getCacheState(track.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // track.duration is in seconds and the seek bar works in milliseconds, so a
                // 95-second episode gets a max of 95000. A duration of 0 or less leaves the
                // earlier max and total time in place.
                int durationInSeconds = track.duration;
                if (durationInSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(durationInSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(durationInSeconds * 1000);
                    }
                }
                // This runs after updateCacheStatus and setMax so the stored resume position is
                // shown, unclamped, even before the player reports one.
                resetSeekBar();
                // Replaces the zero that resetSeekBar just set with the saved resume point when it
                // is above 0, for example 60000 shows the bar at one minute.
                restoreCachedProgress(track.uri);

                // The goto item, the download items and the buttons all depend on the new
                // trackIndex, so they are refreshed after it changes.
                updateGotoTrackMenu();
                updateDownloadMenu();
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                // The event category embeds this activity's name found by analyticsId, and the
                // label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap anywhere on the controls layout does
     * what the visible button would do.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsLayout == null) {
            controlsLayout = findViewById(R.id.buttons);
        }
        if (controlsLayout != null) {
            controlsLayout.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The service is started before binding so it keeps running after this activity unbinds in
     * onStop; if already bound, only the seek bar is refreshed against the existing connection.
     */
    private void startAudioService(Intent startIntent) {
        startService(startIntent);
        if (!audioBound) {
            audioBindStarted = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    /**
     * Chooses how to play the item at trackIndex: local files and assets play directly; a cached
     * remote file plays from the cache; an uncached one streams in STREAM mode or else is queued
     * for download. Every PLAY intent carries the track index, player type 2 and the seek bar
     * position as the start point.
     */
    private void startPlayback(PlayerType player) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // When already connected, the service gets this playlist, player type 2 and the active
            // flag before the PLAY intent is sent.
            if (audioService != null) {			    
                audioService.setPlaylist(playlist);
			    audioService.playerType = 2;
                audioService.setActive(true);
            }
            
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                // Local and asset items skip every cache check; the start position is still stored
                // in the cache so the resume point matches what is about to play.
                if (track.isLocal() || track.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(track.uri, seekPosition);
                    }
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);

                    startAudioService(playIntent);
                } else if (!track.type.isLiveStream() && track.isRemote()) {
                    if (cacheService != null) {
                        // Can we play from cache file?
                        if (cacheService.isAvailable(track.uri)) {
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                                    getApplicationContext(),
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(track.uri, seekPosition);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            // Status normally reads Playing, but if the service is already
                            // streaming this very file it reads Streaming, since that playback
                            // continues from the network.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            showCacheStatus(status);

                            startAudioService(playIntent);
                        } else if (player == PlayerType.STREAM) {
                            // Not available from cache and stream explicitly requested    
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev430593.app476307.audio.action.PLAY",
                                    null, getApplicationContext(),
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(track.uri, seekPosition);

                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingFromCache()) {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                            showCacheStatus(status);

                            startAudioService(playIntent);
                        } else {
                            if (isDownloadable(track.uri)) {
                                String fromUri = track.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int seekPosition = getSeekPosition();
                                        cacheService.setProgress(track.uri, seekPosition);

                                        // Queue for download to cache                        
                                        if (!cacheService.download(fromUri, true)) {
                                            Toast.makeText(
                                                    this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    } else {
                                        Toast.makeText(
                                                this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Only pauses audio that belongs to this screen's playlist and track; the cache entry is
     * marked PAUSED before the intent goes out so the status reads Paused even before the service
     * answers.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && isPlaylistActive() && audioService.currentTrackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Positions of 0 or less are not shown, leaving the bar where it is.
     */
    private void restoreCachedProgress(String uri) {
        if (cacheService != null) {
            int seekPosition = cacheService.getProgress(uri);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatTime(seekPosition));
            }
        }
    }

    /**
     * Reads the seek bar as the start point in milliseconds; 0 when the bar isn't in the layout.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back into trackIndex.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Connection to the player. On connect it reconciles this screen's playlist with the one the
     * service already holds, and on disconnect it drops the reference so every later call sees
     * null.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder's reference can yield null; then nothing is marked bound and the method
            // stops.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // The seek bar is synced first, before the playlist reconciliation below.
            updateSeekBarState();

            // Don't take control of playback if the service was handling a different playlist
            if (playlist != null) {
	            // Three outcomes: an empty service gets this playlist; a matching one replaces
	            // ours so both share the service's object and its current index; a different one
	            // is overwritten only when its state is none of Preparing, Playing or Paused, so
	            // audio from another list keeps going.
	            Playlist serviceListList = audioService.getPlaylist();
                if (serviceListList == null || serviceListList.size() == 0) {
                    // no active playlist
                    audioService.setPlaylist(playlist);
				    audioService.playerType = 2;
                } else {
                    // Check if the service is working with the same playlist	
                    if (playlist.isSamePlaylist(serviceListList)) {
                        // This is our playlist
                        playlist = serviceListList;
                    } else if (serviceListList.state != PlaybackState.Preparing &&
							serviceListList.state != PlaybackState.Playing &&
							serviceListList.state != PlaybackState.Paused) {
                        // Overwrite any stopped or inactive playlist with ours
                        audioService.setPlaylist(playlist);
						audioService.playerType = 2;
                    }
                }

                // Menus depend on audioService, which was null when they were last prepared, so
                // they are rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on the track this screen shows, the elapsed time starts
                // blinking as the paused cue.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if (item.isSameAs(currentTrack)) {
                                startBlinker();
                            }
                        }
                    }
                }
            } else {
                // No playlist loaded by activity; initialize from service
                Playlist serviceListList = audioService.getPlaylist();
                // Adopts the service's playlist only if it plays with player type 2 and was
                // created for this activity class, matched by full name or by the class name
                // fragment, then shows its current track.
                if (serviceListList != null && serviceListList.size() > 0) {
                    if (audioService.getPlayerType() == 2 &&
                            (getClass().getName().equals(serviceListList.activityClassName) ||
                                    getClass().getName().contains(serviceListList.classNameFragment))) {
                        playlist = serviceListList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Fires when the service goes away unexpectedly; the helpers then treat playback as
            // inactive.
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * Connection to the cache. On connect it selects the cache files and then syncs the status,
     * the resume position and the download menu for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                // Selects the shared cache file and preloads this podcast's file; a LOADED
                // broadcast naming either one later refreshes the download menu.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast12454_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // While the service is on this track its live position is what matters, so
                        // the stored position is only restored when it is not.
                        boolean itemActive = false;
                        if (audioService != null) {
		                    itemActive = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                        }
                        if (!itemActive) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Adds an item only if its id is absent, so the same entry never appears twice in one menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, title);
        }
    }

    /**
     * Builds the long-press menu from the current state each time; nothing is added unless both
     * the cache service and a playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote episodes that aren't cached get the download, cancel and stream entries; all
            // other episodes get only play, pause and stop.
            if (item != null && item.isRemote() && !cacheService.isAvailable(getCurrentUri())) {

                if (canDownload && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only while the file is not already in use or cached
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(getCurrentUri());
                    canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // isCurrentTrackActive is false while audioService is null, so Play is added here
                // and audioService.isPlaying is not reached.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the bar shows a position above 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete appears for any cached file, whichever branch ran above.
            if (cacheService.isAvailable(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Ids for the context menu entries; each value differs so the switch in onContextItemSelected
     * can tell them apart.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Each handled entry returns true; any other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_PLAY: {
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast12454");
                return true;
            }
            case CONTEXT_MENU_PAUSE: {
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            }
            // Stream forces PlayerType.STREAM whatever playMode the preferences set.
            case CONTEXT_MENU_STREAM: {
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast12454");
                return true;
            }
            case CONTEXT_MENU_STOP: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case CONTEXT_MENU_REWIND: {
                // Rewind only while the service is handling this playlist
                if (isPlaylistActive()) {
                    // Rewinds the service, zeroes the stored progress of the playlist's current
                    // item, and resets the bar only when this screen shows the playing track.
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                cacheService.setProgress(track.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Queues the download with a PendingIntent that opens this episode; when the cache is
            // unbound the same request is sent as a DOWNLOAD intent with AUTOPLAY true.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A fresh request code keeps this PendingIntent from matching, and so
                        // reusing, one created earlier with an equal intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast12454.buildPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            // Queue for download to cache
                            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12454");
                    }
                }
                return true;
            }
            // Plain download: autoplay is false, and an unbound cache gets the request as a
            // started-service intent.
            case CONTEXT_MENU_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    // Queue for download to cache
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }
            // Cancelling needs a bound cache; with none there is no fallback intent.
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case CONTEXT_MENU_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the menu and keeps the items that later updates show or hide; share is shown as an
     * action button with an icon when enabled, removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility each time the menu is prepared; updateGotoTrackMenu and
     * updateDownloadMenu adjust the same items between preparations.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            // Goto-current-track is visible when the service holds this playlist and the
            // playlist's current index is set and differs from the shown track.
            if (playlist != null && audioService != null) {
                boolean playbackActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int activeTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playbackActive &&
                        activeTrackIndex != -1 &&
                        activeTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download needs an uncached remote file in a downloadable state, cancel a queued or
        // downloading one, and delete a cached remote file; without canDownload, a bound cache or
        // a playlist all three are hidden.
        if (canDownload && cacheService != null && playlist != null) {
            String f = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isCacheable = item != null && item.isRemote() &&
                   !cacheService.isAvailable(f);

            if (downloadItem != null) {
                downloadItem.setVisible(isCacheable && isDownloadable(f));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(f));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.isAvailable(f));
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

    /**
     * Cases that return handle everything themselves; share and preferences leave the switch with
     * actionIntent set, and it is started after the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent actionIntent;
        switch (item.getItemId()) {
            // With no playlist the toast says there is none; with a playlist whose current index
            // is -1 it says there is no current track; otherwise that track is loaded.
            case R.id.goto_current_track: {
                int activeTrackIndex = -1;
                String errorText = getString(R.string.error_no_playlist);
                if (playlist != null) {
                    activeTrackIndex = playlist.getCurrentIndex();
                    errorText = getString(R.string.no_current_track);
                }
                if (activeTrackIndex != -1) {
                    loadTrack(activeTrackIndex);
                } else {
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.rewind: {
                // Rewind only while the service is handling this playlist
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem track = playlist.getCurrentItem();
                            if (track != null) {
                                cacheService.setProgress(track.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }

            case R.id.download: {
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    // Queue for download to cache
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            }
            // Builds the text for ACTION_SEND. Without a playlist the activity title is shared;
            // with one, the link becomes the episode text, which stays empty when trackIndex has
            // no item.
            case R.id.share: {
                String text = "";
                String link = getTitle().toString();

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String pubDate = track.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        // Details go in parentheses after the title. For example, title "Ep 5"
                        // with artist "Host", no album and a parseable date gives "Ep 5 (Host,
                        // <short date>)" followed by a space and the track URI; a date that fails
                        // to parse is left out.
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null) {
                                    details += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        text = title + " " + track.uri;
                    }
                    link = text;
                }

                actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, link));
                break;
            }
            case R.id.preferences: {
                actionIntent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

        startActivity(actionIntent);

        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Restores the episode, reads playMode, binds both services if needed, registers the receivers
     * and syncs the seek bar; onStop undoes the binding and registration.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager when none is set; the index is trackIndex
        // if one is already loaded, otherwise the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast12454_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (index != -1) {
                loadTrack(index);
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);
        // The player is only bound here, not started; startAudioService starts it when playback
        // begins.
        if (!audioBound && !audioBindStarted) {
            audioBindStarted = true;

            Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindStarted) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_ADJUST_WITH_ACTIVITY ties its priority to whether this activity is
            // visible.
            cacheBindStarted = true;

            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast12454_cache.dat");
        }

        // Player broadcasts: state, now-playing text, position, track changes and errors.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        // Downloader broadcasts: progress, completion, cancel and error.
        if (downloadReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }
        // Cache broadcasts: loaded cache file, status changes, download, deletion, cancel and
        // error.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Does nothing until audioService is connected; the connection callback calls it again
        // once it is.
        updateSeekBarState();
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
    public void onStop() {
        super.onStop();

        // The save is requested before cacheService is cleared below, so the bound cache is handed
        // over when there is one.
        AudioCacheService.requestCacheSave(this, cacheService);

        // Unbinding resets both bind flags so the next onStart binds anew; the started services
        // themselves keep running.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindStarted = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindStarted = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Views cached in fields are dropped so they are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * A reused activity takes the new intent, refreshes the playlist from the manager when it has
     * one and loads the named track; an index of -1 leaves the current episode on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist listFromIntent = Podcast12454_PlaylistManager.getCurrentPlaylist();
            if (listFromIntent != null) {
                playlist = listFromIntent;
            }

            // Load selected track
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * The time, total and status setters each look up their view once and ignore a layout without
     * it.
     */
    private void setCurrentTime(String timeText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeText);
        }
    }

    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    /**
     * Sets the controls from the service's own state, for use after a track load;
     * onPlaybackStateChanged does the same from a broadcast state.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            // The existing comment covers the other-track case; here the blinker is also stopped
            // so a paused cue from a previous track does not linger.
            if (!isCurrentTrackActive()) {
                // The service is on another track; this one shows as not playing.
                updatePlayPauseButtons(false);
                stopBlinker();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                updateSeekBarState();
                stopBlinker();
                // Playing shows the cache label when the cache knows the file, such as Downloaded,
                // and Playing otherwise.
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (playbackState == PlaybackState.Paused) {
                startBlinker();
                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                // Stopped resets the bar to 0 and clears the status text unless the cache holds a
                // status for the file.
                resetSeekBar();
                stopBlinker();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (playbackState == PlaybackState.Preparing) {
                stopBlinker();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // Buffering is shown only for remote tracks not available in the cache, since
                    // local and cached files need no network.
                    if (track != null && track.isRemote() && (cacheService == null || !cacheService.isAvailable(track.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Driven by a broadcast state rather than by querying the service, so the buttons follow the
     * state name directly: only Playing shows pause.
     */
    private void onPlaybackStateChanged(PlaybackState playbackState) {
        updatePlayPauseButtons(playbackState == PlaybackState.Playing);

        if (playbackState == PlaybackState.Playing) {
            updateSeekBarState();
            stopBlinker();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlinker();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinker();
            showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlinker();
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null && track.isRemote() && (cacheService == null || !cacheService.isAvailable(track.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Unlike getSeekBar this looks up the bar itself and always writes 0:00, even when the bar is
     * missing.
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
     * Re-finds the seek bar each call, then takes position and duration from the service when it
     * has prepared this track, or the stored resume point otherwise; it also installs the
     * user-seek listener and sets the buttons.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean hasMetaData = false;

            boolean itemActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            if (itemActive) {
                hasMetaData = audioService.isPrepared();
            }
            // hasMetaData is true only when the service is on this track and prepared, so duration
            // and position belong to this episode.
            if (hasMetaData) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                String currentTime = "0:00";
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                String overallTime = "0:00";
                if (duration > 0) {
                    overallTime = TimeFormatter.formatTime(duration);
                }
                setTotalTime(overallTime);

                // While playing, progressUpdater starts its once-per-second refresh.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentTrack = null;
                if (playlist != null) {
                    currentTrack = playlist.getItem(trackIndex);
                }
                if (cacheService != null && currentTrack != null) {
                    int seekPosition = cacheService.getProgress(currentTrack.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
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
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count; progress set from code must not seek.
                    if (fromUser && audioService != null) {
			            // Only allow seeking if we know we're preparing or playing the currently loaded track
			            boolean itemActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.currentTrackIndex == trackIndex;
                        // The service seeks only when it is on this track, but the time text and
                        // stored progress follow the drag either way, so the next start resumes
                        // from there.
                        if (itemActive) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // Buttons show pause only when the service is playing this very track.
            boolean playing = itemActive && audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Handles player broadcasts; each branch first checks that the broadcast concerns this
     * screen's playlist, track or file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem activeTrack = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // Applies the state only for player type 2 when the playlist's current index is
                // the shown track and the broadcast item matches it; any other state change resets
                // the bar to the stored position and shows play.
                if (playerType == 2 && playlist != null && activeTrack != null && playlist.getCurrentIndex() == trackIndex &&
                        activeTrack.isSameAs(playlist.getCurrentItem())) {
                    // Activate the play or pause button depending on the new playback state
                    onPlaybackStateChanged(PlaybackState.valueOf(stateText));
                    // stateText must be the exact name of a PlaybackState constant, since valueOf
                    // throws for any other value.
                    if (PlaybackState.valueOf(stateText) == PlaybackState.Playing) {
                        updateGotoTrackMenu();
                    }
                } else {
                    resetSeekBar();
                    restoreCachedProgress(getCurrentUri());
                    updatePlayPauseButtons(false);
                    stopBlinker();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {

                String uriText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // Position updates also go to the cache, so the resume point stays current while
                // playing.
                if (isCurrentFile(uriText)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(uriText, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while it plays this playlist and the
                // index differs from the shown one.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // The error is shown only while bound to the player.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles the downloader's progress, cancel and error broadcasts for the shown track's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUriText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUriText != null && fromUriText.length() > 0 &&
                        fromUriText.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0L);
                    // With a known total the text shows done and total bytes and the bar fills;
                    // with an unknown total of 0 only the downloaded amount is shown.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int maximum = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maximum);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the maximum, for example
                            // after 1000 of 1000 units.
                            downloadProgress.setVisibility(progress < maximum ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A supplied message is shown inside the error_message text; without one
                        // the generic ERROR label is used.
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Handles cache broadcasts; apart from LOADED, which names a cache file, each is matched
     * against the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the two cache files selected on connect trigger a refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12454_cache.dat"))) {
                    // The cache file has just finished loading, so update downloaded state
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uriText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uriText != null && uriText.length() > 0 && uriText.equals(getCurrentUri())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uriText != null && uriText.length() > 0 && uriText.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                    // After a download the stored entry becomes DOWNLOADED; if the service is
                    // playing this track its live position is written with the status.
                    if (cacheService != null && playlist != null) {
                        int currentProgress = -1;
                        if (isCurrentTrackActive()) {
                            currentProgress = audioService.getPosition();
                        }
                        // -1 means no audio service is on this track; then only the status is
                        // updated and the stored position is kept.
                        if (currentProgress != -1) {
                            cacheService.updateProgress(uriText, currentProgress, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(uriText, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String uriText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // The Deleted text stays for 4500 ms, then the runnable replaces it with Playing,
                // Paused or the cache's status and refreshes the download menu.
                if (uriText != null && uriText.length() > 0 && uriText.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast12454_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uriText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uriText != null && uriText.length() > 0 && uriText.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String uriText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uriText != null && uriText.length() > 0 && uriText.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (status != null) {
                        // status must name a CacheStatus constant, since valueOf throws otherwise.
                        CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                        showCacheStatus(cacheStatus);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Shows goto-current-track only while the service holds this playlist and the playlist's
     * current index differs from the shown track; the menu is invalidated only when visibility
     * actually changes.
     */
    private void updateGotoTrackMenu() {
        if (gotoTrackItem != null) {
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = false;
            if (audioService != null && trackIndex != -1) {

                if (isPlaylistActive()) {
                    newVisibility = !isAtCurrentTrack();
                }
            }
            if (currentVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Visibility rules match onPrepareOptionsMenu except that cancel follows isDownloading, so a
     * file that is only QUEUED does not show it here; the menu is invalidated only when something
     * changed.
     */
    private void updateDownloadMenu() {
        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentTrack = playlist.getItem(trackIndex);

            boolean isCacheable = currentTrack != null && currentTrack.isRemote() &&
                    !cacheService.isAvailable(currentUri);

            boolean refreshNeeded = false;
            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean newVisibility = isCacheable && isDownloadable(currentUri);

                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    refreshNeeded = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = isCacheable && isDownloading(currentUri);

                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    refreshNeeded = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                boolean newVisibility = currentTrack != null && currentTrack.isRemote() &&
                        cacheService.isAvailable(currentUri);

                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    refreshNeeded = true;
                }
            }
            if (refreshNeeded) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a bound cache or a playlist all three items are hidden.
            boolean refreshNeeded = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshNeeded = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshNeeded = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshNeeded = true;
            }
            if (refreshNeeded) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Starts blinking the elapsed time as the paused cue.
     */
    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping depends on timeCurrent being cached, and the view is forced visible so a stop never
     * leaves it hidden mid-blink.
     */
    private void stopBlinker() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it does nothing until
     * timeCurrent has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn;

    /**
     * Leaves the status text untouched while the cache service is unbound.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            showCacheStatus(status);
        }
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
     * STOPPED and READY clear the text; every other status shows its label.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Refreshes the bar from the service's position when the service is on this track, and posts
     * itself again after 1000 ms while playing; a pause ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Update progress while the audio is playing
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {

                // Update progress if the service is handling the same playlist
			    boolean itemActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;
                if (itemActive) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                   
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
