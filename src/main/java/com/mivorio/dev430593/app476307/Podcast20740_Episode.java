/*
 * Shows one episode of a podcast playlist and drives its playback and download through two bound
 * services: an AudioService that plays audio, and an AudioCacheService that downloads files,
 * tracks their status and stores a position for each file. The activity holds a Playlist and a
 * trackIndex. loadTrack fills the views from the item at that index, and most helpers compare the
 * service's playlist and current index with these two values to decide whether this screen's track
 * is the one playing. onStart binds both services and registers three local broadcast receivers,
 * whose events update the play and pause buttons, the seek bar, the status line, the download bar
 * and which menu items are visible. onStop saves the cache, unbinds both services and unregisters
 * the receivers. The user reaches play, pause, stop, rewind, download, cancel and delete through
 * the play buttons, a context menu on them and the options menu.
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

import com.mivorio.dev430593.app476307.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Episode screen for one podcast. The value 2 is what this class writes as the service's player
 * type, and it checks for 2 in state broadcasts to recognise playback that it started.
 */
public class Podcast20740_Episode extends MivorioActivity {
    /**
     * Index of this activity as resolved by AppUtils in onCreate. loadTrack puts the activity name
     * looked up with it into the analytics category. The value stays -1 until it is resolved.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen; -1 means no track is loaded. loadTrack changes
     * it only when an item exists at the new index. onSaveInstanceState saves it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Background colour taken from the toolbar swatch and painted behind the controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Mode used by the play button and the context "play" item; onStart reloads it from
     * PodcastPreferences each time. In STREAM mode an uncached remote item plays over the network.
     * In any other mode playEpisode queues a download instead.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Posts the delayed status restore that follows a deleted download. It is bound to the thread
     * that creates the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Play and pause buttons and their container, looked up on first use and then kept.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Options menu items captured in onCreateOptionsMenu. Each stays null until the menu is built,
     * so every use checks it for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Tint for the play and pause icons and for the texts on the controls bar. applyToolbarColor
     * replaces the initial value.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * Looks the seek bar up once and caches it. onStop clears the cache, so the bar is found again
     * after a restart. Callers that get a non-null result then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers whatever the cache service reports for the file. The given fallback is used only
     * when the service reports NONE or is unbound. For example, a file that the cache marks
     * DOWNLOADED shows DOWNLOADED while it plays, not PLAYING.
     */
    private CacheStatus resolveCacheStatus(String file, CacheStatus fallback) {
        CacheStatus cacheStatus = audioCacheService != null ? audioCacheService.getStatus(file) : CacheStatus.NONE;
        return (cacheStatus != CacheStatus.NONE) ? cacheStatus : fallback;
    }

    /**
     * Tints the icons and texts of the controls bar. A color of -1 means the swatch gave no title
     * colour. The text colour is then taken from a context themed with the toolbar_theme
     * attribute. If that attribute does not resolve, iconColor keeps its previous value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // Each view is optional in the layout, so each lookup is checked for null before it is
        // tinted.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Starts the service with the intent so that it keeps running after unbinding, and binds only
     * when no binding exists yet. If the service is already bound, onServiceConnected will not run
     * again, so the seek bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            // Set before bindService so that onStart does not ask for a second binding while this
            // one is still pending.
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only when the menu has no item with that id yet, so repeated calls for the
     * same action never add it twice.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int titleResId) {
        MenuItem item = contextMenu.findItem(id);
        if (item == null) {
            contextMenu.add(0, id, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label from
     * CacheStatus.getLabel. The text view is cached until onStop.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows the bar only while progress is below max. At progress 40 of max 100 it is visible; at
     * 100 of 100 it hides. The downloader receiver passes both values through
     * TimeFormatter.toProgressUnits.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps an AudioService state onto the buttons, the seek bar, the blinking time and the status
     * line. Only Playing shows the pause button. Paused makes the current time blink. Stopped
     * resets the bar to zero. Preparing shows "buffering" only for a remote item that the cache
     * cannot supply. refreshPlaybackState applies the same mapping to the service's current state.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState newState) {
        updateControls(newState == AudioService.PlaybackState.Playing);
        if (newState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            // resolveCacheStatus lets a specific cache status, such as DOWNLOADED or STREAMING,
            // replace the generic PLAYING label.
            showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING));
        } else if (newState == AudioService.PlaybackState.Paused) {
            startBlink();
            showCacheStatus(CacheStatus.PAUSED);
        } else if (newState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED));
        } else if (newState == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Stores the status together with the live playback position when the service on this track
     * reports one. Otherwise only the status is stored.
     */
    private void updateCacheStatus(String file, CacheStatus status) {
        if (file != null && audioCacheService != null) {
            if (playlist != null) {
                // The live position is read only when the service plays this playlist at this
                // index. Otherwise -1 selects the update that stores the status alone. Nothing is
                // stored at all while playlist is null.
                int currentProgress = isPlayingThisTrack() ? audioService.getPosition() : -1;
                if (currentProgress != -1) {
                    audioCacheService.updateProgress(file, currentProgress, status);
                }
                else {
                    audioCacheService.setStatus(file, status);
                }
            }
        }
    }

    /**
     * Switches between the play and pause looks: one of the two buttons is shown and the other
     * hidden. The surrounding buttons view gets the listener for the action it should perform.
     * Each view is looked up once and then kept.
     */
    private void updateControls(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            // A click on the container pauses while playing and plays otherwise, matching
            // whichever button is showing.
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A file may be downloaded unless it is already queued, downloading, downloaded or playing.
     * Any other status, NONE included, allows it. Without the cache service nothing is
     * downloadable.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Shows the item at index: title, "x of y" position, relative date, description, artist block,
     * cache status, duration and stored progress. It then refreshes the menu items and playback
     * state for that item. An index with no item changes nothing, trackIndex included.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Set first because the helpers called below, such as getCurrentFileUrl,
                // isPlayingThisTrack and updateMenuState, all read trackIndex.
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String lastUpdate = "";
                // A date that DateParser can parse is shown relative to now at minute resolution.
                // A date it cannot parse is shown as the raw text. A missing or empty date hides
                // the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        lastUpdate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 5 << 16).toString();
                    }
                    else {
                        lastUpdate = item.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown one-based: trackIndex 2 in a playlist of 10 passes 3 and
                    // 10 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (lastUpdate != null && lastUpdate.length() > 0) {
                    if (textView != null) {
                        textView.setText(lastUpdate);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string instead.
                    textView.setText(description != null ? description : getString(R.string.no_description));
                }
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                textView = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Refreshes the status for the new file. The download bar stays on screen only if
                // the cache reports this file as downloading.
                refreshCacheStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // item.duration is multiplied by 1000 to set the bar's max. For example, a
                // duration of 125 gives a max of 125000, with the total text from
                // formatDuration(125). A zero or negative duration keeps the previous max and
                // total text.
                if (item.duration > 0) {
                    String totalTime = TimeFormatter.formatDuration(item.duration);
                    setTotalTime(totalTime);
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Resets first, then restores: the bar drops to zero and moves again only if the
                // cache holds a positive stored position for this file.
                resetSeekBar();
                restoreProgress(item.uri);
                updateGotoItem();
                updateMenuState();
                // Applies the service state last, so a track that is playing shows its live
                // controls over the reset values set above.
                refreshPlaybackState();
                getActivityTitleForAnalytics();
                // The event category contains the activity name looked up through podcastId, and
                // the label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one, whichever
     * track the service is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Uses the playlist's own current index. That index follows the service once
     * onServiceConnected has adopted the service's playlist object.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Queued and downloading both count, so cancel is offered as soon as a download has been
     * requested.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistPlaying, because the service must also be on this screen's
     * trackIndex. It says nothing about whether audio is running, so callers check isPlaying or
     * isPaused separately.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty uris never match, so broadcasts without a file are ignored.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUrl());
    }

    private CacheStatus getCacheStatus(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
    }

    private void pausePlayback() {
        // Pauses only when the service is on this track. The cache entry for the file is marked
        // PAUSED first, and then the PAUSE action reaches the service as a start command.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
            }
            Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(playIntent);
        }
    }

    /**
     * Returns the seek bar's progress, or 0 when there is no bar. playEpisode sends this as
     * SEEK_TO, so playback starts from the point the bar shows.
     */
    private int getSeekPosition() {
        int resumeFrom = 0;
        if (getSeekBar() != null) {
            resumeFrom = seekBar.getProgress();
        }
        return resumeFrom;
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays in the mode chosen in the preferences and logs a Play event.
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20740");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Does nothing unless the service is playing this screen's track.
            pausePlayback();
        }
    }

    /**
     * One instance of each listener. onCreate sets them on their buttons, and updateControls swaps
     * them onto the controls container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Shows free text in the status line instead of a CacheStatus label. The text view is cached
     * until onStop.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Receives the audio service's local broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // A state change applies to this screen only when it comes from player type 2,
                // carries an item, and this screen's track is the playlist's current track with
                // the same item. Any other state change makes this screen look stopped, with its
                // stored progress restored.
                if (playerType == 2 && playlist != null && item != null &&
                    playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
                    // stateStr must be the name of an AudioService.PlaybackState constant. Enum valueOf
                    // throws on null or an unknown name.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateStr));
                    // Once playback starts, the goto item is checked again, because the service's
                    // track may now differ from the one shown.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    resetSeekBar();
                    restoreProgress(getCurrentFileUrl());
                    updateControls(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // Only positions for the file on screen are used. Each one moves the bar, updates
                // the time text and is stored in the cache so that it can be restored later.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(currentTime);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // This local trackIndex hides the field, so the field is reached through the outer
                // instance.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when the service plays this playlist
                // and the new index differs from the one shown.
                if (trackIndex != Podcast20740_Episode.this.trackIndex && isPlaylistPlaying()) {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Shown only while the audio service is bound.
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reflects download progress, cancellation and errors, but only for the file on screen.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                        // With a known total, the status line shows "x of y" and the progress bar
                        // moves. With an unknown total, given as 0, only the byte count is shown
                        // and the bar keeps its previous value.
                        if (totalBytes > 0) {
                            String status = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);
                            updateDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                        }
                        else {
                            String status = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }
                        // Refreshes the menu on every progress event, so cancel appears as soon as
                        // the download is running.
                        updateMenuState();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuState();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    // A non-empty message from the downloader is wrapped in error_message.
                    // Otherwise the generic ERROR label is shown.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    }
                    else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuState();
                }
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Copies cache service events for the file on screen into the status line, the download bar
     * and the menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // LOADED matters only for the two cache files that this screen selects and
                // preloads in cacheServiceConnection and onStart.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast20740_cache.dat"))) {
                    updateMenuState();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        updateMenuState();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // ALREADY_IN_CACHE is treated the same as a download that has just finished.
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        hideDownloadProgress();
                        updateMenuState();
                        showCacheStatus(CacheStatus.DOWNLOADED);
                        // Also records DOWNLOADED in the cache entry, with the current playback
                        // position when the service on this track reports one.
                        updateCacheStatus(file, CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        // The deleted notice stays for 4500 ms. The delayed runnable then shows
                        // the playing or paused label, or else the cache's status for the current
                        // file, and updates the menu.
                        setStatusMessage(context.getString(R.string.status_deleted));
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
                                        else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateMenuState();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, independent of the delayed status restore.
                        Toast.makeText(Podcast20740_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        updateMenuState();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        }
                        else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        updateMenuState();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUrl())) {
                        // The STATUS extra must name a CacheStatus constant, because valueOf
                        // throws on an unknown name. A missing extra is ignored.
                        String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                        if (statusString != null) {
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            showCacheStatus(status);
                            updateMenuState();
                        }
                    }
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Sets the bar to zero and the time text to 0:00 and leaves the bar's max unchanged.
     */
    private void resetSeekBar() {
        if (getSeekBar() == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The bound AudioService. It is null before onServiceConnected and again after a disconnect or
     * onStop.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * True from the bind request until onStop, so onStart and startAudioService do not bind twice
     * while a connection is pending.
     */
    private boolean serviceBindRequested;
    /**
     * The bound cache service. While it is null, most helpers report NONE or do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * The visibility that the blinker's next tick applies to the current time text; it flips on
     * each tick.
     */
    private boolean blinkVisible;

    /**
     * Returns the uri of the item on screen, or an empty string when there is no playlist or no
     * item at trackIndex. Receivers check a broadcast file for being non-empty before they compare
     * it with this value.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            return item != null ? item.uri : "";
        }
        return "";
    }

    /**
     * Does nothing while the cache service is unbound.
     */
    private void refreshCacheStatus(String file) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(file));
        }
    }

    /**
     * View references looked up lazily by the methods that use them. onStop clears statusText and
     * seekBar.
     */
    private ProgressBar downloadProgress;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    /**
     * Static, so its value is shared by every instance of this class. It gates the download
     * entries of the context menu and the download items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled;

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the bar to the position the cache stores for the uri. A zero or missing position
     * leaves the bar where it is, so callers reset it first.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int currentProgress = audioCacheService.getProgress(uri);
            if (currentProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(currentProgress);
                    String time = TimeFormatter.formatTime(currentProgress);
                    setCurrentTime(time);
                }
            }
        }
    }

    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean oldVisibleState = gotoTrackItem.isVisible();
            // Shows "go to current track" only when the service plays this playlist and its
            // current index is not the one on screen.
            boolean newVisibleState = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (oldVisibleState != newVisibleState) {
                gotoTrackItem.setVisible(newVisibleState);
                // The menu is invalidated only when the visibility actually changes.
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Recomputes the visibility of download, cancel and delete. A remote item that is not in the
     * cache can be downloaded when its status allows it, or cancelled while it downloads. A remote
     * item in the cache can be deleted. Without the cache service or a playlist all three are
     * hidden. The menu is invalidated once, and only if an item changed.
     */
    private void updateMenuState() {
        boolean invalidateOptions = false;
        if (audioCacheService != null && playlist != null) {
            String file = getCurrentFileUrl();
            // A null item at trackIndex makes downloadable false.
            boolean downloadable = playlist.getItem(trackIndex) != null && playlist.getItem(trackIndex).isRemote() && !audioCacheService.isAvailable(file);
            if (downloadItem != null) {
                boolean oldVisibleState = downloadItem.isVisible();
                boolean newVisibleState = downloadable && isDownloadable(file);
                if (oldVisibleState != newVisibleState) {
                    downloadItem.setVisible(newVisibleState);
                    invalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisibleState = cancelDownloadItem.isVisible();
                boolean newVisibleState = downloadable && isDownloading(file);
                if (oldVisibleState != newVisibleState) {
                    cancelDownloadItem.setVisible(newVisibleState);
                    invalidateOptions = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisibleState = deleteItem.isVisible();
                // Delete depends only on the file being in the cache, not on the downloadable
                // flag.
                boolean newVisibleState = playlist.getItem(trackIndex) != null && playlist.getItem(trackIndex).isRemote() && audioCacheService.isAvailable(getCurrentFileUrl());
                if (oldVisibleState != newVisibleState) {
                    deleteItem.setVisible(newVisibleState);
                    invalidateOptions = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                boolean oldVisibleState = downloadItem.isVisible();
                boolean newVisibleState = false;
                if (oldVisibleState != newVisibleState) {
                    downloadItem.setVisible(newVisibleState);
                    invalidateOptions = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisibleState = cancelDownloadItem.isVisible();
                boolean newVisibleState = false;
                if (oldVisibleState != newVisibleState) {
                    cancelDownloadItem.setVisible(newVisibleState);
                    invalidateOptions = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisibleState = deleteItem.isVisible();
                boolean newVisibleState = false;
                if (oldVisibleState != newVisibleState) {
                    deleteItem.setVisible(newVisibleState);
                    invalidateOptions = true;
                }
            }
        }
        if (invalidateOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Connection for the audio service; on connect it reconciles the two playlists. A service with
     * no playlist gets this one. A service that already holds the same playlist hands over its
     * instance, so both share the current index and state. A different playlist is replaced only
     * when it is not preparing, playing or paused.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service. If that reference has been cleared, the
            // connection is ignored and serviceBound stays false.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Called before the playlist is reconciled, so the bar first reflects whatever the
            // service was already doing.
            updateSeekBar();
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // From here on, playlist.getCurrentIndex() and its state follow the
                        // service.
                        playlist = currentPlaylist;
                    }
                    else {
                        if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
                            currentPlaylist.state != AudioService.PlaybackState.Playing &&
                            currentPlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // A service that is paused on this very track makes the current time blink.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else {
                // A screen with no playlist of its own adopts the service's playlist when the
                // service runs player type 2 and its playlist names this activity class, in full
                // or by fragment. It then loads that playlist's current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClass = Podcast20740_Episode.this.getClass().getName();
                        if (thisClass.equals(currentPlaylist.activityClassName) || thisClass.contains(currentPlaylist.classNameFragment)) {
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Dropping the references makes every helper treat the service as unbound until it
            // connects again.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for the cache service. On connect it selects audio_cache.dat as the current file
     * and preloads this podcast's cache file. It then shows the status of the item on screen and
     * updates the menu.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast20740_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);
                        // The stored position is restored only when the service is not on this
                        // track, so the live position set by updateSeekBar is kept.
                        boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!isPlaying) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    updateMenuState();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Stops the blinker and makes the time visible again, since the last tick may have hidden it.
     * Does nothing until currentTimeText has been looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time text while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * While the service plays, refreshes the bar and the current time from it once a second. The
     * runnable reposts itself only while playing, so a pause ends the loop after one last update.
     * The bar moves only when the service is on this track.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isPlaying) {
                    int seekPosition = audioService.getPosition();
                    // A position of zero or less shows 0:00.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(currentTime);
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

    /**
     * Sets up the seek bar from the service. If the service is not prepared, or is on another
     * track, the bar shows the cache's stored position for this item, or zero. Otherwise it takes
     * max, position and total time from the service and starts the one-second updater while
     * playing. Finally it installs the drag listener and sets the buttons.
     */
    private void updateSeekBar() {
        // Always looked up again, because the cached field may be from before onStop.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null &&  audioService != null) {
            boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (!audioService.isPrepared() || !isPlaying) {
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    int seekPosition = audioCacheService.getProgress(currentItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(currentTime);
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
            else {
                // The service's duration replaces the max that loadTrack derived from the item.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.formatTime(seekPosition);
                    setCurrentTime(currentTime);
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    String totalTime = TimeFormatter.formatTime(duration);
                    setTotalTime(totalTime);
                }
                else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second refresh loop in progressUpdater.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            // A drag by the user seeks the service only when it is on this track. The time text
            // and the stored cache position are updated in either case, so a later play starts
            // from the dragged point. Nothing happens while the audio service is unbound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                            if (isPlaying) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.formatTime(progress);
                            setCurrentTime(currentTime);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUrl(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing this track.
            if (audioService.isPlaying() && isPlaying) {
                updateControls(true);
            }
            else {
                updateControls(false);
            }
        }
    }

    /**
     * Applies the same mapping as onPlaybackStateChanged, but reads the state from the service
     * itself. loadTrack calls it so that a newly shown track gets the right controls.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            if (!isPlayingThisTrack()) {
                // The service is on another track; this one shows as not playing.
                updateControls(false);
                stopBlink();
                return;
            }
            updateControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheStatus(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                showCacheStatus(resolveCacheStatus(getCurrentFileUrl(), CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the displayed track. Local and asset items play directly. Remote, non-live items play
     * from the cache when they are available there. Otherwise they stream in STREAM
     * mode, or are queued for download in any other mode. The seek bar position is stored in the
     * cache before every start, so play resumes where the bar points.
     */
    private void playEpisode(final PlayerType playerType) {
        // Nothing happens unless the playlist reports trackIndex as a valid index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist goes to the service before any PLAY intent, so TRACK_INDEX refers
                // to this playlist. This may replace whatever the service was playing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocal() || currentItem.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    // The bar position is sent as SEEK_TO and is also stored in the cache for this
                    // uri.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentItem.uri, seekTo);
                    }
                    showCacheStatus(CacheStatus.PLAYING);
                    startAudioService(playIntent);
                }
                else if (!currentItem.type.isLiveStream() && currentItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isAvailable(currentItem.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(currentItem.uri, seekTo);
                            // A file in the cache shows STREAMING if the service is already
                            // streaming this same file, and PLAYING otherwise.
                            CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                            showCacheStatus(status);
                            startAudioService(playIntent);
                        }
                        else {
                            if (playerType == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress(currentItem.uri, seekTo);
                                // A stream shows PLAYING if the service is already playing this
                                // file from the cache, and STREAMING otherwise.
                                CacheStatus status = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                                showCacheStatus(status);
                                startAudioService(playIntent);
                            }
                            else {
                                // In any mode other than STREAM, the file is queued for download
                                // after its seek position is saved, and nothing plays yet. A
                                // download that fails to start, or missing external storage, is
                                // reported with a toast.
                                if (isDownloadable(currentItem.uri)) {
                                    String uri = currentItem.uri;
                                    if (uri != null && uri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            final int seekTo = getSeekPosition();
                                            audioCacheService.setProgress(currentItem.uri, seekTo);
                                            if (!audioCacheService.download(uri, true)) {
                                                Toast.makeText(Podcast20740_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            Toast.makeText(Podcast20740_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(Podcast20740_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False, because this class colours its own views in onToolbarSwatchReady and
        // applyToolbarColor.
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20740_activity_title);
    }

    @Override
    public void onStart() {
        // Runs on every start: loads the track, binds both services, registers the receivers and
        // refreshes the seek bar.
        super.onStart();
        // The playlist comes from Podcast20740_PlaylistManager when none is held yet. If the
        // manager has none, it stays null and no track is loaded here.
        if (playlist == null) {
            playlist = Podcast20740_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackNum = trackIndex != -1 ? trackIndex : -1;
            // A trackIndex kept from earlier, such as saved state or a previous start, wins over
            // the intent's TRACK_INDEX extra.
            if (trackNum != -1) {
                loadTrack(trackNum);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackNum = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackNum != -1) {
                        loadTrack(trackNum);
                    }
                }
            }
        }
        playerMode = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound here, with a START intent. startAudioService starts it
        // when playback begins.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, the two cache files are selected again instead.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast20740_cache.dat");
            }
        }
        // Each receiver is registered here and removed in onStop, so its field is null from onStop
        // until the next onStart.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        // Refreshed here and again when the audio service connects, since the service may not be
        // bound yet.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the cache, including the positions this screen stored, before the service
        // reference is dropped.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        // Unbinding does not stop a service that was started with startService, so playback
        // continues after the screen stops.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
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
        // Cleared so these views are looked up again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int titleTextColor) {
        // -1 means there is no status bar colour. The backgrounds are then left alone, but the
        // title colour is still applied.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20740_activity_title);
        // The controls layout is inflated into the music_controls stub. With NO_ID the inflated
        // root keeps its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, the pause button or the buttons view opens the menu
            // built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20740");
        }
        // Restores the saved track index. onStart loads that track and prefers this index over the
        // intent's.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackNum = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast20740_PlaylistManager.getCurrentPlaylist();
                    loadTrack(trackNum);
                }
            }
        }
        // Loads a banner into contentAdLayout; onDelayedAdLoad loads it again.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // With -1, the icons take the toolbar theme's text colour until the swatch supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the ones onCreateContextMenu adds. Stream, play, and download-and-play
        // with an existing item break out of the switch to log a Play event. All other cases
        // return directly.
        switch (item.getItemId()) {
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        int requestCode = RequestCodes.next();
                        // The pending intent uses a fresh request code from RequestCodes and is
                        // passed to the download as its autoplay intent.
                        PendingIntent playIntent = Podcast20740.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            // A bound service is called directly. Otherwise the same request
                            // reaches the service as a DOWNLOAD intent with AUTOPLAY set.
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            case 12: { // download
                if (audioCacheService != null) {
                    // A plain download, without autoplay; it takes the same two routes as case 11.
                    audioCacheService.download(getCurrentFileUrl(), false);
                }
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case 14: // stream
                playEpisode(PlayerType.STREAM);
                break;
            case 15: // play
                playEpisode(playerMode);
                break;
            case 16: // pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: { // stop
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case 18: { // rewind
                if (isPlaylistPlaying()) {
                    // Rewind moves the service's current track to zero and clears its stored
                    // position. The bar is reset only when the service is on the track shown.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        boolean isPlaying = isPlayingThisTrack();
                        if (isPlaying) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case 19: { // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileUrl());
                }
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                    startService(cacheIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20740");
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the menu for the item on screen. Only the header is set while the cache service
        // or the playlist is missing.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Remote items that are not in the cache get download, cancel, stream, pause and stop
            // entries. All other items get play, pause and stop.
            boolean notCached = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(getCurrentFileUrl());
            if (notCached) {
                if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean showStream = false;
                if (audioCacheService != null) {
                    CacheStatus status = audioCacheService.getStatus(getCurrentFileUrl());
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    showStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                }
                if (showStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                if (audioService == null) {
                    // isPlayingThisTrack is false while audioService is null, so the first test
                    // short-circuits and play is always added here.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears whenever the bar is past zero.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            // Delete appears whenever the cache holds the file.
            if (audioCacheService.isAvailable(getCurrentFileUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Kept so that updateMenuState and updateGotoItem can change their visibility later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the stored one. The playlist is refreshed from the manager
            // when the manager has one, and a TRACK_INDEX extra switches the screen to that track.
            setIntent(intent);
            Playlist newPlaylist = Podcast20740_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int trackNum = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNum != -1) {
                loadTrack(trackNum);
            }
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is visible when the service holds this playlist and the playlist's current index is
        // neither -1 nor the one shown.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean newVisibleState = isPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoTrackItem.setVisible(newVisibleState);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download, cancel and delete follow the rules of updateMenuState, but they also require
        // downloadEnabled, and cancel also covers queued downloads.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFileUrl();
            boolean downloadable = playlist.getItem(trackIndex) != null && playlist.getItem(trackIndex).isRemote() && !audioCacheService.isAvailable(file);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(playlist.getItem(trackIndex) != null && playlist.getItem(trackIndex).isRemote() && audioCacheService.isAvailable(getCurrentFileUrl()));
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this value back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent actionToPerform = null;
        switch (item.getItemId()) {
            // Shares "title (artist, album, date) uri" inside the listening_to string and leaves
            // out any part that is missing. For example, a title "Ep 5" with artist "Band" and a
            // parsable date gives "Ep 5 (Band, short date) uri". Without a playlist the activity
            // title is shared instead.
            case R.id.share: {
                String title = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeName = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.date;
                        shareText = episodeName;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            shareText += " (";
                            if (hasArtist) {
                                shareText += artist;
                                if (hasAlbum) {
                                    shareText += ", " + album;
                                }
                                if (hasDate) {
                                    // The date is added only if DateParser can read it, in
                                    // abbreviated form and without the time.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        shareText += ", ";
                                        shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                shareText += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        shareText += ", ";
                                        shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    shareText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            shareText += ")";
                        }
                        shareText += " ";
                        shareText += audioItem.uri;
                    }
                    title = shareText;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                actionToPerform = intent;
                break;
            }
            case R.id.preferences: {
                // Opens the podcast preferences, where the play mode that onStart reads is chosen.
                Intent modeIntent = new Intent(this, PodcastPreferences.class);
                actionToPerform = modeIntent;
                break;
            }
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setProgress(track.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        boolean isPlaying = isPlayingThisTrack();
                        if (isPlaying) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            // Loads the playlist's current track. A missing playlist, or a current index of -1,
            // shows a toast instead.
            case R.id.goto_current_track: {
                int currentTrack = -1;
                int errorResourceId = -1;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                        return true;
                    }
                    else {
                        errorResourceId = R.string.no_current_track;
                    }
                }
                else {
                    errorResourceId = R.string.error_no_playlist;
                }
                Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                }
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileUrl());
                }
                else {
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                    startService(cacheIntent);
                }
                return true;
            }
            default:
                break;
        }
        // Share and preferences set actionToPerform, which is started here. Unknown ids go to the
        // base class.
        if (actionToPerform != null) {
            startActivity(actionToPerform);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
