/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, delete or share it. The activity starts and binds an audio playback service
 * and an audio cache service in onStart, registers three local broadcast receivers there, and
 * undoes all of it in onStop. trackIndex names the episode on screen. Most decisions compare it
 * with the service's playlist and current track index to tell whether the service is playing this
 * episode or another one. Seek positions are stored in the cache service under each episode's URI,
 * so a track that is not playing can still show where the listener stopped.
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

public class Podcast20732_Episode extends MivorioActivity {
    /**
     * Read by onPrepareOptionsMenu and onCreateContextMenu. When false, the options menu hides its
     * download, cancel-download and delete items, and the context menu leaves out the two download
     * entries. The cancel, stream, play, pause, stop, rewind and delete context entries do not
     * depend on it.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Reconciles the activity's playlist with the service's playlist each time the audio service
     * connects. It adopts the live one, pushes its own, or leaves both as they are.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from a reference held by the binder. If that reference
            // yields null, the callback returns before audioServiceBound is set, so the rest of
            // the activity keeps treating the service as absent.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null) return;

            audioServiceBound = true;
            // The seek bar is refreshed before the playlist reconciliation below, using whatever
            // playlist the activity already holds. It is refreshed again later through showTrack
            // or broadcasts if the playlist changes.
            setupSeekBar();

            if (playlist != null) {
                // Use the service's playlist if it is the same one
                Playlist livePlaylist = audioService.getPlaylist();
                if (livePlaylist != null && livePlaylist.size() != 0) {
                    // When both sides describe the same playlist, the service's object is taken,
                    // because its current index may have moved on while this activity was away.
                    if (playlist.isSamePlaylist(livePlaylist)) {
                        // Same playlist, position could be different though
                        playlist = livePlaylist;
                    }
                    else {
                        // Allow setting a new playlist if not actively playing/paused/preparing
                        if (livePlaylist.state != AudioService.PlaybackState.Preparing && livePlaylist.state != AudioService.PlaybackState.Playing && livePlaylist.state != AudioService.PlaybackState.Paused) {
                            // A different playlist is pushed to the service only when the
                            // service's playlist is not Preparing, Playing or Paused, so ongoing
                            // playback of another list is left alone. playerType 2 tags the
                            // service playlist as set by this episode player. The adoption branch
                            // further down checks that tag, and so does the STATE_CHANGED
                            // receiver.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    // A null or empty service playlist is always replaced by the activity's own,
                    // with the same player-type tag.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Forces onPrepareOptionsMenu to run again now that audioService is set. The
                // go-to-current-track item's visibility depends on the service's playlist.
                supportInvalidateOptionsMenu();
                // Blinking of the elapsed time starts only in one case. The playlist's current
                // index must be the shown track, the service must be paused, and the playlist's
                // current item must match the service's current item. Reopening a paused episode
                // then shows the same blinking time as pausing it here.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else {
                // Attach to the service's playlist if it belongs to this activity
                Playlist audioPlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the activity adopts the service's playlist only
                // if two things hold. It must have been set by this player type (2). It must also
                // be tagged with this activity, by exact class name or by a class name containing
                // the playlist's class name fragment.
                if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Example of the tag check: if the activity's class name equals
                    // activityClassName, or contains classNameFragment, the service playlist
                    // counts as this activity's. A playlist tagged by another player type or
                    // another screen is ignored, and the activity stays without a playlist.
                    String activityClassName = Podcast20732_Episode.this.getClass().getName();
                    if (activityClassName.equals(audioPlaylist.activityClassName) ||
                            activityClassName.contains(audioPlaylist.classNameFragment)) {
                        playlist = audioPlaylist;
                        // showTrack sets trackIndex to the service playlist's current index, so
                        // the screen follows what the service is playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so every later service call takes its null branch.
            // audioServiceBindRequested is not touched here.
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Set only while the cache service is bound. Every use checks for null, and most methods fall
     * back to NONE, false or an intent sent to the service.
     */
    private AudioCacheService audioCacheService;
    /**
     * Loads the cache state for this activity and then shows the stored status and progress of the
     * displayed episode.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheBound = true;

            if (audioCacheService != null) {
                // The same two cache files are loaded again in onStart when the service is already
                // bound. The LOADED broadcast handler reacts only to these two names.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast20732_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status label is set from the cache first. Progress is restored only
                        // when the audio service is not on this exact track, because otherwise the
                        // service's live position drives the seek bar.
                        updateStatus(item.uri);

                        // If this service isn't playing, restore progress
                        boolean playingIt = false;
                        // The service is "playing it" only when its playlist is the same playlist
                        // and its currentTrackIndex equals trackIndex. Any mismatch leaves
                        // playingIt false, and the stored position is shown.
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) {
                                    playingIt = true;
                                }
                            }
                        }
                        if (!playingIt) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Menu items can only be computed once both the cache service and a playlist
                    // exist, which is the case from here on.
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
     * Kept from onToolbarSwatchReady and used as the background of the media controls bar and the
     * episode header.
     */
    private int swatchColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private final Handler mainHandler = new Handler();
    private ProgressBar downloadProgress;
    /**
     * Default tint for the play and pause icons and the control texts until applyToolbarColor
     * resolves one from the theme or is given an explicit color.
     */
    private int toolbarColor = 0xdfffffff;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView statusTextView;
    private com.mivorio.dev430593.app476307.Playlist playlist;
    private boolean shareEnabled = false;
    /**
     * Default playback mode for the play button and the Play context item. onStart replaces it
     * with the mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means not yet resolved. onCreate then asks AppUtils.getActivityIndex for this podcast's
     * index, and showTrack uses it for the analytics category name.
     */
    int themeResId = -1;
    /**
     * Shared by all instances, because it is static. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    /**
     * Each run flips the elapsed-time view between visible and invisible. Repeated runs therefore
     * make the time blink while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Holds the visibility the next blink tick applies. stopBlink forces the view visible without
     * resetting this flag.
     */
    private boolean blinkVisible;
    /**
     * Set true in the cache service's connect callback and false on disconnect or in onStop.
     * onStart uses it to choose between binding and reloading the cache files.
     */
    private boolean audioCacheBound;
    /**
     * Guards against starting and binding the cache service twice before its connection callback
     * arrives. onStop clears it together with audioCacheBound.
     */
    private boolean audioCacheStarted;
    private boolean audioServiceBound;
    /**
     * Set before bindService so a second onStart while the bind is pending does not bind again.
     * onStop clears it only when the service was bound.
     */
    private boolean audioServiceBindRequested;
    private com.mivorio.dev430593.app476307.AudioService audioService;
    private MenuItem goToCurrentTrackItem;
    /**
     * Self-rescheduling poll of the service position, started by setupSeekBar. It re-posts itself
     * every 1000 ms only while the service is playing, so a pause or stop ends the loop. The bar
     * is moved only when the service is on this playlist and this track. A position of 0 or below
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean playingIt = false;
                        boolean playlistActive = isPlaylistActive();
                        if (playlistActive) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                playingIt = true;
                            }
                        }
                        if (playingIt) {
                            int currentPos = audioService.getPosition();
                            if (currentPos > 0) {
                                seekBar.setProgress(currentPos);
                                setTimeCurrent(com.mivorio.dev430593.app476307.TimeFormatter.formatTime(currentPos));
                            }
                            else {
                                seekBar.setProgress(0);
                                setTimeCurrent("0:00");
                            }
                        }
                        // The poll continues even when the service plays another track. It keeps
                        // polling so that it resumes updating if playback reaches this track.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };
    /**
     * -1 means no episode is shown yet. It is saved under "Track" in onSaveInstanceState and read
     * back in onCreate. onStart prefers it over the intent's TRACK_INDEX.
     */
    private int trackIndex = -1;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looks the view up again whenever the cached field is null. onStop nulls the field, so the
     * next call after a restart finds the bar again.
     */
    private SeekBar seekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * The cache's status wins unless it is NONE. Example: while the service plays a file the cache
     * reports as DOWNLOADED, the label shows DOWNLOADED instead of the PLAYING default. Without a
     * bound cache service the default is always used.
     */
    private CacheStatus resolveStatus(String fileName, CacheStatus defaultStatus) {
        // Check for proper status within cache (will be up to date)
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(fileName);
        }
        if (status != CacheStatus.NONE) {
            return status;
        }
        return defaultStatus;
    }

    /**
     * Attached to the pause button and, while playing, to the whole buttons area. It pauses only
     * when the service is on this track.
     */
    private class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Starts the shown track using the preferred player type and records a "Play" analytics event.
     */
    private class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            Podcast20732_Episode.this.playTrack(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20732");
        }
    }

    /**
     * A color of -1 means derive the color from the toolbar theme, as the text color of that
     * theme. If the theme attribute is not set (0), toolbarColor keeps its previous value.
     * The result tints the play and pause icons and all text in the controls bar.
     */
    private void applyToolbarColor(int color) {
        int finalColor = color;
        if (finalColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                finalColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
                toolbarColor = finalColor;
            }
        }
        else {
            toolbarColor = finalColor;
        }

        // SRC_IN draws the tint color only where the icon has pixels, so the icon keeps its shape
        // and takes the toolbar color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    /**
     * Each play request starts the service, so it keeps running after this activity unbinds in
     * onStop. It binds only once; when already bound, it just refreshes the seek bar against the
     * new playback.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        // Bind if not yet bound
        if (!audioServiceBound) {
            audioServiceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Skips ids already present in the menu. The super call in onCreateContextMenu may have added
     * items, and this keeps them from appearing twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * The status view is looked up lazily and cleared in onStop. STOPPED and READY show an empty
     * label. Every other status shows its own localized label.
     */
    private void setStatusLabel(CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            // Always hide it for these
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Local or asset items play directly. Remote, non-live items go one of three ways. A cached
     * file plays from the cache. An uncached file streams when forcePlayerType is STREAM.
     * Otherwise the file is queued for download, but only if the cache reports it downloadable and
     * external storage is available. Nothing happens when trackIndex is not valid for the
     * playlist.
     */
    private void playTrack(PlayerType forcePlayerType) {
        // Without a playlist, or with a trackIndex the playlist rejects, nothing is sent and the
        // label is left as it was.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist before the PLAY intent is sent, so the TRACK_INDEX
            // extra refers to this playlist's items. It is also tagged with player type 2, as in
            // the connection callback.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            // The three intents below carry the same three extras: this track index, player type
            // 2, and the seek bar position as the start point. Example: a bar left at 65000 is
            // sent as SEEK_TO 65000 and is also stored as the file's progress.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Asset and local items never go through the cache checks. They are labelled
                // PLAYING right away.
                if (item.isAsset() || item.isLocal()) {
                    // Not a cacheable file, just play it
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                    // Pass stored seek value, if any, to the service as well
                    int seekToPosition = getSeekProgress();
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekToPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekToPosition);
                    }

                    // Final status
                    setStatusLabel(CacheStatus.PLAYING);

                    startAndBind(intent);
                }
                else if (!item.type.isLiveStream() && item.isRemote()) {
                    // Check the cache
                    if (audioCacheService != null) {
                        // Cached remote file. If the service is already on this same file, the
                        // label reflects whether it is streaming. Otherwise the label is PLAYING.
                        if (audioCacheService.isAvailable(item.uri)) {
                            // It's in the cache
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                            // Pass stored seek value, if any, to the service as well
                            int seekToPosition = getSeekProgress();
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekToPosition);
                            audioCacheService.setProgress(item.uri, seekToPosition);
                            // isCurrentFile compares the service's current item URI with the shown
                            // track's URI. An empty or null URI never matches, and the else branch
                            // is taken.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                boolean streaming = audioService.isStreaming();
                                setStatusLabel(streaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            }
                            else {
                                setStatusLabel(CacheStatus.PLAYING);
                            }

                            startAndBind(intent);
                        }
                        else {
                            // Only an explicit STREAM request plays an uncached remote file at
                            // once. Any other player type leads to the download path below.
                            if (forcePlayerType == PlayerType.STREAM) {
                                // Stream it through the audio service
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                                // Pass stored seek value, if any, to the service as well
                                int seekToPosition = getSeekProgress();
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekToPosition);
                                audioCacheService.setProgress(item.uri, seekToPosition);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                                    // Mirror of the cached branch. A service already on this file
                                    // that reports playing from cache keeps a PLAYING label, and
                                    // otherwise STREAMING is shown.
                                    boolean playing = audioService.isPlayingFromCache();
                                    setStatusLabel(playing ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                }
                                else {
                                    setStatusLabel(CacheStatus.STREAMING);
                                }

                                startAndBind(intent);
                            }
                            else {
                                // A file that is queued, downloading, downloaded or playing is not
                                // queued again, so repeated taps do nothing in this branch.
                                if (isDownloadable(item.uri)) {
                                    // Not stored, download it and auto-play after it's queued
                                    String fullUri = item.uri;
                                    // An empty URI is never sent to the downloader. The seek
                                    // position is stored first, so playback started after the
                                    // download can begin where the bar was.
                                    if (fullUri != null && fullUri.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // Pass stored seek value, if any, to the service as well
                                            audioCacheService.setProgress(item.uri, getSeekProgress());
                                            // Enqueue
                                            if (!audioCacheService.download(fullUri, true)) {
                                                // download returned false, so the user is told that
                                                // the download could not start.
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Remote, non-live items need the cache service bound. Until the
                        // connection arrives, the user only gets this toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The three views are looked up once and kept. While playing, the pause button is visible and
     * a tap anywhere on the buttons area pauses. Otherwise the play button shows and the area
     * plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The listener on the buttons area is replaced on every call, so it always matches the
        // last state passed in.
        if (buttonsView != null) {
            // Wire up global buttons view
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
     * Without a bound cache service nothing counts as downloadable. Any status other than the four
     * listed counts as downloadable, including NONE, CANCELLED and ERROR.
     */
    private boolean isDownloadable(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    /**
     * Shows the item at the given index and makes it the current episode. When getItem yields
     * null, nothing changes, trackIndex included. This is how callers pass -1 or stale indexes
     * without a separate check.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String desc = item.description;
                String date = "";
                // A parsed date is shown relative to now at minute resolution, with abbreviated
                // units and months. A date the parser cannot read is shown as the raw text. A
                // missing or empty date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date when = DateParser.parse(item.date);
                    Date now = new Date();
                    if (when != null) {
                        CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(when.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = relativeTime.toString();
                    }
                    else {
                        date = item.date;
                    }
                }

                // Set title
                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // Track count
                TextView trackCount = (TextView)findViewById(R.id.track_text);
                // Display is one-based. Example: trackIndex 0 in a 12-item playlist gives
                // R.string.x_of_y with arguments 1 and 12.
                if (this.trackIndex != -1 && playlist != null) {
                    String trackTotal = getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
                    if (trackCount != null) {
                        trackCount.setText(trackTotal);
                        trackCount.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackCount != null) {
                        trackCount.setVisibility(View.GONE);
                    }
                }

                // Date
                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // Description
                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description string. An empty description is
                    // shown as it is.
                    if (desc != null) {
                        textView.setText(desc);
                    }
                    else {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                // Artist, if there is one
                TextView detailHeading = (TextView)findViewById(R.id.artist_heading);
                View detailLine = (View)findViewById(R.id.artist_line);
                TextView detailText = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (detailHeading != null) {
                        detailHeading.setVisibility(View.VISIBLE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(artist);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (detailHeading != null) {
                        detailHeading.setVisibility(View.GONE);
                    }
                    if (detailLine != null) {
                        detailLine.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                }

                // Refreshes the label for the new track. The download bar stays only while the
                // cache reports this file as DOWNLOADING, because the progress broadcasts only
                // update it for the current file.
                updateStatus(item.uri);

                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Show the track duration, if known
                if (item.duration > 0) {
                    // The seek bar works in milliseconds while item.duration is multiplied by
                    // 1000. Example: duration 90 gives a bar maximum of 90000. When the duration
                    // is 0 or unknown, the previous maximum is kept until setupSeekBar reads the
                    // service duration.
                    setTimeTotal(com.mivorio.dev430593.app476307.TimeFormatter.formatDuration(item.duration));
                    if (seekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The order matters. The bar is zeroed first, and then the stored position for
                // this URI is applied only if it is above 0. A track never played therefore shows
                // 0:00 and not the previous track's position.
                resetSeekBar();
                restoreProgress(item.uri);

                // Go To track
                updateGoToItem();

                // Menu items
                refreshMenuItems();

                // UI
                refreshPlaybackUi();

                getActivityTitleForAnalytics();
                // The analytics category includes the activity name resolved from themeResId, and
                // the label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeResId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when a bound service holds a playlist that isSamePlaylist matches with this one,
     * whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        return audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Compares with the playlist's own current index, not with the service's. updateGoToItem uses
     * it to hide the go-to item when the shown track is already current.
     */
    private boolean isCurrentTrackIndex() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used for the cancel entry in the context menu and the options menu. A null cache service
     * yields false.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(fileName);
        return status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * "material" is the key handed to the shared ParentChecker when it tests whether the parent
     * can be reached.
     */
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent candidates come from a string-array resource, not from code.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on trackIndex. Pause, stop and
     * rewind handling rely on it to act only on the shown episode.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Example: with the shown track's URI "a.mp3", isCurrentFile("a.mp3") is true, while null, ""
     * and any other URI are false.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileName());
    }

    /**
     * Always sets the elapsed text to "0:00", even when the seek bar view cannot be found.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * NONE stands in for every status while the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String fileName) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        }

        return CacheStatus.NONE;
    }

    /**
     * Only a service on this playlist and this track is paused. Any other playback is left
     * untouched.
     */
    private void pausePlayback() {
        // Coming from this service?
        boolean playingCurrentTrack = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                playingCurrentTrack = audioService.currentTrackIndex == trackIndex;
            }
        }
        if (playingCurrentTrack) {
            // Coming from audio service
            if (audioCacheService != null) {
                // The cache entry for the shown file is marked PAUSED before the PAUSE intent is
                // sent.
                audioCacheService.setStatus(getCurrentFileName(), CacheStatus.PAUSED);
            }

            // Sent as a started-service command rather than a direct call, so it works even when
            // audioService is still null. The check above already needs a bound service.
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20732_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Falls back to 0 when the seek bar view is missing, which makes a play request start from the
     * beginning.
     */
    private int getSeekProgress() {
        if (seekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * Returns the shown track's URI, or "" when there is no playlist or item. The broadcast
     * handlers compare incoming URIs with this value, and an empty one matches nothing because
     * they reject empty URIs first.
     */
    private String getCurrentFileName() {
        String fileName = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                fileName = item.uri;
            }
        }
        return fileName;
    }

    /**
     * Does nothing while the cache service is unbound, so the label keeps its previous text.
     */
    private void updateStatus(String fileName) {
        // Display brief status text about download
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileName);
            setStatusLabel(status);
        }
    }

    /**
     * Looked up once and kept. It is hidden with GONE, so it takes no space in the layout.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Positions of 0 or less leave the bar as it is. showTrack resets it first, so old positions
     * do not carry over there.
     */
    private void restoreProgress(String fileName) {
        // Restore saved progress
        if (audioCacheService != null) {
            int currentPos = audioCacheService.getProgress(fileName);
            if (currentPos > 0) {
                if (seekBar() != null) {
                    seekBar.setProgress(currentPos);
                    setTimeCurrent(com.mivorio.dev430593.app476307.TimeFormatter.formatTime(currentPos));
                }
            }
        }
    }

    /**
     * The go-to item shows when the service plays this playlist but its current index is not the
     * shown track. The menu is rebuilt only when visibility actually changes.
     */
    private void updateGoToItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentlyVisible = goToCurrentTrackItem.isVisible();
            boolean visible = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrackIndex()) {
                visible = true;
            }

            if (currentlyVisible != visible) {
                // Changed
                goToCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * finish is called before the default back handling, so the activity closes even if the parent
     * class would handle back in another way.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Keeps the download, cancel and delete options items in line with the cache state. The menu
     * is invalidated once, and only if some item changed. Without a cache service or playlist, all
     * three are hidden.
     */
    private void refreshMenuItems() {
        boolean needsInvalidation = false;
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileName();

            AudioItem item = playlist.getItem(trackIndex);
            // The download and cancel items apply only to remote tracks that are not yet in the
            // cache.
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(fileName);
            // Download shows for a remote, uncached file that isDownloadable accepts. Example: a
            // remote file with status QUEUED shows no Download item, because isDownloadable
            // rejects QUEUED.
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean update = downloadable && isDownloadable(fileName);
                if (visible != update) {
                    needsInvalidation = true;
                    downloadItem.setVisible(update);
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here the cancel item shows only while DOWNLOADING. onPrepareOptionsMenu also
                // shows it while the file is QUEUED.
                boolean update = downloadable && isDownloading(fileName);
                if (visible != update) {
                    needsInvalidation = true;
                    cancelDownloadItem.setVisible(update);
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete applies only to remote items the cache already holds. Local and asset
                // items never offer it.
                boolean update = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileName());
                if (visible != update) {
                    needsInvalidation = true;
                    deleteItem.setVisible(update);
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidation = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidation = true;
            }
        }

        if (needsInvalidation) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * A swatch of 0xffffffff is ignored, and the backgrounds keep their previous color. Any other
     * swatch colors the controls bar and the episode header.
     */
    protected void onToolbarSwatchReady(int swatchColor, int toolbarThemeAttr) {
        if (swatchColor != 0xffffffff) {
            this.swatchColor = swatchColor;
            // Update the media controls too
            LinearLayout mediaControlsBar = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControlsBar != null) {
                mediaControlsBar.setBackgroundColor(this.swatchColor);
            }
            // Update the episode header too
            LinearLayout episodeHeaderBar = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderBar != null) {
                episodeHeaderBar.setBackgroundColor(this.swatchColor);
            }
        }

        // The second argument is passed as the color. A value of -1 makes applyToolbarColor
        // resolve the tint from the toolbar theme.
        applyToolbarColor(toolbarThemeAttr);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Returns false, so the parent's custom window coloring is not used here.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Brings buttons, blink and label in line with the service state when the screen changes
     * track. If the service is on another track or playlist, this track shows as stopped and
     * nothing else is touched.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                // The service is on another track; this one shows as not playing.
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            // Get status of service, not our file
            AudioService.PlaybackState state = audioService.getState();
            // Same state handling as the STATE_CHANGED receiver. Playing refreshes the seek bar,
            // which restarts the one-second poll. Paused blinks the time. Stopped zeroes the bar.
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                setStatusLabel(resolveStatus(getCurrentFileName(), CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusLabel(CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatusLabel(resolveStatus(getCurrentFileName(), CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                // Buffering text shows only for remote items the cache does not hold. Preparing a
                // cached or local file keeps the old label.
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        // Not in cache, show buffering
                        boolean inCache = audioCacheService != null && audioCacheService.isAvailable(item.uri);
                        if (!inCache) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * blinker is created with the field initializer, so the null check only matters for calls made
     * during construction.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The view is fetched fresh on every call. Nothing happens until the audio service is bound,
     * and every bind path calls this method again once it is.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingThisPlaylist = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                playingThisPlaylist = true;
            }
            boolean playingIt = false;
            boolean playlistActive = playingThisPlaylist;
            if (playlistActive) {
                if (audioService.currentTrackIndex == trackIndex) {
                    playingIt = true;
                }
            }

            // A prepared service on this track drives the bar: its duration becomes the maximum
            // and its position the progress. Otherwise the stored progress for the item is shown,
            // or 0 when there is none.
            if (audioService.isPrepared() && playingIt) {
                seekBar.setMax(audioService.getDuration());
                int currentPos = audioService.getPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setTimeCurrent(com.mivorio.dev430593.app476307.TimeFormatter.formatTime(currentPos));
                }
                else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                // A duration of 0 or less shows "0:00" as the total time instead of a formatted
                // value.
                int fileLength = audioService.getDuration();
                setTimeTotal(fileLength > 0 ? com.mivorio.dev430593.app476307.TimeFormatter.formatTime(fileLength) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Without a cache service or item, only the bar is zeroed. The elapsed text stays
                // as it was.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int currentPos = audioCacheService.getProgress(item.uri);
                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent(com.mivorio.dev430593.app476307.TimeFormatter.formatTime(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // Seek when the user drags the bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Only drags by the user seek. Progress set in code, for example by the one-second
                // poll, triggers no seek and no save.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Only seek the service when it is playing this track
                        boolean playingThisPlaylist = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            playingThisPlaylist = true;
                        }
                        boolean playingIt = false;
                        if (playingThisPlaylist) {
                            if (audioService.currentTrackIndex == trackIndex) {
                                playingIt = true;
                            }
                        }
                        // Seeking reaches the service only when it is on this playlist and track.
                        // For any other track the drag just moves the bar and stores the new start
                        // position.
                        if (playingIt) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(com.mivorio.dev430593.app476307.TimeFormatter.formatTime(progress));

                        // Save off progress
                        if (audioCacheService != null) {
                            // The position is saved on every drag step, so a later play request or
                            // restoreProgress starts from the last dragged value.
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Shows the pause button only when the service is playing this track.
            updatePlayPauseButtons(audioService.isPlaying() && playingIt);
        }
    }

    /**
     * Does nothing if the elapsed-time view was never looked up. Otherwise it forces the view
     * visible, so a blink stopped in its hidden phase does not leave the time invisible.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cases that return true skip the analytics call at the end. Only cases that break reach it:
     * Download and play with an item, Play, and Stream. Example: choosing Stream calls
     * playTrack(STREAM), breaks, and records a "Play" event.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: {
                // Download and play when done
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one built with an equal intent, so each download gets its own autoplay
                        // target.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast20732.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        if (audioCacheService != null) {
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD command. The autoplay PendingIntent goes in an extra, and
                            // the service is started by that intent.
                            audioCacheService.startDownload(getCurrentFileName(), false, true, autoplayIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoplayIntent);

                            startService(intent);
                        }
                        // Only a valid item reaches this break and the analytics event. A missing
                        // playlist or item returns true without tracking.
                        break;
                    }
                }
                return true;
            }

            case 12: {
                // Download
                if (audioCacheService != null) {
                    // Plain download without autoplay, through the bound service or through a
                    // DOWNLOAD command when unbound.
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            }

            case 13: {
                // Cancel download
                if (audioCacheService != null) {
                    // Cancel works only through a bound service. With no binding the item does
                    // nothing but is still reported as handled.
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            }

            case 19: {
                // Delete
                if (audioCacheService != null) {
                    // Delete falls back to a DELETE command when unbound. The DELETED broadcast
                    // then updates the label and menu.
                    audioCacheService.deleteDownload(getCurrentFileName());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            }

            case 15: {
                // Play
                playTrack(playerType);
                break;
            }

            case 14: {
                // Stream
                playTrack(PlayerType.STREAM);
                break;
            }

            case 17: {
                // Stop
                if (isPlaylistActive()) {
                    // STOP is sent only when the service holds this playlist, even if it is on
                    // another track of it.
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18: {
                // Seek the service to the start and store the position right away
                if (isPlaylistActive()) {
                    // Rewind seeks the service to the start and stores 0 for the playlist's
                    // current item. The seek bar is zeroed only when that item is the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (seekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            }

            case 16: {
                // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            }

            default:
                // Ids not handled here go to the parent class, and its result is returned without
                // analytics.
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20732");
        return true;
    }

    /**
     * Loads the banner again into the same container once the delayed ad load fires.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the controls, wires the buttons, and shows a track when a playlist is already
     * present. Services and receivers are not set up here; onStart does that.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up UI
        setToolbarTitle(R.string.Podcast20732_activity_title);
        // The controls stub is replaced by the episode_controls layout. setInflatedId(View.NO_ID)
        // lets the inflated root keep the id from its own layout.
        ViewStub mediaControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (mediaControlsStub != null) {
            mediaControlsStub.setLayoutResource(R.layout.episode_controls);
            mediaControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = mediaControlsStub.inflate();
            if (inflatedView == null) {
                mediaControlsStub.setVisibility(View.GONE);
            }
        }

        // Both buttons and the surrounding area get the context menu. The play and pause buttons
        // also get their click listeners here, and updatePlayPauseButtons rewires the area later.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Only resolved when still -1, so a value set before onCreate is kept.
        if (themeResId == -1) {
            themeResId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20732");
        }

        // A saved index is restored even when no playlist exists yet. onStart then shows it, once
        // it loads the playlist, because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Only a playlist without a chosen track takes the intent's TRACK_INDEX. The playlist is
        // first replaced with the manager's current one, and a missing extra (-1) leaves the
        // screen empty.
        if (playlist != null && trackIndex == -1) {
            // Get passed track index, if applicable
            Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast20732_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tint the controls with the toolbar color
        applyToolbarColor(-1);
    }

    /**
     * The entries depend on the cache and playback state of the shown file. Nothing is added until
     * both the cache service and the playlist exist.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        // Context menu
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Remote and not yet cached: download, cancel and stream entries may apply here.
            // Cached, local or asset items go to the play, pause and stop branch below.
            if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFileName())) {
                // Remote file that isn't cached yet

                if (downloadsEnabled) {
                    if (isDownloadable(getCurrentFileName())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                // If download queued or in progress, add option to cancel download
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    // Cancel is offered while the file is QUEUED or DOWNLOADING, whether downloads
                    // are enabled or not.
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheStatus status = getCacheStatus(getCurrentFileName());
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused. Example: a QUEUED or CANCELLED file still gets Stream.
                if (audioCacheService != null &&
                        status != CacheStatus.STREAMING &&
                        status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED &&
                        status != CacheStatus.PLAYING &&
                        status != CacheStatus.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Now add stop and pause if this file is playing
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    // It's playing, add pause item
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // Stop is added while this track is playing or paused. Pause, on the line above,
                // is added only while playing.
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    // It's playing, add stop item
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else {
                // Cached or not downloadable, show play/pause/stop items
                if (audioService == null) {
                    // With no audio service, isPlayingCurrentTrack is false, so the first operand
                    // is true and Play is always added without touching audioService.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Play is shown unless this exact track is playing, so a paused track gets
                    // Play back.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Special case for rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind is offered whenever the bar is past 0, including a stored position on a
                // track that is not playing.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is only offered for cached files
            if (audioCacheService.isAvailable(getCurrentFileName())) {
                // Delete is offered for any file the cache holds.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * The four item references are kept for refreshMenuItems, updateGoToItem and
     * onPrepareOptionsMenu. They stay null until this method has run, and those methods skip null
     * items.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the item is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu, so the share case in onOptionsItemSelected cannot be reached.
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The inflater and the flag go to the parent's overload, which returns the final result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, such as the one in onStart, see the new extras.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Mark it
            setIntent(intent);

            // Check for an updated playlist
            Playlist livePlaylist = Podcast20732_PlaylistManager.getCurrentPlaylist();
            // The manager's playlist replaces the current one only when it is non-null. The old
            // playlist stays otherwise.
            if (livePlaylist != null) {
                playlist = livePlaylist;
            }

            // Get passed track index, if applicable
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra, the shown track stays as it is.
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Cases set handled so the parent runs only for ids this switch does not list.
        boolean handled = false;
        switch (item.getItemId()) {
            // Cancel asks only a bound cache service. Download and delete below fall back to
            // commands sent to the service when it is unbound.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                handled = true;
                break;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else {
                    // Enqueue
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

                    startService(intent);
                }
                handled = true;
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileName());
                }
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                handled = true;
                break;

            // Same rules as the Stop and Rewind context items: act only when the service holds
            // this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.rewind:
                // Seek the service to the start and store the position right away
                if (isPlaylistActive()) {
                    // The service is reset to 0 and the stored progress for the playlist's current
                    // item becomes 0. The bar is zeroed only when the service is on the shown
                    // track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (seekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                handled = true;
                break;

            case R.id.share:
                // Starts from the activity title. When a playlist exists, it is replaced by the
                // item's title, or by "" when there is no item.
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        shareText = audioItem.title;
                        String author = audioItem.author;
                        String artist = audioItem.artist;
                        String date = audioItem.date;

                        // Example: title "Ep 5", author "Ann", artist "Bo" and a parseable date
                        // give "Ep 5 (Ann, Bo, <short date>) <uri>". With only an author it is "Ep
                        // 5 (Ann) <uri>".
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasAuthor || hasArtist || hasDate) {
                            shareText += " (";
                        }

                        // The date is formatted without the time and with abbreviated names. A
                        // date the parser cannot read adds nothing, and neither does its
                        // delimiter.
                        Date dateToUse;
                        if (hasAuthor) {
                            shareText += author;
                            if (hasArtist) {
                                shareText += ", " + artist;
                            }

                            if (hasDate) {
                                dateToUse = DateParser.parse(date);
                                if (dateToUse != null) {
                                    shareText += ", " // delimiter, date without time
                                            + DateUtils.formatDateTime(this, dateToUse.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasArtist) {
                            shareText += artist;
                            if (hasDate) {
                                dateToUse = DateParser.parse(date);
                                if (dateToUse != null) {
                                    shareText += ", " // delimiter, date without time
                                            + DateUtils.formatDateTime(this, dateToUse.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                                }
                            }
                        }
                        else if (hasDate) {
                            // With only a date, it follows the opening parenthesis directly, with
                            // no leading comma.
                            dateToUse = DateParser.parse(date);
                            if (dateToUse != null) {
                                shareText += DateUtils.formatDateTime(this, dateToUse.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }

                        if (hasAuthor || hasArtist || hasDate) {
                            shareText += ")";
                        }

                        // Now link to the file
                        shareText += " " + audioItem.uri;
                    }
                    else {
                        // No item at trackIndex: the shared text is just the listening_to string
                        // formatted with an empty value.
                        shareText = "";
                    }
                }
                // Sends plain text through the system chooser. The episode text is wrapped in the
                // listening_to string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);

                handled = true;
                break;

            case R.id.goto_current_track:
                String errorMsg = null;
                if (playlist != null) {
                    // A current index of -1 means the playlist has no current track. A toast says
                    // so, and the shown track stays.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        // Go to it
                        showTrack(currentTrack);
                        handled = true;
                    }
                    else {
                        errorMsg = getString(R.string.no_current_track);
                    }
                }
                else {
                    errorMsg = getString(R.string.error_no_playlist);
                }

                if (errorMsg != null) {
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
                // The item counts as handled even when an error toast was shown, so the parent
                // never receives it.
                handled = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;


        }

        // Only ids outside the switch, such as home navigation, reach the parent.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the go-to, download, cancel and delete items whenever the menu is prepared.
     * refreshMenuItems and updateGoToItem trigger this through supportInvalidateOptionsMenu.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to shows when the service plays this playlist and the playlist's current
                // index is set and differs from the shown track. Example: shown track 3 and
                // current index 5 gives visible.
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(playingThisPlaylist &&
                        currentTrack != -1 && currentTrack != trackIndex);
            }
            else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // With downloads disabled, the three download-related items stay hidden whatever the cache
        // state is.
        if (downloadsEnabled) {
            if (audioCacheService != null && playlist != null) {
                String fileName = getCurrentFileName();

                AudioItem item = playlist.getItem(trackIndex);
                boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(fileName);
                if (downloadItem != null) {
                    downloadItem.setVisible(downloadable && isDownloadable(fileName));
                }
                if (cancelDownloadItem != null) {
                    // Unlike refreshMenuItems, cancel also shows while the file is only QUEUED.
                    cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileName));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileName()));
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
        }
        else {
            // Don't show them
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



        // The parent's result decides whether the menu is shown.
        return super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the shown index, including -1, so onCreate can restore it after re-creation.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember the shown track
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order of work: load the playlist and show a track, read the play mode, bind the audio
     * service, start and bind the cache service, register the receivers, then refresh the seek
     * bar. Binding finishes later in the connection callbacks, which call setupSeekBar again once
     * audioService is set.
     */
    public void onStart() {
        super.onStart();

        // Initialize playlist, if needed
        if (playlist == null) {
            // A playlist kept from before the stop is reused. The manager is asked only when none
            // is held.
            playlist = Podcast20732_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // Try to use the remembered track first
            int currentTrack = -1;
            // A remembered track wins over the intent's extra. Example: after rotation, the saved
            // "Track" index is shown even if the intent names another track.
            if (trackIndex != -1) {
                currentTrack = trackIndex;
                showTrack(currentTrack);
            }
            else {
                // Use the track index passed in the intent
                Intent intent = getIntent();
                if (intent != null) {
                    currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                }
            }
        }

        // Setup audio service
        playerType = PodcastPreferences.getPlayMode(this);

        // Both flags are checked so a bind still pending from an earlier onStart is not repeated.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;

            // Bind to the service, creating it if needed
            Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is passed in the START intent used only for binding. This intent does
            // not start the service; play requests do that through startAndBind.
            startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Setup cache service
        if (!audioCacheBound && !audioCacheStarted) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            audioCacheStarted = true;

            Intent startIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // BIND_IMPORTANT raises the bound service's importance to that of this foreground
            // client.
            bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else {
            // Already bound: the cache files are loaded again, as the connection callback does on
            // a first bind.
            if (audioCacheBound && audioCacheService != null) {
                // Already bound, load the cache files again
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast20732_cache.dat");
            }
        }

        // Setup broadcast receiver
        if (audioServiceReceiver == null) {
            // All five service broadcasts go through LocalBroadcastManager, so only broadcasts
            // sent inside this app reach the receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");

            // The intents must carry CATEGORY_DEFAULT, or the filter does not match them.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is created and registered only when its field is null. onStop nulls
            // all three, so they are registered once per start.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Setup file downloader receiver
        if (fileDownloaderReceiver == null) {
            // The downloader receiver handles PROGRESS, CANCELLED and ERROR. It does not handle
            // DOWNLOADED, which is taken from the cache service's own DOWNLOADED broadcast.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Setup audio cache service receiver
        if (audioCacheServiceReceiver == null) {
            // The cache service's lifecycle broadcasts drive the label and the menu items for the
            // shown file.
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
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Initialize some views
        setupSeekBar();
    }

    /**
     * Undoes everything onStart set up, so the next onStart starts from a clean state.
     */
    public void onStop() {
        super.onStop();

        // Ask the cache service to save its state
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // Unbind from audio service
        if (audioServiceBound) {
            // The flags are reset only when a binding exists. The service keeps running if it was
            // started for playback.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }

        // Unbind from cache service
        if (audioCacheBound) {
            // audioCacheStarted is reset too, so the next onStart starts and binds the cache
            // service again.
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            // Unregistering and nulling the receivers makes the next onStart register new ones,
            // because registration happens only when the fields are null.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister file downloader receiver
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // Unregister audio cache service receiver
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so the lazy lookups find the views again after a restart.
        statusTextView = null;
        seekBar = null;
    }

    /**
     * Applies playback broadcasts from the audio service to this screen. They only take effect
     * when they concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The state applies only when the broadcast comes from player type 2. This playlist's
            // current index must also be the shown track, and the broadcast item must match the
            // playlist's current item. Any other playback resets this screen to the stored
            // position.
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                // Set the audio buttons based on the service state
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                // Missing extras yield type 0 and a null item, and both make the broadcast count
                // as another player's.
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                boolean playingThisPlaylist = false;
                if (playerType == 2) {
                    if (playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex) {
                        if (currentItem.isSameAs(playlist.getCurrentItem())) {
                            playingThisPlaylist = true;
                        }
                    }
                }
                if (playingThisPlaylist) {
                    // valueOf needs the exact constant name of a PlaybackState. Any other string
                    // throws an IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        setStatusLabel(resolveStatus(getCurrentFileName(), CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusLabel(CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setStatusLabel(resolveStatus(getCurrentFileName(), CacheStatus.STOPPED));
                    }
                    else {
                        // Preparing shows buffering text for remote files the cache does not hold.
                        // Any state other than Playing, Paused or Stopped returns without touching
                        // the go-to item.
                        if (state == AudioService.PlaybackState.Preparing) {
                            stopBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote()) {
                                    // Not in cache, show buffering
                                    boolean inCache = audioCacheService != null && audioCacheService.isAvailable(item.uri);
                                    if (!inCache) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // Returning here skips updateGoToItem, which runs only for Playing.
                        return; // Nothing extra to do here
                    }

                    if (state == AudioService.PlaybackState.Playing) {
                        // Ensure the go-to current track item is still active
                        updateGoToItem();
                    }
                }
                else {
                    // Another player or track owns playback: the bar shows this file's stored
                    // position and the play button, without blinking.
                    resetSeekBar();
                    restoreProgress(getCurrentFileName());
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Only position updates for the shown file's URI move the bar. Each accepted
                // position is also stored as that file's progress.
                String audioFile = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (isCurrentFile(audioFile)) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

                    if (seekBar() != null) {
                        // A missing SEEK_POSITION extra counts as 0, which moves the bar to the
                        // start and stores 0.
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(com.mivorio.dev430593.app476307.TimeFormatter.formatTime(currentPosition));
                    }

                    // Save off progress
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioFile, currentPosition);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Don't need to do anything
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // This local index shadows the field; the comparison uses the field. The screen
                // follows the service to its new track only when the service plays this playlist
                // and the index differs.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast20732_Episode.this.trackIndex && isPlaylistActive()) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Errors only change the label while an audio service is bound.
                if (audioService != null) {
                    setStatusLabel(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors reported by the file downloader, but only
     * for the shown file's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                    // A known total gives an "x of y" text and a progress bar. Both byte counts
                    // are converted with TimeFormatter.toProgressUnits, and the bar hides once
                    // progress reaches the total. An unknown total (0) shows only the byte count.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(TimeFormatter.toProgressUnits(totalBytes));
                            downloadProgress.setProgress(TimeFormatter.toProgressUnits(progressBytes));
                            downloadProgress.setVisibility(TimeFormatter.toProgressUnits(progressBytes) < TimeFormatter.toProgressUnits(totalBytes) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Every progress update recomputes the menu items, so download, cancel and
                    // delete stay in line while the transfer runs.
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // On cancel the label reads CANCELLED and the progress bar is hidden.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    setStatusLabel(CacheStatus.CANCELLED);
                    hideDownloadProgress();

                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    // A non-empty error message is shown in the error_message format. Otherwise
                    // the generic ERROR label is used.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusLabel(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();

                    refreshMenuItems();
                }
            }
        }
    }

    /**
     * Reflects cache-service events for the shown file in the label, the download bar and the menu
     * items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED event counts only for the two cache files this activity loads. Events for
            // other files are ignored.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (fileName != null) {
                    // Only react to the cache files used by this activity
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast20732_cache.dat")) {
                        // The freshly loaded cache may change whether the file is available, so
                        // the menu items are recomputed.
                        refreshMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Only the menu changes here. The progress text and bar come from the downloader's
                // PROGRESS broadcasts.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the bar is hidden, the
                // menu is refreshed and the label reads DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    hideDownloadProgress();

                    refreshMenuItems();
                    setStatusLabel(CacheStatus.DOWNLOADED);

                    // Store the status, with the current position if there is one
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for no bound audio service on this track. In that case the
                        // status is stored without a position.
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        // When the service is on this track, its live position is stored together
                        // with the DOWNLOADED status. The stored progress then matches playback
                        // when the cached file is used later.
                        if (position != -1) {
                            audioCacheService.updateProgress(fromUri, position, CacheStatus.DOWNLOADED);
                        }
                        else {
                            // Without playback of this track, only the status changes and the
                            // stored progress is kept.
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    // The deleted text stays for 4500 ms. After that, the label is set from the
                    // service state, or from the cache status when nothing is playing.
                    setStatusText(context.getString(R.string.status_deleted));

                    // Restore the status label after a few seconds
                    if (mainHandler != null) {
                        // mainHandler is a final field created with the activity, so the posted
                        // runnable always runs on the thread that created it.
                        mainHandler.postDelayed(new Runnable() {
                            public void run() {
                                // Playing and paused service states take priority over the cache
                                // status, whichever track the service is on.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusLabel(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        setStatusLabel(CacheStatus.PAUSED);
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            CacheStatus status = audioCacheService.getStatus(getCurrentFileName());
                                            setStatusLabel(status);
                                        }
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        CacheStatus status = audioCacheService.getStatus(getCurrentFileName());
                                        setStatusLabel(status);
                                    }
                                }
                                // The menu is recomputed after the delay as well, because the file
                                // is no longer available and Delete must disappear.
                                refreshMenuItems();
                            }
                        }, 4500);
                    }

                    // Inform user
                    Toast.makeText(Podcast20732_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Same label as the downloader's CANCELLED broadcast. The download bar is not
                // hidden in this case.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    setStatusLabel(CacheStatus.CANCELLED);

                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    // Same error display as the downloader's ERROR broadcast. The progress bar is
                    // left as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusLabel(CacheStatus.ERROR);
                    }

                    refreshMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status travels as the name of a CacheStatus constant. It is applied only to
                // the shown file, and a missing status extra is ignored.
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName())) {
                    String textStatus = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (textStatus != null) {
                        // valueOf throws an IllegalArgumentException for any string that is not an
                        // exact CacheStatus constant name.
                        CacheStatus status = CacheStatus.valueOf(textStatus);
                        setStatusLabel(status);

                        refreshMenuItems();
                    }
                }
            }
        }
    }
}
