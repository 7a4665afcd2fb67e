/*
 * Shows one podcast episode from a playlist, with play and pause controls, a seek bar, and menus
 * for streaming, downloading and deleting its audio. onStart binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * and unregisters them. The fields playlist and trackIndex pick the episode, and showTrack redraws
 * the screen whenever trackIndex changes. Playback changes go to AudioService as intents through
 * startAndBindService, and the receivers and progressUpdater feed its state back into the views.
 * Download and delete requests call the cache service directly while it is bound, or are sent to
 * it as intents otherwise.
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
 * Most view fields are looked up lazily with findViewById and kept until onStop clears some of
 * them, so the UI helpers can run from service callbacks and broadcasts at any point after
 * onCreate.
 */
public class Podcast18280_Episode extends MivorioActivity {

    /**
     * Actions sent to AudioService. PLAY, PAUSE and STOP go through startService; START is only
     * used as the bind intent in onStart.
     */
    private static final String ACTION_PLAY = "com.mivorio.dev430593.app476307.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev430593.app476307.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev430593.app476307.audio.action.STOP";
    private static final String ACTION_START = "com.mivorio.dev430593.app476307.audio.action.START";

    /**
     * Broadcast actions AudioServiceReceiver listens for through the LocalBroadcastManager filter
     * built in onStart.
     */
    private static final String ACTION_STATE_CHANGED = "com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.mivorio.dev430593.app476307.broadcast.ERROR";

    /**
     * Actions for AudioCacheService. START is both started and bound in onStart; DOWNLOAD and
     * DELETE are sent only when the cache service is not bound, so the request still reaches it.
     */
    private static final String ACTION_CACHE_START = "com.mivorio.dev430593.app476307.AudioCache.action.START";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev430593.app476307.AudioCache.action.DELETE";

    /**
     * Broadcasts from the cache service handled by AudioCacheServiceReceiver; each one except
     * LOADED and STATUS_CHANGE carries the episode URI under EXTRA_FROM_URI.
     */
    private static final String ACTION_CACHE_LOADED = "com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED";
    private static final String ACTION_CACHE_DOWNLOADING = "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_CACHE_DOWNLOADED = "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_CACHE_STATUS_CHANGE = "com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_CACHE_ALREADY_IN_CACHE = "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_CACHE_DELETED = "com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED";
    private static final String ACTION_CACHE_CANCELLED = "com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_CACHE_ERROR = "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR";

    /**
     * Downloader broadcasts registered in onStart; FileDownloaderReceiver acts on the progress,
     * cancelled and error actions and matches them against the shown episode's URI.
     */
    private static final String ACTION_FILE_DOWNLOADED = "com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_FILE_PROGRESS = "com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_FILE_CANCELLED = "com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_FILE_ERROR = "com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR";

    /**
     * Extra keys shared with the services; the sender and the receiver must use the same string
     * for a value to get through.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev430593.app476307.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev430593.app476307.extra.SEEK_TO";
    private static final String EXTRA_STATE = "com.mivorio.dev430593.app476307.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev430593.app476307.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.mivorio.dev430593.app476307.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev430593.app476307.extra.SEEK_POSITION";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev430593.app476307.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev430593.app476307.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app476307.extra.FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app476307.extra.STATUS";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev430593.app476307.extra.TOTAL_BYTES";

    /**
     * INTENT_TRACK_INDEX is the plain key the launching intent uses for the episode index;
     * PARAM_TRACK keys trackIndex in the saved instance state.
     */
    private static final String INTENT_TRACK_INDEX = "TRACK_INDEX";
    private static final String PARAM_TRACK = "Track";

    /**
     * ZERO_TIME is shown whenever there is no position, progressUpdater ticks every 1000 ms, and
     * COLOR_NOT_SET asks applyColors to use the theme color. Because -1 is also the int value of
     * opaque white (0xFFFFFFFF), that color cannot be passed as a real override.
     */
    private static final String ZERO_TIME = "0:00";
    private static final long PROGRESS_UPDATE_PERIOD = 1000L;
    private static final int COLOR_NOT_SET = -1;

    // Player type used by the audio service for podcast playback
    private static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * serviceBindRequested is set before bindService returns, so a second onStart during a pending
     * bind does not bind again; serviceBound turns true only in onServiceConnected. onStop clears
     * both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Same pair of flags for the cache service connection, set and cleared at the same points as
     * the audio service flags.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Flipped on each blinker tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private TextView statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The receivers are null while unregistered; onStart registers a receiver only when its field
     * is null, and onStop nulls each field after unregistering it.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set from the binder in onServiceConnected and nulled on disconnect or in onStop; callers
     * test it for null and then fall back to intents or default values.
     */
    private AudioCacheService audioCacheService;
    private ProgressBar downloadProgress;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Captured in onCreateOptionsMenu, so they stay null until the options menu exists;
     * updateDownloadMenu and updateMenuVisibility skip null items.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Background color from the toolbar swatch, applied to the controls and the episode header.
     */
    private int swatchColor;
    private View buttonsView;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable delegates to
     * it.
     */
    private static MivorioActivity.ParentChecker reachability = new MivorioActivity.ParentChecker();

    /**
     * Each tick sets the time view from blinkVisible and then flips the flag, which makes the
     * current time flash. startBlink starts it for Playing, Stopped, Preparing and for tracks the
     * service isn't on; stopBlink runs only for Paused, which leaves the time steady.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu; while it is false the
     * options menu hides download, cancel and delete, and the context menu leaves out the download
     * entries.
     */
    private static boolean downloadEnabled;

    /**
     * Looks the view up on first use, because onStop clears statusText and it has to be found
     * again after a restart.
     */
    private void setStatusText(final String statusMessage) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(statusMessage);
    }

    /**
     * Counts only DOWNLOADING, not QUEUED, so updateDownloadMenu shows Cancel for a running
     * download only, while onPrepareOptionsMenu uses isQueuedOrDownloading and shows it for queued
     * ones too.
     */
    private boolean isDownloading(final String fromUri) {
        if (audioCacheService == null)
            return false;

        return audioCacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING;
    }

    /**
     * Returns the URI of the item at trackIndex, or an empty string when there is no playlist or
     * no item at that index.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Broadcasts name a file by URI; this filters out those for other episodes. For example, a
     * position update for episode A while B is shown returns false and is ignored. A null or empty
     * URI never matches.
     */
    private boolean isCurrentFile(final String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
    }

    /**
     * Falls back to NONE when the cache service is not bound, which showTrack treats the same as
     * not downloading.
     */
    private CacheStatus getCacheState(final String fromUri) {
        if (audioCacheService != null)
            return audioCacheService.getStatus(fromUri);

        return CacheStatus.NONE;
    }

    /**
     * STOPPED and READY clear the status text, and every other status shows its own label, so an
     * idle, ready episode shows no status line.
     */
    private void setCacheStatus(final CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            switch (status) {
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;

                default:
                    statusText.setText(status.getLabel(this));
                    break;
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous text in place.
     */
    private void updateCacheStatus(final String fromUri) {
        if (audioCacheService != null)
            setCacheStatus(audioCacheService.getStatus(fromUri));
    }

    /**
     * Applies the current tintColor, so applyColors must set tintColor before it calls this.
     */
    private void setTextColor(final int id) {
        final TextView v = (TextView) findViewById(id);

        if (v != null)
            v.setTextColor(tintColor);
    }

    /**
     * SRC_IN repaints the icon in tintColor and keeps only its shape (its alpha), whatever the
     * icon's own colors are.
     */
    private void setButtonTint(final int id) {
        ImageView iv = (ImageView) findViewById(id);

        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Adds the item only if the menu has no item with that id yet, so an id is never added twice
     * when the base class or an earlier branch has already added it.
     */
    private static void addMenuItem(final ContextMenu menu, final int id, final int titleId) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleId);
    }

    /**
     * Shows Go to current track when the service is bound, a track is shown, the service holds
     * this playlist and the shown track is not the playlist's current one. The menu is invalidated
     * only when visibility actually changes, and that reruns onPrepareOptionsMenu.
     */
    private void updateMenuVisibility() {
        if (goToCurrentTrackItem != null) {
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && hasActivePlaylist() && !isCurrentTrack();

            if (goToCurrentTrackItem.isVisible() != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the position saved in the cache service only when it is above zero. A saved 90000
     * sets the seek bar to 90000 and the time text to formatTime(90000); a saved 0 leaves whatever
     * resetProgress set.
     */
    private void restoreProgress(final String fromUri) {
        if (audioCacheService != null) {
            // Restore the progress position
            int progress = audioCacheService.getProgress(fromUri);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * -1 until onCreate looks up this activity's index; showTrack passes it to
     * AppUtils.getActivityName for the analytics category.
     */
    int analyticsId = -1;

    /**
     * -1 means no episode is shown yet; showTrack sets it only after playlist.getItem returns an
     * item for the new index.
     */
    private int trackIndex = -1;
    private boolean showShare = false;

    /**
     * STREAM until onStart reads the user's setting; playTrack uses it to choose between streaming
     * and downloading an uncached remote episode.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created when the activity is constructed, so its posts run on the main thread; it delays the
     * status refresh after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * Default tint until applyColors replaces it with the toolbar text color or an override.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Zeroes the seek bar and the time text; showTrack calls restoreProgress right after it to put
     * a saved position back.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime(ZERO_TIME);
    }

    /**
     * Looks the view up lazily; startBlink needs timeCurrentView, so it can only blink once this
     * or resetProgress has run.
     */
    private void setCurrentTime(final String timeString) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    private void setTotalTime(final String timeString) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(timeString);
    }

    /**
     * Layout hook called by the base activity; the controls are inflated later from a ViewStub in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Callers use the seekBar field right after a non-null result, relying on this call having
     * filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Bound to the pause button, and to the buttons area while playing, by updateControls.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(final View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Mirrors AudioService state on this screen, but only for podcast playback of the track shown
     * here; broadcasts for anything else turn the controls into stopped ones.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A missing player-type extra defaults to 0, which fails the podcast check and leads
            // to the stopped fallback at the end of this branch.
            if (ACTION_STATE_CHANGED.equals(action)) {
                // Updating state of playback
                final String stateName = intent.getStringExtra(EXTRA_STATE);
                final int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                final AudioItem audioItem = (AudioItem) intent.getParcelableExtra(EXTRA_CURRENT_ITEM);

                if (playerType == PLAYER_TYPE_PODCAST && playlist != null && audioItem != null) {
                    // Applies the state only when the playlist's current index is the shown track
                    // and the broadcast item is the same item, so a state change for another
                    // episode does not change these controls.
                    if (playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                        // valueOf throws for a name that isn't a PlaybackState constant, and for a
                        // null name when the extra is missing.
                        final PlaybackState playbackState = PlaybackState.valueOf(stateName);

                        updateControls(playbackState == PlaybackState.Playing);

                        if (playbackState == PlaybackState.Playing) {
                            updateSeekBar();
                            startBlink();
                            // A cache status other than NONE wins over PLAYING: an episode playing
                            // from a completed download, for example, keeps showing DOWNLOADED.
                            setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
                        } else if (playbackState == PlaybackState.Paused) {
                            stopBlink();
                            setCacheStatus(CacheStatus.PAUSED);
                        } else if (playbackState == PlaybackState.Stopped) {
                            resetProgress();
                            startBlink();
                            setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
                        } else if (playbackState == PlaybackState.Preparing) {
                            startBlink();

                            // Buffering is shown only for a remote item not yet in the cache; a
                            // cached file starts without buffering, so the text would be wrong
                            // there.
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);

                                if (item != null) {
                                    if (item.isRemote()) {
                                        if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
                                            setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }

                            // Returns early so the menu check below runs only for Playing.
                            return;
                        }

                        if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
                            updateMenuVisibility();

                        return;
                    }
                }

                // Display controls as stopped if no relevant audio information
                resetProgress();
                restoreProgress(getCurrentFile());
                updateControls(false);
                startBlink();
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                // Only updates matching the shown file's URI move the seek bar; the position extra
                // defaults to 0.
                final String fromUri = intent.getStringExtra(EXTRA_FILE);

                if (isCurrentFile(fromUri)) {
                    // Update the seekbar
                    final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Save current position so we can restore it
                    if (audioCacheService != null) {
                        // Saving each position update lets restoreProgress resume from here later,
                        // after leaving the screen or switching tracks.
                        audioCacheService.setProgress(fromUri, position);
                    }
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Now playing text is not shown here
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                // Track changed
                final int newIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);

                // Follows the service to its new track only when this screen shows the service's
                // playlist; an index equal to trackIndex needs no redraw.
                if (newIndex != trackIndex && hasActivePlaylist()) {
                    showTrack(newIndex);
                }
            } else if (ACTION_ERROR.equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    setCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress for the shown episode in the status text and the download progress
     * bar, and clears it on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (ACTION_FILE_PROGRESS.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    // With a known total the text reads "x of y"; when the total is 0 or missing
                    // only the downloaded size is shown and the bar is left untouched.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)
                        ));

                        // Both byte counts go through the same conversion, so the ratio on the
                        // ProgressBar, which takes int values, matches the byte ratio.
                        final int progress = TimeFormatter.toProgressUnits(progressBytes);
                        final int total = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the total, so a finished
                            // download leaves no full bar behind.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(
                                context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)
                        ));
                    }

                    updateDownloadMenu();
                }
            } else if (ACTION_FILE_CANCELLED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if (ACTION_FILE_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // An error with a message shows the message; without one the generic ERROR label
                // is used.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        setCacheStatus(CacheStatus.ERROR);

                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Keeps the status text and download menu items in line with cache events for the shown
     * episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (ACTION_CACHE_LOADED.equals(action)) {
                // Update the cache info now that the cache file is loaded
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Only these two cache file names trigger a menu refresh; they are the names
                // onStart and the cache connection hand to setCurrentFile and preloadFile.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast18280_cache.dat")))
                    updateDownloadMenu();
            } else if (ACTION_CACHE_DOWNLOADING.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                    updateDownloadMenu();
            } else if (ACTION_CACHE_DOWNLOADED.equals(action) || ACTION_CACHE_ALREADY_IN_CACHE.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    setCacheStatus(CacheStatus.DOWNLOADED);

                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // -1 marks that no audio service is playing this track. In that case only
                        // the status is stored and the saved position is left as it is.
                        final int progress = isCurrentPlaying()
                                ? audioService.getPosition()
                                : -1;

                        //Update the selected track
                        if (progress != -1)
                            audioCacheService.updateProgress(
                                    fromUri,
                                    progress,
                                    CacheStatus.DOWNLOADED
                            );
                        else
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }
            } else if (ACTION_CACHE_DELETED.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    //Move to deleted and then update status and menu depending on state
                    setStatusText(context.getString(R.string.status_deleted));

                    // Shows the deleted text for 4500 ms, then works the status out again from the
                    // state at that time: playing or paused from the service, otherwise the cache
                    // status. The fields are read when the runnable runs, not when it is posted.
                    if (handler != null)
                        handler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (audioService != null) {
                                            if (audioService.isPlaying())
                                                setCacheStatus(CacheStatus.PLAYING);
                                            else if (audioService.isPaused())
                                                setCacheStatus(CacheStatus.PAUSED);
                                            else if (audioCacheService != null)
                                                setCacheStatus(audioCacheService.getStatus(getCurrentFile()));
                                        } else if (audioCacheService != null)
                                            setCacheStatus(audioCacheService.getStatus(getCurrentFile()));

                                        updateDownloadMenu();
                                    }
                                },
                                4500L
                        );

                    // The toast appears at once, while the status text changes back later.
                    Toast.makeText(
                            Podcast18280_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG
                    )
                            .show();
                }
            } else if (ACTION_CACHE_CANCELLED.equals(action)) {
                // Cancels from the cache service and from the downloader both show CANCELLED; only
                // the downloader branch also hides the progress bar.
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setCacheStatus(CacheStatus.CANCELLED);
                    updateDownloadMenu();
                }
            } else if (ACTION_CACHE_ERROR.equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(
                                R.string.error_message,
                                message
                        ));
                    else
                        setCacheStatus(CacheStatus.ERROR);

                    updateDownloadMenu();
                }
            } else if (ACTION_CACHE_STATUS_CHANGE.equals(action)) {
                // This broadcast names the file under EXTRA_FILE, unlike the other cache
                // broadcasts, which use EXTRA_FROM_URI.
                final String fileName = intent.getStringExtra(EXTRA_FILE);

                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile())) {
                    String newStatus = intent.getStringExtra(EXTRA_STATUS);

                    if (newStatus != null) {
                        // The status string must be a CacheStatus constant name; valueOf throws on
                        // any other value.
                        CacheStatus status = CacheStatus.valueOf(newStatus);

                        setCacheStatus(status);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Connects this screen's playlist with the one the service holds, then refreshes the seek bar
     * and menus.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // If the binder's reference yields null, the connection is ignored and serviceBound
            // stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (null == audioService)
                return;

            serviceBound = true;
            updateSeekBar();

            // Same playlist: the service's instance is taken over so both share one current index
            // and state. A different playlist replaces the service's only when the service is not
            // preparing, playing or paused, so opening one episode does not cut off another that
            // is playing.
            if (playlist != null) {
                final Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        //Use existing playlist
                        playlist = activePlaylist;
                    } else {
                        if (activePlaylist.state == PlaybackState.Preparing || activePlaylist.state == PlaybackState.Playing || activePlaylist.state == PlaybackState.Paused) {
                            //Do not overwrite
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_PODCAST;
                        }
                    }
                } else {
                    //Use given playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                }

                supportInvalidateOptionsMenu();

                // If the service is paused on this very item, the time stops blinking so the
                // paused position stays steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    //Same item
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }
            } else {
                //Display the active playlist
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE_PODCAST) {
                    String className = Podcast18280_Episode.this.getClass().getName();

                    if (className.equals(activePlaylist.activityClassName) || className.contains(activePlaylist.classNameFragment)) {
                        playlist = activePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Runs when the service process goes away, not on unbindService; onStop clears the same
        // fields itself.
        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Sets cacheBound even when the reference is null, so onStart will not bind again until onStop
     * resets the flags.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                //Preload cache file
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast18280_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // When the service is on this track its live position wins; restoring the
                        // saved one here would move the seek bar away from actual playback.
                        boolean isFileActive = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        if (!isFileActive) {
                            //Restore the saved position unless this track is the one being played
                            restoreProgress(item.uri);
                        }
                    }

                    updateDownloadMenu();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Reposts itself every 1000 ms on the seek bar while the service plays and stops posting once
     * it pauses or stops. The bar moves only when the service's track is the one shown here.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isFileActive = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.currentTrackIndex == trackIndex;

                if (isFileActive) {
                    final int currentPosition = audioService.getPosition();

                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime(ZERO_TIME);
                    }
                }

                if (audioService.isPlaying()) {
                    //Keep updating only while playing
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_PERIOD);
                }
            }
        }
    };

    /**
     * Looks the bar up lazily, the same way as the other view helpers.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the audio service connects this may hold the service's own playlist instance, so index
     * changes made by the service show up here.
     */
    private Playlist playlist;

    /**
     * True only when the service is bound and holds the same playlist; stop, rewind and
     * track-change handling depend on it.
     */
    private boolean hasActivePlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Returns the cache state of a file, or the supplied default when the
     * cache service is unavailable or has no state for the file.
     */
    private CacheStatus resolveCacheState(final String fromUri, final CacheStatus optimistic) {
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fromUri) : CacheStatus.NONE;

        // For example, a cache status of DOWNLOADED is returned as is, while NONE gives the
        // optimistic value, such as PLAYING.
        return status != CacheStatus.NONE ? status : optimistic;
    }

    /**
     * Plays with the mode from preferences and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(final View v) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18280");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * False while unbound; otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * allows a download, so NONE, CANCELLED or ERROR can be retried.
     */
    private boolean canDownload(final String fromUri) {
        if (audioCacheService == null)
            return false;

        CacheStatus status = audioCacheService.getStatus(fromUri);

        return status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    /**
     * Used by onPrepareOptionsMenu and the context menu to offer Cancel for downloads that are
     * waiting as well as running.
     */
    private boolean isQueuedOrDownloading(final String fromUri) {
        if (audioCacheService == null)
            return false;

        CacheStatus status = audioCacheService.getStatus(fromUri);

        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * An item counts as downloadable when it is remote and not yet in the cache. Download needs
     * canDownload as well, Cancel needs a running download, and Delete needs a cached remote file.
     * The menu is invalidated only if one of the three changes, and onPrepareOptionsMenu then
     * applies its own final rules, including downloadEnabled.
     */
    private void updateDownloadMenu() {
        boolean refresh = false;

        if (audioCacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            // Local and asset items are never downloadable, so all three cache actions stay hidden
            // for them.
            final boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(currentFile);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(currentFile);

                if (visible != shouldBeVisible) {
                    refresh = true;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloading(currentFile);

                if (visible != shouldBeVisible) {
                    refresh = true;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isAvailable(getCurrentFile());

                if (visible != shouldBeVisible) {
                    refresh = true;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        } else {
            //Hide menu items
            if (downloadItem != null && downloadItem.isVisible()) {
                refresh = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                refresh = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                refresh = true;
                deleteItem.setVisible(false);
            }
        }

        if (refresh)
            supportInvalidateOptionsMenu();
    }

    /**
     * COLOR_NOT_SET reads the text color of the toolbar theme; a theme id of 0 means the attribute
     * did not resolve, and the previous tintColor is kept. Any other value is used directly.
     */
    private void applyColors(final int overridingTextColor) {
        if (overridingTextColor == COLOR_NOT_SET) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            tintColor = overridingTextColor;
        }

        setButtonTint(R.id.play);
        setButtonTint(R.id.pause);
        setTextColor(R.id.time_current);
        setTextColor(R.id.status_text);
        setTextColor(R.id.time_total);
        setTextColor(R.id.track_text);
        setTextColor(R.id.date_text);
    }

    /**
     * Fallback order: a local file or an asset plays at once. A remote item that is not a live
     * stream plays from the cache if it is there, streams in STREAM mode, or is otherwise
     * downloaded first. Nothing happens without a playlist, with an invalid index, or for a live
     * stream.
     */
    private void playTrack(final PlayerType playerType) {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(trackIndex))
            return;

        // The playlist is given to the service before PLAY is sent, so the track index in the
        // intent refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setActive(true);
        }

        final AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            //Unable to get item
            return;
        } else if (item.isLocal() || item.isAsset()) {
            //Play local file or asset
            Intent intent = new Intent(
                    ACTION_PLAY,
                    null,
                    getApplicationContext(),
                    AudioService.class);

            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);

            // The seek bar holds either the live position or the restored one, so playback resumes
            // from where the bar shows, and saving it keeps the cache in step.
            int seekTo = getSeekPosition();

            intent.putExtra(EXTRA_SEEK_TO, seekTo);

            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, seekTo);

            setCacheStatus(CacheStatus.PLAYING);
            startAndBindService(intent);
        } else if (!item.type.isLiveStream() && item.isRemote()) {
            if (audioCacheService != null) {
                boolean isAvailable = audioCacheService.isAvailable(item.uri);

                if (isAvailable) {
                    Intent intent = new Intent(
                            ACTION_PLAY,
                            null,
                            getApplicationContext(),
                            AudioService.class);

                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);

                    int seekTo = getSeekPosition();

                    intent.putExtra(EXTRA_SEEK_TO, seekTo);
                    audioCacheService.setProgress(item.uri, seekTo);
                    // STREAMING is shown only if the service is already streaming this same file;
                    // otherwise a cached file plays as PLAYING.
                    setCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                    startAndBindService(intent);
                } else if (playerType == PlayerType.STREAM) {
                    //Stream
                    Intent intent = new Intent(
                            ACTION_PLAY,
                            null,
                            getApplicationContext(),
                            AudioService.class);

                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);

                    int seekTo = getSeekPosition();

                    intent.putExtra(EXTRA_SEEK_TO, seekTo);
                    audioCacheService.setProgress(item.uri, seekTo);
                    // PLAYING is shown only if the service is already playing this file from the
                    // cache; otherwise the label is STREAMING.
                    setCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                    startAndBindService(intent);
                } else {
                    // In download mode an uncached file is queued with the flag set to true,
                    // unlike the menu Download action, which passes false; the seek position is
                    // saved first so a later play resumes there.
                    if (canDownload(item.uri) && item.uri != null && item.uri.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable())
                        {
                            //Asynchronous download
                            audioCacheService.setProgress(item.uri, getSeekPosition());

                            boolean isQueued = audioCacheService.download(item.uri, true);

                            if (!isQueued)
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns 0 when the seek bar can't be found.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * True whenever the service is on this playlist and track, even if it is paused or stopped;
     * callers check isPlaying or isPaused on top of it.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares with the playlist's own current index, not the service's, so updateMenuVisibility
     * offers Go to current track when they differ.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Always looks up the seek bar again, unlike the lazy helpers. With a prepared service on this
     * track the bar takes the service's duration and live position and progressUpdater starts;
     * otherwise the saved cache position is shown.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isFileActive = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isFileActive) {
                final int duration = audioService.getDuration();

                // The service duration replaces the item-based maximum from showTrack; both are in
                // milliseconds.
                seekBar.setMax(duration);

                final int currentPosition = audioService.getPosition();

                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime(ZERO_TIME);
                }

                final int totalDuration = audioService.getDuration();

                setTotalTime(totalDuration > 0 ? TimeFormatter.formatTime(totalDuration) : ZERO_TIME);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_PERIOD);
            } else {
                //Not playing
                AudioItem item = null;

                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);

                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime(ZERO_TIME);
                    }
                } else {
                    // Without the cache service or an item only the bar is zeroed, and the time
                    // text keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            // The listener is attached again on each call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // A user drag seeks the service only when it is on this track; in every case
                    // the new position is shown and saved, so the next play starts from it.
                    if (fromUser && audioService != null) {
                        boolean isFileActive = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;

                        if (isFileActive) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        //Save current position so we can restore it
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing this very track.
            updateControls(audioService.isPlaying() && isFileActive);
        }
    }

    /**
     * Reads the bound service's state directly, the same way AudioServiceReceiver handles a state
     * broadcast; showTrack calls it after a redraw so the controls match what is playing.
     */
    private void updateFromService() {
        if (audioService != null) {
            if (!isCurrentPlaying()) {
                // The service is on another track; this one shows as not playing.
                updateControls(false);
                startBlink();
                return;
            }
            updateControls(audioService.isPlaying());

            final PlaybackState playbackState = audioService.getState();

            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
            } else if (playbackState == PlaybackState.Paused)
            {
                stopBlink();
                setCacheStatus(CacheStatus.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                setCacheStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
            } else if (playbackState == PlaybackState.Preparing)
            {
                startBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        if (item.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    private void stopBlink() {
        if (blinker != null)
            blinker.stop();
    }

    /**
     * The buttons area is switched to the pause listener while playing and to the play listener
     * otherwise, so tapping it toggles playback the same way the visible button does.
     */
    private void updateControls(final boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Requires timeCurrentView to be looked up already; it is made visible first so each blink
     * cycle starts from a visible time.
     */
    private void startBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A swatch of COLOR_NOT_SET leaves the backgrounds unchanged; the text color is applied either
     * way, and applyColors resolves COLOR_NOT_SET to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int textColor) {
        if (swatch != COLOR_NOT_SET) {
            swatchColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(swatchColor);
        }

        applyColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Draws the episode at newIndex: title, position in the list, relative date, description,
     * times, cache status and menus. An index without an item changes nothing, and trackIndex
     * keeps its old value.
     */
    private void showTrack(final int newIndex) {
        final String EMPTY_STRING = "";

        if (playlist == null)
            return;

        final AudioItem audioItem = playlist.getItem(newIndex);

        if (audioItem == null)
            return;

        trackIndex = newIndex;

        final String name = audioItem.title;
        final String description = audioItem.description;
        final String dateString = audioItem.date;
        final String dateText;

        // A parseable date is shown relative to now at minute resolution with abbreviated units
        // and month; a date DateParser cannot read is shown as given, and a missing one hides the
        // date view.
        if (dateString != null && dateString.length() > 0) {
            Date date = DateParser.parse(dateString);
            Date now = new Date();

            if (date != null)
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateText = dateString;
        } else {
            dateText = EMPTY_STRING;
        }

        final TextView texts = (TextView) findViewById(R.id.title_text);

        if (texts != null)
            texts.setText(name);

        final TextView trackText = (TextView) findViewById(R.id.track_text);

        if (trackIndex != -1 && playlist != null) {
            // The shown number is one-based: index 0 in a 12-item playlist reads as 1 of 12.
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackText != null) {
                trackText.setText(text);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }

        TextView textView = (TextView) findViewById(R.id.date_text);

        if (dateText != null && dateText.length() > 0) {
            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null)
                textView.setVisibility(View.GONE);
        }

        final TextView descriptionText = (TextView) findViewById(R.id.description_text);

        if (descriptionText != null)
            descriptionText.setText(description != null ? description : getString(R.string
                    .no_description));

        final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        final View artistLine = findViewById(R.id.artist_line);
        final TextView artistText = (TextView) findViewById(R.id.artist_text);
        // artist starts empty and is not filled here, so the else branch runs and the artist
        // heading, line and text are hidden.
        String artist = EMPTY_STRING;

        if (artist != null && artist.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);

            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);

            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);

            if (artistLine != null)
                artistLine.setVisibility(View.GONE);

            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        updateCacheStatus(audioItem.uri);

        final CacheStatus cacheStatus = getCacheState(audioItem.uri);

        // The download bar stays visible only while this episode is downloading; the downloader
        // broadcasts then move it.
        if (cacheStatus != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        final int totalDuration = audioItem.duration;

        // The item duration is in seconds while the seek bar works in milliseconds: 1800 seconds
        // gives a maximum of 1,800,000. A duration of 0 leaves the old total and maximum in place.
        if (totalDuration > 0) {
            setTotalTime(TimeFormatter.formatDuration(totalDuration));

            if (getSeekBar() != null)
                seekBar.setMax(totalDuration * 1000);
        }

        // The order matters: the reset clears the previous episode's position, and the restore
        // then puts back this episode's saved one when it is above zero.
        resetProgress();
        restoreProgress(audioItem.uri);

        // The menus are refreshed before the service state, and updateFromService then brings the
        // controls and status up to date for the new trackIndex.
        updateMenuVisibility();
        updateDownloadMenu();
        updateFromService();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", name);
    }

    /**
     * Pauses only when the service is on this playlist and track; the cache status is set to
     * PAUSED first so the status text changes before the service's broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            if (isCurrent) {
                //Update status immediately to show change
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);

                Intent intent = new Intent(
                        ACTION_PAUSE,
                        null,
                        getApplicationContext(),
                        AudioService.class);

                startService(intent);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * startService keeps the service running after this screen unbinds. A new bind makes
     * onServiceConnected refresh the seek bar; when already bound, the seek bar is refreshed right
     * away.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            //Update control state
            updateSeekBar();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18280_activity_title);
    }

    /**
     * Share builds "title (artist, album, date) uri", leaving out the parts that are missing. For
     * example, a title Ep 5 with artist A and a parseable date gives "Ep 5 (A, <formatted date>)
     * <uri>". Without a playlist only the activity title is shared.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                String detailsToShare = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        detailsToShare = audioItem.title;

                        final String artist = audioItem.artist;
                        final String album = audioItem.album;
                        final String date = audioItem.date;
                        final boolean hasArtist = artist != null && artist.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            String extra = " (";

                            if (hasArtist) {
                                extra = extra + artist;

                                if (hasAlbum)
                                    extra = extra + ", " + album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);

                                    if (d != null)
                                        extra = extra + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                extra = extra + album;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);

                                    if (d != null)
                                        extra = extra + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);

                                if (d != null)
                                    extra = extra + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            extra = extra + ")";
                            detailsToShare = detailsToShare + extra;
                        }

                        detailsToShare = detailsToShare + " " + audioItem.uri;
                    }
                } else {
                    String title = getTitle().toString();

                    detailsToShare = title;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, detailsToShare));
                startActivity(sendIntent);
                return true;
            // Download goes straight to the bound cache service with the flag false, or as a
            // DOWNLOAD intent with autoplay false while it is unbound.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    //Post request
                    Intent cacheIntent = new Intent(
                            ACTION_DOWNLOAD,
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    cacheIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                    cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                    startService(cacheIntent);
                }

                return true;
            // Cancel only works while the cache service is bound; there is no intent fallback.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }

                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    //Delete
                    audioCacheService.deleteDownload(getCurrentFile());
                } else {
                    //Post request
                    Intent cacheIntent = new Intent(
                            ACTION_DELETE,
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    cacheIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                    startService(cacheIntent);
                }

                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // Jumps to the playlist's current index, or reports that there is none when it is -1.
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int currentIndex = playlist.getCurrentIndex();

                    if (currentIndex != -1)
                        showTrack(currentIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            // Stop is sent only when the service holds this playlist, so another player's playback
            // is not stopped from here.
            case R.id.stop:
                if (hasActivePlaylist()) {
                    final Intent intent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;
            // Seeks the service to 0 and saves 0 for the playlist's current item; the seek bar
            // here moves only when the service is on the shown track.
            case R.id.rewind:
                if (hasActivePlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime(ZERO_TIME);
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The base class decides when a delayed ad load happens; this loads the banner into the
     * content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Class names from a resource array that the base activity uses as the parents of this screen.
     */
    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);

    }

    /**
     * Sets the final visibility each time the menu is prepared. Go to current track needs the
     * service's playlist and a current index other than -1 and other than the shown one; the cache
     * items need downloadEnabled, a bound cache service and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentIndex = playlist.getCurrentIndex();

                goToCurrentTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            final String currentFile = getCurrentFile();
            final AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(currentFile);

            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canDownload(currentFile));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentFile));

            if (deleteItem != null)
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps references to the menu items that other methods show and hide; Share is removed
     * entirely unless showShare is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * finish ends the activity before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * The numeric ids match those onCreateContextMenu adds: 15 play, 14 stream, 11 download and
     * play, 12 download, 13 cancel, 19 delete, 16 pause, 17 stop, 18 rewind. Only the play, stream
     * and successful download-and-play cases break out to the Play analytics event below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 15:
                playTrack(playMode);
                break;
            case 14:
                playTrack(PlayerType.STREAM);
                break;
            case 11:
                // Without a playlist or an item, download and play does nothing and returns
                // without an analytics event.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null) {
                        // Android treats PendingIntents that share a request code and differ only
                        // in extras as the same one. That is why each download-and-play request
                        // takes its code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        PendingIntent onDownloaded = Podcast18280.getPlayPendingIntent(this,
                                playlist, trackIndex, trackItem.title, requestCode);

                        // The pending intent travels with the request, either as an argument or as
                        // an intent extra, so playback can begin after the download finishes even
                        // if this screen has gone.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, onDownloaded);
                        } else {
                            //Post request
                            Intent cacheIntent = new Intent(
                                    ACTION_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, onDownloaded);
                            startService(cacheIntent);
                        }

                        break;
                    }
                }

                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    //Post request
                    Intent cacheIntent = new Intent(
                            ACTION_DOWNLOAD,
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    cacheIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                    cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                    startService(cacheIntent);
                }

                return true;
            case 13:
                // Cancel Download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());

                return true;
            case 19:
                // Delete Downloaded
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFile());
                } else {
                    //Post request
                    Intent cacheIntent = new Intent(
                            ACTION_DELETE,
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);

                    cacheIntent.putExtra(EXTRA_FROM_URI, getCurrentFile());
                    startService(cacheIntent);
                }

                return true;
            case 16:
                if (isCurrentPlaying())
                    pausePlayback();

                return true;
            case 17:
                if (hasActivePlaylist()) {
                    final Intent intent = new Intent(ACTION_STOP, null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;
            case 18: {
                if (hasActivePlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime(ZERO_TIME);
                    }
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast18280");
        return true;
    }

    /**
     * Builds the entries from the cache and playback state. A local or already cached episode gets
     * play, pause and stop; an uncached remote one gets download, cancel, stream, pause and stop.
     * Rewind and delete are added on top when they apply. Nothing is added while the cache service
     * or the playlist is missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;
        // set the menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            final boolean isDownloadable = currentItem != null && currentItem.isRemote() && !audioCacheService.isAvailable(getCurrentFile());

            if (!isDownloadable) {
                //Not downloadable or already in the cache
                if (audioService != null) {
                    // When the service is unbound isCurrentPlaying is false, so play is always
                    // offered there.
                    if (!isCurrentPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    if (isCurrentPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                //Downloadable and not yet in the cache
                if (downloadEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                String fromUri = getCurrentFile();
                // canStream leaves out files that are already streaming, downloading, downloaded,
                // playing or paused, so Stream is offered only for an episode that is idle.
                CacheStatus status = audioCacheService != null
                        ? audioCacheService.getStatus(fromUri)
                        : null;
                boolean canStream = audioCacheService != null &&
                        status != CacheStatus.STREAMING &&
                        status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED &&
                        status != CacheStatus.PLAYING &&
                        status != CacheStatus.PAUSED;

                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                if (isCurrentPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind appears only when the seek bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if (audioCacheService.isAvailable(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * The loaded playlist replaces the current one only if there is one; the index from the new
     * intent is shown when present. The local trackIndex hides the field of the same name.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist activePlaylist = Podcast18280_PlaylistManager.getLoadedPlaylist();

            if (activePlaylist != null)
                playlist = activePlaylist;

            {
                final int trackIndex = intent.getIntExtra(INTENT_TRACK_INDEX, -1);

                if (trackIndex != -1)
                    showTrack(trackIndex);
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and context menus, restores the saved track, and
     * applies colors; services and receivers are set up in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast18280_activity_title);

        {
            // NO_ID tells the stub to leave the inflated root's own id in place instead of giving
            // it a new one.
            ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

            if (controlsStub != null) {
                controlsStub.setLayoutResource(R.layout.episode_controls);
                controlsStub.setInflatedId(View.NO_ID);

                if (controlsStub.inflate() == null)
                    controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looks the index up once; later calls keep the value found the first time.
        if (analyticsId == -1)
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast18280");

        // A restored index is shown here only if a playlist is already set; otherwise onStart
        // shows it once the playlist is loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(PARAM_TRACK);

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // When no track is set yet, the index comes from the launching intent and the playlist
        // from the playlist manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();

            if (intent != null) {
                final int newIndex = intent.getIntExtra(INTENT_TRACK_INDEX, -1);

                Playlist activePlaylist = Podcast18280_PlaylistManager.getLoadedPlaylist();

                playlist = activePlaylist;
                showTrack(newIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyColors(COLOR_NOT_SET);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the shown index so onCreate can restore it after the activity is recreated.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PARAM_TRACK, trackIndex);
    }

    /**
     * Loads the playlist if needed, shows the track, reads the play mode, starts binding both
     * services and registers the receivers. Binding finishes later, in the connection callbacks,
     * which redraw what depends on the services.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast18280_PlaylistManager.getLoadedPlaylist();

        if (playlist != null) {
            final int trackIndex;

            // A track already set (after a stop and restart, for example) wins over the intent's
            // index.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();

                if (intent != null) {
                    trackIndex = intent.getIntExtra(INTENT_TRACK_INDEX, -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // Only binds; the audio service is started later, by startAndBindService when the user
        // plays.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            final Intent intent = new Intent(ACTION_START, null, getApplicationContext(), AudioService.class);

            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_PODCAST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, the cache file is just preloaded again.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            Intent intent = new Intent(
                    ACTION_CACHE_START,
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            //Preload cache file
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast18280_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, so an onStart
        // without an onStop in between does not register it twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);

            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_FILE_DOWNLOADED);

            filter.addAction(ACTION_FILE_PROGRESS);
            filter.addAction(ACTION_FILE_CANCELLED);
            filter.addAction(ACTION_FILE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_CACHE_DOWNLOADED);

            filter.addAction(ACTION_CACHE_STATUS_CHANGE);
            filter.addAction(ACTION_CACHE_ALREADY_IN_CACHE);
            filter.addAction(ACTION_CACHE_LOADED);
            filter.addAction(ACTION_CACHE_DOWNLOADING);
            filter.addAction(ACTION_CACHE_DELETED);
            filter.addAction(ACTION_CACHE_CANCELLED);
            filter.addAction(ACTION_CACHE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Shows the saved or live position right away, which works even before the services
        // connect, by zeroing the bar.
        updateSeekBar();
    }

    /**
     * Asks the cache service to save before unbinding; with the service unbound the reference
     * passed is already null. Afterwards the connections and receivers are released and statusText
     * and seekBar are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestCacheSave(this, audioCacheService);

        // serviceBindRequested is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        statusText = null;
        seekBar = null;
    }
}
