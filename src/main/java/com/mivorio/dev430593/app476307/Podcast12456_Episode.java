/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * cancel, delete and share it. In onStart the screen binds to AudioService for playback and to
 * AudioCacheService for downloads and saved positions; onStop drops both bindings and the three
 * local broadcast receivers. Service callbacks and broadcasts all lead into a few UI helpers
 * (showTrack, bindSeekBar, setControlsVisible, setStatusText, updateDownloadItems) that redraw the
 * controls, seek bar, status line and menu items for the track at trackIndex. Playback commands go
 * to AudioService as intents. Events for other tracks or files are filtered out by comparing
 * playlists, track indexes and URIs.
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

public class Podcast12456_Episode extends MivorioActivity
{
    /**
     * Playlist shown on this screen, null until taken from Podcast12456_PlaylistManager or from
     * the service. When the service holds the same list, this field is replaced by the service's
     * own instance, so getCurrentIndex and state are then read from the object the service
     * returned.
     */
    private Playlist playlist;
    /**
     * Starts at -1 until onCreate asks AppUtils for this activity's index. It is used to build the
     * activity name in the Show Track analytics event.
     */
    int listIconIndex = -1;
    /**
     * Index within playlist of the episode on screen, where -1 means none. showTrack sets it only
     * after getItem returns an item. It is saved under "Track" so it survives recreation.
     */
    private int trackIndex = -1;

    private static boolean downloadEnabled;
    private boolean showShareItem = false;

    private AudioService audioService;
    /**
     * Mode used by the Play button and the Play context item. It starts as STREAM and is reloaded
     * from PodcastPreferences on every onStart. The Stream context item ignores it and always
     * streams.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private View buttonsView;
    private SeekBar seekBar;
    private MenuItem goToCurrentTrackItem;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private ProgressBar downloadProgressBar;
    private TextView totalTimeView;
    private TextView timeCurrentView;
    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible while blinking.
     */
    private boolean blinkVisible;

    // Toggles the visibility of the current time text on each tick
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Does nothing until setCurrentTime or another lookup has filled timeCurrentView.
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set when a bind to AudioService has been requested. Together with serviceBound it keeps
     * onStart from issuing a second bind while one is pending. Only onStop clears it.
     */
    private boolean serviceBinding;
    /**
     * True from an onServiceConnected that yields a non-null service until onServiceDisconnected
     * or onStop.
     */
    private boolean serviceBound;
    /**
     * Set in onServiceConnected even when the binder yields no service. It gates the unbind in
     * onStop.
     */
    private boolean cacheBound;
    /**
     * Marks that the cache service was started and a bind requested, so onStart does not repeat
     * this before the connection arrives. onStop clears it only if the bind had connected.
     */
    private boolean cacheStarted;
    private TextView statusTextView;
    /**
     * Created while the activity is built, so it posts to that thread's looper. The delayed status
     * restore after a delete runs there.
     */
    private final Handler handler = new Handler();
    private int layoutColor;
    /**
     * Colour used for the play/pause icons and for the time, status, track and date texts.
     * applyThemeColor replaces it, except when asked to resolve from a theme that has no
     * toolbar_theme attribute.
     */
    private int themeColor = -0x20000001;
    /**
     * Obtained in onCreate. All three receivers are registered on it in onStart and removed in
     * onStop, so they only receive this process's local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Looks up the seek bar lazily and caches it in the field. onStop clears the field so the next
     * call finds the view again. Callers use the field directly after checking this getter for
     * null.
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
     * Shared by all instances and used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();


    /**
     * Attached to the play button and, while nothing is playing, to the whole buttons area. It
     * starts this episode in the preferred mode and logs a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast12456");
        }
    }

    /**
     * Attached to the pause button and, while playing, to the buttons area. pausePlayback ignores
     * the click when the service is on a different track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            pausePlayback();
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    //ServiceConnection to bind the AudioService
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // The binder hands over its service through serviceReference. If that yields null, the
            // connection is ignored and serviceBound stays false.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            if (audioService == null) return;

            // Set only after a real service reference exists, because bindSeekBar reads live
            // duration and position from it.
            serviceBound = true;
            bindSeekBar();

            // This screen already has a playlist, so decide whether to adopt the service's copy or
            // hand ours to the service.
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Same list: adopt the service's instance so the current index and
                        // playback state seen here are the service's own.
                        playlist = servicePlaylist;
                    }
                    else if (!(servicePlaylist.state == AudioService.PlaybackState.Preparing
                    || servicePlaylist.state == AudioService.PlaybackState.Playing
                    || servicePlaylist.state == AudioService.PlaybackState.Paused))
                    {
                        // Different list: replace it only when the service is not preparing,
                        // playing or paused, so opening this screen never cuts off a running
                        // episode from another list. The value 2 written to playerType is the
                        // value the STATE_CHANGED receiver requires.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // The service has no list or an empty one, so give it this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The playlist may have changed, so the go-to-current and download items are
                // recomputed through a menu rebuild.
                supportInvalidateOptionsMenu();

                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    // The service is paused on this very track, so the blinking time display is
                    // frozen.
                    if (audioService.state == AudioService.PlaybackState.Paused)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        {
                            stopBlink();
                        }
                    }
                }
            }
            else
            {
                // No playlist here yet. Take the service's list if it was set with player type 2
                // and belongs to this activity, matched by exact class name or by the stored name
                // fragment, then show the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String currentActivityClassName = Podcast12456_Episode.this.getClass().getName();
                    if (currentActivityClassName.equals(servicePlaylist.activityClassName)
                        || currentActivityClassName.contains(servicePlaylist.classNameFragment))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            // Called when the connection is lost. Clearing the reference makes later code skip the
            // service until a new connection arrives.
            serviceBound = false;
            audioService = null;
        }
    };

    //ServiceConnection used to bind the AudioCacheService
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // Unlike the audio connection, cacheBound is set before the null check, so onStop
            // still unbinds even if the binder yielded no service.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null)
            {
                AudioItem currentItem;
                String fileName;
                // Selects the shared cache file and asks for this podcast's own file to be
                // preloaded. The LOADED broadcast for either name later refreshes the download
                // menu items.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast12456_cache.dat");
                if (playlist != null)
                {
                    currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        fileName = currentItem.uri;
                        // Shows the status the cache holds for this track's URI.
                        updateStatusFor(fileName);
                        boolean cachedFileIsCurrent = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        // Saved progress is applied only when the service is not on this exact
                        // track. Otherwise bindSeekBar has already drawn the live position, and
                        // the stored value must not overwrite it.
                        if (cachedFileIsCurrent == false)
                        {
                            restoreProgress(fileName);
                        }
                    }
                    // The download, cancel and delete items depend on cache state that is only
                    // known once the cache is bound.
                    updateDownloadItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Starts AudioService with the command intent so the service keeps running on its own, then
     * binds once if not yet bound. When already bound only the seek bar is refreshed, because the
     * connection callback will not fire again.
     */
    private void startAndBindAudio(Intent playIntent)
    {
        startService(playIntent);
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            bindSeekBar();
        }
    }

    /**
     * Brings controls, blink and status in line with the service's state for the track on screen,
     * and is called at the end of showTrack. Playing uses the cache status, falling back to
     * PLAYING. Stopped resets the bar to 0:00 and uses the cache status or STOPPED. Paused always
     * shows PAUSED. Preparing returns early without setStatusText, so a buffering message, shown
     * only for a remote item not yet cached, stays on screen.
     */
    private void syncPlaybackState()
    {
        if (audioService == null) return;  // no service
        if (!isCurrentTrackPlaying())
        {
            // The service is on another track; this one shows as not playing.
            setControlsVisible(false);
            startBlink();
            return;
        }

        // The pause control shows only while the service is actually playing; Paused and Preparing
        // show the play control.
        setControlsVisible(audioService.isPlaying());

        CacheStatus status;

            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing)
            {
                bindSeekBar();
                startBlink();
                status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                status = CacheStatus.PAUSED;
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlink();
                status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                startBlink();

                // If we're buffering because of a download, show our status message
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote())
                    {
                        if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
            else
            {
                // Any other state leaves the status line as it is.
                return;
            }
        setStatusText(status);
        }

    /**
     * Puts the bar and the current time back to zero. It is used on Stopped and before restoring
     * saved progress for another track, where restoreProgress may then overwrite the zero.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void stopBlink()
    {
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    private void startBlink()
    {
        // Nothing starts until the time label has been looked up. Setting it visible makes the
        // label show at once when blinking begins.
        if (blinker != null && timeCurrentView != null)
        {
            (blinker).start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Acts only when the service holds this playlist and is on this track, so pausing a track that
     * is not playing does nothing. The cache entry is marked PAUSED first, then the PAUSE command
     * is sent to the service as an intent.
     */
    private void pausePlayback()
    {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex)
        {
            if (audioCacheService != null)
            {
                audioCacheService.setStatus(getCurrentFileName(), CacheStatus.PAUSED);
            }
            Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(playIntent);
        }
    }

    /**
     * Polls the service once a second while playing. It redraws the bar and time only if the
     * service is on this track. It reposts itself only while isPlaying is true, so it stops by
     * itself on pause or stop. A position of 0 or less is shown as 0:00.
     */
    private Runnable seekUpdater = new Runnable()
    {
        public final void run()
        {

             if (seekBar != null && audioService != null
                     && (audioService.isPlaying() || audioService.isPaused()))
             {
                 boolean play = playlist != null
                         && playlist.isSamePlaylist(audioService.getPlaylist())
                         && audioService.currentTrackIndex == trackIndex;
                 if (play)
                 {
                     int pos = audioService.getPosition();
                     if (pos > 0)
                     {
                         seekBar.setProgress(pos);
                         setCurrentTime(TimeFormatter.formatTime(pos));
                     }
                     else
                     {
                         seekBar.setProgress(0);
                         setCurrentTime("0:00");
                     }
                 }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Re-fetches the seek bar, sets its range and position, installs the drag listener and sets
     * the play/pause controls. With a prepared service on this track it uses live duration and
     * position and starts seekUpdater. Otherwise it shows the position the cache saved for this
     * track's URI and keeps the max set elsewhere, such as by showTrack. Without the view or the
     * service nothing happens, so onServiceConnected calls it again.
     */
    private void bindSeekBar()
    {
         seekBar = (SeekBar)findViewById(R.id.seekbar);
         if (seekBar != null && audioService != null)
         {
             boolean play = playlist != null
                     && playlist.isSamePlaylist(audioService.getPlaylist())
                     && audioService.currentTrackIndex == trackIndex;
             if (audioService.isPrepared() && play)
             {
                // Max and progress are in milliseconds, the unit TimeFormatter.formatTime takes.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A service that reports no duration yet shows a total of 0:00.
                int dur = audioService.getDuration();
                if (dur > 0)
                {
                    setTotalTime(TimeFormatter.formatTime(dur));
                }
                else
                {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else
            {
                // Not playing this track: show where the user left off, read from the cache by
                // URI. With no cache service the bar goes to 0 and the time label is left
                // unchanged.
                AudioItem item;
                String cacheFileName;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }
                if (audioCacheService != null && item != null)
                {
                    cacheFileName = item.uri;
                    int pos = audioCacheService.getProgress(cacheFileName);
                    if (pos > 0)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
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

            // Replaced on every bindSeekBar call, and only user drags act. The service seeks only
            // if it is on this track, but the label and the saved cache progress always follow the
            // drag. A position chosen while idle therefore becomes the start point that
            // getSeekProgress hands to the next play.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean play = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (play)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }

                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // play is the check computed above, so the pause control shows only when the service
            // is playing this very track.
            setControlsVisible(audioService.isPlaying() && play);
        }
    }

    /**
     * show true means playing: the pause button is visible, the play button is gone, and a tap on
     * the buttons area pauses. false is the reverse. Views are looked up lazily and missing ones
     * are skipped.
     */
    private void setControlsVisible(boolean show)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(show ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Handles AudioService broadcasts registered in onStart. STATE_CHANGED updates the screen only
     * when the event carries player type 2, a playlist is held, and the playlist's current item is
     * the track on screen. Any other state change is treated as belonging to another track: the
     * screen falls back to its saved position and shows the play control.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && currentItem != null)
                {
                    if (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                    {
                        // valueOf requires the STATE extra to hold the exact name of a
                        // PlaybackState constant.
                        AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                        boolean playing = playState == AudioService.PlaybackState.Playing;
                        setControlsVisible(playing);
                        CacheStatus status = null;
                        if (playState == AudioService.PlaybackState.Playing)
                        {
                            bindSeekBar();
                            startBlink();
                            status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
                            setStatusText(status);
                        }
                        else if (playState == AudioService.PlaybackState.Paused)
                        {
                            stopBlink();
                            status = CacheStatus.PAUSED;
                            setStatusText(status);
                        }
                        else if (playState == AudioService.PlaybackState.Stopped)
                        {
                            resetProgress();
                            startBlink();
                            status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
                            setStatusText(status);
                        }
                        else if (playState == AudioService.PlaybackState.Preparing)
                        {
                            startBlink();

                            // If we're buffering because of a download, show our status message
                            if (playlist != null)
                            {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote())
                                {
                                    if (audioCacheService == null || !audioCacheService.isAvailable(item.uri))
                                    {
                                        setStatusMessage(context.getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        {
                            // Here the playlist's current index equals trackIndex, so
                            // updateGoToItem ends up hiding the go-to-current item.
                            updateGoToItem();
                        }
                    }
                    else
                    {
                        // state change for another track or player
                        resetProgress();
                        // restoreProgress writes only when a cache service is bound; otherwise the
                        // zero from resetProgress stays.
                        restoreProgress(getCurrentFileName());
                        setControlsVisible(false);
                        startBlink();
                    }
                }
                else
                {
                    // state change for another track or player
                    resetProgress();
                    restoreProgress(getCurrentFileName());
                    setControlsVisible(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // Matched by file URI rather than index, so positions for other episodes are
                // ignored. The position is also stored in the cache so it survives leaving the
                // screen.
                if (isCurrentFile(fileName))
                {
                    int pos = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the field that the next lines use.
                    if(getSeekBar() != null)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }

                    if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(fileName, pos);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
            {
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when it plays this same playlist and
                // moved to an index other than the one shown.
                if (trackIndex != Podcast12456_Episode.this.trackIndex && isPlaylistPlaying())
                {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while the service is bound, and the generic ERROR label
                // replaces the status line.
                if(audioService != null)
                {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to downloader events whose FROM_URI equals this track's URI. Events without a URI or
     * for other files are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileName = getCurrentFileName();
                    if (fromUri.equals(currentFileName))
                    {
                        long progressInBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                        long totalInBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                        String message;
                        // With a known total, the text shows x of y and the progress bar is set,
                        // with both values converted by TimeFormatter.toProgressUnits. The bar
                        // hides itself once current reaches total, so a finished download leaves
                        // no bar.
                        if(totalInBytes > 0)
                        {
                            message = TimeFormatter.formatProgress(context, progressInBytes, totalInBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);
                            int currentProgress = TimeFormatter.toProgressUnits(progressInBytes);
                            int totalProgress = TimeFormatter.toProgressUnits(totalInBytes);

                            if (downloadProgressBar == null)
                            {
                                downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                            }

                            if (downloadProgressBar != null)
                            {
                                downloadProgressBar.setMax(totalProgress);
                                downloadProgressBar.setProgress(currentProgress);
                                downloadProgressBar.setVisibility(currentProgress < totalProgress ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            // With an unknown total, only the byte-count text changes and the bar
                            // is left as it is.
                            message = TimeFormatter.formatProgress(context, progressInBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }

                        updateDownloadItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileName = getCurrentFileName();
                    if (fromUri.equals(currentFileName))
                    {
                        // Cancel and error both hide the bar and recompute the menu items for this
                        // file.
                        setStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileName = getCurrentFileName();
                    if (fromUri.equals(currentFileName))
                    {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is wrapped in error_message;
                        // otherwise the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            }
        }

    }

    /**
     * Reacts to AudioCacheService events. LOADED is keyed by the two cache file names this screen
     * selects; every other event is keyed by a URI compared with this track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast12456_cache.dat"))
                    {
                        updateDownloadItems();
                    }
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String currentFileName = getCurrentFileName();
                    boolean isForCurrentFile = uri.equals(currentFileName);
                    if (isForCurrentFile)
                    {
                        // Only the menu changes here; the progress text comes through the
                        // downloader's PROGRESS broadcasts.
                        updateDownloadItems();
                    }
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    String currentFileName = getCurrentFileName();
                    boolean isForCurrentFile = uri.equals(currentFileName);

                    if (isForCurrentFile)
                    {
                        hideDownloadProgress();
                        updateDownloadItems();
                        setStatusText(CacheStatus.DOWNLOADED);

                        // Record downloaded file to cache file
                        if (audioCacheService != null && playlist != null)
                        {
                            // If this track is the one playing, the live position is saved
                            // together with the DOWNLOADED status so the resume point is kept;
                            // otherwise only the status is updated. -1 marks that no live position
                            // was read.
                            int position = -1;
                            if (isCurrentTrackPlaying())
                            {
                                position = audioService.getPosition();
                            }

                            if (position != -1)
                            {
                                audioCacheService.updateProgress(uri, position, CacheStatus.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                            }
                        }

                    }
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    String currentFileName = getCurrentFileName();
                    if (url.equals(currentFileName))
                    {
                        // The deleted message stays for 4500 ms before the real status is shown
                        // again.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // Restore status after a delay
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                // After the delay the status is derived again: PLAYING or PAUSED
                                // from the service, otherwise whatever the cache holds for the
                                // current file. If no source applies the text stays as it is. The
                                // menu items are refreshed in every case.
                                public final void run()
                                {
                                    CacheStatus status;
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            status = CacheStatus.PLAYING;
                                            setStatusText(status);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            status = CacheStatus.PAUSED;
                                            setStatusText(status);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            status = audioCacheService.getStatus(getCurrentFileName());
                                            setStatusText(status);
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        status = audioCacheService.getStatus(getCurrentFileName());
                                        setStatusText(status);
                                    }
                                    updateDownloadItems();
                                }
                            }, 4500);
                        }

                        // The toast appears immediately, alongside the temporary status text.
                        Toast.makeText(Podcast12456_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileName = getCurrentFileName();
                    if (fromUri.equals(currentFileName))
                    {
                        setStatusText(CacheStatus.CANCELLED);
                        updateDownloadItems();
                    }
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    String currentFileName = getCurrentFileName();
                    if (fromUri.equals(currentFileName))
                    {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else
                        {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateDownloadItems();
                    }
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (file != null && file.length() > 0)
                {
                    String currentFileName = getCurrentFileName();
                    if (file.equals(currentFileName))
                    {
                        String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                        if (statusString != null)
                        {
                            // valueOf requires STATUS to hold the exact name of a CacheStatus
                            // constant.
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            setStatusText(status);
                            updateDownloadItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Null or empty names never count as the current file.
     */
    private boolean isCurrentFile(String fileName)
    {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
    }

    /**
     * URI of the item at trackIndex. It is the key for cache status, progress and every file-based
     * broadcast. It is empty when there is no playlist or no item at that index.
     */
    private String getCurrentFileName()
    {
        String fileName = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                fileName = item.uri;
            }
        }

        return fileName;
    }

    /**
     * Makes the given index the track on screen and redraws everything for it; an index without an
     * item is ignored and trackIndex stays as it was. The order matters: cache status and download
     * bar first, then the item's duration as seek max, then saved progress within that range, then
     * menu items, and finally syncPlaybackState so the service's live state overrides the stored
     * values.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String relativePubDate = "";

                // Shows a relative time such as minutes or days ago, with abbreviated month. An
                // unparseable date is shown as raw text, and an empty one hides the date view.
                if(item.date != null && item.date.length() > 0)
                {
                    Date parsedPubdate = DateParser.parse(item.date);
                    Date nowDate = new Date();
                    if(parsedPubdate != null)
                    {
                        Long pubDateMillis = parsedPubdate.getTime();
                        Long nowMillis = nowDate.getTime();
                        relativePubDate = DateUtils.getRelativeTimeSpanString(pubDateMillis, nowMillis, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        relativePubDate = item.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(title);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                if(this.trackIndex != -1 && playlist != null)
                {
                    // The label is 1-based: trackIndex 2 in a 7-item playlist passes 3 and 7 to
                    // x_of_y.
                    String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null)
                    {
                        trackView.setText(trackLabel);
                        trackView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackView != null)
                    {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView relativeDate = (TextView)findViewById(R.id.date_text);
                if(relativePubDate != null && relativePubDate.length() > 0)
                {
                    if (relativeDate != null)
                    {
                        relativeDate.setText(relativePubDate);
                        relativeDate.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (relativeDate != null)
                    {
                        relativeDate.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null)
                {
                    // A null description is replaced by the no_description text so the view never
                    // shows stale text.
                    if(description == null)
                    {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistNameText = (TextView)findViewById(R.id.artist_text);
                String artistName = "";
                if(artistName.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistNameText != null)
                    {
                        artistNameText.setText("");
                        artistNameText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistNameText != null)
                    {
                        artistNameText.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(item.uri);
                // The download bar stays only while this episode is downloading.
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // duration sets the max before playback reports one. 95 s becomes 95000,
                // matching the millisecond seek scale.
                if(item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Saved progress is applied after the max is set, so a stored position past the
                // previous max is not clipped by the bar.
                restoreProgress(item.uri);

                updateGoToItem();
                updateDownloadItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                // The analytics category includes the activity name looked up from listIconIndex,
                // and the label is the episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, listIconIndex) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Shows the go-to-current item only when the service is bound, a track is shown, the service
     * holds this playlist, and its current index differs from the shown track. Visibility is
     * written and the menu rebuilt only when the state actually changes.
     */
    private void updateGoToItem()
    {
        if (goToCurrentTrackItem != null)
        {
            boolean currentState = goToCurrentTrackItem.isVisible();
            boolean newState = false;
            if (audioService != null && trackIndex != -1)
            {
                if (isPlaylistPlaying())
                {
                    if (!isCurrentTrack())
                    {
                        newState = true;
                    }
                }
            }
            if (currentState != newState)
            {
                goToCurrentTrackItem.setVisible(newState);

                // Rebuild the menu so the change is shown
                supportInvalidateOptionsMenu();
            }
        }
    }

    private boolean isCurrentTrack()
    {
        // Compares with the playlist's own current index and needs no service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlaylistPlaying()
    {
        // True whenever the service holds the same playlist, whichever track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrackPlaying()
    {
        // Narrower than isPlaylistPlaying: the service's track index must also equal trackIndex.
        // This is false whenever no service is bound.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Sets the download, cancel and delete menu items from cache state. Without a cache service or
     * a playlist, all three are hidden. Download shows for a remote, uncached file that
     * canStartDownload allows; cancel for a remote, uncached file that is DOWNLOADING; delete for
     * a remote file already cached. Each item changes only if its visibility differs, and the menu
     * is rebuilt at most once per call.
     */
    private void updateDownloadItems()
    {
        boolean invalidateMenu = false;

        if (audioCacheService == null || playlist == null)
        {
            // Service not bound so hide download menu fields
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        else
        {
            String currentFile = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean needsDownload = item != null && item.isRemote() && !audioCacheService.isAvailable(currentFile);

            if (downloadItem != null)
            {
                boolean currentState = downloadItem.isVisible();
                boolean newState = needsDownload && canStartDownload(currentFile);
                if (currentState != newState)
                {
                    downloadItem.setVisible(newState);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean currentState = cancelDownloadItem.isVisible();
                boolean newState = needsDownload && isDownloading(currentFile);
                if (currentState != newState)
                {
                    cancelDownloadItem.setVisible(newState);
                    invalidateMenu = true;
                }
            }
            if(deleteItem != null)
            {
                boolean currentState = deleteItem.isVisible();
                boolean newState = item != null && item.isRemote() && audioCacheService != null && audioCacheService.isAvailable(getCurrentFileName());
                if (currentState != newState)
                {
                    deleteItem.setVisible(newState);
                    invalidateMenu = true;
                }
            }
        }

        if (invalidateMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns false for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, and when no cache service is
     * bound. Any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canStartDownload(String fileUri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(fileUri);
        return status != CacheStatus.QUEUED
                && status != CacheStatus.DOWNLOADING
                && status != CacheStatus.DOWNLOADED
                && status != CacheStatus.PLAYING;
    }

    /**
     * Only DOWNLOADING counts; a QUEUED file returns false here, unlike in isQueuedOrDownloading.
     */
    private boolean isDownloading(String fileUri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(fileUri);
        return status == CacheStatus.DOWNLOADING;
    }

    /**
     * Used for the cancel entries of the context menu and of onPrepareOptionsMenu, so a download
     * still in the queue can be cancelled there.
     */
    private boolean isQueuedOrDownloading(String fileUri)
    {
        if (audioCacheService == null)
        {
            return false;
        }

        CacheStatus status = audioCacheService.getStatus(fileUri);
        return status == CacheStatus.QUEUED
                || status == CacheStatus.DOWNLOADING;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12456_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // The episode controls come from a ViewStub. NO_ID keeps the root id defined in
            // episode_controls instead of replacing it. The play, pause, buttons and time views
            // are found after this inflate.
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsInflated = musicControls.inflate();
            if (controlsInflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
        {
            // Each control gets its click listener and is registered for the long-press menu built
            // in onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        if (listIconIndex == -1)
        {
            // Looked up only once per instance, while the field is still -1.
            listIconIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12456");
        }

        if(savedInstanceState != null)
        {
            // Restores the shown track index. The track is drawn here if a playlist is already
            // held, otherwise by onStart.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    showTrack(trackIndex);
                }
            }
        }

        // A playlist but no track yet: take the manager's current playlist and the TRACK_INDEX
        // extra. showTrack does nothing if the playlist has no item at that index.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast12456_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set volume control stream type to that of the audio engine
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to take the text colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Receives colours from the base activity's toolbar. A background of -1 leaves the control and
     * header panels unchanged. textColor is forwarded as it is, so -1 there also falls back to the
     * toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            layoutColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(layoutColor);
            }
            LinearLayout heading = (LinearLayout)findViewById(R.id.episode_header);
            if (heading != null)
            {
                heading.setBackgroundColor(layoutColor);
            }

        }
        applyThemeColor(textColor);
    }

    /**
     * -1 resolves the text colour of the toolbar_theme attribute; if the theme defines none (0),
     * the stored themeColor is kept. Any other value is stored directly. The stored colour then
     * tints the play and pause icons with SRC_IN and colours the time, status, track and date
     * texts.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
                this.themeColor = themeColor;
            }
        }
        else
        {
            this.themeColor = themeColor;
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
        {
            currentTimeText.setTextColor(this.themeColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(this.themeColor);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.themeColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(this.themeColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(this.themeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Reads the title resource; PlayClickListener and other callers ignore the returned value.
        return getString(R.string.Podcast12456_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Adds an item only if its id is not yet in the menu, so an id never appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId)
    {
        MenuItem item = menu.findItem(id);
        if (item == null)
        {
            item = menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * Long-press menu for the play/pause controls. Ids are matched in onContextItemSelected: 11
     * download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete. With no cache service or no playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService == null || playlist == null) return;

        boolean isFileCached = false;
        boolean fileNeedsDownloading = false;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            fileNeedsDownloading = item.isRemote();
            if (audioCacheService != null)
            {
                isFileCached = audioCacheService.isAvailable(getCurrentFileName());
            }
        }
        // Remote and not cached: offer download and download-and-play when enabled and allowed,
        // cancel when queued or downloading, stream, and pause or stop if this track is active.
        if (fileNeedsDownloading && !isFileCached)
        {
            if (downloadEnabled)
            {
                String fileUri = getCurrentFileName();
                if (canStartDownload(fileUri))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }

            if (isQueuedOrDownloading(getCurrentFileName()))
            {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            String currentFileName = getCurrentFileName();
            CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(currentFileName) : CacheStatus.NONE;
            // Stream is offered unless the file is streaming, downloading, downloaded, playing or
            // paused. For example, NONE, QUEUED or ERROR still offer it.
            boolean canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
            if (canStream)
            {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying())
            {
                if (audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
            }
            if (isCurrentTrackPlaying())
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        else
        {
            // Local or cached file. With no service bound, isCurrentTrackPlaying is false, so the
            // condition holds and Play is added without touching the service.
            if (audioService == null)
            {
                if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!(isCurrentTrackPlaying() && audioService.isPlaying()))
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying())
                {
                    if (audioService.isPlaying() || audioService.isPaused())
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
        }
        // Rewind appears once the bar is past 0, and delete whenever the file is in the cache,
        // whichever branch ran above.
        if(seekBar != null && seekBar.getProgress() > 0)
        {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isAvailable(getCurrentFileName()))
        {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        String fileUri;
        switch (item.getItemId())
        {
            case 14:
                playTrack(PlayerType.STREAM); // Always stream
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast12456");
                return true;
            case 15:
                // Play in the mode from the preferences, the same as the play button.
                playTrack(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast12456");
                return true;
            case 11:
                // Download and play. A PendingIntent for playback of this track, with a request
                // code from RequestCodes.next(), is passed to the cache service along with the
                // download. If the service reference is gone, the same data goes to
                // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set and the PendingIntent
                // as AUTOPLAY_INTENT.
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        int pendingIntentRequestCode = RequestCodes.next();
                        PendingIntent playTrackIntent = Podcast12456.createPlaybackPendingIntent(this, playlist, trackIndex, currentItem.title, pendingIntentRequestCode);
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentFileName(), false, true, playTrackIntent);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playTrackIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast12456");
                    }
                }
                return true;
            case 12:
                // Plain download through the bound service; the intent fallback sends AUTOPLAY
                // false.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 16:
                if(isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop is sent whenever the service holds this playlist, even if it is on another
                // track of that list.
                if (isPlaylistPlaying())
                {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 whenever it holds this playlist. It clears the
                // saved progress of the playlist's current item, which may not be the one shown,
                // and zeroes the bar only if the shown track is the playing one.
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                // Delete goes through the bound service, or through a DELETE intent when the
                // reference is gone. The DELETED broadcast then updates the screen.
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(getCurrentFileName());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            case 13:
                // Cancel goes only through the bound service; there is no intent fallback.
                if (audioCacheService != null)
                {
                    fileUri = getCurrentFileName();
                    audioCacheService.cancelDownload(fileUri);
                }
                return true;
        }
        return super.onContextItemSelected(item);
   }

    /**
     * Toolbar actions. Download, cancel, stop, rewind and delete behave like context ids 12, 13,
     * 17, 18 and 19.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileName(), false);
                }
                else
                {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.stop:
                if (isPlaylistPlaying())
                {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistPlaying())
                {
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if(getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(getCurrentFileName());
                }
                else
                {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. -1 means no track is current, and a toast
                // says so.
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if(currentIndex != -1)
                    {
                        showTrack(currentIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:
            {
                // Builds "title (author, album, date) uri" from whichever parts exist. For
                // example, author A, album B and a parseable date D give "T (A, B, D) uri"; only
                // album B gives "T (B) uri"; none of the three gives "T uri". A date that fails to
                // parse is left out. Without a playlist the activity title is shared.
                String trackName = "";
                String shareTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        trackName = currentItem.title;
                        String artistName = currentItem.author;
                        String collectionName = currentItem.album;
                        String pubDate = currentItem.date;

                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasCollection = collectionName != null && collectionName.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;

                        if (hasArtist || hasCollection || hasPubDate)
                        {
                            trackName += " (";
                            if (hasArtist)
                            {
                                trackName += artistName;
                                if (hasCollection)
                                {
                                    trackName += ", " + collectionName;
                                }
                                if (hasPubDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                    {
                                        String dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackName += ", " + dateString;
                                    }
                                }
                            }
                            else if (hasCollection)
                            {
                                trackName += collectionName;
                                if (hasPubDate)
                                {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null)
                                    {
                                        String dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        trackName += ", " + dateString;
                                    }
                                }
                            }
                            else if (hasPubDate)
                            {
                                Date date = DateParser.parse(pubDate);
                                if(date != null)
                                {
                                    String dateString = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    trackName += dateString;
                                }
                            }
                            trackName += ")";
                        }

                        trackName += " ";
                        trackName += currentItem.uri;
                    }
                    shareTitle = trackName;
                }
                // Sent as plain text through ACTION_SEND, wrapped in the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Inflates the menu and keeps references to four items so updateGoToItem and
     * updateDownloadItems can toggle them later. The share item is kept and pinned to the toolbar
     * with an icon only when showShareItem is set; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if(mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes visibility from scratch each time the menu is prepared. Go-to-current shows when
     * the service holds this playlist and its current index is set and differs from the shown
     * track. The download items also need downloadEnabled, beyond a bound cache service and a
     * playlist. Here cancel also covers QUEUED files.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if(goToCurrentTrackItem != null)
        {
            if(playlist != null && audioService != null)
            {
                boolean boundPlaylistIsCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(boundPlaylistIsCurrentList && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String currentFile = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean needsDownload = item != null && item.isRemote() && !audioCacheService.isAvailable(currentFile);

            if (downloadItem != null)
            {
                downloadItem.setVisible(needsDownload && canStartDownload(currentFile));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(needsDownload && isQueuedOrDownloading(currentFile));
            }
            if(deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService != null && audioCacheService.isAvailable(getCurrentFileName()));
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
            if(deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks up the time label lazily. The view found here is also the one the blinker and
     * startBlink act on.
     */
    private void setCurrentTime(String position)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
        {
            timeCurrentView.setText(position);
        }
    }

    /**
     * Looks up the total-time label lazily; no label means nothing is written.
     */
    private void setTotalTime(String position)
    {
        if (totalTimeView == null)
        totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
        {
            totalTimeView.setText(position);
        }
    }

    /**
     * Shows the position the cache stores for the URI, with 0 or less shown as 0:00. It does
     * nothing when no cache service is bound, so callers that need a zero call resetProgress
     * first.
     */
    private void restoreProgress(String fileUri)
    {
        if(audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(fileUri);
            if(progress > 0)
            {
                if(getSeekBar() != null)
                {
                   seekBar.setProgress(progress);
                   setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
            else if(getSeekBar() != null)
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Writes free text to the status line, such as buffering, download progress or error messages.
     */
    private void setStatusMessage(String message)
    {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
        {
            statusTextView.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the line; any other status shows its label. status must not be null.
     */
    private void setStatusText(CacheStatus status)
    {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if(statusTextView != null)
        {
            if (status == CacheStatus.STOPPED)
                statusTextView.setText("");
            else if (status == CacheStatus.READY)
                statusTextView.setText("");
            else
            {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Without a bound cache service the status line is left unchanged.
     */
    private void updateStatusFor(String fileUri)
    {
        if(audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(fileUri);
            setStatusText(status);
        }
    }

    /**
     * Looks up the bar lazily and hides it; called on cancel, error, completion and when the shown
     * track is not downloading.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the shown track, or does nothing if there is no playlist or the index is invalid. If
     * the service is bound, it first receives this playlist and player type 2 and is marked
     * active, so the PLAY intent's TRACK_INDEX refers to this list. Each PLAY intent carries the
     * bar position as SEEK_TO, which is also saved to the cache.
     */
    private void playTrack(PlayerType mode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            // Local and asset items go straight to the service.
            if (item.isLocal() || item.isAsset())
            {
                Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                if (audioCacheService != null)
                {
                    audioCacheService.setProgress(item.uri, seekTo);
                }
                setStatusText(CacheStatus.PLAYING);
                startAndBindAudio(playIntent);
            }
            else if (item.type.isLiveStream())
            {
            }
            else if (item.isRemote())
            {
                // Remote items need the cache service; without it only a toast is shown.
                if (audioCacheService != null)
                {
                    // A cached copy is played. The status shows STREAMING only if the service is
                    // already on this file and reports streaming.
                    if (audioCacheService.isAvailable(item.uri))
                    {
                        Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        CacheStatus status = CacheStatus.PLAYING;
                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                        {
                            if (audioService.isStreaming())
                            {
                                status = CacheStatus.STREAMING;
                            }
                        }
                        setStatusText(status);
                        startAndBindAudio(playIntent);
                    }
                    else
                    {
                        if (mode == PlayerType.STREAM)
                        {
                            // Not cached, stream mode: play over the network. The status reads
                            // PLAYING instead of STREAMING if the service already plays this file
                            // from cache.
                            Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            CacheStatus status = CacheStatus.STREAMING;
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
                            {
                                if (audioService.isPlayingFromCache())
                                {
                                    status = CacheStatus.PLAYING;
                                }
                            }
                            setStatusText(status);
                            startAndBindAudio(playIntent);
                        }
                        else if (canStartDownload(item.uri))
                        {
                            // Download mode: the current bar position is saved first, then the
                            // download starts with true as the second argument. A false result or
                            // missing external storage shows a toast. When canStartDownload
                            // refuses because the file is queued, downloading, downloaded or
                            // playing, nothing happens.
                            String fileName = item.uri;
                            if (fileName != null && fileName.length() > 0)
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    audioCacheService.setProgress(item.uri, getSeekProgress());
                                    if (!audioCacheService.download(fileName, true))
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns the cache status for the URI, or defaultStatus when the cache reports NONE or is not
     * bound. For example, a playing file with no cache entry resolves to PLAYING.
     */
    private CacheStatus resolveStatus(String fileUri, CacheStatus defaultStatus)
    {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(fileUri);
        }
        return status != CacheStatus.NONE ? status : defaultStatus;
    }

    /**
     * Bar position, or 0 without a bar. It is used as the start position for every play command.
     */
    private int getSeekProgress()
    {
        int seekTo = 0;
        if (getSeekBar() != null)
        {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Returns NONE when no cache service is bound.
     */
    private CacheStatus getCacheStatus(String fileUri)
    {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null)
        {
            status = audioCacheService.getStatus(fileUri);
        }
        return status;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void setContentView()
    {
        // Layout containing the music_controls stub, header, seek bar, status views and ad
        // container used by the rest of the screen.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner again once the base activity reports a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running instance receives a new launch. The intent is stored, the manager's current
     * playlist is adopted if there is one (otherwise the old one is kept), and TRACK_INDEX is
     * shown when present.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist pl = Podcast12456_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
                playlist = pl;
            }

            int tIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (tIndex != -1)
            {
                showTrack(tIndex);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only the track index is saved; the playlist comes back from the playlist manager or from
        // the service.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Runs for each visible session. It makes sure a playlist and a shown track exist, reloads the
     * play mode, binds both services, registers the receivers and draws the seek bar. onStop tears
     * the bindings and receivers down, so this rebuilds them every time.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The manager's playlist is taken only when none is held, so an instance adopted from the
        // service survives stop and start.
        if (playlist == null)
        {
            playlist = Podcast12456_PlaylistManager.getCurrentPlaylist();
        }

        if(playlist != null)
        {
            // A track already chosen, restored or from an earlier session, takes priority over the
            // launch intent's TRACK_INDEX.
            if(trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(intentTrackIndex != -1)
                    {
                        showTrack(intentTrackIndex);
                    }
                }
            }
        }

        // Load play mode preference
        playerType = PodcastPreferences.getPlayMode(this);

        // bind service
        if (!serviceBound && !serviceBinding)
        {
            // The bind intent carries START and player type 2. serviceBinding prevents a second
            // request while the first is pending.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // bind cache service
        if (!cacheBound && !cacheStarted)
        {
            // The cache service is started as well as bound so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while this activity is bound.
            cacheStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Still bound from before, so only the cache files are selected again, as
            // onServiceConnected would do.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12456_cache.dat");
        }

        if (audioServiceReceiver == null)
        {
            // A null receiver field means it is not registered; each receiver is created and
            // registered once per start and removed in onStop.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(audioCacheServiceReceiver == null)
        {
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
            if(audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // This has an effect only if the service reference is already set; otherwise
        // onServiceConnected calls it again.
        bindSeekBar();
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

    /**
     * Saves the cache state while the service reference is still held, then unbinds both services,
     * unregisters the three receivers, and clears the flags so onStart binds and registers again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        AudioCacheService.requestCacheSave(this, audioCacheService);

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound)
        {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing these cached views makes the lazy getters look them up again after the next
        // start.
        statusTextView = null;

        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
