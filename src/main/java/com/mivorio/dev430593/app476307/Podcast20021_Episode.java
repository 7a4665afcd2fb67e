/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, a status line,
 * and commands to stream, download, cancel, delete, rewind, stop or share it. The activity holds a
 * Playlist and a trackIndex, and getCurrentFileUrl derives the shown episode's URI from them. Most
 * broadcast branches compare an incoming URI or item against that value before they touch the
 * screen. onStart takes the playlist from Podcast20021_PlaylistManager, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers; onStop asks for a cache save,
 * unbinds both services and unregisters the receivers. Playback is driven by intents sent to
 * AudioService, while saved positions, download state and cached files are read from and written
 * to AudioCacheService.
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

public class Podcast20021_Episode extends MivorioActivity {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing this screen and a fixed key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Index of this podcast's screen as found by AppUtils.getActivityIndex in onCreate, and -1
     * until then. loadTrack passes it to AppUtils.getActivityName to build the analytics category.
     */
    int podcastId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. It is set by
     * onCreate from saved state, and by loadTrack only after getItem returns an item.
     * getCurrentFileUrl, every is-current check and the share text all read it.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item; when true, the share item is pinned
     * to the toolbar with its icon.
     */
    private boolean showShareItem = false;
    /**
     * Foreground tint for the play and pause icons and the time, status, track and date texts.
     * applyToolbarColor replaces it with the theme's text color or the palette foreground.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu: while it is false,
     * neither the download context entries nor the Download, Cancel and Delete options are made
     * visible by those methods.
     */
    private static boolean downloadEnabled = false;

    /**
     * Read again from PodcastPreferences on each onStart. For remote episodes the cache does not
     * hold, playTrack streams when this is STREAM and starts a cache download for any other value.
     */
    private PlayerType playerType = PlayerType.STREAM; // Default. May be changed by user via preferences

    /**
     * Delivers in-process broadcasts from the audio, downloader and cache services to the three
     * receivers registered in onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView statusView;
    /**
     * Starts false, so the first Blinker run hides the time.
     */
    private boolean statusBlinkOn;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ProgressBar downloadProgress;
    private View controlsView;
    private MenuItem goToTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Main-thread handler created with the activity; the DELETED branch uses it to restore the
     * playback or cache status 4.5 seconds after showing the deleted message.
     */
    private final Handler uiHandler = new Handler();
    private Playlist playlist;
    /**
     * One instance of each listener, so updatePlayPauseButtons can swap the click action of the
     * controls view between play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Last palette color from onToolbarSwatchReady, applied as the background of the controls bar
     * and of the episode header.
     */
    private int toolbarSwatchColor;
    // Toggles the visibility of the current time display to make it blink
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTime has looked up the time view; each run applies
            // the current phase and then inverts it, so successive runs alternate.
            if (currentTimeView != null) {
                if (statusBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    // Service Connection & Binder
    private boolean serviceBound;
    /**
     * serviceConnecting is set before bindService and cleared only in onStop, so repeated onStart
     * calls while a connection is pending do not bind twice; serviceBound is set once the service
     * reference resolves.
     */
    private boolean serviceConnecting;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Reconciles this screen's playlist with the service's. With a local playlist, the service
        // adopts it when it holds none or holds a different idle one. When both are the same
        // playlist, the local field switches to the service's instance, so later getCurrentIndex
        // calls see the service's progress. Without a local playlist, the screen adopts the
        // service's playlist when it belongs to this screen's class.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceReference; a null result leaves
            // serviceBound false, so no field is set from a service that is gone.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null)
                return;
            serviceBound = true;
            // Called before the playlist reconciliation below, so it compares against this
            // screen's own playlist instance.
            updateSeekBar();
            if (playlist != null) {
                // We have a loaded playlist from the manager
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // The service does not have a real playlist
                    audioService.setPlaylist(playlist);
                    // 2 is the same player-type value this screen puts in its PLAY and START
                    // intents and expects in STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // The service has the playlist we want, so use its instance
                        playlist = newPlaylist;
                    } else if (newPlaylist.state != PlaybackState.Preparing
                            && newPlaylist.state != PlaybackState.Playing
                            && newPlaylist.state != PlaybackState.Paused) {
                        // The service has a different playlist, but it is not playing anything,
                        // so we replace it with our playlist.
                        audioService.setPlaylist(playlist);
                        // Example: the service holds another playlist in the Stopped state, so it
                        // is replaced; had it been Paused, the service would keep it and this
                        // screen would keep its own unshared instance.
                        audioService.playerType = 2;
                    }
                }
                // The service is now known, so the options menu is rebuilt and
                // onPrepareOptionsMenu can decide whether Go to current track is shown.
                supportInvalidateOptionsMenu();
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == PlaybackState.Paused) {
                    // The track we're showing is paused in the service
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        // A paused track of this screen shows a steady current time instead of a
                        // blinking one.
                        stopBlink();
                    }
                }
            } else {
                // We don't have a loaded playlist from the manager, so try to get it from the service
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast20021_Episode.this.getClass()
                            .getName();
                    // The exact class name and a contained fragment are both accepted, so a
                    // playlist stored under this screen's name, or one whose classNameFragment
                    // appears in that name, is reused.
                    if (activityClassName.equals(loadedPlaylist.activityClassName)
                            || activityClassName.contains(loadedPlaylist.classNameFragment)) {
                        // It is a playlist of our type, so we can use it
                        playlist = loadedPlaylist;
                        // Shows whatever track the service's playlist considers current; loadTrack
                        // also sets trackIndex when that index has an item.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the reference are cleared; every service-dependent branch in
            // this class then skips through its null check.
            serviceBound = false;
            audioService = null;
        }
    };
    // Cache Service Connection & Binder
    private boolean cacheBound;
    private boolean cacheConnecting;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Connects the cache service: it names the common and per-podcast cache files, then
            // refreshes the shown episode's status, saved position and menu items.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Set the filename for the global/common file
                audioCacheService.setCurrentFile("audio_cache.dat");
                // Set the filename for this specific podcast
                audioCacheService.preloadFile("Podcast20021_cache.dat");
                if (playlist != null) {
                    // trackIndex may still be -1 here; a null item skips the status and progress
                    // updates, but updateMenuItems still runs.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatusFor(currentItem.uri);
                        // Restore progress from cache if the service is not playing this track
                        boolean restoreProgress = !(audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        // Example: the service plays track 3 of this playlist and the screen shows
                        // track 3, so the live position from updateSeekBar is kept; if the screen
                        // shows track 5, its saved position from the cache is restored instead.
                        if (restoreProgress) {
                            restoreDownloadProgress(currentItem.uri);
                        }
                    }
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

    /****************************************************************
     * AudioCacheServiceReceiver for Audio Cache Service broadcasts *
     ****************************************************************/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to cache-service events. Apart from LOADED, each branch ignores broadcasts whose
         * URI extra is missing, empty or not the shown episode's URI, so downloads of other
         * episodes leave this screen alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast20021_cache.dat"))) {
                    // Either cache file finishing its load can change which files count as
                    // available, so download, cancel and delete visibility are recomputed.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Update menu items to enable cancel command if necessary
                String downloadUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    // Only the menu changes here; progress numbers arrive through
                    // FileDownloaderReceiver.
                    if (downloadUri.equals(getCurrentFileUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Update menu items and status
                String downloadUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentFileUrl())) {
                        // ALREADY_IN_CACHE is handled like DOWNLOADED: the progress bar goes away
                        // and the status reads downloaded.
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusState(CacheStatus.DOWNLOADED);

                        if (downloadUri != null && audioCacheService != null && playlist != null) {
                            int position = -1;
                            // isPlayingCurrentTrack is true only with a bound service on this
                            // playlist and track, so getPosition is never called on a null
                            // service.
                            if (isPlayingCurrentTrack()) {
                                position = audioService.getPosition();
                            }
                            // position stays -1 unless the audio service is on this track; then only the
                            // status is written and the stored play position is left untouched.
                            if (position != -1) {
                                audioCacheService.updateProgress(downloadUri, position,
                                        CacheStatus.DOWNLOADED);
                            } else {
                                // No valid play position, so just update status
                                audioCacheService.setStatus(downloadUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String downloadUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentFileUrl())) {
                        // The deleted message stays for 4.5 seconds. The runnable then reads the
                        // state at that moment: PLAYING if the service is playing, PAUSED if it is
                        // paused, otherwise whatever status the cache now holds for the file.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Replace status message after delay
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusState(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusState(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            updateStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                                        }
                                    } else if (audioCacheService != null) {
                                        updateStatusState(audioCacheService.getStatus(getCurrentFileUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast appears at once, alongside the deleted status message.
                        Toast.makeText(
                                Podcast20021_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Update status and menu items
                String downloadUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentFileUrl())) {
                        // The status changes to cancelled; the progress bar is left as is here,
                        // while the downloader's own CANCELLED broadcast hides it.
                        updateStatusState(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                // Update status and menu items
                String downloadUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent
                                .getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        // A non-empty error text is shown inside the error_message format;
                        // otherwise the generic ERROR label is used.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusState(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update status and menu items
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (url != null && url.length() > 0) {
                    // This branch matches on the FILE extra rather than on FROM_URI.
                    if (url.equals(getCurrentFileUrl())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                        if (statusName != null) {
                            // The STATUS extra must be the exact name of a CacheStatus constant;
                            // Enum.valueOf throws IllegalArgumentException for any other name.
                            CacheStatus status = CacheStatus.valueOf(statusName);
                            updateStatusState(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /*************************************************************
     * FileDownloaderReceiver for File Downloader Service intents *
     *************************************************************/
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Shows download progress for the shown episode and clears it on cancel or error;
         * broadcasts for other URIs are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update file download progress info
                String downloadUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentFileUrl())) {
                        long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                        // A total of 0 or less means the size is unknown, as when TOTAL_BYTES is
                        // missing and defaults to 0; then only the downloaded byte count is shown
                        // and the progress bar is left untouched.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // ProgressBar takes int values while byte counts are long, so both
                            // counts go through the same toProgressUnits conversion to keep max and progress
                            // in one unit.
                            int progressUnits = TimeFormatter.toProgressUnits(progress);
                            int totalUnits = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                // Found lazily and kept; onStop does not clear this reference.
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalUnits);
                                downloadProgress.setProgress(progressUnits);
                                // The bar stays visible while the converted progress is below the
                                // converted total and disappears when they meet, so a finished
                                // download hides it even before DOWNLOADED arrives.
                                downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        // Menu visibility is recomputed on every progress tick; updateMenuItems
                        // invalidates the menu only when an item's visibility actually flips.
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Update status and menu items
                String downloadUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentFileUrl())) {
                        updateStatusState(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                // Update status and menu items
                String downloadUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0) {
                    if (downloadUri.equals(getCurrentFileUrl())) {
                        String errorMessage = intent
                                .getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusState(CacheStatus.ERROR);
                        }
                        // Unlike the cache ERROR branch, this one also hides the progress bar.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /****************************************************************
     * AudioServiceReceiver for Audio Service intents *
     ****************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Keeps buttons, seek bar and status in step with the audio service. POSITION_CHANGED
         * filters by file URI, STATE_CHANGED by player type and current item, TRACK_CHANGED by
         * playlist identity, and ERROR only needs a bound service.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                // Update play/pause button visibility and status text.
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                // Shadows the playerType field; a missing extra defaults to 0, which never passes
                // the check for 2 below.
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // Handle state change only if it is for podcast episode playback of the track we're showing.
                if (playerType == 2 && playlist != null && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // Update UI depending on new state
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        // A cache status other than NONE wins over the plain playing label:
                        // DOWNLOADED is shown for a cached file, and PLAYING when the cache knows
                        // nothing.
                        updateStatusState(resolveCacheState(getCurrentFileUrl(),
                                CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlink();
                        updateStatusState(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        // Stopped returns the bar to 0:00; the STOPPED fallback renders as a blank
                        // status in updateStatusState.
                        resetProgress();
                        startBlink();
                        updateStatusState(resolveCacheState(getCurrentFileUrl(),
                                CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            // Prompt user to wait for buffering if we will stream
                            if (currentItem != null && currentItem.isRemote()
                                    && (audioCacheService == null
                                            || !audioCacheService.isAvailable(currentItem.uri))) {
                                // Buffering is shown only when the episode is remote and either
                                // the cache service is unbound or it does not hold the file.
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Update "Go to current track" menu item if playing
                    if (state == PlaybackState.Playing) {
                        // Playing can make another track of this playlist current, so the Go to
                        // current track item is checked again.
                        updateGoToTrackItem();
                    }
                } else {
                    // State change is not for the track we're showing, so reset UI
                    resetProgress();
                    // resetProgress zeroes the bar first; restoreDownloadProgress then writes the
                    // saved position only when it is above 0, so a track with no saved position
                    // stays at 0:00.
                    restoreDownloadProgress(getCurrentFileUrl());
                    // Any state change that is not for the shown track leaves this screen in the
                    // idle look: its saved progress, play button, blinking time.
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar & current time
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (isCurrentFile(fileName)) {
                    // SEEK_POSITION defaults to 0 when missing, which moves the bar to the start.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    // Update UI
                    if (getSeekBar() != null) {
                        // getSeekBar has just filled the seekBar field, so the field is used
                        // directly.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    // Update cache service so the seek bar can be restored later
                    if (audioCacheService != null) {
                        // Saving every position update lets updateSeekBar, loadTrack and the cache
                        // connection resume from it after the service moves on or the screen is
                        // recreated.
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                // The screen follows the service to a new track only when the service plays this
                // same playlist and the new index differs from the one shown.
                if (newTrackIndex != trackIndex && isCurrentPlaylistPlaying()) {
                    // Show new current track in activity
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Update status
                if (audioService != null) {
                    // Audio errors are not filtered by track: any error while the service is bound
                    // marks the shown episode's status as ERROR.
                    updateStatusState(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Finds the seek bar on first use; onStop nulls the field, so the next call looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Uses the preference-driven playerType read in onStart, then records a Play analytics
            // event.
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20021");
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Example: the cache reports DOWNLOADED for the file, so DOWNLOADED is returned; the cache
     * reports NONE or is unbound, so the given fallback, such as PLAYING, is returned.
     */
    private CacheStatus resolveCacheState(String fileUrl, CacheStatus fallback) {
        CacheStatus cacheState = audioCacheService != null
                ? audioCacheService.getStatus(fileUrl)
                : CacheStatus.NONE;
        return cacheState != CacheStatus.NONE ? cacheState : fallback;
    }

    private void applyToolbarColor(int foregroundColor) {
        // -1 selects the toolbar theme's text color; if the theme attribute resolves to 0,
        // toolbarColor keeps its previous value.
        if (foregroundColor == -1) {
            // Set to default toolbar text color
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            toolbarColor = foregroundColor;
        }
        ImageView imageView;
        TextView textView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN paints the icon's opaque pixels in toolbarColor and keeps its shape.
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        // A swatch of -1 leaves both backgrounds unchanged, but the foreground color is applied in
        // every case, including -1, which falls back to the theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout;
            linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        // Inflates the episode layout that every findViewById call below searches.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens treated as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same container that onCreate already fills.
        super.onDelayedAdLoad();
        // Load ad after delay
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20021_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Adds the entry only when no item with that id exists yet, so an id never appears twice; ids
     * 11 to 19 are the ones onContextItemSelected dispatches on.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {

        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Closes this screen before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle context menu item selection
        Intent intent;
        // Ids 11, 14 and 15 break out of the switch and log a Play analytics event, and 11 does so
        // only when the shown item exists. Every other handled id returns true without an event,
        // and unknown ids go to the superclass.
        switch (item.getItemId()) {
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request takes a new request code, so its
                        // PendingIntent is not matched to an earlier one with an equal intent and
                        // the same request code, and its extras are kept.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast20021.createPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true,
                                    pendingIntent);
                        } else {
                            // With the cache service unbound, the same request goes to it as a
                            // DOWNLOAD intent carrying the URI, AUTOPLAY true and the
                            // PendingIntent.
                            intent = new Intent(
                                    "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            case 12:
                // Download
                if (audioCacheService != null) {
                    // Plain download: the second argument is false here, where the download-first
                    // path in playTrack passes true, and the unbound path sends AUTOPLAY false.
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                // Cancel download
                if (audioCacheService != null) {
                    // Cancelling needs a bound cache service; while it is unbound, this command
                    // does nothing.
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;

            case 16:
                // Pause
                if (isPlayingCurrentTrack()) {
                    // Pause is sent only when the service is on this playlist and on the shown
                    // track.
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop
                if (isCurrentPlaylistPlaying()) {
                    // Stop applies to whatever track the service plays, as long as it plays this
                    // playlist.
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // Rewind
                if (isCurrentPlaylistPlaying()) {
                    // isCurrentPlaylistPlaying guarantees a bound service here; the service is
                    // rewound before the saved progress is set, so both end up at 0.
                    audioService.seekTo(0);
                    // Update service file cache in case this track restarts when activity is stopped
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            // The saved position is reset for the playlist's current item, which
                            // is the track the service plays and may not be the one shown.
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // Update our UI too
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        // This screen's own bar is zeroed only when it shows the track that was
                        // rewound.
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileUrl());
                } else {
                    intent = new Intent(
                            "com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;

            case 14:
                // Stream
                playTrack(PlayerType.STREAM);
                break;

            case 15:
                // Play
                playTrack(playerType);
                break;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20021");

        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets up everything that needs views: controls inflation, button listeners and context
        // menus, the podcast index and the saved track index. The playlist and the services come
        // later, in onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20021_activity_title);

        // Inflate the Music Controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the ID declared in episode_controls on the inflated root instead of
            // overriding it.
            controlStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                // Couldn't inflate, so hide stub
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play Button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the controls area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Pause Button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Play & Pause controls
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20021");
        }

        if (savedInstanceState != null) {
            // Only the index is restored here; onStart loads this trackIndex once the playlist has
            // been fetched from the manager.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Use the loaded playlist
                playlist = Podcast20021_PlaylistManager.getLoadedPlaylist();
                loadTrack(requestedTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Theme default colors apply until onToolbarSwatchReady supplies palette colors.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the entries from the current state each time the menu opens. Without both a bound
        // cache service and a playlist, only the header title is set. A remote episode the cache
        // does not hold gets download, cancel, stream, pause and stop entries; any other episode
        // gets play, pause and stop. Rewind and delete follow in either case.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()
                    && !audioCacheService.isAvailable(getCurrentFileUrl())) {
                // File is not available locally
                if (downloadEnabled) {
                    // Both download entries need downloadEnabled and a status other than queued,
                    // downloading, downloaded or playing.
                    if (isDownloadable(getCurrentFileUrl())) {
                        // Download and play
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        // Download
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    // Cancel download
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream
                CacheStatus status =
                        getCacheState(getCurrentFileUrl());
                // Example: status NONE or CANCELLED offers Stream; DOWNLOADING or PAUSED hides it.
                boolean showStream = status != CacheStatus.STREAMING
                        && status != CacheStatus.DOWNLOADING
                        && status != CacheStatus.DOWNLOADED
                        && status != CacheStatus.PLAYING
                        && status != CacheStatus.PAUSED;
                if (showStream) {
                    addMenuItem(menu, 14,
                            R.string.audio_context_menu_stream);
                }
                // Pause
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                // Stop
                if (isPlayingCurrentTrack()
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // Play
                if (audioService == null) {
                    // With no audio service, isPlayingCurrentTrack is false, so Play is always
                    // added and audioService.isPlaying is never reached.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                    // Pause
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop
                    if (isPlayingCurrentTrack()
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17,
                                R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete
            if (audioCacheService.isAvailable(getCurrentFileUrl())) {
                addMenuItem(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }

    }

    /*
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the options menu and keeps references to the items whose visibility
        // updateMenuItems, updateGoToTrackItem and onPrepareOptionsMenu change; those references
        // stay null until this runs, which is why each of those methods checks them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Find items whose visibility changes with playback and download state
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // The item is removed rather than hidden, so it is absent from this menu instance.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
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
    public void onResume() {

        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /*
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    public void onNewIntent(Intent intent) {

        // setIntent makes later getIntent calls in onStart see the new extras. The manager's
        // playlist replaces the current one only when it exists, and a track is loaded only when
        // TRACK_INDEX is present.
        if (intent != null) {
            setIntent(intent);
            // Pick up possible new playlist from manager
            Playlist loadedPlaylist = Podcast20021_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }
            // Pick up possible new track index from intent
            int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedTrackIndex != -1) {
                loadTrack(requestedTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Builds text of the form title (author, album, date) followed by the URI, leaving out
            // missing parts; for example, title T, author A, album B and no date give T (A, B)
            // followed by the URI.
            case R.id.share:
                String url = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeTitle = audioItem.title;
                        String episodeAuthor = audioItem.author;
                        String episodeAlbum = audioItem.album;
                        String episodeDate = audioItem.date;
                        boolean hasAuthor = episodeAuthor != null && episodeAuthor.length() > 0;
                        boolean hasAlbum = episodeAlbum != null && episodeAlbum.length() > 0;
                        boolean hasDate = episodeDate != null && episodeDate.length() > 0;
                        if (hasAuthor || hasAlbum || hasDate) {
                            episodeTitle += " (";
                            if (hasAuthor) {
                                episodeTitle += episodeAuthor;
                                if (hasAlbum) {
                                    episodeTitle += ", " + episodeAlbum;
                                }
                                if (hasDate) {
                                    // The feed date is parsed and shown as a short abbreviated
                                    // date; a date that does not parse is left out.
                                    Date date = DateParser.parse(episodeDate);
                                    if (date != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                episodeTitle += episodeAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(episodeDate);
                                    if (date != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(episodeDate);
                                if (date != null) {
                                    episodeTitle += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle += ")";
                        }
                        url = episodeTitle + " " + audioItem.uri;
                    }
                    // With a playlist loaded, the shared text is the episode line built above
                    // rather than the screen title.
                    title = url;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format and offered to any app that
                // accepts ACTION_SEND plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                break;

            case R.id.cancel_download:
                // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                break;

            case R.id.delete:
                // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileUrl());
                } else {
                    // With the cache service unbound, the delete request travels as a DELETE
                    // intent with the URI.
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                break;

            case R.id.download:
                // Download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.rewind:
                // Rewind
                if (isCurrentPlaylistPlaying()) {
                    // Same rewind as the context menu entry: the service first, then the saved
                    // position of the service's current item, then this screen's bar if it shows
                    // that item.
                    audioService.seekTo(0);
                    // Update service file cache in case this track restarts when activity is stopped
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    // Update our UI too
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Stop
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                // Goto current track
                if (playlist != null) {
                    // The playlist's current index, -1 when nothing is current, decides which
                    // track is shown.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                // Preferences
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /*
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide GoTo command if not playing from current playlist
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Example: the service plays index 2 of this playlist, so showing index 5 makes Go
                // to visible and showing index 2 hides it.
                boolean enabled = isCurrentPlaylist && currentTrackIndex != -1
                        && currentTrackIndex != trackIndex;
                goToTrackItem.setVisible(enabled);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // Download-related options are considered only with downloadEnabled, a bound cache service
        // and a playlist; otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentFileUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Download and Cancel need a remote episode the cache does not hold; Download also
            // needs a downloadable status, and Cancel a queued or downloading one.
            boolean isDownloadableEnabled = audioItem != null && audioItem.isRemote()
                    && !audioCacheService.isAvailable(url);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadableEnabled
                        && isDownloadable(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadableEnabled
                        && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                // Delete needs a remote episode that the cache already holds.
                deleteItem.setVisible(audioItem != null && audioItem.isRemote()
                        && audioCacheService.isAvailable(getCurrentFileUrl()));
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
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back.
        outState.putInt("Track", trackIndex);

    }

    @Override
    public void onStart() {

        // Shows the playlist track first, then refreshes the play mode, binds both services and
        // registers the receivers; the connection callbacks and broadcasts that follow read
        // playlist and trackIndex.
        super.onStart();

        if (playlist == null) {
            // Nothing is loaded, so get playlist from Playlist Manager
            playlist = Podcast20021_PlaylistManager.getLoadedPlaylist();
        }

        if (playlist != null) {
            // Something is loaded, so show it
            int track = -1;
            // An index already known, from saved state or an earlier loadTrack, wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                track = trackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                }
            }
            if (track != -1) {
                loadTrack(track);
            }
        }

        // Read possible new play mode
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind audio service if not bound
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            // The START intent carries player type 2; BIND_AUTO_CREATE creates the service if it
            // is not running, and onServiceConnected completes the setup.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache service if not bound
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, until it is stopped.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Set the filename for the global/common file
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Set the filename for this specific podcast
            audioCacheService.preloadFile("Podcast20021_cache.dat");
        }

        // Register audio broadcast receiver if not registered
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Each receiver field is null only before the first onStart or after onStop, so every
            // registration is matched by one unregistration.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Register file Downloader broadcast receiver if not registered
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                        intentFilter);
            }
        }

        // Register Audio Cache Service broadcast receiver if not registered
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // If the audio service is not connected yet, this does nothing; onServiceConnected calls
        // it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Request the cache to be saved
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // requestCacheSave above receives the cache reference before the block below nulls it.
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCacheService = null;
        }

        // Receivers are unregistered while the screen is stopped, so broadcasts in that time are
        // not seen; onStart and the connection callbacks refresh the screen afterwards.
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

        // Remove UI elements
        statusView = null;
        // Both views are looked up again lazily; the button, time and progress views keep their
        // references.
        seekBar = null;
    }

    private void setCurrentTime(String currentTimeText) {

        // The lazy lookup here also enables the blinker, which stays idle until the time view has
        // been found.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTime(String totalTimeText) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void updateStatusState(CacheStatus status) {

        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // Don't clutter up the space by showing "Stopped", just leave it blank
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusView.setText("");
            } else {
                // Every other status shows its own label text.
                statusView.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {

        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Resets the seek bar and the current time display.
     */
    private void resetProgress() {

        // Zeroes the bar and the time text only; the position saved in the cache is not touched.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the surrounding controls does the
     * same as the visible button. Example: playing true hides play, shows pause and sends a
     * controls tap to pausePlayback.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Set the play and pause UI buttons to show current playback state.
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
            controlsView.setOnClickListener((playing) ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always looks the seek bar up again. With a prepared service on this track, it shows the live
     * position and duration and schedules seekProgressUpdater; otherwise it shows the position
     * saved in the cache. It also installs the drag listener and sets the buttons. Without a seek
     * bar or a bound service nothing happens.
     */
    private void updateSeekBar() {

        // Update seek bar & current time display from audio service position
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Is audio service playing the track we're showing?
            boolean isCurrentPlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = isCurrentPlaylist
                    && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                // Max comes from the service's duration, replacing the value loadTrack derived
                // from the feed.
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
                // Keep updating while playing
                if (audioService.isPlaying()) {
                    // Starts the once-a-second refresh; the updater posts itself again only while
                    // the service keeps playing.
                    seekBar.postDelayed(seekProgressUpdater, 1000);
                }
            } else {
                // Audio service is not playing the track we're showing, so show the progress
                // stored in the cache for this track if possible
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                // Example: 95000 saved for this episode puts the bar at 95000 and shows that time;
                // 0 or a negative value shows 0:00.
                if (audioCacheService != null && item != null) {
                    int savedProgress = audioCacheService.getProgress(item.uri);
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        setCurrentTime(TimeFormatter.formatTime(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Reset seek bar
                    seekBar.setProgress(0);
                }
            }
            // Handle seek bar changes by user and update service if we are playing current track
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags act here; the setProgress calls made by this class report
                    // fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        boolean isCurrentPlaylist = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrentPlaylist
                                && audioService.currentTrackIndex == trackIndex;
                        // The service seeks only when it plays this exact track; otherwise the
                        // drag just moves the bar, which is the position this episode will start
                        // from.
                        if (isCurrentTrack) {
                            // Change the play position in the service
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        // Update service file cache in case this track starts when activity is stopped
                        if (audioCacheService != null) {
                            // Example: dragging to 60000 on a track that is not playing saves
                            // 60000 for its URI, and the next Play reads 60000 from the bar and
                            // sends it as SEEK_TO.
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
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

            // Updates play & pause button UI.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Refreshes the bar and the time once per second. It runs while the service plays or is paused
     * but posts itself again only while it plays, so pausing stops the loop after one last update;
     * updateSeekBar starts it again.
     */
    private Runnable seekProgressUpdater = new Runnable() {
        @Override
        public void run() {

            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                // Check again if audio service is playing the track we're showing,
                // because it may stop playing (or never start)
                boolean isCurrentPlaylist = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist
                        && audioService.currentTrackIndex == trackIndex;
                // A service that moved to another track or playlist leaves the bar alone, but the
                // loop keeps going while it plays.
                if (isCurrentTrack) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Post again to update for the next second
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void stopBlink() {

        if (statusBlinker != null) {
            // Only stops the Blinker; the time view's visibility is not reset here.
            statusBlinker.stop();
        }
    }

    private void startBlink() {

        // Does nothing until setCurrentTime has found the time view; once the blinker is started,
        // the view is made visible.
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isDownloadable(String url) {

        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(url);
        // Example: NONE, CANCELLED or ERROR count as downloadable, while QUEUED, DOWNLOADING,
        // DOWNLOADED and PLAYING do not; an unbound cache service gives false.
        boolean isDownloadable = status != CacheStatus.QUEUED
                && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED
                && status != CacheStatus.PLAYING;
        return isDownloadable;
    }

    private boolean isQueuedOrDownloading(String url) {

        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(url);
        // True only for QUEUED or DOWNLOADING; the context menu and onPrepareOptionsMenu use it to
        // decide on Cancel.
        boolean queuedOrDownloading = status == CacheStatus.QUEUED
                || status == CacheStatus.DOWNLOADING;
        return queuedOrDownloading;
    }

    private boolean isDownloading(String url) {

        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(url);
        // Narrower than isQueuedOrDownloading, since a queued file returns false; updateMenuItems
        // uses it to decide on Cancel.
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Shows the episode at the requested index. An index for which getItem returns null changes
     * nothing, not even trackIndex. Otherwise it fills the text views, status, duration and saved
     * position, then refreshes the menu, the playback state and analytics.
     */
    private void loadTrack(int requestedTrackIndex) {

        if (playlist == null)
            return;
        AudioItem audioItem = playlist.getItem(requestedTrackIndex);
        if (audioItem != null) {
            trackIndex = requestedTrackIndex;
            String title = audioItem.title;
            String content = audioItem.description;
            String date = "";
            if (audioItem.date != null && audioItem.date.length() > 0) {
                // Show relative time such as "2 days ago"
                Date itemDate = DateParser.parse(audioItem.date);
                // The span is measured against the time of this load, so the text does not update
                // while the screen stays open.
                Date now = new Date();
                if (itemDate != null) {
                    date = DateUtils.getRelativeTimeSpanString(
                            itemDate.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    // Date string from feed could not be parsed, so show it as is
                    date = audioItem.date;
                }
            }
            TextView textView;
            View headerView;
            textView = (TextView) findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(title);
            }
            textView = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // trackIndex is zero-based, so index 0 in a playlist of 10 formats x_of_y with 1
                // and 10.
                String trackInfo = getString(R.string.x_of_y, trackIndex + 1,
                        playlist.size());
                if (textView != null) {
                    textView.setText(trackInfo);
                    textView.setVisibility(TextView.VISIBLE);
                }
            } else {
                if (textView != null) {
                    textView.setVisibility(TextView.GONE);
                }
            }
            textView = (TextView) findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
                if (textView != null) {
                    textView.setText(date);
                    textView.setVisibility(TextView.VISIBLE);
                }
            } else {
                if (textView != null) {
                    // Hide date TextView
                    textView.setVisibility(TextView.GONE);
                }
            }
            textView = (TextView) findViewById(R.id.description_text);
            if (textView != null) {
                // Falls back to the no_description text when the feed has none.
                textView.setText(content != null ? content : getString(R.string.no_description));
            }
            TextView headingView = (TextView) findViewById(R.id.artist_heading);
            headerView = findViewById(R.id.artist_line);
            textView = (TextView) findViewById(R.id.artist_text);
            String artist = "";
            if (artist != null && artist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(TextView.VISIBLE);
                }
                if (headerView != null) {
                    headerView.setVisibility(TextView.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(artist);
                    textView.setVisibility(TextView.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(TextView.GONE);
                }
                if (headerView != null) {
                    headerView.setVisibility(TextView.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(TextView.GONE);
                }
            }
            updateStatusFor(audioItem.uri);
            // Hide the download progress unless the file is downloading
            CacheStatus status = getCacheState(audioItem.uri);
            // A download in progress keeps its bar; any other status hides a bar left over from
            // the previous episode.
            if (status != CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }
            if (audioItem.duration > 0) {
                setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                // Example: a duration of 1800 seconds is shown as the total time and sets the
                // bar's max to 1800000.
                if (getSeekBar() != null)
                    seekBar.setMax(audioItem.duration * 1000); // Duration is in seconds, seek bar in milliseconds
            }
            // Restore progress from cache
            resetProgress();
            // resetProgress just before clears the previous episode's position, so only a positive
            // saved value for this URI moves the bar.
            restoreDownloadProgress(audioItem.uri);
            updateGoToTrackItem();
            updateMenuItems();
            // Buttons and status are set after updateStatusFor, so for the playing track the
            // playback state replaces the cache status shown above.
            updatePlaybackState();
            getActivityTitleForAnalytics();
            // The analytics category carries the podcast name found for podcastId.
            Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
                    "Show Track", title);
        }
    }

    private void updateStatusFor(String url) {

        // Update status from cache (whether downloading, downloaded, or not)
        if (audioCacheService != null) {
            // Shows the cache's status for the URI; with no bound cache service the status text is
            // left unchanged.
            updateStatusState(audioCacheService.getStatus(url));
        }
    }

    /**
     * Applies the service's current state to this screen with the same rules as the STATE_CHANGED
     * branch, but reads the state from the service instead of waiting for a broadcast. A service
     * on another track gives the idle look; no service leaves the screen unchanged.
     */
    private void updatePlaybackState() {

        // Update buttons, seek bar and status from the audio service state
        if (audioService != null) {
            if (!isPlayingCurrentTrack()) {
                // The service is on another track; this one shows as not playing.
                updatePlayPauseButtons(false);
                startBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
            } else if (state == PlaybackState.Paused) {
                stopBlink();
                updateStatusState(CacheStatus.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                updateStatusState(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    // Prompt user to wait for buffering if we will stream
                    if (currentItem != null && currentItem.isRemote()
                            && (audioCacheService == null
                                    || !audioCacheService.isAvailable(currentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void updateGoToTrackItem() {

        if (goToTrackItem != null) {
            // Show GoTo command only if the service plays another track of our playlist
            boolean enabled = goToTrackItem.isVisible();
            // True when the service plays this playlist and the playlist's current index differs
            // from the shown track; for example, the service on index 2 and the screen on 5 give
            // true.
            boolean shouldEnable = audioService != null && trackIndex != -1
                    && isCurrentPlaylistPlaying() && !isCurrentTrack();
            if (enabled != shouldEnable) {
                goToTrackItem.setVisible(shouldEnable);
                // The menu is invalidated only when visibility actually flips, so repeated calls
                // on each Playing state do not rebuild it.
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Compares playlists with isSamePlaylist, not by reference.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's current index, not the service's currentTrackIndex as
     * isPlayingCurrentTrack does.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        // Stricter than isCurrentPlaylistPlaying: the service's currentTrackIndex must also equal
        // the shown index.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Recomputes Download, Cancel and Delete visibility and invalidates the options menu only when
     * one of them flips; the rebuilt menu then passes through onPrepareOptionsMenu.
     */
    private void updateMenuItems() {

        // Without a cache service or a playlist, every download-related item is hidden.
        if (audioCacheService == null || playlist == null) {
            boolean updateMenu = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateMenu = true;
            }
            if (updateMenu) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String url = getCurrentFileUrl();
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Download and cancel need a downloadable item; audioCacheService cannot be null
        // past the early return above.
        boolean isDownloadableEnabled = audioItem != null && audioItem.isRemote()
                && audioCacheService != null
                && !audioCacheService.isAvailable(url);
        boolean updateMenu = false;

        if (downloadItem != null) {
            boolean visible = downloadItem.isVisible();
            boolean shouldShow = isDownloadableEnabled && isDownloadable(url);
            if (visible != shouldShow) {
                downloadItem.setVisible(shouldShow);
                updateMenu = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean visible = cancelDownloadItem.isVisible();
            // Cancel here follows isDownloading, so a queued file shows no Cancel until its
            // download starts.
            boolean shouldShow = isDownloadableEnabled && isDownloading(url);
            if (visible != shouldShow) {
                cancelDownloadItem.setVisible(shouldShow);
                updateMenu = true;
            }
        }
        if (deleteItem != null) {
            boolean visible = deleteItem.isVisible();
            // Same Delete rule as in onPrepareOptionsMenu: remote and present in the cache.
            boolean shouldShow = audioItem != null && audioItem.isRemote()
                    && audioCacheService.isAvailable(url);
            if (visible != shouldShow) {
                deleteItem.setVisible(shouldShow);
                updateMenu = true;
            }
        }
        if (updateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isCurrentFile(String url) {
        // A null or empty URL never matches, even when no track is shown and the current URL is
        // empty as well.
        return url != null && url.length() > 0 && url.equals(getCurrentFileUrl());
    }

    /**
     * Returns an empty string when no playlist is loaded or trackIndex has no item; broadcast URIs
     * are compared against this value.
     */
    private String getCurrentFileUrl() {

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    private CacheStatus getCacheState(String url) {

        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        } else {
            // Reports NONE while the cache service is unbound.
            return CacheStatus.NONE;
        }
    }

    private void restoreDownloadProgress(String url) {

        if (audioCacheService != null) {
            // A saved value of 0 or less leaves the bar where it is; callers zero it beforehand
            // when needed.
            int progress = audioCacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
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
     * Same test as isPlayingCurrentTrack, so nothing is sent when the service is on another track
     * or playlist.
     */
    private void pausePlayback() {

        // Pause playback only if the service is playing the track we're showing
        boolean playingCurrentTrack = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
        if (playingCurrentTrack) {
            // Set the PAUSED state in the cache right away
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheStatus.PAUSED);
            }
            // Send pause to the audio player.
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void playTrack(PlayerType playerType) {

        // Needs a loaded playlist and a valid trackIndex; otherwise the request is ignored without
        // feedback.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra
                // refers to it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local and asset items play directly; other items take the cache path below, and
                // live streams play nothing.
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    // Start audio playback from local media file or stream
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    // The bar's position is both the SEEK_TO start point and the progress saved
                    // for the URI.
                    int seekPos = getSeekPosition();
                    // Start at the seek bar position, and save it in the cache for the file to be played
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPos);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPos);
                    }
                    updateStatusState(CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                } else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
                    // The cache service may not be bound yet
                    if (audioCacheService != null) {
                        // Check if file has been downloaded
                        if (audioCacheService.isAvailable(audioItem.uri)) {
                            // Start audio playback from local media file
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            // A cached remote file plays from the cache with the same seek
                            // handling.
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPos);
                            audioCacheService.setProgress(audioItem.uri, seekPos);
                            // STREAMING is shown only if the service already holds this file and
                            // streams it; otherwise PLAYING is shown.
                            updateStatusState((audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) ? CacheStatus.STREAMING
                                    : CacheStatus.PLAYING);
                            startAndBindAudio(intent);
                        } else {
                            // For a file the cache does not hold, the STREAM play mode streams it
                            // and any other mode downloads it first.
                            if (playerType == PlayerType.STREAM) {
                                // Stream from web
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(audioItem.uri, seekPos);
                                // The opposite label rule: PLAYING only if the service already
                                // holds this file and plays it from the cache, otherwise
                                // STREAMING.
                                updateStatusState((audioService != null
                                        && isCurrentFile(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache()) ? CacheStatus.PLAYING
                                        : CacheStatus.STREAMING);
                                startAndBindAudio(intent);
                            } else {
                                // Download from web and play after download
                                if (isDownloadable(audioItem.uri)) {
                                    // Download-first mode needs a downloadable status, a non-empty
                                    // URL and available external storage; the bar position is
                                    // saved before the download starts.
                                    String url = audioItem.uri;
                                    if (url != null && url.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setProgress(audioItem.uri,
                                                    getSeekPosition());
                                            // true in the position where the plain Download
                                            // commands pass false; a false return means the
                                            // download could not start, and the user is told.
                                            boolean started = audioCacheService.download(url, true);
                                            if (!started) {
                                                Toast.makeText(
                                                        this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast
                                                    .makeText(
                                                            this,
                                                            R.string.error_external_storage_not_available,
                                                            Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote episodes cannot be played before the cache service is bound, so
                        // the user is told instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starts the service with the given intent so playback goes on after unbinding, then binds
     * with the same intent when needed. When already bound, only the seek bar is refreshed,
     * because onServiceConnected does that after a new binding.
     */
    private void startAndBindAudio(Intent intent) {

        startService(intent);
        if (!serviceBound) {
            // If service is not yet bound, do it now.
            serviceConnecting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private int getSeekPosition() {

        // Position on the bar, or 0 when the bar cannot be found; playTrack uses it as SEEK_TO and
        // as the saved progress.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }
}
