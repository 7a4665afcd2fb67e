/*
 * Shows one episode from a playlist and lets the user play, pause, stop, rewind, seek, stream,
 * download, cancel or delete it. On each start the activity binds to an audio playback service and
 * an audio cache service and registers three local broadcast receivers; onStop unbinds and
 * unregisters them all, so both service fields can be null at any time and every use checks them.
 * The episode on screen is the playlist entry at trackIndex, taken from saved state, the
 * TRACK_INDEX intent extra or the service's own playlist, and showTrack renders it. Commands go to
 * the services as intents or direct calls, and their broadcasts then drive the play/pause buttons,
 * seek bar, status text, download progress and menu item visibility.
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

// Episode Viewer activity for Audio Module
public class Podcast20743_Episode extends MivorioActivity
{
    // Whether background downloads are offered
    private static boolean downloadsEnabled;

    // Checks whether the parent activity is reachable
    private static MivorioActivity.ParentChecker navigationHelper = new ParentChecker();

    // Unique ID upon creation, for Analytics
    int analyticsId = -1;

    // Media player service
    private AudioService audioService;
    /**
     * Set true only after onServiceConnected gets a non-null service, and cleared in onStop or
     * onServiceDisconnected. The requested flag on the next line is set before bindService, so a
     * second onStart before the connection arrives does not bind again; onStop clears both flags
     * together.
     */
    private boolean audioBound;
    private boolean audioBindRequested;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Unlike audioBound, this becomes true as soon as the cache service connects, even when the
     * binder's reference yields null. In that state onStart neither binds again nor reloads
     * metadata, because it needs cacheService non-null for the reload, until onStop clears both
     * flags.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    // Episode data
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none has been shown. showTrack
     * assigns it only after finding an item at the index, onCreate copies it from saved state, and
     * onSaveInstanceState writes it back under "Track".
     */
    private int trackIndex = -1;

    // Menu items
    private boolean shareEnabled = true;

    /**
     * Options menu items captured in onCreateOptionsMenu so that broadcast handlers can toggle
     * them later through updateMenuItems and updateGotoTrackItem. They stay null until the menu is
     * first created, and every use checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;

    // Play mode
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Obtained in onCreate; the three receivers are registered with it in onStart and unregistered
     * in onStop, so these broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reposts itself every 1000 ms on the seek bar only while the service reports playing, so
        // a pause or stop ends the loop after at most one more tick. refreshProgressUi posts the
        // first run. The loop keeps ticking even when the service is on another track; it just
        // leaves the bar alone then.
        @Override
        public void run()
        {
            // Playing and paused both count, so a paused track still gets its position written
            // once. A null seekBar, which onStop sets, or an unbound service ends the loop without
            // reposting.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // Only show the service position if it is playing our track
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                {
                    int position = audioService.getPosition();
                    // A position of 0 or below is drawn as progress 0 and "0:00" rather than
                    // passed to the formatter.
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Checked separately from the condition above, so a paused service gets one update
                // but no further reposts.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(Podcast20743_Episode.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Last toolbar color other than -1 received in onToolbarSwatchReady; it is applied as the
     * background of the controls bar and the episode header.
     */
    private int toolbarColor;

    /**
     * Plays with playMode, which starts as STREAM and is replaced by the saved preference in every
     * onStart, then logs a Play event. It is set on the play button in onCreate and on the buttons
     * container by updatePlayPauseButtons whenever the track is not playing.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playEpisode(playMode);
            // Record usage in Analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20743");
        }
    }
    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Delegates to pausePlayback, which acts only when the service holds this playlist on the
     * shown track. It is set on the pause button, and on the buttons container while playing.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Created with the activity on the main thread; its only use is posting the delayed status
     * restore after a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Looks the seek bar up again when the cached reference is null, as it is after onStop.
     * Callers test the return value and then use the seekBar field directly, which this call has
     * just filled.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Tint used by applyTintColor when neither the caller nor the toolbar theme supplies one.
     */
    private int tintColor = 0xdfffffff;
    /**
     * An argument of -1 asks for the text color of the theme named by the toolbar_theme attribute;
     * if that attribute resolves to 0, the previous tintColor is kept. Since an opaque white color
     * also has the int value -1, passing it here takes the theme path. The chosen color tints the
     * play and pause icons with SRC_IN, which keeps each icon's shape and replaces its color, and
     * colors the time, status, track and date texts. Views missing from the layout are skipped.
     */
    private void applyTintColor(int toolbarTintColor)
    {
        if (toolbarTintColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                toolbarTintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                tintColor = toolbarTintColor;
            }
        }
        else
        {
            tintColor = toolbarTintColor;
        }

        // Play and pause are ImageButtons, so casting them to ImageView for the color filter
        // works.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
        {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Views cached by their lazy setters. onStop clears only statusText and seekBar, so those two
     * are found again after the next start while the rest stay cached for the activity's life.
     */
    private ProgressBar downloadProgress = null;
    private SeekBar seekBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private TextView statusText = null;
    private View buttonsView = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    /**
     * On connect, reconciles this screen's playlist with the one the audio service holds and
     * refreshes the progress display. On disconnect it drops the service reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder; any other IBinder makes this cast throw
            // ClassCastException.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();

            // binder.serviceReference.get() can yield null. audioBound then stays false and no UI is
            // touched.
            if (audioService == null)
            {
                // No audio service
                return;
            }

            audioBound = true;

            // Update UI with real position and status from the service
            refreshProgressUi();

            // With a playlist of our own there are four cases: the service has none or an empty
            // one, so ours is installed; it holds the same playlist, so its instance is adopted to
            // share current index and state; it holds a different one that is preparing, playing
            // or paused, which is left running; or a different idle one, which ours replaces.
            if (playlist != null)
            {
                // We have a playlist. Check to see if it is active in the audio service
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    // Audio service has no playlist - set ours
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this activity sends in every PLAYER_TYPE extra
                    // and requires in STATE_CHANGED broadcasts and when adopting a playlist on
                    // reconnect.
                    audioService.playerType = 2;
                }
                else
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // This is our playlist. Stay with it instead of audio service's for consistency
                        playlist = currentPlaylist;
                    }
                    else if (currentPlaylist.state == AudioService.PlaybackState.Preparing
                            || currentPlaylist.state == AudioService.PlaybackState.Playing
                            || currentPlaylist.state == AudioService.PlaybackState.Paused)
                    {
                        // Playlist in service is active. Leave it alone
                    }
                    else
                    {
                        // An inactive playlist. Switch to ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Refresh the options menu
                supportInvalidateOptionsMenu();

                // If the service is paused on our track, update the blinker
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    // Only a pause on the very item shown, matched both by index and by isSameAs
                    // on the items, leads to stopBlinking.
                    if (audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlinking();
                        }
                    }
                }
            }
            else
            {
                // No current playlist. Check the audio service for a playlist (e.g. if we were re-opened after closing)
                Playlist currentPlaylist = audioService.getPlaylist();
                // Without a playlist, the activity adopts the service's only when it is non-empty,
                // has player type 2, and its activityClassName equals this class's name or its
                // classNameFragment occurs within that name. The service's current index then
                // becomes the shown track, so a reopened screen shows what is playing.
                if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    // Only accept playlists for this class
                    String className = Podcast20743_Episode.this.getClass().getName();
                    if (className.equals(currentPlaylist.activityClassName)
                            || className.contains(currentPlaylist.classNameFragment))
                    {
                        playlist = currentPlaylist;

                        // Show current track
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Android calls this when the service's process ends unexpectedly, not on unbindService;
        // onStop therefore clears the same two fields itself.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, loads the shared cache metadata file and this playlist's cache index, then
     * refreshes status, progress and menus for the shown track. Without a playlist it only loads
     * the files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();

            // Set before the null check, so a null reference still counts as bound; the check
            // below then skips all loading.
            cacheBound = true;

            if (cacheService != null)
            {
                // Load cache metadata
                cacheService.setCurrentFile("audio_cache.dat");
                // Load playlist cached index file
                cacheService.preloadFile("Podcast20743_cache.dat");

                // The saved resume position is restored only when the audio service is not on this
                // same track, since the service's position is newer than the saved one.
                if (playlist != null)
                {
                    // Show status of current track
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Update status
                        updateStatusFor(item.uri);

                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                        {
                            // Leave the audio service in control of the seek bar, as it will have the latest playback info
                        }
                        else
                        {
                            // Restore saved progress
                            restoreProgress(item.uri);
                        }
                    }

                    // Update context and options menu items
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    // Blinker
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each tick flips the elapsed-time text between visible and invisible; blinkVisible holds
        // the visibility the next tick applies. The Blinker supplies the timing, and nothing
        // happens until setCurrentTime has looked up the text view.
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                // Toggle text view visibility
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;

    /**
     * Analytics type label, separate from the title that getActivityTitleForAnalytics returns.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        // String used for Analytics
        return "Podcast Episode";
    }

    /**
     * Inflates the control bar, wires the buttons and resolves the analytics index; services and
     * receivers are not touched here but in onStart. On a fresh instance playlist is still null,
     * so the two showTrack branches below do not run and the track is shown later by onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call parent onCreate method
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast20743_activity_title);

        // Show the episode control bar
        ViewStub toolbarStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the music_controls stub; with no stub nothing is
        // inflated, and later lookups of play, pause and the seek bar return null, which the null
        // checks below and in the setters handle.
        if (toolbarStub != null)
        {
            toolbarStub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout rather than taking one from the
            // stub.
            toolbarStub.setInflatedId(View.NO_ID);
            View stubView = toolbarStub.inflate();
            if (stubView == null)
            {
                toolbarStub.setVisibility(View.GONE);
            }
        }

        // Each button is registered for the context menu, so a long press on play, pause or the
        // buttons area opens the menu built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Record unique ID for use in Analytics
        if (this.analyticsId == -1)
        {
            // Resolved once per instance, -1 meaning not yet looked up; the index is turned into a
            // name by AppUtils.getActivityName for the Show Track event.
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20743");
        }

        // Restore the track index if saved
        if (savedInstanceState != null)
        {
            // A saved -1 stays -1. A saved index is displayed in onStart, which takes the playlist
            // from the playlist manager and calls showTrack with it.
            trackIndex = savedInstanceState.getInt("Track");

            // Show the song if we have it
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            // We have a playlist but no track index. Get track index from intent if available
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20743_PlaylistManager.getCurrentPlaylist();

                // Show the song if we have it
                showTrack(index);
            }
        }

        // Show banner ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set stream type for volume controls to music stream - otherwise the volume buttons will control the ringer volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Default tint color
        applyTintColor(-1);
    }

    /**
     * Base-class hook; after the base handling the banner is loaded again into the same
     * contentAdLayout container as in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Show banner ad
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Reuses this instance for a new request: setIntent makes getIntent return the new intent from
     * now on, the manager's current playlist replaces ours when it has one, and a TRACK_INDEX of
     * -1 or a missing extra leaves the screen as it is.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            // Use the current playlist if there is one
            Playlist currentPlaylist = Podcast20743_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }

            // Show the requested track
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
            {
                showTrack(index);
            }
        }
    }

    /**
     * A toolbarColor of -1 leaves both backgrounds unchanged but still applies the tint; a
     * tintColor of -1 makes applyTintColor fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int tintColor)
    {
        if (toolbarColor != -1)
        {
            // Save current color
            this.toolbarColor = toolbarColor;

            // Set the background color of the playback controls
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }

            // Set background color of the episode info
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTintColor(tintColor);
    }

    @Override
    public void onBackPressed()
    {
        // Finish activity
        finish();
        super.onBackPressed();
    }

    /**
     * Runs the commands added in onCreateContextMenu. Most cases return true directly; only
     * CMD_DOWNLOAD_AND_PLAY with an item, CMD_STREAM and CMD_PLAY break out of the switch and
     * reach the Play event below. When the cache service is not bound, download and delete fall
     * back to an intent sent with startService to AudioCacheService, which creates the service if
     * needed; cancel has no such fallback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            case CMD_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    // With no item at trackIndex the command returns true without downloading or
                    // logging.
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        // Download and play. Don't display normal download toast
                        int requestCode = RequestCodes.next();
                        PendingIntent completionIntent = Podcast20743.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        // Both paths carry the same data: the bound path passes the URL, flags and
                        // completion PendingIntent to startDownload, and the unbound path puts the
                        // URL, AUTOPLAY true and the PendingIntent into DOWNLOAD action extras.
                        if (cacheService != null)
                        {
                            // Download asynchronously
                            cacheService.startDownload(getCurrentUrl(), false, true, completionIntent);

                            // Once the cache service notifies us that the file is downloaded,
                            // we will start playing it in one of our broadcast handlers
                        }
                        else
                        {
                            // Start the service to handle it
                            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            // Add the URI, the autoplay flag and the intent to run when done
                            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", completionIntent);

                            // Start the file downloader service to download the file
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return (true);
            case CMD_DOWNLOAD:
                // Same request without autoplay: download(url, false) when bound, otherwise the
                // DOWNLOAD action with AUTOPLAY false and no completion intent.
                if (cacheService != null)
                {
                    // Download asynchronously
                    cacheService.download(getCurrentUrl(), false);
                    return (true);
                }

                // Start the service to handle it
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                // Add the URI and the autoplay flag
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

                // Start the file downloader service to download the file
                startService(intent);
                return (true);
            case CMD_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the command does nothing
                // and still returns true.
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return (true);
            case CMD_STREAM:
                // Streams regardless of the saved play mode, while CMD_PLAY below uses playMode,
                // which may be a download-then-play mode.
                playEpisode(PlayerType.STREAM);
                break;
            case CMD_PLAY:
                playEpisode(playMode);
                break;
            case CMD_PAUSE:
                // Pause is sent only when the service holds this playlist on the shown track;
                // pausePlayback repeats that check itself.
                if (isCurrentPlaying())
                {
                    pausePlayback();
                }
                return (true);
            case CMD_STOP:
                // isPlaylistActive requires only that the service holds our playlist, so this
                // stops whichever of its tracks is current, not necessarily the one shown.
                if (isPlaylistActive())
                {
                    // Send async stop intent to mimic hardware button
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);

                    // Start stop service
                    startService(intent);
                }
                return (true);
            // Rewind seeks the service to 0 whenever our playlist is active, even if another of
            // its tracks is current; the saved position is reset for the playlist's current item,
            // and the seek bar only when that item is the one shown.
            case CMD_REWIND:
                // Seek back to beginning
                if (isPlaylistActive())
                {
                    // Seek to beginning
                    audioService.seekTo(0);

                    // Writing 0 to the cache makes restoreProgress and refreshProgressUi show 0:00
                    // for this item afterwards instead of an old resume point.
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Mark position in cache at 0
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Update progress bar only if it's the current track
                    if (getSeekBar() != null && isCurrentPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return (true);
            case CMD_DELETE:
                // Uses the bound service when there is one, otherwise a DELETE action intent
                // carrying only FROM_URI.
                if (cacheService != null)
                {
                    cacheService.deleteDownload(getCurrentUrl());
                }
                else
                {
                    // Delete file
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());

                    // Start the file downloader service to delete the file
                    startService(serviceIntent);
                }
                return (true);
            default:
                return super.onContextItemSelected(item);
        }

        // Record in Analytics
        getActivityTitleForAnalytics();
        // Reached only through a break, so just the playback commands are counted.
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20743");
        return (true);
    }

    /**
     * The track index is read from the bundle in onCreate, so only the base restore runs here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs on every return to the foreground: takes the manager's playlist if none is held, shows
     * trackIndex or else the intent's TRACK_INDEX, reloads the play mode, then binds both services
     * and registers the receivers unless that is already done. Binding completes asynchronously,
     * so showTrack here runs before the services connect, and the connection callbacks redo
     * status, progress and menus once they arrive.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (playlist == null)
        {
            playlist = Podcast20743_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null)
        {
            if (trackIndex != -1)
            {
                // Show the saved track
                showTrack(trackIndex);
            }
            else
            {
                // Determine which track to show based on intent
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                    {
                        // Show the song
                        showTrack(index);
                    }
                }
            }
        }

        // Update play mode if necessary
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to Local Service
        if (!audioBound && !audioBindRequested)
        {
            // The audio service is only bound here, with BIND_AUTO_CREATE, and is started for real
            // by the playback intents in startAudioIntent.
            audioBindRequested = true;

            // Start the audio service to bind to it
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
                    getApplicationContext(), AudioService.class);

            // Remember the player type
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            // Start the cache service to bind to it
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, until it is stopped. BIND_IMPORTANT raises its priority to match this
            // activity's while bound.
            startService(serviceIntent);

            // Bind to the service. Create the service if necessary.
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            // Reload cache metadata
            cacheService.setCurrentFile("audio_cache.dat");
            // Load playlist cached index file
            cacheService.preloadFile("Podcast20743_cache.dat");
        }

        // Each receiver is created and registered once per start; onStop unregisters and nulls all
        // three, so the null checks keep a repeated onStart from registering twice.
        if (audioReceiver == null)
        {
            // Create our broadcast receiver with the desired filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register with local broadcast manager
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null)
        {
            // Create our broadcast receiver with the desired filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register with local broadcast manager
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
            {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            // Create our broadcast receiver with the desired filter
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver and register with local broadcast manager
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Refresh buttons, progress bars, etc, to make sure we're up to date
        refreshProgressUi();
    }

    /**
     * Asks the cache to save its data, then unbinds both services and unregisters all receivers,
     * resetting the bound and requested flags so the next onStart binds afresh. The service fields
     * are nulled here because onServiceDisconnected is not called on a normal unbind.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save cached file if necessary
        AudioCacheService.requestCacheSave(this, cacheService);

        // Unbind our playlist service
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind our cache service
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Nulling seekBar also ends the progressUpdater loop at its next tick, unless onStart has
        // found the bar again before then.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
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

    /**
     * Saves -1 when no track has been shown; onCreate copies the value back unchanged.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Call parent method
        super.onSaveInstanceState(outState);

        // Save current track
        outState.putInt("Track", trackIndex);
    }

    /**
     * Rebuilt each time the menu opens. Items are added only when both the cache service and a
     * playlist exist; otherwise the menu shows just its header. A remote item not yet cached gets
     * download, cancel, stream, pause and stop as their conditions allow, while a local or cached
     * item gets play, pause and stop; rewind and delete are added to either set when their own
     * tests pass.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
        {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null)
        {
            // Show "download and play" if it's a new file, else "Stream"
            AudioItem item = playlist.getItem(trackIndex);

            // Is this a remote item that isn't cached locally?
            boolean isRemote = (item != null && item.isRemote() && !cacheService.isAvailable(getCurrentUrl()));
            // isRemote holds only for a remote item that the cache cannot serve yet, so a remote
            // file already downloaded is offered through the local-file branch.
            if (isRemote)
            {
                // New file - show download and start playback options
                if (downloadsEnabled)
                {
                    // canDownload rejects QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so both
                    // download entries disappear once a download is under way.
                    if (canDownload(getCurrentUrl()))
                    {
                        addContextMenuItem(menu, CMD_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addContextMenuItem(menu, CMD_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }

                if (isQueuedOrDownloading(getCurrentUrl()))
                {
                    // Currently downloading - offer to cancel
                    addContextMenuItem(menu, CMD_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Streaming option?
                boolean isStreamable = true;
                // Streaming is hidden while the file is streaming, downloading, downloaded,
                // playing or paused; any other status, for example NONE or CANCELLED, keeps it
                // offered.
                if (cacheService != null)
                {
                    CacheItem.CacheStatus status = cacheService.getStatus(getCurrentUrl());

                    if (status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED
                            || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED)
                    {
                        isStreamable = false;
                    }
                }
                if (isStreamable)
                {
                    addContextMenuItem(menu, CMD_STREAM, R.string.audio_context_menu_stream);
                }

                // Pause needs the service on this exact track and playing; stop below also accepts
                // a paused service.
                if (isCurrentPlaying())
                {
                    // Add Pause option
                    if (audioService.isPlaying())
                    {
                        addContextMenuItem(menu, CMD_PAUSE, R.string.audio_context_menu_pause);
                    }
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    // Currently playing or paused
                    addContextMenuItem(menu, CMD_STOP, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // Local file
                if (audioService == null)
                {
                    // With no audio service isCurrentPlaying returns false, so the first operand
                    // is true and the second, which would use the service, is never evaluated;
                    // play is offered.
                    if (!isCurrentPlaying() || !audioService.isPlaying())
                    {
                        // Show play option
                        addContextMenuItem(menu, CMD_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else
                {
                    if (!isCurrentPlaying() || !audioService.isPlaying())
                    {
                        // Show play option
                        addContextMenuItem(menu, CMD_PLAY, R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaying() && audioService.isPlaying())
                    {
                        // Add Pause option
                        addContextMenuItem(menu, CMD_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        // Currently playing or paused
                        addContextMenuItem(menu, CMD_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Add rewind option if we're not at the beginning
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                // The test uses the bar as shown, which may be a restored resume position rather
                // than the service's, and CMD_REWIND itself acts only when our playlist is active.
                addContextMenuItem(menu, CMD_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the cache holds the file, whether or not the item is
            // remote.
            if (cacheService.isAvailable(getCurrentUrl()))
            {
                addContextMenuItem(menu, CMD_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item with group 0 and order 0 only if the id is not present yet, so asking for the
     * same command twice adds it once.
     */
    private static void addContextMenuItem(ContextMenu menu, int menuId, int resourceId)
    {
        MenuItem item = menu.findItem(menuId);
        if (item == null)
        {
            menu.add(0, menuId, 0, resourceId);
        }
    }

    /**
     * Inflates the menu and keeps references to the goto, download, cancel and delete items so
     * broadcasts can toggle them later without rebuilding. When shareEnabled, share is pinned to
     * the toolbar with its icon; otherwise it is removed. The base class's three-argument
     * onCreateOptionsMenu provides the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save item references for async updates
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Runs after every supportInvalidateOptionsMenu and recomputes visibility from current state.
     * Goto shows only when the service holds our playlist and that playlist's current index is set
     * and differs from the shown one; for example current 3 with track 1 shown makes it visible,
     * while current 1 hides it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean visible = playlist.isSamePlaylist(audioService.getPlaylist());

                // Hide "Go to" item if we don't have a current playlist
                int track = playlist.getCurrentIndex();
                if (!visible || track == -1 || track == trackIndex)
                {
                    // Hide the option since we're already on this track
                    gotoTrackItem.setVisible(false);
                }
                else
                {
                    // Only show option if we are not currently on the track which is playing
                    gotoTrackItem.setVisible(visible && track != trackIndex);
                }
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // Enable/disable background download options
        if (downloadsEnabled && cacheService != null  && playlist != null)
        {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isRemote = (currentItem != null && currentItem.isRemote() && !cacheService.isAvailable(currentUrl));

            // Download shows for a remote uncached item that canDownload accepts, cancel while it
            // is queued or downloading, and delete for a remote item already cached.
            if (downloadItem != null)
            {
                downloadItem.setVisible(isRemote && canDownload(currentUrl));
            }

            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(currentUrl));
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isAvailable(getCurrentUrl()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * Handles toolbar actions. Download, cancel, delete, stop and rewind match their context menu
     * counterparts but log no Play event; goto, preferences and share exist only here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Get current track
                int track = -1;
                if (playlist != null)
                {
                    track = playlist.getCurrentIndex();
                }

                // -1 comes either from a missing playlist or from getCurrentIndex; the toast tells
                // the two apart by checking playlist again.
                if (track != -1)
                {
                    // Show current track
                    showTrack(track);
                }
                else
                {
                    // Show error
                    int resourceId = (playlist == null) ? R.string.error_no_playlist : R.string.no_current_track;
                    Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                }

                return (true);
            case R.id.download:

                // The boolean result of download is not checked here, unlike in playEpisode, so a
                // refused download shows no toast.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUrl(), false);
                }
                else
                {
                    // Download asynchronously
                    // Start the service to handle it
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);

                    // Add the URI and the autoplay flag
                    downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

                    // Start the file downloader service to download the file
                    startService(downloadIntent);
                }

                return (true);
            case R.id.cancel_download:

                // Like CMD_CANCEL_DOWNLOAD, this needs the bound cache service and otherwise does
                // nothing.
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return (true);
            case R.id.delete:
                if (cacheService != null)
                {
                    cacheService.deleteDownload(getCurrentUrl());
                }
                else
                {
                    // Delete file
                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);

                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUrl());

                    // Start the file downloader service to delete the file
                    startService(serviceIntent);
                }
                return (true);
            // Sent only when our playlist is in the service, and then stops whichever of its
            // tracks is current.
            case R.id.stop:
                if (isPlaylistActive())
                {
                    // Send async stop intent to mimic hardware button
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);

                    // Start stop service
                    startService(intent);
                }
                return (true);
            // Same steps as CMD_REWIND: seek to 0, reset the saved position of the playlist's
            // current item, and reset the bar only when that item is shown.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    // Seek to beginning
                    audioService.seekTo(0);

                    // Save current position
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Mark position in cache at 0
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Update progress bar
                    if (getSeekBar() != null && isCurrentPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return (true);
            // The play mode chosen there is read back by onStart when the user returns.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return (true);
            // Builds "title (artist, album, date) uri" from the shown item, leaving out absent
            // parts; for example artist A with no album and a parseable date gives "T (A, date)
            // uri", and only an album B gives "T (B) uri". A date that DateParser cannot parse is
            // dropped, so a date with no artist or album leaves "T () uri". The text goes into the
            // listening_to string of a plain-text ACTION_SEND intent.
            case R.id.share:
                String shareText = "";

                // Start out with the activity title
                String title = this.getTitle().toString();
                // The activity title survives only when there is no playlist; with a playlist but
                // no item at trackIndex it becomes the empty shareText.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String name = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateText = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (dateText != null && dateText.length() > 0);

                        if (hasArtist || hasAlbum || hasDate)
                        {
                            name += " (";
                            if (hasArtist)
                            {
                                name += artist;
                                if (hasAlbum)
                                {
                                    name += ", " + album;
                                }
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                    {
                                        name += (", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                name += album;
                                if (hasDate)
                                {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null)
                                    {
                                        name += (", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date date = DateParser.parse(dateText);
                                if (date != null)
                                {
                                    name += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            name += ")";
                        }
                        name += " ";
                        name += audioItem.uri;

                        shareText = name;
                    }
                    // Assigned even when no item was found, replacing the activity title with an
                    // empty string.
                    title = shareText;
                }

                // Share current song
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return (true);
            default:
                return (super.onOptionsItemSelected(item));
        }
    }


    /**
     * Looks the view up once and keeps it; unlike statusText and seekBar it is not cleared in
     * onStop.
     */
    private void setTotalTime(String totalTime)
    {
        // Show the total time
        if (totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Shows the item at the given index and makes it the current one; an index with no item
     * changes nothing, not even this.trackIndex. It fills title, "x of y", relative date and
     * description, then refreshes status, download progress, duration, seek bar, menus and play
     * controls, and logs a Show Track event. The parameter shadows the field, so the field is
     * written through this.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist == null)
        {
            // Error
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            // Save current track index
            this.trackIndex = trackIndex;

            // Get values
            String title = item.title;
            String description = item.description;
            String value = "";

            String dateText = "";
            {
                dateText = item.date;
                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units and month; an unparseable one is shown as stored, and null or empty hides
                // the date view.
                if (dateText != null && dateText.length() > 0)
                {
                    Date date = DateParser.parse(dateText);
                    Date now = new Date();
                    String relativeDate = "";
                    if (date != null)
                    {
                        relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                        dateText = relativeDate;
                    }
                    else
                    {
                        relativeDate = dateText;
                        dateText = relativeDate;
                    }
                }
                else
                {
                    dateText = "";
                }
            }

            // Set view value
            TextView view = (TextView)findViewById(R.id.title_text);
            if (view != null)
            {
                view.setText(title);
            }

            view = (TextView)findViewById(R.id.track_text);
            // Numbers are shown 1-based: index 0 in a 12-item playlist is formatted with 1 and 12
            // through the x_of_y string.
            if (trackIndex != -1 && playlist != null)
            {
                // Add track
                value = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (view != null)
                {
                    view.setText(value);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }

            view = (TextView)findViewById(R.id.date_text);
            if (dateText == null || dateText.length() == 0)
            {
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
            }
            else
            {
                if (view != null)
                {
                    view.setText(dateText);
                    view.setVisibility(View.VISIBLE);
                }
            }

            // A null description is replaced by the no_description string, so the view never keeps
            // the previous track's text.
            view = (TextView)findViewById(R.id.description_text);
            if (view != null)
            {
                view.setText((description != null) ? description : getString(R.string.no_description));
            }

            // Artist section
            view = (TextView)findViewById(R.id.artist_heading);
            View lineView = findViewById(R.id.artist_line);
            TextView artistView = (TextView)findViewById(R.id.artist_text);
            if ("".length() > 0)
            {
                if (view != null)
                {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null)
                {
                    artistView.setText("");
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (view != null)
                {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null)
                {
                    lineView.setVisibility(View.GONE);
                }
                if (artistView != null)
                {
                    artistView.setVisibility(View.GONE);
                }
            }

            // Set status text
            updateStatusFor(item.uri);

            // Hide download progress unless this file is downloading
            if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
            {
                // Without a cache service getCacheStatus gives NONE, so the progress bar is hidden
                // then as well.
                hideDownloadProgress();
            }

            // Show time
            if (item.duration > 0)
            {
                // The bar maximum is the duration times 1000, so a duration of 90 gives a maximum
                // of 90000. A zero or negative duration leaves both the total time text and the
                // maximum from the previous track.
                String timeText = TimeFormatter.formatDuration(item.duration);
                setTotalTime(timeText);

                if (getSeekBar() != null)
                {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            // Restore saved position
            resetSeekBar();
            // The bar is reset first, so a track without saved progress shows 0:00 rather than the
            // previous track's position; restoreProgress only moves it for a positive saved value.
            restoreProgress(item.uri);

            updateGotoTrackItem();

            // Update context and options menu downloads
            updateMenuItems();

            // Make sure controls show the right buttons
            updateControlsFromService();

            // Record in Analytics
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, this.analyticsId) + ")", "Show Track", title);
        }
    }

    /**
     * Uses the playlist and trackIndex rather than the service's current item, since the service
     * may be on another track. Returns an empty string when there is no playlist or item.
     */
    private String getCurrentUrl()
    {
        // Use the playlist to get our current track URI instead of the service's current track, since they may differ
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return (item.uri);
            }
        }
        return ("");
    }

    /**
     * True only for a non-null, non-empty uri equal to the shown item's; broadcasts for any other
     * file are ignored by callers.
     */
    private boolean isCurrentFile(String audioUri)
    {
        String currentUri = getCurrentUrl();
        if (audioUri != null && audioUri.length() > 0 && audioUri.equals(currentUri))
        {
            return (true);
        }
        return (false);
    }

    /**
     * Compares the playlist's own current index with the shown one, without consulting the
     * service; after adoption both screens share one playlist instance.
     */
    private boolean isCurrentTrack()
    {
        if (playlist != null && playlist.getCurrentIndex() == trackIndex)
        {
            // We're on the current track
            return (true);
        }
        return (false);
    }

    /**
     * True when the service is bound, holds our playlist and its current index equals the shown
     * one, whatever its playback state; callers add isPlaying or isPaused when state matters.
     */
    private boolean isCurrentPlaying()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
        {
            return (true);
        }
        return (false);
    }

    /**
     * Like isCurrentPlaying but without the track check, so any track of our playlist counts.
     */
    private boolean isPlaylistActive()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            return (true);
        }
        return (false);
    }

    /**
     * Without a cache service the status text is left unchanged.
     */
    private void updateStatusFor(String audioUri)
    {
        if (cacheService != null)
        {
            // Check the cache status for this URI
            CacheItem.CacheStatus status = cacheService.getStatus(audioUri);
            setStatusState(status);
        }
    }

    /**
     * NONE is the answer when the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String audioUri)
    {
        if (cacheService != null)
        {
            return (cacheService.getStatus(audioUri));
        }
        return (CacheItem.CacheStatus.NONE);
    }

    /**
     * False without a cache service and for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any other
     * status, including PAUSED, STREAMING and CANCELLED, allows a download.
     */
    private boolean canDownload(String audioUri)
    {
        if (cacheService == null)
        {
            // No cache service
            return (false);
        }

        CacheItem.CacheStatus status = cacheService.getStatus(audioUri);
        if (status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING
                || status == CacheItem.CacheStatus.DOWNLOADED
                || status == CacheItem.CacheStatus.PLAYING)
        {
            // Already downloaded or in progress
            return (false);
        }
        return (true);
    }

    /**
     * True only for DOWNLOADING, and false when the cache service is unbound.
     */
    private boolean isDownloading(String audioUri)
    {
        if (cacheService == null)
        {
            // No cache service
            return (false);
        }

        CacheItem.CacheStatus status = cacheService.getStatus(audioUri);
        if (status == CacheItem.CacheStatus.DOWNLOADING)
        {
            // Currently downloading
            return (true);
        }
        return (false);
    }

    /**
     * Counts a queued file as well as one downloading; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String audioUri)
    {
        if (cacheService == null)
        {
            // No cache service
            return (false);
        }

        CacheItem.CacheStatus status = cacheService.getStatus(audioUri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
        {
            // Queued or currently downloading
            return (true);
        }
        return (false);
    }

    /**
     * Receives audio service broadcasts. STATE_CHANGED updates controls only when it carries
     * player type 2 and an item equal to our playlist's current item, which must also be the shown
     * track; otherwise the screen falls back to its saved position with the play button.
     * POSITION_CHANGED for the shown file moves the bar and saves the position, TRACK_CHANGED
     * follows the service to a new index while our playlist is active, and ERROR shows an error
     * status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
            {
                // Get other data
                String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                // A missing type extra reads as 0 and fails the type-2 test below. The state name
                // is parsed with PlaybackState.valueOf, which throws for a name that is not a
                // constant and for a missing extra.
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && currentItem != null
                        && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // Update UI
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                    // Playing refreshes progress, which also posts the one-second updater, and
                    // shows the cache's status with PLAYING as fallback; Stopped resets the bar
                    // and falls back to STOPPED, which setStatusState shows blank.
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        refreshProgressUi();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        // Buffering text appears only for a remote item the cache cannot serve;
                        // for a local or cached file the previous status stays.
                        startBlinking();

                        // Show "buffering" if it isn't blank
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (cacheService == null || !cacheService.isAvailable(item.uri)))
                            {
                                // Streaming and not in cache - show buffering
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // If we changed state to playing, update the goto option
                    if ((AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing))
                    {
                        updateGotoTrackItem();
                    }
                }
                else
                {
                    // Reached for another player type, a missing item, or a service on a different
                    // track; the bar returns to this track's saved resume position.
                    resetSeekBar();
                    restoreProgress(getCurrentUrl());
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update seek bar position
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // Positions for other files are ignored. For the shown file the position is
                // written to the cache on every broadcast, even when the seek bar is gone.
                if (isCurrentFile(audioUri))
                {
                    // Update progress bar for the current audio track
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Save current position
                    if (cacheService != null)
                    {
                        cacheService.setProgress(audioUri, position);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text isn't shown here
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
            {
                // Get track index
                int index = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);

                // Change tracks
                if (index != trackIndex && isPlaylistActive())
                {
                    // Show the track
                    showTrack(index);
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
            {
                // Show playback error
                if (audioService != null)
                {
                    // Without a bound service the error broadcast changes nothing on screen.
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
    /**
     * Non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Uses the cached bar or looks it up again; the time text is reset to 0:00 even when no bar is
     * found.
     */
    private void resetSeekBar()
    {
        // Reset the progress bar
        if (seekBar == null)
        {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setStatusText(String text)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // Set status text
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY show as blank text and any other status shows its label; status must not
     * be null.
     */
    private void setStatusState(CacheItem.CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            // Set status text
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
                // Don't show "Stopped" or "Ready" status
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Prefers the cache's status for the uri and uses the default only when that is NONE or the
     * cache service is unbound. For example, a downloaded file that starts playing shows
     * DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String audioUri, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null)
        {
            status = cacheService.getStatus(audioUri);
        }
        else
        {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status == CacheItem.CacheStatus.NONE)
        {
            status = defaultStatus;
        }
        return (status);
    }

    /**
     * Handles cache broadcasts. LOADED refreshes menus for the shared metadata file or this
     * playlist's index file; every other branch acts only when the uri extra equals the shown
     * item's uri. DOWNLOADED and ALREADY_IN_CACHE hide the progress, show DOWNLOADED and store
     * that status, DELETED shows a message for 4.5 seconds before restoring the real status, and
     * CANCELLED, ERROR and STATUS_CHANGE update text and menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
            {
                // Get cache file name
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the two file names this activity asked the cache to load trigger a menu
                // update.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast20743_cache.dat")))
                {
                    // Update menu items
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Get audio URI
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0)
                {
                    // Is this for the current file?
                    if (audioUri.equals(getCurrentUrl()))
                    {
                        // Update menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Get audio URI
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0)
                {
                    // Is this for the current file?
                    if (audioUri.equals(getCurrentUrl()))
                    {
                        hideDownloadProgress();

                        // Update menu items
                        updateMenuItems();

                        // Update status
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                        // The label is already set; only the stored cache entry below needs both a
                        // cache service and a playlist.
                        if (cacheService == null || playlist == null)
                        {
                            // No cache service
                            return;
                        }

                        // -1 marks an unknown position when no audio service is on this track; in
                        // that case only the status is written.
                        int position = -1;
                        if (isCurrentPlaying())
                        {
                            position = audioService.getPosition();
                        }

                        // With a position from the service, updateProgress stores it together with
                        // the DOWNLOADED status; otherwise only the status is written and any
                        // stored position is left as is.
                        if (position != -1)
                        {
                            cacheService.updateProgress(audioUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else
                        {
                            // No service on this track - pass status and let cache service use that
                            cacheService.setStatus(audioUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }

            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
            {
                // Get audio URI
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0)
                {
                    // Is this for the current file?
                    if (audioUri.equals(getCurrentUrl()))
                    {
                        // Update status
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null)
                        {
                            // After 4500 ms the deleted message gives way to PLAYING or PAUSED
                            // from the service, whichever track it is on, or else to the cache's
                            // status for whatever track is shown then, and menus are refreshed.
                            // With neither service bound by then, only the menus are updated.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusState(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusState(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (cacheService != null)
                                        {
                                            setStatusState(cacheService.getStatus(getCurrentUrl()));
                                        }
                                    }
                                    else if (cacheService != null)
                                    {
                                        setStatusState(cacheService.getStatus(getCurrentUrl()));
                                    }
                                    // Update menu items
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // Toast
                        Toast.makeText(Podcast20743_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Get audio URI
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0)
                {
                    // Is this for the current file?
                    if (audioUri.equals(getCurrentUrl()))
                    {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);

                        // Update menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
            {
                // Get audio URI
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0)
                {
                    // Is this for the current file?
                    if (audioUri.equals(getCurrentUrl()))
                    {
                        // Show the error if we can
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            // Show a generic error
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }

                        // Update menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Get audio URI
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (audioUri != null && audioUri.length() > 0)
                {
                    // Is this for the current file?
                    if (audioUri.equals(getCurrentUrl()))
                    {
                        String statusText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                        if (statusText != null)
                        {
                            // CacheStatus.valueOf throws for a name that is not a constant, so the
                            // STATUS extra must carry an exact constant name.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);

                            // Set status
                            setStatusState(status);

                            // Update menu items
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Reports raw download progress for the shown file. With a known total it shows "x of y" text
     * and a progress bar; with a total of 0 it shows the byte count alone. CANCELLED and ERROR set
     * the status and hide the bar, and each handled branch refreshes the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Get audio URI
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0)
                {
                    // Is this for the current file?
                    if (audioUri.equals(getCurrentUrl()))
                    {
                        // Get progress and total bytes
                        long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);

                        // A total of 0, the default when the extra is missing, takes the branch
                        // without a bar.
                        if (total > 0)
                        {
                            // Set status: "Downloading: {0} of {1}"
                            setStatusText(TimeFormatter.formatProgress(context, progress, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts pass through the same toProgressUnits, so max and
                            // progress share one scale before reaching the bar's int fields.
                            int max = TimeFormatter.toProgressUnits(total);
                            int progressUnits = TimeFormatter.toProgressUnits(progress);

                            if (downloadProgress == null)
                            {
                                // Show download progress - must be re-done on orientation change
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null)
                            {
                                // The bar stays visible while progress is below max and hides once
                                // they are equal; for example max 500 with progress 500 hides it.
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progressUnits);

                                // Show while download is progressing
                                downloadProgress.setVisibility(progressUnits < max ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            // Set status without a progress bar
                            setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Ensure correct menu item visibility
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Get audio URI
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0)
                {
                    // Is this for the current file?
                    if (audioUri.equals(getCurrentUrl()))
                    {
                        // Show "cancelled" status
                        setStatusState(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();

                        // Update menu items
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Get audio URI
                String audioUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0)
                {
                    // Is this for the current file?
                    if (audioUri.equals(getCurrentUrl()))
                    {
                        // Show the error if we can
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            // Show a generic error
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();

                        // Update menu items
                        updateMenuItems();
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloadReceiver;

    /**
     * Changes each item's visibility only when it differs from the computed value, then requests
     * one menu invalidation, so a broadcast that changes nothing causes no invalidation. The items
     * are null before the options menu exists, and then nothing changes. Without a cache service
     * or playlist all three are hidden.
     */
    private void updateMenuItems()
    {
        // Enable/disable background download options
        boolean refreshRequired = false;
        if (cacheService != null && playlist != null)
        {
            String currentUrl = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isRemote = (currentItem != null && currentItem.isRemote() && !cacheService.isAvailable(currentUrl));

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                if (isVisible != (isRemote && canDownload(currentUrl)))
                {
                    isVisible = !isVisible;
                    downloadItem.setVisible(isVisible);
                    refreshRequired = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                if (isVisible != (isRemote && isDownloading(currentUrl)))
                {
                    isVisible = !isVisible;
                    cancelDownloadItem.setVisible(isVisible);
                    refreshRequired = true;
                }
            }

            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean showDelete = currentItem != null && currentItem.isRemote() && cacheService.isAvailable(getCurrentUrl());

                if (isVisible != showDelete)
                {
                    isVisible = !isVisible;
                    deleteItem.setVisible(isVisible);
                    refreshRequired = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                refreshRequired = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                refreshRequired = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                refreshRequired = true;
            }
        }

        // The invalidation makes onPrepareOptionsMenu run, which computes these items again from
        // current state.
        if (refreshRequired)
        {
            // Update toolbar menu
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The bar is looked up again after orientation changes since the cached reference is then
     * null.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the bar only for a positive saved position; 0 or below, or an unbound cache, leaves
     * the bar untouched, which is why showTrack resets it first.
     */
    private void restoreProgress(String audioUri)
    {
        if (cacheService != null)
        {
            int position = cacheService.getProgress(audioUri);
            if (position > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
        }
    }

    private void stopBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up the time text; otherwise it also forces the
     * text visible, so a blink never leaves it hidden.
     */
    private void startBlinking()
    {
        if (blinker != null && currentTimeText != null)
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast20743_activity_title);
    }

    /**
     * Makes the shown track the playlist's current one, hands the playlist to a bound service,
     * then chooses how to play. Assets and local files play at once; remote files already cached
     * play through the service; other remote files stream when playerType is STREAM and are
     * downloaded otherwise. Live streams and items that are neither asset, local nor remote start
     * nothing. Each path that starts playback saves the bar position as the resume point and sends
     * it as SEEK_TO.
     */
    private void playEpisode(final PlayerType playerType)
    {
        // If setCurrentIndex returns false, nothing is played or sent.
        if (playlist != null && playlist.setCurrentIndex(trackIndex))
        {
            if (audioService != null)
            {
                // Ensure service has our playlist and the track is set
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            // Get the current track
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null)
            {
                // Assets and local files skip every cache check.
                if (currentItem.isAsset() || currentItem.isLocal())
                {
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);

                    // Put track index and player type in intent
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                    // Add seek position
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);

                    // Save current position
                    if (cacheService != null)
                    {
                        cacheService.setProgress(currentItem.uri, position);
                    }

                    // Set status to indicate it is playing
                    setStatusState(CacheItem.CacheStatus.PLAYING);

                    // Start the playback service
                    startAudioIntent(intent);
                }
                else if (currentItem.type.isLiveStream() || !currentItem.isRemote())
                {
                    // Nothing to play
                }
                else
                {
                    // Without a cache service no remote file can be played from here, not even by
                    // streaming; a toast reports it.
                    if (cacheService != null)
                    {
                        // STREAMING is shown only when the service is already on this file and
                        // streaming, PLAYING otherwise; later cache broadcasts can replace it.
                        if (cacheService.isAvailable(currentItem.uri))
                        {
                            // Already downloaded
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);

                            // Put track index and player type in intent
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                            // Add seek position
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);

                            // Save current position
                            cacheService.setProgress(currentItem.uri, position);

                            // Set status - cache service can make this more accurate later
                            setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                            // Start the playback service
                            startAudioIntent(intent);
                        }
                        else
                        {
                            // New file
                            if (playerType == PlayerType.STREAM)
                            {
                                // Start streaming playback
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);

                                // Put track index and player type in intent
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                                // Add seek position
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);

                                // Save current position
                                cacheService.setProgress(currentItem.uri, position);

                                // Set status - cache service can make this more accurate later
                                setStatusState((audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                                // Start the playback service
                                startAudioIntent(intent);
                            }
                            else
                            {
                                // Download and play. Don't display normal download toast
                                if (!canDownload(currentItem.uri))
                                {
                                    // Can't download this item
                                    return;
                                }

                                // Get audio URL
                                String fileUrl = currentItem.uri;
                                // On this download path the resume point is saved before the
                                // download starts, and playback itself is not started here; a
                                // false result from download shows a toast, as does missing
                                // external storage.
                                if (fileUrl == null || fileUrl.length() <= 0)
                                {
                                    // Invalid URL
                                    return;
                                }

                                // Check that external storage is available
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // Save current position
                                    cacheService.setProgress(currentItem.uri, getSeekPosition());

                                    // Start the download
                                    if (!cacheService.download(fileUrl, true))
                                    {
                                        // Unable to start download
                                        Toast.makeText(Podcast20743_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }

                                    // Once the cache service notifies us that the file is downloaded,
                                    // we will start playing it in one of our broadcast handlers
                                }
                                else
                                {
                                    // External storage can't be found or isn't writeable
                                    Toast.makeText(Podcast20743_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();

                                }
                            }
                        }
                    }
                    else
                    {
                        // Unable to access cache
                        Toast.makeText(Podcast20743_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Writes PAUSED to the cache before sending the PAUSE intent, so the stored status reads
     * paused before the service's own STATE_CHANGED arrives.
     */
    private void pausePlayback()
    {
        if ((audioService != null) && (playlist != null) && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex))
        {
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }

            // Send async pause intent to mimic hardware button
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);

            // Send pause to the service
            startService(intent);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the container's click follows suit; for
     * example true shows pause and makes a tap on the buttons area pause.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        // Set click listener to play or pause based on state
        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        // Show play button or pause button
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns 0 when no seek bar is found.
     */
    private int getSeekPosition()
    {
        // Current seek bar position
        int progress = 0;
        if (getSeekBar() != null)
        {
            progress = seekBar.getProgress();
        }
        return (progress);
    }

    /**
     * startService before bindService keeps the audio service running after onStop unbinds it.
     * When not yet bound, the bind uses the same intent and the connection callback refreshes the
     * progress; when bound, the refresh happens now.
     */
    private void startAudioIntent(Intent intent)
    {
        // Start the audio service to play the audio stream
        startService(intent);

        // Bind to the service. Create the service if necessary.
        if (!audioBound)
        {
            // Bind to the service so we can show progress and enable/disable context menu items
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshProgressUi();
        }
    }

    /**
     * The first call also makes the text view available to the blink runnable, which ignores it
     * while it is null.
     */
    private void setCurrentTime(String currentTime)
    {
        // Show the elapsed time
        if (this.currentTimeText == null)
        {
            this.currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null)
        {
            this.currentTimeText.setText(currentTime);
        }
    }


    /**
     * Does nothing without a bound service; the connection callback refreshes the screen once it
     * binds. A service on another track or playlist leaves this screen idle with the play button.
     * Otherwise the buttons follow isPlaying and the service state picks the status text.
     */
    private void updateControlsFromService()
    {
        // Make sure controls show the right buttons
        if (audioService != null)
        {
            // isCurrentPlaying also fails when the service holds another playlist, which takes the
            // same idle path.
            if (!isCurrentPlaying())
            {
                // The service is on another track; this one shows as not playing.
                updatePlayPauseButtons(false);
                startBlinking();
                return;
            }
            // Set play and pause button state
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            // Playing and Stopped use the cache's status with PLAYING or STOPPED as fallback,
            // Paused shows PAUSED, and Preparing shows buffering for uncached remote items.
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                refreshProgressUi();
                startBlinking();

                setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                setStatusState(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlinking();

                // Show "buffering" if it isn't blank
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (cacheService == null || !cacheService.isAvailable(item.uri)))
                    {
                        // Streaming and not in cache - show buffering
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                // Reset the progress bar
                resetSeekBar();
                startBlinking();

                setStatusState(resolveCacheState(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
            }
        }
    }

    /**
     * Always looks the seek bar up again, since onStop drops it, and does nothing without the bar
     * or the service. When the service is prepared on our playlist and track, the bar takes the
     * service's duration and position and the one-second updater is posted if playing; otherwise
     * it shows the cached resume position or 0. It then attaches the seek listener and sets the
     * buttons.
     */
    private void refreshProgressUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            // Make sure the audio service has the current track before showing its progress
            boolean audioActive = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);

            // Here the maximum comes from the service's duration, replacing the duration times
            // 1000 set in showTrack.
            if (audioService.isPrepared() && audioActive)
            {
                seekBar.setMax(audioService.getDuration());

                // Use service position if it is playing this track
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // The cached resume point is used when the service is idle or on another track;
                // without a cache entry only the bar goes to 0 and the time text keeps its value.
                AudioItem trackItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && trackItem != null)
                {
                    // Update using resume position if we have it
                    int position = cacheService.getProgress(trackItem.uri);
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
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

            // Replaced on every refresh. A user drag seeks the service only when it is on this
            // track, but the time text and stored resume position follow the drag in every case,
            // so dragging a stopped track sets where playEpisode will start.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seek,  final int progress, boolean fromUser)
                {
                    // Seek when the user moves the bar
                    if (fromUser && audioService != null)
                    {
                        // Ensure that this is the playlist we are playing and our track index
                        boolean audioActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                        // Seek if active
                        if (audioActive)
                        {
                            // Seek only if we are playing this track
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (cacheService != null)
                        {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });

            // Set buttons visibility
            if (audioService.isPlaying() && audioActive)
            {
                updatePlayPauseButtons(true);
            }
            else
            {
                updatePlayPauseButtons(false);
            }
        }
    }

    /**
     * Hides goto when there is no service, no shown track, our playlist is not in the service, or
     * the playlist's current index is the shown one, and shows it otherwise. The menu is
     * invalidated only on an actual change, and onPrepareOptionsMenu then recomputes the same
     * item.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            // Hide "Go to" item if we don't have a current playlist
            boolean visible = gotoTrackItem.isVisible();
            if (audioService == null || trackIndex == -1 || !isPlaylistActive() || isCurrentTrack())
            {
                // Hide the option since we're already on this track
                if (visible != false)
                {
                    gotoTrackItem.setVisible(false);

                    // Update toolbar menu
                    supportInvalidateOptionsMenu();
                }
            }
            else
            {
                // Only show option if we are not currently on the track which is playing
                if (visible != true)
                {
                    gotoTrackItem.setVisible(true);

                    // Update toolbar menu
                    supportInvalidateOptionsMenu();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() { return (true); }

    /**
     * Reachability is decided by the static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() { return (navigationHelper.isReachable(this, "material")); }

    @Override
    protected boolean isToolbarEnabled() { return (true); }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    /**
     * Supplies audio_episode_main as the content layout; every findViewById in the class searches
     * it and the controls inflated into its stub.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_episode_main); }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    /**
     * Context menu ids used by addContextMenuItem and matched in onContextItemSelected; each must
     * differ from the others and from any other item id that reaches that method.
     */
    private static final int CMD_DOWNLOAD_AND_PLAY = 11;
    private static final int CMD_DOWNLOAD = 12;
    private static final int CMD_CANCEL_DOWNLOAD = 13;
    private static final int CMD_STREAM = 14;
    private static final int CMD_PLAY = 15;
    private static final int CMD_PAUSE = 16;
    private static final int CMD_STOP = 17;
    private static final int CMD_REWIND = 18;
    private static final int CMD_DELETE = 19;

}
