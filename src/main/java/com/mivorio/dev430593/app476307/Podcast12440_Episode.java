/*
 * Shows a single podcast episode from a playlist, with play/pause controls, a seek bar, a status
 * line, share and download/cache actions. In onStart it takes the loaded playlist, binds an audio
 * playback service and an audio cache service, and registers three local broadcast receivers;
 * onStop saves the cache map, unbinds both and unregisters the receivers. Service callbacks,
 * receivers and user actions all go through shared helpers (loadTrack, refreshPlaybackUi,
 * updateFromService, updateStatus, updateMenuItems). These read the shared fields playlist,
 * currentTrackIndex, audioService and audioCacheService. The displayed track can differ from the
 * one the service is playing, so most checks compare the playlists with isSamePlaylist and the
 * indices with the service's currentTrackIndex. Cache status and saved seek positions are keyed by
 * the displayed item's uri.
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
 * Overrides the base activity's hooks for parent lookup, toolbar, analytics names and content
 * view. The service references and receiver fields are non-null only between onStart and onStop,
 * so every helper null-checks them before use.
 */
public class Podcast12440_Episode extends MivorioActivity
{
    // ID used to get podcast ID from resources
    private static final String PODCAST_RESOURCE_ID = "com.mivorio.dev430593.app476307.Podcast12440";

    // Whether the download options are offered
    private static boolean downloadEnabled;

    // Checks whether the parent activity can be reached
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    // Menu items that can be enabled/disabled
    private MenuItem gotoTrackItem;
    /**
     * These stay null until onCreateOptionsMenu runs, so updateMenuItems, updateGotoTrackMenu and
     * onPrepareOptionsMenu check each one before changing its visibility.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // UI controls (that we need dynamic access to)
    private ImageButton playButton;
    /**
     * Each view is looked up lazily with findViewById when the field is null. onStop clears
     * statusText and seekBar so the next lookup fetches them again.
     */
    private ImageButton pauseButton;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private View buttonsView;

    // Track that is being displayed (index within the playlist)
    // Frequently this will be the same as the track currently playing
    // which is indicated on the seek bar
    int podcastId = -1;
    /**
     * -1 means no track is shown yet. Only loadTrack changes it, and only after the playlist
     * returns an item for the index. onSaveInstanceState saves it under "Track" and onCreate reads
     * it back.
     */
    private int currentTrackIndex = -1;

    // Whether to enable the share menu item
    private boolean showShareItem = false;

    // Handles playback and playlist management
    private AudioService audioService;
    /**
     * serviceBound becomes true only when onServiceConnected gets a non-null service.
     * serviceBindRequested stops onStart from binding again while a bind is pending. onStop resets
     * both.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * On connect, this decides whether the screen's playlist is pushed into the service or whether
     * the screen adopts the service's playlist, then refreshes the controls.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // If the binder's reference yields null, the callback returns early and serviceBound
            // stays false, so nothing below runs on a missing service.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null)
                return;
            serviceBound = true;
            // Runs before the playlist decisions below, so the seek bar and play/pause buttons
            // reflect whatever the service was doing at bind time.
            refreshPlaybackUi();

            // Do we have a playlist?
            if (playlist != null)
            {
                // The screen's playlist is installed when the service has none or an empty one.
                // The service's instance is adopted when both are the same playlist. The screen's
                // playlist replaces a different one only if that one is not Preparing, Playing or
                // Paused. Example: the service is Playing another list, so no branch installs ours
                // and that playback continues.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    // Set the current playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value onStart sends in the PLAYER_TYPE extra and
                    // the one the STATE_CHANGED receiver and the no-playlist branch below require.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(currentPlaylist))
                    playlist = currentPlaylist;
                else if (currentPlaylist.state != AudioService.PlaybackState.Preparing &&
                         currentPlaylist.state != AudioService.PlaybackState.Playing &&
                         currentPlaylist.state != AudioService.PlaybackState.Paused)
                {
                    // Set the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so the goto-track item is re-evaluated against the
                // playlist the service now holds.
                supportInvalidateOptionsMenu();

                // When the service is paused on the very item this screen displays, blinking is
                // stopped, matching the Paused handling in the receiver and in updateFromService.
                if (audioService != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem()))
                        stopBlinking();
                }
            }
            else
            {
                // With no playlist of its own, the screen adopts the service's playlist and shows
                // its current track. This needs a non-empty list, player type 2, and a playlist
                // started from this activity class, matched either by exact class name or by
                // containing classNameFragment.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null &&
                    currentPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2)
                {
                    final String currentClassName = Podcast12440_Episode.this.getClass().getName();
                    if (currentClassName.equals(currentPlaylist.activityClassName) || currentClassName.contains(currentPlaylist.classNameFragment))
                    {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the references are cleared; the UI keeps its last state until the next bind
            // refreshes it.
            serviceBound = false;
            audioService = null;
        }
    };

    // Class used for the client and its broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
            {
                // Player state has changed
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // The first branch handles broadcasts about the displayed track: player type 2,
                // the playlist's current index equal to the displayed index, and the broadcast
                // item isSameAs the playlist's current item. Any other state change falls to the
                // else branch, which shows this track as idle. The STATE extra must be the exact
                // name of a PlaybackState constant, since Enum.valueOf throws on a null or unknown
                // name.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Update the play/pause controls
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    boolean isPlaying = state == AudioService.PlaybackState.Playing;
                    updatePlayControls(isPlaying);

                    // Determine what the status will be
                    //
                    CacheItem.CacheStatus status;
                    // Status choice: Playing uses the cache status, or PLAYING if the cache has
                    // none. Paused shows PAUSED. Stopped uses the cache status, or STOPPED.
                    // Preparing only touches blinking and the buffering text. Example: while
                    // playing, the cache reports DOWNLOADING, so the status line shows DOWNLOADING
                    // rather than PLAYING.
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        // Get the status from the cache service - if this is a cached item then
                        // we might be "playing" the cache while still downloading
                        //
                        refreshPlaybackUi();
                        startBlinking();
                        // refreshPlaybackUi runs first so the seek bar max and live position are
                        // set, and the one-second progress updater is scheduled, before the status
                        // label changes.
                        status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        status = CacheItem.CacheStatus.PAUSED;
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlinking();
                        // The seek bar is zeroed first. A STOPPED fallback is then shown as an
                        // empty status line by updateStatus.
                        status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();

                        // Show buffering while a downloadable track that isn't cached is prepared
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            // Buffering is shown only for a remote item that the cache cannot
                            // supply; an unbound cache service counts as not cached.
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                            {
                                setStatusText(getString(R.string.buffering));
                            }
                        }

                        // Returns before updateStatus and the goto-track update, so the buffering
                        // text (or the previous status) stays while the service prepares.
                        return;
                    }
                    else
                    {
                        // The state is not one we handle
                        return;
                    }

                    // Update the status
                    updateStatus(status);

                    // Playback has started
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                    {
                        // Update the visibility of the goto track option
                        updateGotoTrackMenu();
                    }
                }
                else
                {
                    // The playback state has changed for a different track
                    // so the seek bar goes back to this track's saved position
                    resetSeekBar();
                    // Returns the bar to this track's saved position. If the cache has no position
                    // above 0, the bar stays at the 0 just set by resetSeekBar.
                    restoreSeekProgress(getCurrentFile());
                    updatePlayControls(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
            {
                // Player position has changed
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // isCurrentFile rejects null or empty uris, so a position broadcast can match only
                // when a track with a uri is displayed.
                if (isCurrentFile(fileUri))
                {
                    // Update the seek bar
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        // getSeekBar may have re-fetched the view after onStop cleared it. The
                        // position is also written to the cache below even when no seek bar is
                        // found.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileUri, seekPosition);
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Notification text for now playing has changed
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changed
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                // A track change loads the new track only when the service plays this screen's
                // playlist. An unchanged index is ignored, so the view is not rebuilt on repeated
                // broadcasts.
                if (trackIndex != currentTrackIndex && isPlaylistActive())
                {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
            {
                // Error occurred while playing
                if (audioService != null)
                    updateStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }
    private AudioServiceReceiver audioReceiver;

    // Play the current track
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Uses the play mode read from preferences in onStart; the analytics event is recorded
            // on every tap, whatever playTrack decided.
            playTrack(playbackMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast12440");
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    // Pause the current track
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // pausePlayback does nothing unless the service is on this exact playlist and
            // displayed track.
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Highlight color for the toolbar
    private int toolbarColor;
    /**
     * Color used by applyThemeColor for icons and texts. It keeps this initial value when the
     * toolbar_theme attribute resolves to 0 and no explicit color is passed.
     */
    private int themeColor = -536870913;

    // Class used for the caching service and its broadcast receiver
    private AudioCacheService audioCacheService;
    /**
     * Same bind-state rules as the audio service flags; onStop resets both and nulls
     * audioCacheService.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unlike the audio connection, cacheBound is set true even when the reference is null,
            // so the code below and all helpers test audioCacheService itself.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // The two cache files are loaded on every connect. A LOADED broadcast for either name
            // later triggers updateMenuItems in the cache receiver.
            cacheBound = true;

            // Ensure the saved positions are loaded
            if (audioCacheService != null)
            {
                // Load the default cache file
                audioCacheService.setCurrentFile("audio_cache.dat");

                // Preload the podcast cache file
                audioCacheService.preloadFile("Podcast12440_cache.dat");

                if (playlist != null)
                {
                    // With the cache now reachable, the displayed track's status and saved
                    // position can be shown for the first time.
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null)
                    {
                        updateStatusFor(audioItem.uri);

                        // Don't need to restore the start position for a playlist that has started
                        boolean trackActive = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == currentTrackIndex;
                        // trackActive means the service holds this playlist at the displayed
                        // index, so the live position already drives the seek bar; restoring the
                        // saved value then would overwrite it.
                        if (!trackActive)
                        {
                            // Get the previous progress if any
                            restoreSeekProgress(audioItem.uri);
                        }
                    }
                    // Runs whenever a playlist exists, even if no item was found, so the download,
                    // cancel and delete items are always re-evaluated on connect.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each branch acts only when the broadcast's uri equals the displayed track's uri, so activity
     * for other episodes does not change this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
            {
                // Cache file loaded
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the two cache files set up in onServiceConnected and onStart are of
                // interest here.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12440_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Download started
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // A download starting only changes which menu items apply; the status line is left
                // to STATUS_CHANGE and the downloader's progress broadcasts.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                    updateMenuItems();
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Download completed or it was already in the cache
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // Both outcomes leave the file in the cache, so each hides the progress bar,
                // updates the menu and shows DOWNLOADED.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatus(CacheItem.CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 marks "no audio service on this track". In that case only the status
                        // is saved and the stored position is left untouched.
                        int seekPosition = -1;
                        // isCurrentTrackPlaying already guarantees audioService is non-null.
                        // Example: the service is at 65000 ms on this track, so updateProgress
                        // stores 65000 with DOWNLOADED. If the service is on another track, only
                        // the status is stored and the saved position stays.
                        if (isCurrentTrackPlaying())
                            seekPosition = audioService.getPosition();

                        // Update the saved playing position
                        if (seekPosition != -1)
                            audioCacheService.updateProgress(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
            {
                // Download deleted
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // The deleted message replaces the status for 4500 ms before the runnable below
                // puts the real status back.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // Update the status with a message
                    setStatusText(context.getString(R.string.status_deleted));

                    // Set a timer to revert back to the "real" status
                    if (handler != null)
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Restores the real status: PLAYING or PAUSED from the service,
                                // otherwise the cache's status. If the activity has stopped
                                // meanwhile, both references are null, so only updateMenuItems
                                // runs and hides the download items.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        updateStatus(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        updateStatus(CacheItem.CacheStatus.PAUSED);
                                    else
                                    {
                                        if (audioCacheService != null)
                                            updateStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                else
                                {
                                    if (audioCacheService != null)
                                    {
                                        updateStatus(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                // Runs in every path of the delayed task, so the delete item
                                // disappears once the file is gone from the cache.
                                updateMenuItems();
                            }
                        }, 4500L);

                    // Show the quick confirmation delete toast
                    Toast.makeText(Podcast12440_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Download cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // A cancelled download shows the CANCELLED label and restores the download item
                // through updateMenuItems.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    updateStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
            {
                // Error downloading file
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    // A non-empty message is formatted into the error_message string; otherwise
                    // the generic ERROR label is shown.
                    String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        updateStatus(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Cache status for a file has changed
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // This broadcast names the file in the FILE extra, not FROM_URI like the other
                // cache broadcasts.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (statusName != null)
                    {
                        // The STATUS extra must be the exact name of a CacheStatus constant, or
                        // valueOf throws.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        updateStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;

    // The handler to run timer tasks
    private final Handler handler = new Handler();

    // Makes the current time display blink
    private boolean blinkVisible;
    /**
     * Each run shows or hides currentTimeText according to blinkVisible and then flips it, so
     * successive runs alternate. The timing of the runs belongs to Blinker.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time display while the track plays
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself every 1000 ms through the seek bar only while the service is playing.
        // Pausing, stopping, or onStop clearing seekBar ends the loop after the next run.
        @Override
        public void run()
        {
            // Check if there is a seek bar to work with or something is being played
            if (seekBar != null &&
                    audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused()))
            {
                // While another track or playlist is playing, the loop keeps running but leaves
                // this screen's seek bar and time alone.
                boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayingCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == currentTrackIndex;

                // Update the displayed time if the current track is playing
                if (isPlayingCurrentTrack)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of 0 or below, such as before playback starts, shows as 0:00.
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    // Queue up the next update
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Shared by every handler. It comes from the playlist manager in onStart or onNewIntent, or
     * from the audio service when adopted in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * STREAM is only the value used before onStart reads the preference with
     * PodcastPreferences.getPlayMode.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Activity parent classes
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static ParentChecker with the "material" argument.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast12440_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Skips an id already in the menu, so an item is never added twice; every item goes in group 0
     * with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleRes)
    {
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, titleRes);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Close the activity when the user navigates back
        super.finish();
        // finish is requested before the default back handling runs.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // broadcastManager must be set here, because onStart registers all three receivers with it
        // and onStop unregisters them.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title of the toolbar
        setToolbarTitle(R.string.Podcast12440_activity_title);

        // Set the layout resource for the controls and inflate them
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            // The controls layout replaces the ViewStub. NO_ID lets the inflated root keep the id
            // from its own layout instead of taking one from the stub.
            controls.setLayoutResource(R.layout.episode_controls);
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        // Add click listener to play button and register for context menu
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Registering the buttons for a context menu makes a long press open onCreateContextMenu
        // with the playback and download options.
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // Add click listener to pause button and register for context menu
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Register the buttons for context menu
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        // The surrounding buttons area also gets a click listener later in updatePlayControls, so
        // tapping anywhere on it plays or pauses.
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Save podcast ID
        if (podcastId == -1)
        {
            // The podcast index is used only for the analytics category in loadTrack.
            podcastId = AppUtils.getActivityIndex(this, PODCAST_RESOURCE_ID);
        }

        // Get the track that is being displayed
        //
        if (savedInstanceState != null)
        {
            // Get the track that was displayed
            currentTrackIndex = savedInstanceState.getInt("Track");

            // Load the track
            if (playlist != null && currentTrackIndex != -1)
                loadTrack(currentTrackIndex);
        }

        // The intent path runs only when a playlist is already present and no saved track was
        // restored; onStart also loads the intent's TRACK_INDEX once it has the playlist.
        if (playlist != null && currentTrackIndex == -1)
        {
            // Intent is used to send data
            Intent intent = getIntent();
            if (intent != null)
            {
                // The track to load
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast12440_PlaylistManager.getLoadedPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner is loaded again in onDelayedAdLoad.
        AdLoader.loadBanner(this, contentAdLayout);

        // Hardware volume keys then adjust the music stream that playback uses, not the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tint the controls with the toolbar theme color
        applyThemeColor(-1);
    }

    /**
     * Gives the cache's status for the uri unless the cache is unbound or reports NONE; then it
     * gives the fallback. Example: bound and DOWNLOADED gives DOWNLOADED; unbound gives the
     * fallback.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus fallback)
    {
        CacheItem.CacheStatus state = audioCacheService != null
                ? audioCacheService.getStatus(uri)
                : CacheItem.CacheStatus.NONE;
        return state != CacheItem.CacheStatus.NONE ? state : fallback;
    }

    /**
     * -1 means the color is derived from the text color of a context themed with the toolbar_theme
     * attribute; any other value is used directly. Either way the play and pause icons are tinted
     * with SRC_IN and five text views are recolored.
     */
    private void applyThemeColor(int iconColor)
    {
        if (iconColor == -1)
        {
            // Derive the icon color from the toolbar_theme XML attribute
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // An attribute that resolves to 0 leaves themeColor at its current value and skips the
            // derivation.
            if (toolbarThemeId != 0)
            {
                Context toolbarThemeResource = ThemeUtils.createThemedContext(this, toolbarThemeId);
                iconColor = ThemeUtils.getTextColor(toolbarThemeResource);
                themeColor = iconColor;
            }
        }
        else
            themeColor = iconColor;
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(themeColor);
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(themeColor);
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(themeColor);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(themeColor);
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(themeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the controls and header backgrounds as they are, but the text
        // color is still applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }
        // A textColor of -1 makes applyThemeColor fall back to the toolbar theme's text color.
        applyThemeColor(textColor);
    }

    /**
     * Items are added only when both the cache service and a playlist exist; otherwise the menu
     * has just its header. A remote item missing from the cache gets download, cancel, stream,
     * pause and stop. Any other item gets play, pause and stop. Rewind and delete can appear in
     * both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            // If the item is not already active in the cache and is downloadable
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFile()))
            {
                // The download items also need the static downloadEnabled flag. canStartDownload
                // excludes items already QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadEnabled && canStartDownload(getCurrentFile()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Check if the item is currently queued for download
                if (isQueuedOrDownloading(getCurrentFile()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                // Check if the file is not already being streamed, playing, or cached
                String uri = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                    // Example: status QUEUED gives canStream true, so Stream can be picked while
                    // the download waits; status DOWNLOADING gives false.
                    canStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING
                                && status != CacheItem.CacheStatus.PAUSED;
                }

                if (canStream)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause is available if the current track is playing
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                // Stop is available if the current track is playing
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            else
            {
                // With no service, isCurrentTrackPlaying is false and its short-circuit skips the
                // service call, so Play is always offered here.
                if (audioService == null)
                {
                    // Play is available if the item is not currently playing
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    // Play is available if the item is not currently playing
                    if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);

                    // Pause is available if the current track is playing
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                    // Stop is available if the current track is playing
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is available if the playback position is not already at the start
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            // Delete item available if the file has been downloaded
            if (audioCacheService.isAvailable(getCurrentFile()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Cases that return true skip the analytics event after the switch. Cases that break reach it:
     * Stream, Play, and Download-and-play when an item is found.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 11: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null)
                    {
                        // A fresh request code keeps this pending intent apart from others built
                        // by buildPlayPendingIntent. The intent carries the playlist, track index
                        // and title so playback can start once the download completes.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplay = Podcast12440.buildPlayPendingIntent(this, playlist, currentTrackIndex, audioItem.title, requestCode);
                        // Without a bound cache service, the cache service is started with a
                        // DOWNLOAD action that carries the uri, AUTOPLAY true and the same pending
                        // intent.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFile(), false, true, autoplay);
                        else
                        {
                            // Start the download service and request playback
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoplay);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at the displayed index, so
                // nothing is requested and no analytics event is sent.
                return true;

            case 12: // Download
                // Same fallback as above, but AUTOPLAY is false and no pending intent is sent.
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else
                {
                    // Start the download service
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13: // Cancel download
                // Cancel has no fallback intent; with no bound cache service the selection does
                // nothing.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;

            case 14: // Stream
                // Forces streaming for this request, whatever the preferred play mode.
                playTrack(PlayerType.STREAM);
                break;

            case 15: // Play
                playTrack(playbackMode);
                break;

            case 16: // Pause
                // The Pause item is added only while this track is playing, but the check is
                // repeated because the state may change while the menu is open.
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            case 17: // Stop
                // Stop goes to the service as an intent, and only when the service holds this
                // screen's playlist.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                // Rewinds whatever track the service is on, and zeroes the saved position of the
                // playlist's current item. The seek bar is zeroed only when that track is the one
                // displayed.
                if (isPlaylistActive())
                {
                    // Seek to start
                    audioService.seekTo(0);

                    // Update in the cache
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19: // Delete
                // The cache's DELETED broadcast then shows the temporary deleted status and the
                // toast.
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentFile());
                else
                {
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12440");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // If a new item is added remember to set the visibility in onPrepareOptionsMenu()
        MenuInflater inflater = getMenuInflater();
        // If a new item is added remember to set the visibility in onPrepareOptionsMenu().
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The item references are kept so visibility can be changed later without searching the
        // menu.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is shown as an always-visible action with its icon when sharing is on,
        // and removed from the menu otherwise.
        if (showShareItem)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls, including onStart's, see the new TRACK_INDEX.
            setIntent(intent);
            // A null result keeps the current playlist, so a new intent without a loaded playlist
            // only changes the track.
            Playlist loadedPlaylist = Podcast12440_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null)
                playlist = loadedPlaylist;

            // The track to load
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 means no TRACK_INDEX extra, so the current track stays displayed.
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            // Builds "title (artist, album, date) uri", skipping absent parts. Example: artist
            // "Host", no album, a parsable date gives "title (Host, <abbreviated date>) uri". If
            // the playlist has no item at the index, the empty text replaces the title; with no
            // playlist, the title is shared.
            case R.id.share:
                String text = "";
                String username = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null)
                    {
                        text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean haveDate = date != null && date.length() > 0;
                        // The date appears only when DateParser can parse it. It is formatted as
                        // an abbreviated date with no time.
                        if (haveArtist || haveAlbum || haveDate)
                        {
                            text += " (";
                            if (haveArtist)
                            {
                                // Artist
                                text += artist;
                                if (haveAlbum)
                                    text += ", " + album;
                                if (haveDate)
                                {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null)
                                        text += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (haveAlbum)
                            {
                                // No artist, have album
                                text += album;
                                if (haveDate)
                                {
                                    Date trackDate = DateParser.parse(date);
                                    if (trackDate != null)
                                        text += ", " + DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (haveDate)
                            {
                                // Only a date
                                Date trackDate = DateParser.parse(date);
                                if (trackDate != null)
                                    text += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            text += ")";
                        }
                        text = text + " " + audioItem.uri;
                    }
                    username = text;
                }
                // Share and preferences build an intent and break; startActivity after the switch
                // launches it.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, username));
                break;

            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else
                {
                    // Start the download service
                    Intent download = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                    download.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;

            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentFile());
                else
                {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;

            // Jumps to the playlist's current index. With -1 or no playlist, a toast explains the
            // reason instead.
            case R.id.goto_current_track: // Go to current track in the playlist
                String message = null;
                if (playlist != null)
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                        return true;
                    }
                    else
                        message = getString(R.string.no_current_track);
                }
                else
                    message = getString(R.string.error_no_playlist);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;

            case R.id.rewind:
                // Same rewind steps as the context menu's Rewind item.
                if (isPlaylistActive())
                {
                    // Seek to start
                    audioService.seekTo(0);

                    // Update in the cache
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Same stop intent as the context menu's Stop item.
                if (isPlaylistActive())
                {
                    Intent stop = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stop);
                }
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        // Only the share and preferences cases reach this line; every other case returns inside
        // the switch.
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            // Goto-track is visible only when the service holds this playlist, the playlist has a
            // current index, and that index differs from the displayed one.
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPlayList && playingTrackIndex != -1 && playingTrackIndex != currentTrackIndex);
            }
            else
                gotoTrackItem.setVisible(false);
        }
        // Download items need downloadEnabled, a bound cache and a playlist; otherwise all three
        // are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(uri);
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canStartDownload(uri));
            // Here cancel also appears for a QUEUED item; updateMenuItems uses isDownloading,
            // which shows it only for DOWNLOADING.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under "Track" and read back in onCreate when the activity is re-created.
        outState.putInt("Track", currentTrackIndex);
    }

    @Override
    public void onStart()
    {
        // Runs after every onStop as well as first start, so it rebuilds what onStop tore down:
        // the playlist, the track view, the service bindings and the receivers.
        super.onStart();

        // Get the playing track and playlist if one is in progress
        if (playlist == null)
            playlist = Podcast12440_PlaylistManager.getLoadedPlaylist();
        if (playlist != null)
        {
            int trackIndex;
            // A track already shown is loaded again so titles, status and position are refreshed
            // after a restart; otherwise the intent's TRACK_INDEX is used.
            if (currentTrackIndex != -1)
            {
                trackIndex = currentTrackIndex;
                loadTrack(trackIndex);
            }
            else
            {
                // Intent is used to send data
                Intent intent = getIntent();
                if (intent != null)
                {
                    // The track to load
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Read the play mode preference (stream versus cache)
        playbackMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here; BIND_AUTO_CREATE creates it if needed. The START
        // intent carries player type 2, the value the receivers filter on.
        if (!serviceBound && !serviceBindRequested)
        {
            // Connect the audio service
            serviceBindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds.
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBindRequested)
        {
            // Connect the cache service
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Ensure the saved positions are loaded
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Preload the podcast cache file
            audioCacheService.preloadFile("Podcast12440_cache.dat");
        }

        // Receivers are created only when null. onStop unregisters and nulls them, so each start
        // registers each receiver once.
        if (audioReceiver == null)
        {
            // Create the receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (downloaderReceiver == null)
        {
            // Create the receiver for downloads
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            // Create the receiver for cache downloads
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Initialize display of status and playback
        refreshPlaybackUi();
    }

    // Reload the content ad
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the banner again into the same content ad layout as onCreate.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // The cache map is saved before the service reference is cleared below. The save request
        // may receive a null service if it never connected.
        super.onStop();

        // Save the cache map file
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // Unbind the service
        if (serviceBound)
        {
            // Resetting serviceBindRequested lets the next onStart bind again; audioService is
            // nulled so pending callbacks and the progress loop stop using it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound)
        {
            // Unbind the cache service
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister the broadcast receivers
        if (audioReceiver != null)
        {
            // Unregistering stops callbacks that would touch views of a stopped activity; nulling
            // the field lets onStart register a new receiver.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear UI references
        statusText = null;
        // With seekBar null, progressUpdater stops rescheduling itself, and the next getSeekBar or
        // refreshPlaybackUi call looks the view up again.
        seekBar = null;
    }

    /**
     * Starts the service with the given play intent. If not yet bound, it binds with the same
     * intent so onServiceConnected refreshes the UI; if already bound, it refreshes immediately.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
            refreshPlaybackUi();
    }

    /**
     * The seek bar is looked up again on every call. If the service is prepared and on the
     * displayed track, it shows the live position and duration and starts the progress loop.
     * Otherwise it shows the cache's saved position. The listener is then replaced and the
     * play/pause buttons set.
     */
    private void refreshPlaybackUi()
    {
        // Update the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == currentTrackIndex;

            // Example: duration 180000 and position 65000 set the max to 180000, the progress to
            // 65000, and both times through TimeFormatter.
            if (audioService.isPrepared() && isPlayingCurrentTrack)
            {
                seekBar.setMax(audioService.getDuration());

                // Update the displayed time
                int seekPosition = audioService.getPosition();
                String positionText;
                if (seekPosition > 0)
                {
                    seekBar.setProgress(seekPosition);
                    positionText = TimeFormatter.formatTime(seekPosition);
                }
                else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);

                int duration = audioService.getDuration();
                if (duration > 0)
                    setTotalTime(TimeFormatter.formatTime(duration));
                else
                    setTotalTime("0:00");

                // Starts the one-second progressUpdater loop only while playing; a paused track
                // shows its fixed position.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // Not playing or not prepared - show cached/saved position
                AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
                // With no cache service or no item, only the bar is zeroed and the current time
                // text keeps its previous value.
                if (audioCacheService != null && item != null)
                {
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition > 0)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // Attach a change listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags react. The updater's setProgress calls pass fromUser false,
                    // so they never seek the service back.
                    if (fromUser && audioService != null)
                    {
                        // The progress is being changed by user action
                        boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == currentTrackIndex;
                        // The service seeks only when it is on the displayed track. The new
                        // position is still saved to the cache, so a later play starts there
                        // through getSeekProgress.
                        if (isPlayingCurrentTrack)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                        {
                            // Update the position of the saved file
                            String currentFile = getCurrentFile();
                            audioCacheService.setProgress(currentFile, progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Empty handler
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Empty handler
                }
            });

            // Update the play/pause controls
            updatePlayControls(audioService.isPlaying() && isPlayingCurrentTrack);
        }
    }

    /**
     * Applies the service's current state to this screen without waiting for a broadcast, using
     * the same rules as the STATE_CHANGED receiver. It is called at the end of loadTrack.
     */
    private void updateFromService()
    {
        if (audioService != null)
        {
            // Uses the service's own track index, so a track the service has moved past shows as
            // idle even if the playlist object is shared.
            if (!isCurrentTrackPlaying())
            {
                // The service is on another track; this one shows as not playing.
                updatePlayControls(false);
                startBlinking();
                return;
            }
            updatePlayControls(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                refreshPlaybackUi();
                startBlinking();
                updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                updateStatus(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlinking();
                updateStatus(resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlinking();

                // Show buffering while a downloadable track that isn't cached is prepared
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    private void setStatusText(String text)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    private void updateStatus(CacheItem.CacheStatus status)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY show an empty status line; every other status shows its own label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons area's click listener matches it:
     * while playing, a tap pauses; otherwise, a tap plays.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        // The buttons area toggles between play and pause
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void stopBlinking()
    {
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Nothing starts until currentTimeText has been looked up by setCurrentTime. The text is made
     * visible so blinking starts from a shown state.
     */
    private void startBlinking()
    {
        if (blinker != null &&
                currentTimeText != null)
        {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a bound cache service the status line is left unchanged.
     */
    private void updateStatusFor(String uri)
    {
        if (audioCacheService != null)
            updateStatus(audioCacheService.getStatus(uri));
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Each item's visibility is compared with the desired value, and the menu is rebuilt only when
     * one changed. This matters because every download progress broadcast calls this method.
     * Example: a download moves from QUEUED to DOWNLOADING, so only the cancel item flips and one
     * rebuild follows.
     */
    private void updateMenuItems()
    {
        boolean changed = false;
        if (audioCacheService != null && playlist != null)
        {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // A track counts as downloadable only if it is remote and the cache cannot yet supply
            // it; delete requires the opposite.
            boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(uri);

            // Update the download menu item
            boolean visible;
            if (downloadItem != null)
            {
                visible = downloadItem.isVisible();
                boolean allowed = isDownloadable && canStartDownload(uri);
                if (visible != allowed)
                {
                    downloadItem.setVisible(allowed);
                    changed = true;
                }
            }

            // Update the cancel download
            if (cancelDownloadItem != null)
            {
                visible = cancelDownloadItem.isVisible();
                boolean allowed = isDownloadable && isDownloading(uri);
                if (visible != allowed)
                {
                    cancelDownloadItem.setVisible(allowed);
                    changed = true;
                }
            }

            // Update the delete item
            if (deleteItem != null)
            {
                visible = deleteItem.isVisible();
                boolean allowed = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFile());
                if (visible != allowed)
                {
                    deleteItem.setVisible(allowed);
                    changed = true;
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
        }
        if (changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the displayed one. It follows the service
     * only when the playlist object was adopted from the service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * The strictest check: the service holds this playlist and its track index equals the
     * displayed one. Callers use it to guard audioService before calling its methods.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == currentTrackIndex);
    }

    /**
     * Returns false when the cache is unbound. Example: status NONE or CANCELLED allows a
     * download; QUEUED, DOWNLOADING, DOWNLOADED or PLAYING does not.
     */
    private boolean canStartDownload(String uri)
    {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED item does not count here.
     */
    private boolean isDownloading(String uri)
    {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // The time text is set to 0:00 even when no seek bar exists.
        setCurrentTime("0:00");
    }

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    private boolean isCurrentFile(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    /**
     * Returns an empty string when there is no playlist or no item at the displayed index. Callers
     * compare against non-empty uris, so nothing matches then.
     */
    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Does nothing without a playlist or a valid displayed index. A local or asset item plays at
     * once. A remote item plays from the cache when available, streams in STREAM mode, or
     * otherwise is queued for download. A live-stream item that is neither local nor an asset
     * matches no branch.
     */
    private void playTrack(PlayerType playbackMode)
    {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex))
            return;

        // Force the audio service to reset to the current playlist
        if (audioService != null)
        {
            // Unlike onServiceConnected, a play request always replaces the service's playlist
            // with this screen's, even if another playlist is playing.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem audioItem = playlist.getItem(currentTrackIndex);
        if (audioItem != null)
        {
            if (audioItem.isLocal() || audioItem.isAsset())
            {
                // The file is on the device (local) or in the cache
                // Send an intent to the service to play the file
                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                // The seek bar's progress, in milliseconds, becomes the start position. It is also
                // saved to the cache before the service is started.
                int position = getSeekProgress();
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
                if (audioCacheService != null)
                    audioCacheService.setProgress(audioItem.uri, position);
                updateStatus(CacheItem.CacheStatus.PLAYING);
                startAudioService(intent);
            }
            else if (!audioItem.type.isLiveStream() && audioItem.isRemote())
            {
                if (audioCacheService != null)
                {
                    if (audioCacheService.isAvailable(audioItem.uri))
                    {
                        // Send an intent to the service to play the file from the cache
                        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                        int position = getSeekProgress();
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
                        audioCacheService.setProgress(audioItem.uri, position);
                        // The label shows STREAMING only if the service is already streaming this
                        // same file; otherwise PLAYING.
                        CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        updateStatus(status);
                        startAudioService(intent);
                    }
                    else if (playbackMode == PlayerType.STREAM)
                    {
                        // Send an intent to the service to stream from network
                        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                        int position = getSeekProgress();
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
                        audioCacheService.setProgress(audioItem.uri, position);
                        // The reverse case: if the service already plays this file from the cache,
                        // PLAYING is shown instead of STREAMING.
                        CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                        updateStatus(status);
                        startAudioService(intent);
                    }
                    else
                    {
                        // Download the file into the cache
                        if (canStartDownload(audioItem.uri))
                        {
                            // The download is queued only with a non-empty uri and available
                            // external storage; otherwise nothing is queued and a toast explains
                            // why.
                            String uri = audioItem.uri;
                            if (uri != null && uri.length() > 0)
                            {
                                // Check if media is mounted
                                boolean externalMediaMounted = StorageUtils.isExternalStorageAvailable();

                                // Queue the download for the item
                                if (externalMediaMounted)
                                {
                                    // Set the progress
                                    int position = getSeekProgress();
                                    audioCacheService.setProgress(audioItem.uri, position);

                                    // Queue the file
                                    boolean download = audioCacheService.download(uri, true);
                                    // A false result from download means the request was not
                                    // accepted, which is reported with a toast.
                                    if (!download)
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The PAUSED status is saved in the cache before the PAUSE intent goes out. The buttons and
     * status line change only when the service's STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback()
    {
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == currentTrackIndex)
        {
            // Update the saved status
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);

            // Send pause intent to service
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private int getSeekProgress()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        // With no seek bar, playback starts from the beginning.
        return 0;
    }

    private void setTotalTime(String time)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Shows an item's title, position in the list, date, description and status, then syncs the
     * seek bar, menus and playback state. A missing playlist or item leaves currentTrackIndex and
     * the views unchanged.
     */
    private void loadTrack(int trackIndex)
    {
        if (playlist == null)
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;

        currentTrackIndex = trackIndex;

        String trackTitle = audioItem.title;
        String trackDescription = audioItem.description;

        String trackDate = "";
        if (audioItem.date != null && audioItem.date.length() > 0)
        {
            // Show the date relative to now when it can be parsed
            Date date = DateParser.parse(audioItem.date);
            Date currentTime = new Date();
            // A parsable date is shown relative to now with minute resolution and abbreviated
            // units; an unparsable one is shown as given.
            if (date != null)
                trackDate = DateUtils.getRelativeTimeSpanString(date.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            else
                trackDate = audioItem.date;
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null)
            textView.setText(trackTitle);

        textView = (TextView)findViewById(R.id.track_text);
        String trackPosition;
        if (currentTrackIndex != -1 && playlist != null)
        {
            // The index is 0-based, so the first of 12 tracks is shown with 1 and 12 in the x_of_y
            // string.
            trackPosition = getString(R.string.x_of_y, ((currentTrackIndex + 1)), playlist.size());
            if (textView != null)
            {
                textView.setText(trackPosition);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null)
            textView.setVisibility(View.GONE);

        textView = (TextView)findViewById(R.id.date_text);
        if (trackDate != null && trackDate.length() > 0)
        {
            if (textView != null)
            {
                textView.setText(trackDate);
                textView.setVisibility(View.VISIBLE);
            }
        }
        else if (textView != null)
            textView.setVisibility(View.GONE);

        // A null description shows the no_description string instead.
        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null)
            textView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String artist = "";

        if (artist.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Get the caching status
        updateStatusFor(audioItem.uri);
        // The progress bar stays only while the cache reports DOWNLOADING; the downloader's
        // PROGRESS broadcasts keep it updated.
        if (getCacheState(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        if (audioItem.duration > 0)
        {
            // Duration is in seconds; the seek bar works in milliseconds
            setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
            // Example: a duration of 1800 seconds gives a max of 1800000. The product fits in an
            // int for durations up to 2147483 seconds.
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }
        // Restore the seek position from the cache
        resetSeekBar();
        // The reset comes first so a track with no saved position shows 0 rather than the previous
        // track's position.
        restoreSeekProgress(audioItem.uri);

        // Update the menu
        updateGotoTrackMenu();
        updateMenuItems();
        // Runs last so a live playing position or state from the service overrides the saved
        // values just shown.
        updateFromService();

        // Track the displayed episode
        getActivityTitleForAnalytics();
        String activityType = "Show Track";
        String label = trackTitle;
        // The analytics category includes the activity name found from podcastId; the label is the
        // episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", activityType, label);
    }

    private CacheItem.CacheStatus getCacheState(String fromUri)
    {
        if (audioCacheService != null)
            return audioCacheService.getStatus(fromUri);

        return CacheItem.CacheStatus.NONE;
    }

    private void updateGotoTrackMenu()
    {
        if (gotoTrackItem != null)
        {
            // Should the option be displayed
            boolean visible = gotoTrackItem.isVisible();
            // Visible when the service is bound and holds this playlist, a track is shown, and the
            // playlist's current index is not the displayed one. The menu is rebuilt only when
            // visibility changes.
            boolean allowed = audioService != null &&
                    currentTrackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();
            if (visible != allowed)
            {
                gotoTrackItem.setVisible(allowed);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void restoreSeekProgress(String uri)
    {
        int seekPosition = 0;
        if (audioCacheService != null)
        {
            seekPosition = audioCacheService.getProgress(uri);
            // Only a saved position above 0 moves the bar; callers that need a zeroed bar call
            // resetSeekBar first.
            if (seekPosition > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
        }
    }

    // Class used for the downloader and its broadcast receiver
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles progress, cancel and error broadcasts from the file downloader for the displayed
         * track. It is registered and unregistered together with the other receivers.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Download in progress
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                    // With a known total, the status line shows "x of y" and the progress bar is
                    // used; with a total of 0 or less, only the bytes received are shown.
                    if (total > 0)
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Scale the number of bytes downloaded for the progress bar
                        int scaledProgress = TimeFormatter.toProgressUnits(progress);
                        // Byte counts are long, but the progress bar takes int, so both are
                        // converted with toProgressUnits before use.
                        int scaledTotal = TimeFormatter.toProgressUnits(total);

                        // Update the progress in the progress bar
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(scaledTotal);
                            downloadProgress.setProgress(scaledProgress);
                            // The bar is hidden once the scaled progress reaches the scaled total.
                            // Example: equal values give GONE.
                            downloadProgress.setVisibility(scaledProgress < scaledTotal ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Called on every progress broadcast; updateMenuItems rebuilds the menu only
                    // when a visibility changes.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Download cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    updateStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Error downloading file
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        updateStatus(CacheItem.CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set once in onCreate and used by onStart and onStop to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

}
