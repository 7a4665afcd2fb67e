/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, a
 * status line and actions that download, cancel, delete, stream, rewind, stop and share it. The
 * activity binds to AudioService and AudioCacheService in onStart and unbinds from both in onStop.
 * It also registers three local broadcast receivers that turn player, downloader and cache events
 * into view updates, and each of them acts only on events for the displayed track's URI. The
 * fields playlist and trackIndex select that track: loadTrack fills the views from them, and then
 * syncWithService lays the player's state on top. Menu actions call the bound services directly,
 * or fall back to startService intents when the cache service is not bound.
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
 * Shows one track at a time, chosen by trackIndex within playlist. Most views are looked up lazily
 * with findViewById and then kept in fields. onStop clears statusTextView and seekBar, so after a
 * restart they are looked up again rather than reused.
 */
public class Podcast12460_Episode extends MivorioActivity {

    // Indicates if downloading media to the cache is offered.
    static private boolean downloadEnabled;

    // Checks whether the parent activity can be reached.
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // ID of the Podcast12460 activity.
    int activityId = -1;

    // The index of the track to display
    private int trackIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar and sets its icon. When
     * false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = true;

    // The playlist received from the main playlist activity.
    private Playlist playlist;

    // The player type to use.
    private PlayerType playerType = PlayerType.STREAM;


    // Handler used to refresh the status text a while after a cached file was deleted.
    final private Handler handler = new Handler();

    // Color used for icons and status text.
    private int toolbarColor;
    /**
     * Tint used by applyToolbarColor for the play and pause icons and the text views. The starting
     * value holds only until applyToolbarColor receives a colour, or resolves one from the toolbar
     * theme.
     */
    private int iconColor = 0xDFFFFFFF;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // UI objects
    ////////////////////////////////////////////////////////////////////////////////////////////////


    // Play track button
    private ImageButton playButton;

    // Pause track button
    private ImageButton pauseButton;

    /**
     * Area around the play and pause buttons. setPlayPauseVisible swaps its click listener, so a
     * tap on the area pauses while playing and plays otherwise. onCreate also registers it for the
     * context menu, so a long press there opens the same menu as the buttons.
     */
    private View buttonsView;


    // Text view used to display player state.
    private TextView statusTextView;

    // TextView to show current time
    private TextView currentTimeView;

    // TextView to show total time
    private TextView totalTimeView;

    // Seekbar used to adjust current playback time
    private SeekBar seekBar;


    // Progress bar used for download progress.
    private ProgressBar downloadProgress;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Options menu items
    ////////////////////////////////////////////////////////////////////////////////////////////////


    // Menu item used to jump to the current track.
    private MenuItem gotoCurrentTrackItem;

    // Menu item used to download a file to the cache.
    private MenuItem downloadMenuItem;

    // Menu item used to cancel a cache download.
    private MenuItem cancelDownloadMenuItem;

    // Menu item used to delete a file in the cache.
    private MenuItem deleteMenuItem;

    /**
     * Item ids for the context menu. onCreateContextMenu adds them through addMenuItem and
     * onContextItemSelected switches on them, so each must stay distinct from the others.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD_FILE = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM_FILE = 14;
    private static final int PLAY_FILE = 15;
    private static final int PAUSE_FILE = 16;
    private static final int STOP_FILE = 17;
    private static final int RESET_FILE = 18;
    private static final int DELETE_FILE = 19;


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Utility
    ////////////////////////////////////////////////////////////////////////////////////////////////


    // LocalBroadcastManager used to receive intent broadcasts.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Fills the seekBar field on first use. Several callers test getSeekBar() != null and then use
     * the seekBar field directly, which relies on this call having assigned it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }


    /**
     * Pauses only when the service holds this same playlist and its currentTrackIndex is the
     * displayed track. Otherwise nothing happens, so pausing from this screen never stops a
     * different episode. The cache entry is marked PAUSED first, then the PAUSE action is sent.
     */
    private void pauseIfCurrent() {
        final boolean isPlayingThisTrack = (audioService != null)
                && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);

        if (isPlayingThisTrack) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);

            // Sent with startService, like the PLAY and STOP actions elsewhere in this activity,
            // so the service gets it through its start-command handling even though a binding
            // already exists.
            final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Analytics
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12460_activity_title);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AudioCache stuff
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private AudioCacheService audioCacheService;
    /**
     * audioCacheBinding is set when onStart asks to bind, and audioCacheBound is set once the
     * connection arrives. onStart checks both flags so it never binds twice, and onStop clears
     * both after unbinding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. Because
     * onStart checks for null first, a repeated onStart without an onStop does not register a
     * second copy.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    /**
     * Returns the URI of the displayed track, or an empty string when there is no playlist or
     * getItem gives null for trackIndex. Receivers first reject null or empty broadcast URIs and
     * then compare with this value, so an empty result never matches an event.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }


    /**
     * Returns the cache status of a specified URI
     * @param uri URI of item in question.
     * @return CacheStatus
     */
    private CacheStatus getCacheStatus(String uri) {
        // With no bound cache this reports NONE, so callers such as loadTrack treat an unbound
        // cache as if nothing were cached.
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheStatus.NONE;
    }


    /**
     * A download may start only when the cache is bound and the status is not QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Any other status allows it, including NONE, CANCELLED, ERROR, PAUSED
     * and STREAMING. So after a cancelled download, the download action becomes available again.
     */
    private boolean canStartDownload(final String uri) {
        if (audioCacheService == null)
            return false;

        final CacheStatus status = audioCacheService.getStatus(uri);
        if ((status == CacheStatus.QUEUED)
                || (status == CacheStatus.DOWNLOADING)
                || (status == CacheStatus.DOWNLOADED)
                || (status == CacheStatus.PLAYING))
            return false;

        return true;
    }


    /**
     * True only for DOWNLOADING, not for QUEUED. refreshMenuItems uses this for the cancel item,
     * while onPrepareOptionsMenu and the context menu use isQueuedOrDownloading instead.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null)
            return false;

        final CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.DOWNLOADING;
    }


    /**
     * Used to offer cancel in the context menu and the options menu. It covers a download that is
     * waiting in the queue as well as one in progress.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null)
            return false;

        final CacheStatus status = audioCacheService.getStatus(uri);
        return (status == CacheStatus.QUEUED)
                || (status == CacheStatus.DOWNLOADING);
    }


    /**
     * Prefers the cache's own status and uses defaultStatus only when that status is NONE or the
     * cache is unbound. Example: while playing, a track whose file is DOWNLOADED shows DOWNLOADED,
     * and a track unknown to the cache shows the PLAYING default.
     */
    private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus) {
        CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(uri);
        } else {
            status = CacheStatus.NONE;
        }

        if (status != CacheStatus.NONE) {
            return status;
        } else {
            return defaultStatus;
        }
    }

    /**
     * Handles PROGRESS, CANCELLED and ERROR from the file downloader. The filter in onStart also
     * includes DOWNLOADED, but no branch matches it, so it is ignored here. Each branch acts only
     * when FROM_URI is non-empty and equals the displayed track's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Is this the current item?
                    if (fromUri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows an x of y text and the bar is
                        // determinate. With a total of 0 only the amount so far is shown, and the
                        // progress bar is left as it was.
                        if (totalBytes > 0) {
                            String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(progress);
                            // ProgressBar takes int values while the byte counts are long. Both
                            // are converted by the same toProgressUnits call, so the ratio shown
                            // stays consistent.
                            int currentKb = TimeFormatter.toProgressUnits(progressBytes);
                            int totalKb = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(currentKb);
                                // The bar hides itself once current reaches total. For example,
                                // 1000 of 1000 units gives GONE, while 500 of 1000 keeps it
                                // VISIBLE.
                                downloadProgress.setVisibility(currentKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        // A progress event can change which menu items apply; for instance, cancel
                        // appears once the cache reports DOWNLOADING.
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Cancelling shows the CANCELLED label, hides the bar, and refreshes the
                        // menu so the download item can show again.
                        showCacheStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        final String errMsg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is shown through the error_message format. A
                        // missing or empty one falls back to the generic ERROR label.
                        if (errMsg != null && errMsg.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errMsg));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
        }
    }


    /**
     * Mirrors AudioService broadcasts on this screen: playback state, position, track changes and
     * errors. It is registered only between onStart and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                final int svcType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // State is applied only when the broadcast has player type 2, the playlist's
                // current index equals the displayed track, and the broadcast item matches the
                // playlist's current item. In any other case the else branch resets the controls.
                if ((svcType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex)
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState, and NullPointerException when the STATE extra is missing.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // Update the playback status
                    setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

                    // Playing refreshes the seek bar from the service, which also starts the
                    // one-second updater, stops the blink, and shows the cache status, or PLAYING
                    // when the cache has none.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBarFromService();
                        stopBlinking();
                        final String uri = getCurrentUri();
                        CacheStatus status = resolveCacheStatus(uri, CacheStatus.PLAYING);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused makes the current time blink and shows PAUSED, whatever the cache
                        // status is.
                        startBlinking();
                        showCacheStatus(CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped rewinds the displayed bar to 0:00 and shows the cache status.
                        // STOPPED is the fallback, and showCacheStatus renders it as blank text.
                        resetSeekBar();
                        stopBlinking();
                        final String uri = getCurrentUri();
                        CacheStatus status = resolveCacheStatus(uri, CacheStatus.STOPPED);
                        showCacheStatus(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        // Streaming file? Set the status text to Buffering.
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                // Is this on the cache?
                                boolean onCache = (audioCacheService != null) && (audioCacheService.isAvailable(item.uri));
                                if (!onCache)
                                    setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Of all the states, only Playing re-evaluates the goto-current-track menu
                    // item.
                    if (state == AudioService.PlaybackState.Playing)
                        updateMenuVisibility();
                } else {
                    // The state belongs to another track or player, so this screen falls back to
                    // the play button at its saved position without blinking.
                    resetSeekBar();
                    // restoreProgress moves the bar only when a saved position is above 0, so a
                    // track with no saved progress stays at the 0:00 that resetSeekBar set.
                    restoreProgress(getCurrentUri());
                    setPlayPauseVisible(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // isCurrentUri rejects a null or empty FILE. The position is also stored with
                // setProgress, so the place can be restored for this URI later.
                if (isCurrentUri(uri)) {
                    // A missing SEEK_POSITION extra is read as 0. The getSeekBar call assigns the
                    // seekBar field used on the next line.
                    final int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(uri, position);
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignore this.
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a different track only while it plays this playlist. The
                // -1 default differs from any loaded index, and loadTrack then does nothing if
                // getItem returns null for it.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive())
                    loadTrack(newTrackIndex);
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // The error broadcast carries no URI, so it is not checked against the displayed
                // track. It is shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService events. Apart from LOADED, every branch acts only on the
     * displayed track's URI: from FROM_URI in most branches, and from the FILE extra for
     * STATUS_CHANGE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only the two cache files chosen when the cache connects trigger a menu refresh;
            // loads of any other file are ignored.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat")
                                || filename.equals("Podcast12460_cache.dat"))) {
                    refreshMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri()))
                        refreshMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the bar, refresh
                // the menu, show DOWNLOADED, and record the status in the cache.
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Is this the current track?
                    if (fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        refreshMenuItems();
                        showCacheStatus(CacheStatus.DOWNLOADED);
                        if (fromUri != null) {
                            if ((audioCacheService != null) && (playlist != null)) {
                                // position stays -1 when no audio service is on this track, and
                                // then only the status is written. Otherwise the playback position
                                // is saved together with DOWNLOADED.
                                int position = -1;
                                // isPlayingThisTrack is true only with a bound audioService, so
                                // getPosition is called on a non-null service.
                                if (isPlayingThisTrack()) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1)
                                    audioCacheService.updateProgress(fromUri, position, CacheStatus.DOWNLOADED);
                                else
                                    audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                // DELETED shows a temporary deleted message and a toast. The status line goes back
                // to the real status later through the delayed runnable.
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Is this the current track?
                    if (fromUri.equals(getCurrentUri())) {
                        // Show a status indicating the media was deleted.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // After 4500 ms the deleted text is replaced by the live status:
                            // PLAYING or PAUSED from the player, otherwise whatever the cache
                            // reports. The menu is refreshed at that point too, so the delete item
                            // can disappear.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The runnable reads audioService and audioCacheService when
                                    // it runs, not when it was posted. If onStop has nulled both
                                    // by then, it skips the status update and refreshMenuItems
                                    // hides the cache items.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        } else {
                                            if (audioCacheService != null)
                                                showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    } else {
                                        if (audioCacheService != null)
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                    refreshMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast12460_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Is this the current track?
                    if (fromUri.equals(getCurrentUri())) {
                        // Cancellation shows the CANCELLED label and updates the menu. Unlike the
                        // file downloader's CANCELLED branch, the progress bar is not hidden here.
                        showCacheStatus(CacheStatus.CANCELLED);
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Is this the current track?
                    if (fromUri.equals(getCurrentUri())) {
                        // Show an error
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        // Same message rule as the downloader error. A non-empty text is
                        // formatted, and otherwise the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        refreshMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its track in the FILE extra rather than FROM_URI.
                final String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    // Is this the current track?
                    if (uri.equals(getCurrentUri())) {
                        // Show the status
                        final String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                        if (statusName != null) {
                            // A null STATUS is skipped just above, but a name that is not a
                            // CacheStatus makes valueOf throw IllegalArgumentException.
                            CacheStatus status = CacheStatus.valueOf(statusName);
                            showCacheStatus(status);
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // AudioService stuff
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private AudioService audioService;
    /**
     * serviceBinding is set when a bind is requested, and serviceBound once onServiceConnected
     * gets a live service. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Plays with the player type read from preferences in onStart, then logs a Play event for
     * analytics.
     */
    final private class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast12460");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Pauses only when the service is on this track; see pauseIfCurrent.
     */
    final private class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pauseIfCurrent();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();


    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // If the binder's reference yields no service, the connection is ignored and serviceBound
        // stays false. onStop will then not unbind it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // The seek bar is filled before the playlists are reconciled, so it compares the
            // service with this screen's playlist as it was before any adoption.
            updateSeekBarFromService();

            // With a playlist of its own, the screen reconciles it with the service's. An empty
            // service takes this playlist. An equal list makes the screen adopt the service's
            // instance, so its current index and state are shared. A different list is replaced
            // only when it is not Preparing, Playing or Paused, so another list in use keeps
            // playing.
            if (playlist != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // Does the service have a playlist?
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    // Set the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // Should we assume the current playlist?
                    if (playlist.isSamePlaylist(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;
                    } else {
                        // The service has another playlist; replace it unless it is in use.
                        if (currentServicePlaylist.state != AudioService.PlaybackState.Preparing
                                && currentServicePlaylist.state != AudioService.PlaybackState.Playing
                                && currentServicePlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                }
                // The menu is rebuilt so that onPrepareOptionsMenu can see the now-bound service.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // A service paused on this track with the same item makes the time blink, as a
                    // Paused state broadcast would.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (playlistItem.isSameAs(serviceItem))
                                startBlinking();
                        }
                    }
                }
            } else {
                // Get the current playlist from the service, if any
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's list only if it
                // is non-empty, was played as type 2, and names this class exactly or by
                // substring. contains throws when classNameFragment is null and activityClassName
                // did not match.
                if ((servicePlaylist != null) && servicePlaylist.size() > 0 && (audioService.getPlayerType() == 2)) {
                    String currentClassName = Podcast12460_Episode.this.getClass().getName();
                    if (currentClassName.equals(servicePlaylist.activityClassName)
                            || currentClassName.contains(servicePlaylist.classNameFragment)) {
                        // Once the service's list is adopted, loadTrack shows that list's current
                        // track.
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onServiceDisconnected runs when the service goes away unexpectedly. Clearing both
            // fields lets onStart bind again.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // The bound flag is set even when the reference yields no service, so onStop still
            // unbinds the connection.
            audioCacheBound = true;
            if (audioCacheService != null) {
                // Selects audio_cache.dat and preloads Podcast12460_cache.dat, the two names the
                // LOADED branch reacts to. onStart repeats both calls when the cache is already
                // bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast12460_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String uri = currentItem.uri;
                        updateCacheStatus(uri);

                        // Is this track for the current playlist?
                        final boolean currentAudioTrack = (audioService != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);

                        // Saved progress is restored only when the player is not on this track.
                        // Otherwise the position comes from the service, through
                        // updateSeekBarFromService and POSITION_CHANGED broadcasts.
                        if (!currentAudioTrack)
                            restoreProgress(currentItem.uri);
                    }
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };


    /**
     * Called to start (or resume) playback of a specified file
     * @param playerType indicates how the file should be played.
     */
    private void playEpisode(PlayerType playerType) {
        // Needs a playlist and a valid trackIndex. The parameter shadows the field, so STREAM_FILE
        // can force streaming while PLAY_FILE and the play button pass the preference value.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The bound service is given this playlist, player type 2 and the active flag before the
        // PLAY intent carrying trackIndex is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Three paths. Local or asset items play directly. Remote items other than live
            // streams go through the cache. Any other item does nothing.
            if (item.isLocal() || (item.isAsset())) {
                final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                        null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                // Playback starts where the seek bar stands, and that position is also saved as
                // cache progress, so a drag made while stopped is honoured. Example: with the bar
                // at 90000, SEEK_TO is 90000.
                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
                if (audioCacheService != null)
                    audioCacheService.setProgress(item.uri, position);
                // PLAYING is shown at once. Later STATE_CHANGED broadcasts replace it with
                // Buffering, PAUSED and so on.
                showCacheStatus(CacheStatus.PLAYING);
                startAndBindAudioService(intent);
            } else if (!item.type.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    // A remote item already in the cache plays from there, just like a local file.
                    if (audioCacheService.isAvailable(item.uri)) {
                        final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                                null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
                        audioCacheService.setProgress(item.uri, position);
                        // PLAYING is the default. STREAMING is shown only when the service is
                        // already on this same URI and reports that it is streaming.
                        CacheStatus status = CacheStatus.PLAYING;
                        if (audioService != null) {
                            String newUri = audioService.getCurrentItem().uri;
                            // Is this the URI that we're trying to play?
                            if (isCurrentUri(newUri)) {
                                if (audioService.isStreaming())
                                    status = CacheStatus.STREAMING;
                            }
                        }
                        showCacheStatus(status);
                        startAndBindAudioService(intent);
                    } else {
                        // An uncached remote item streams when the mode is STREAM. In any other
                        // mode a cache download is started instead.
                        if (playerType == PlayerType.STREAM) {
                            final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            // The mirror of the cached case: STREAMING is the default, and PLAYING
                            // is shown only when the service is on this URI and plays from the
                            // cache.
                            CacheStatus status = CacheStatus.STREAMING;
                            if (audioService != null) {
                                String newUri = audioService.getCurrentItem().uri;
                                // Is this the URI that we're trying to stream?
                                if (isCurrentUri(newUri)) {
                                    if (audioService.isPlayingFromCache())
                                        status = CacheStatus.PLAYING;
                                }
                            }
                            showCacheStatus(status);
                            startAndBindAudioService(intent);
                        } else {
                            // Download mode runs only when canStartDownload allows it and external
                            // storage is present. The seek position is saved first, and download
                            // is called with true, where DOWNLOAD_FILE passes false.
                            if (canStartDownload(item.uri)) {
                                final String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        int position = getSeekPosition();
                                        audioCacheService.setProgress(item.uri, position);

                                        boolean success = audioCacheService.download(uri, true);
                                        if (!success) {
                                            Toast.makeText(Podcast12460_Episode.this,
                                                    R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast12460_Episode.this,
                                                R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Remote items cannot be played while the cache service is unbound, so a toast
                    // reports it.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the position shown by the seek bar, or 0 if there is no seek bar.
     * @return Current seek bar position in milliseconds or zero.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }


    /**
     * Returns true if the specified URI is
     * the current URI for this activity.
     * @param testUri URI to compare
     * @return true if the testUri is the current Uri.
     */
    private boolean isCurrentUri(String testUri) {
        // The non-empty check matters: getCurrentUri returns an empty string when no track is
        // shown, and an empty testUri would otherwise match it.
        return (testUri != null && testUri.length() > 0 && testUri.equals(getCurrentUri()));
    }

    /**
     * STOPPED and READY blank the text, and every other status shows its label. The view is looked
     * up here because onStop nulls the field.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusTextView == null)
            statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                // Do not show status
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Compares against the playlist's current index, not the service's currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    /**
     * True when the bound service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * True only when the service holds the same playlist and its currentTrackIndex is this track.
     * Playback need not be running: a paused or stopped service on this track also counts.
     */
    private boolean isPlayingThisTrack() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex));
    }


    /**
     * Updates the download, cancel and delete items outside onPrepareOptionsMenu. It asks for a
     * menu rebuild only when a visibility actually changed, so a stream of progress broadcasts
     * does not rebuild the menu each time. The items stay null until onCreateOptionsMenu runs, and
     * the rebuild lets onPrepareOptionsMenu apply its own rules, including downloadEnabled.
     */
    private void refreshMenuItems() {
        boolean invalidate = false;

        // Toggle menu items based on current URL.
        if ((audioCacheService != null) && (playlist != null)) {
            final String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            // Downloadable means a remote item that is not yet available in the cache; local files
            // never are.
            boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isAvailable(uri));

            if (downloadMenuItem != null) {
                boolean visible = downloadable && canStartDownload(uri);
                if (downloadMenuItem.isVisible() != visible) {
                    downloadMenuItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadMenuItem != null) {
                boolean visible = downloadable && isDownloading(uri);
                if (cancelDownloadMenuItem.isVisible() != visible) {
                    cancelDownloadMenuItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (deleteMenuItem != null) {
                // Delete is offered for any remote item whose file is available in the cache.
                boolean visible = (item != null && item.isRemote()) && (audioCacheService.isAvailable(getCurrentUri()));
                if (deleteMenuItem.isVisible() != visible) {
                    deleteMenuItem.setVisible(visible);
                    invalidate = true;
                }
            }
        } else {
            // Without a bound cache or a playlist, all three cache items are hidden.
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                invalidate = true;
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate)
            supportInvalidateOptionsMenu();
    }


    /**
     * A colour of -1 means none was given. Then the toolbar theme's text colour is used if the
     * attribute resolves, and otherwise iconColor keeps its previous value. The local variables
     * below shadow the fields of the same names, so this method does not fill the cached view
     * fields.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // No color given; take it from the toolbar theme.
            int attrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's colour with iconColor while keeping its shape.
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }


        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(iconColor);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(iconColor);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(iconColor);
        }
    }


    /**
     * Looked up lazily, like the other text views, because it may run before any earlier lookup.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }


    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets free text, such as progress, errors or Buffering, in the same view that showCacheStatus
     * writes labels to. The last writer wins.
     */
    private void setStatusText(String statusText) {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(statusText);
    }


    // The handler used to blink the current time text view.
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick toggles the current time between visible and invisible. It does nothing while
        // currentTimeView is still null, that is, before setCurrentTime has looked it up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Current state of current time blink.
    private boolean blinkOn;


    /**
     * Always starts the service with the intent so its action runs, then binds unless already
     * bound. When already bound no connection callback will follow, so the seek bar is refreshed
     * here instead.
     */
    private void startAndBindAudioService(Intent startIntent) {
        // Start the audio service.
        startService(startIntent);

        // Bind to the service unless already bound.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update the seek bar and time text views, etc.
            updateSeekBarFromService();
        }
    }


    /**
     * Looks the seek bar up again each time, and does nothing while the audio service is unbound.
     * When the service is prepared on this playlist and track, the max, position and times come
     * from the service, and the one-second updater starts if it is playing. Otherwise the position
     * comes from the cache's saved progress.
     */
    private void updateSeekBarFromService() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean currentDataSource = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && (audioService.currentTrackIndex == trackIndex));

                if (audioService.isPrepared() && currentDataSource) {
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    // A position of 0 or less shows 0:00. A duration of 0 or less likewise shows
                    // 0:00 as the total.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    AudioItem currentItem = null;
                    if (playlist != null)
                        currentItem = playlist.getItem(trackIndex);

                    if ((audioCacheService != null) && (currentItem != null)) {
                        int position = audioCacheService.getProgress(currentItem.uri);
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // With no cache or no item the bar goes to 0, but the current time text is
                        // left as it was.
                        seekBar.setProgress(0);
                    }
                }
                // Replaced on every call. Only user drags while the service is bound are handled:
                // the service seeks only when it is on this track, but the time text and the cache
                // progress always update. A drag on a track that is not playing therefore sets
                // where playEpisode will start.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isSamePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isSamePlaylist && (audioService.currentTrackIndex == trackIndex))
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            // Update the current progress
                            if (audioCacheService != null)
                                audioCacheService.setProgress(getCurrentUri(), progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only when the service is playing this playlist and track.
                boolean isPlayingThisTrack = (audioService.isPlaying() && currentDataSource);
                setPlayPauseVisible(isPlayingThisTrack);
            }
        }
    }


    /**
     * Posts itself again every 1000 ms while playing. Pausing ends the chain after one last
     * update, and so does onStop nulling seekBar or audioService.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Make sure that this audio service is for the current item.
                    boolean isPlaylistActive = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && (audioService.currentTrackIndex == trackIndex));
                    // The service may be playing another track. The bar is then left alone, but
                    // the chain keeps running while it plays.
                    if (isPlaylistActive) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000); // Updates the progress bar
                }
            }
        }
    };

    /**
     * Also sets the time text to 0:00 when there is no seek bar.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }


    /**
     * Exactly one of play and pause is visible, and playing shows pause. The buttons-area listener
     * follows the same choice, so a tap pauses while playing and plays otherwise.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }


    /**
     * Used whenever a download ends, is cancelled or fails, or when the displayed track is not
     * downloading.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * With an unbound cache the status text is left unchanged.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getStatus(uri));
        }
    }

    /**
     * A saved position of 0 or less leaves the bar as it is. loadTrack calls resetSeekBar first,
     * so a new track starts from 0:00 in that case.
     */
    private void restoreProgress(String uri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
        }
    }


    /**
     * Updates the play/pause buttons, seek bar and status text from the audio service state.
     */
    private void syncWithService() {
        // Same state mapping as the STATE_CHANGED branch of AudioServiceReceiver, with the
        // service's track checked in place of its player type and item checks.
        if (audioService != null) {
            // For another track or playlist: show play and stop blinking. The status text is left
            // for the cache-based value that loadTrack set.
            if (!isPlayingThisTrack()) {
                setPlayPauseVisible(false);
                stopBlinking();
                return;
            }
            // Play and pause follow isPlaying, independent of the state branches below.
            setPlayPauseVisible(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBarFromService();
                stopBlinking();
                final String uri = getCurrentUri();
                CacheStatus status = resolveCacheStatus(uri, CacheStatus.PLAYING);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();

                final String uri = getCurrentUri();
                CacheStatus status = resolveCacheStatus(uri, CacheStatus.STOPPED);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                // Streaming file? Set the status text to Buffering.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // Is this on the cache?
                        boolean onCache = (audioCacheService != null) && (audioCacheService.isAvailable(item.uri));
                        if (!onCache)
                            setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Blinker
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Starts the "blink" animation on the current position.
     */
    private void startBlinking() {
        // Restarts the Blinker; its timing is set inside Blinker.
        if (blinker != null)
            blinker.start();
    }


    /**
     * Stops the "blink" animation on the current position.
     */
    private void stopBlinking() {
        // Also forces the time visible so it does not stay hidden mid-blink. It is skipped
        // entirely when currentTimeView has not yet been looked up.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Playlist stuff
    ////////////////////////////////////////////////////////////////////////////////////////////////


    private static void addMenuItem(ContextMenu menu, int menuId, int titleId) {
        // Skips ids already present, so the same item is never listed twice.
        if (menu.findItem(menuId) == null)
            menu.add(Menu.NONE, menuId, Menu.NONE, titleId);
    }


    /**
     * The goto-current-track item shows only when the service plays this playlist and the
     * playlist's current index differs from the displayed track. The menu is rebuilt only when
     * that visibility changes.
     */
    private void updateMenuVisibility() {
        if (gotoCurrentTrackItem != null) {
            final boolean visible = ((audioService != null) && (trackIndex != -1)
                    && isPlaylistActive() && !isCurrentTrack());
            if (gotoCurrentTrackItem.isVisible() != visible) {
                gotoCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }


    /**
     * Switches the screen to newTrack, but only when getItem returns an item, so trackIndex
     * changes only to a real track. It fills title, position number, date, description, status,
     * total time and saved progress, refreshes both menus, syncs with the service, and logs a Show
     * Track event.
     */
    private void loadTrack(int newTrack) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrack);
            if (item != null) {
                trackIndex = newTrack;

                String title = item.title;
                String description = item.description;
                String date = "";


                // A parsable date is shown relative to now at minute resolution with abbreviated
                // forms. A date that cannot be parsed is shown as its raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date aDate = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (aDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(aDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else { // Fallback, just show the whole date
                        date = item.date;
                    }
                }

                TextView textView;
                textView = (TextView)findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(title);

                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {

                    // Shows a 1-based position. For example, index 0 in a 12-track playlist passes
                    // 1 and 12 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // A null description is shown as the no_description string; an empty one is shown
                // as empty.
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null)
                    textView.setText(description != null ? description : getString(R.string.no_description));


                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);


                if ("".length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText("");
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                // Is the selected item available in the cache?
                String theUri = item.uri;
                updateCacheStatus(theUri);
                // Hide the progress if it isn't downloading
                if (getCacheStatus(theUri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // item.duration is treated as seconds and the seek bar max as milliseconds. For
                // example, 1800 gives a max of 1800000, matching the millisecond positions saved
                // and restored elsewhere.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Reset comes before restore, so a track without saved progress does not inherit
                // the previous track's bar position.
                resetSeekBar();
                restoreProgress(theUri);

                updateMenuVisibility();
                refreshMenuItems();

                // Runs last so the service's state, when it is on this track, overrides the
                // cache-based status and position set above.
                syncWithService();

                getActivityTitleForAnalytics();
                // The label combines "Podcast" with the activity name found from activityId, and
                // the track title is the event value.
                Analytics.trackEvent("Podcast" + " (" + AppUtils.getActivityName(Podcast12460_Episode.this,activityId)+")", "Show Track", title);
            }
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // A bgColor of -1 leaves both backgrounds as they are. titleColor is always passed on, and
        // -1 there falls back to the theme colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);

            controlsLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(titleColor);
    }


    /**
     * Called when the activity is starting
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12460_activity_title);

        // Inflates episode_controls in place of the stub. setInflatedId(-1) leaves the inflated
        // root with its own id rather than giving it a new one.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Click listeners start play and pause. registerForContextMenu makes a long press on
        // either button, or on the area around them, open the menu built in onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);


        // Looked up once by name. loadTrack uses it for the analytics label.
        if (activityId == -1) {
            activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12460");
        }
        // The saved index is loaded here only if a playlist is already set. Otherwise onStart
        // loads it once it has fetched the shared playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // Taken only when a playlist exists but no index has been restored. The index comes from
        // the launching intent and the playlist from the shared manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12460_PlaylistManager.getSharedPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme's toolbar text colour until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // loading ads
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * Adopts the shared playlist when there is one, and shows the new TRACK_INDEX. An index of -1
     * keeps the current track. setIntent also makes later reads of getIntent return this intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist sharedPlaylist = Podcast12460_PlaylistManager.getSharedPlaylist();
            if (sharedPlaylist != null) {
                playlist = sharedPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }


    /**
     * Called when the activity starts interacting with the user.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onStart() {
        // Each time the screen becomes visible it restores the track, reads the play mode, binds
        // both services and registers the receivers. onStop undoes the bindings and registrations.
        super.onStart();

        // The playlist comes from Podcast12460_PlaylistManager; it stays null if the manager has
        // none, and then no track is loaded.
        if (playlist == null) {
            playlist = Podcast12460_PlaylistManager.getSharedPlaylist();
        }


        if (playlist != null) {
            // Do not load the playlist if we already have a track index to use.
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

        // Read on each start, so a change made in PodcastPreferences applies when the user comes
        // back.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START",
                    null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the audio cache service
        if (!audioCacheBound && !audioCacheBinding) {
            // The cache service is both started and bound, with BIND_IMPORTANT.
            audioCacheBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Set the cache file to use for this activity.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12460_cache.dat");
        }

        // Create the Audio Service broadcast receiver and intent filter.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Does nothing while the audio service is still unbound; the connection callback refreshes
        // the bar once it connects.
        updateSeekBarFromService();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    // save any dynamic values here...
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Saved under "Track" and read back in onCreate, so a recreated screen shows the same
        // episode.
        savedInstanceState.putInt("Track", trackIndex);
    }


    /**
     * Called when the system is about to start resuming a previous activity.
     */
    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Called when the activity is no longer visible to the user. Saves the cache, unbinds the
     * services and unregisters the broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save before the service reference is dropped below. If it never
        // connected, null is passed.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // Unbind from the audio service.
        if (serviceBound) {
            // The flags are cleared here because onServiceDisconnected is not called after an
            // explicit unbindService.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        // Unbind from the audio cache service.
        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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

        // Views are nulled so they are looked up again after a restart. The null seekBar also
        // stops the seekBarUpdater chain.
        statusTextView = null;
        seekBar = null;
    }


    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Options menu code
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Nothing but the header is added unless the cache is bound and a playlist is set.
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote and not yet cached: offer download actions, cancel, stream, and pause or stop
            // when this track is active in the player.
            if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentUri())) {
                if (downloadEnabled && canStartDownload(getCurrentUri())) {
                    addMenuItem(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, DOWNLOAD_FILE, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri()))
                    addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                // Stream is offered unless the item is already streaming, downloading, downloaded,
                // playing or paused.
                boolean showStream = false;
                String uri = getCurrentUri();
                if ((audioCacheService != null)) {
                    CacheStatus status = audioCacheService.getStatus(uri);
                    showStream = (status != CacheStatus.STREAMING
                            && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING
                            && status != CacheStatus.PAUSED);
                }
                if (showStream) {
                    addMenuItem(menu, STREAM_FILE, R.string.audio_context_menu_stream);
                }

                // isPlayingThisTrack is true only with a bound service, so isPlaying and isPaused
                // are called on a non-null audioService.
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, PAUSE_FILE, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, STOP_FILE, R.string.audio_context_menu_stop);
            } else {
                // With no service, isPlayingThisTrack is false, so the short-circuit offers Play
                // without touching audioService.
                if (audioService == null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItem(menu, PLAY_FILE, R.string.audio_context_menu_play);
                } else {

                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItem(menu, PLAY_FILE, R.string.audio_context_menu_play);
                    if (isPlayingThisTrack() && audioService.isPlaying())
                        addMenuItem(menu, PAUSE_FILE, R.string.audio_context_menu_pause);
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, STOP_FILE, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the bar is past 0. The seekBar field may still be null
            // after a restart, and then rewind is not offered.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, RESET_FILE, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any cached item, local or remote.
            if (audioCacheService.isAvailable(getCurrentUri())) {
                addMenuItem(menu, DELETE_FILE, R.string.audio_context_menu_delete);
            }
        }
    }


    /**
     * Cases that return true skip the analytics call at the end. Only PLAY_FILE, STREAM_FILE, and
     * a DOWNLOAD_AND_PLAY that reaches its break log a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PlayerType playerType;
        switch (item.getItemId()) {
            case PLAY_FILE:
                playerType = this.playerType;
                playEpisode(playerType);
                break;
            case STREAM_FILE:
                playerType = PlayerType.STREAM;
                playEpisode(playerType);
                break;
            case PAUSE_FILE:
                if (isPlayingThisTrack()) {
                    pauseIfCurrent();
                }
                return true;
            // Rewinds the service when it holds this playlist and saves progress 0 for the
            // playlist's current item. The bar is reset only when that track is the one displayed.
            case RESET_FILE:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // Only change the seek bar if the current track is being displayed.
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case STOP_FILE:
                if (isPlaylistActive()) {
                    // Stop audio stream and destroy the notification.
                    final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case DOWNLOAD_FILE:
                // Without a bound cache, the download request goes by intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playerItem = playlist.getItem(trackIndex);
                    if (playerItem != null) {

                        // Each call takes a new request code from RequestCodes.next() for the
                        // autoplay PendingIntent.
                        final int nextCode = RequestCodes.next();
                        // The PendingIntent built from this playlist, track and title goes to the
                        // cache, either directly or as the AUTOPLAY_INTENT extra.
                        final PendingIntent pendingIntent = Podcast12460.buildPendingIntent(Podcast12460_Episode.this,
                                playlist, trackIndex, playerItem.title, nextCode);

                        // Same request as the intent below, passed directly: autoplay true
                        // together with the PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
                        else {
                            final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case CANCEL_DOWNLOAD:
                // Cancel needs a bound cache; there is no intent fallback.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case DELETE_FILE:
                // Delete works either way: directly, or with a DELETE intent carrying FROM_URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentUri());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12460");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept so that refreshMenuItems, updateMenuVisibility and
        // onPrepareOptionsMenu can toggle them later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Despite its name, the index is the playlist's current index. -1 or the displayed track
        // hides the item.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int audioServiceTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isCurrentList && (audioServiceTrackIndex != -1) && (audioServiceTrackIndex != trackIndex));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The cache items can show only when downloadEnabled is set, the cache is bound and a
        // playlist exists; otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isRemote() && !audioCacheService.isAvailable(uri));

            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(downloadable && canStartDownload(uri));
            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            if (deleteMenuItem != null)
                deleteMenuItem.setVisible((item != null && item.isRemote()) && audioCacheService.isAvailable(getCurrentUri()));
        } else {
            if (downloadMenuItem != null)
                downloadMenuItem.setVisible(false);
            if (cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(false);
            if (deleteMenuItem != null)
                deleteMenuItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Called when the user touches one of the menu items in the current
     * options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent showActivityIntent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                showActivityIntent = new Intent(this, PodcastPreferences.class);
                startActivity(showActivityIntent);

                break;
            // Same steps as the RESET_FILE context action.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop audio stream and destroy the notification.
                    final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Builds "Title (artist, album, date) uri" from the parts that are present. Example:
            // title T, author A, no album, a parsable date D gives "T (A, D) uri". With a playlist
            // the window title is replaced by this text, and it is empty when the track is
            // missing.
            case R.id.share:
                String shareText = "";
                String shareTitle = getTitle().toString();
                String trackTitle = "";
                String trackDate = "";
                String trackArtist = "";
                String trackAlbum = "";
                String trackUri = "";
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        trackTitle = trackItem.title;
                        trackArtist = trackItem.author;
                        trackAlbum = trackItem.album;
                        trackDate = trackItem.date;
                        trackUri = trackItem.uri;

                        boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                        boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                        boolean hasDate = (trackDate != null && trackDate.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            // A date that cannot be parsed is left out of the brackets.
                            Date date;
                            if (hasArtist) {
                                trackTitle += trackArtist;
                                if (hasAlbum) {
                                    trackTitle += ", " + trackAlbum;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(trackDate);
                                    if (date != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                trackTitle += trackAlbum;
                                if (hasDate) {
                                    date = DateParser.parse(trackDate);
                                    if (date != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(trackDate);
                                if (date != null)
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            trackTitle += ")";
                        }
                        shareText = trackTitle + " ";
                        shareText += trackUri;
                    }
                    shareTitle = shareText;
                }
                // Sends plain text built from the listening_to string with ACTION_SEND.
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                String message = getString(R.string.listening_to, shareTitle);
                i.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(i);
                break;
            // Jumps to the playlist's current index. -1 and a missing playlist each show a toast
            // instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false);
                else {
                    final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel needs a bound cache; there is no intent fallback.
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                break;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentUri());
                else {
                    final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

}
