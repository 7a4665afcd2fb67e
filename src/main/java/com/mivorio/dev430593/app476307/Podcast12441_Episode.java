/*
 * Shows one episode of a playlist and controls its playback through a bound audio service and its
 * download state through a bound cache service. onStart binds both services and registers three
 * local broadcast receivers. From then on the service connections and receivers push playback
 * state, seek position, cache status and download progress into the seek bar, time labels, status
 * text, play/pause buttons and menu items. The field trackIndex picks the item that showTrack
 * displays and that getCurrentUri returns, so every URI check in the receivers uses it. The
 * playlist can be shared with the audio service, and onStop unbinds, unregisters and forgets the
 * cached status and seek-bar views, so each start rebinds from scratch.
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

public class Podcast12441_Episode extends MivorioActivity {
    /**
     * Gates the download entries of the context menu and the download, cancel and delete option
     * items in onPrepareOptionsMenu; while it is false those option items are hidden there.
     */
    private static boolean downloadEnabled;

    /**
     * Tap handler used while the track is not playing: it starts playback in playerMode, which
     * onStart reloads from preferences, and logs a play event.
     */
    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playerMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast12441");
        }
    }

    /**
     * Tap handler used while playing; pausePlayback itself returns unless the service is on this
     * playlist and this track.
     */
    class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Keeps the screen in step with the audio service: state changes drive the buttons, blinking
     * and status text, position changes move the seek bar and store the position in the cache, and
     * track changes make the screen follow the service to another track of the same playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int serviceMode = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");

                // The full update runs only when the broadcast comes from player type 2 (the type
                // this screen sets on the service), this playlist is loaded, its current index is
                // the shown track and the broadcast item matches that current item; every other
                // case takes the not-playing branch below.
                if (serviceMode == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs the extra to name a PlaybackState exactly; a missing or
                    // unknown name throws instead of being ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // Only Playing shows the Pause button; Paused, Stopped and Preparing all show
                    // Play.
                    setPlayButtonsVisible(state == AudioService.PlaybackState.Playing);

                    CacheStatus status;

                    // resolveStatus prefers the cache's own status: if the cache records STREAMING
                    // for this URI, STREAMING is shown, and only when it records NONE (or no cache
                    // is bound) does PLAYING appear.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBarState();
                        startBlinking();
                        status = resolveStatus(getCurrentUri(), CacheStatus.PLAYING);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused is the only state here that stops the blinker, so a paused time
                        // stays steady while playing, stopped and preparing all blink.
                        stopBlinking();
                        status = CacheStatus.PAUSED;
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        status = resolveStatus(getCurrentUri(), CacheStatus.STOPPED);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // While preparing, the buffering text appears only for a remote item that
                        // is not cached yet, or when no cache is bound to ask.
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCache == null || !audioCache.isAvailable(item.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                        // Leaving status null keeps showStatus below from overwriting the
                        // buffering message.
                        status = null;
                    } else
                        status = null;

                    if (status != null)
                        showStatus(status);

                    // The go-to-current-track item is only refreshed once the service reports
                    // Playing.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                } else {
                    // A state change for any other player, playlist or track means this track is
                    // not playing: the bar shows its saved position, Play shows, the time blinks.
                    resetSeekBar();
                    // resetSeekBar has just zeroed the bar, so this restores a saved position only
                    // when it is above zero; a saved 0 leaves the display at 0:00.
                    updateProgressFromCache(getCurrentUri());
                    setPlayButtonsVisible(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by URI against the shown track rather than by
                // index, so any item with the same URI updates this screen.
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (isCurrentlyPlaying(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        // getSeekBar on the line before has filled the field, so seekBar is usable
                        // here; positions share the bar's units, which showTrack sets to duration
                        // × 1000 (90 gives a max of 90000).
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    // Saving each position lets updateProgressFromCache restore it when the screen
                    // comes back to this track while the service is elsewhere.
                    if (audioCache != null)
                        audioCache.setProgress(file, seekPosition);
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // The local shadows the field, so the comparison names the field through the outer
                // instance; the screen only follows a track change while the service plays this
                // same playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast12441_Episode.this.trackIndex && isPlayingPlaylist())
                    showTrack(trackIndex);
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Service errors are shown only while the service is bound.
                if (audioService != null)
                    showStatus(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Reacts to the cache service; apart from LOADED, each branch ignores broadcasts whose URI is
     * empty or differs from the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the two cache files this screen selects in the cache connection trigger a
                // menu refresh when loaded.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast12441_cache.dat")))
                    updateCacheMenuItems();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
                    updateCacheMenuItems();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A finished or already-cached download hides the progress bar, recomputes the
                    // menu and shows DOWNLOADED.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    showStatus(CacheStatus.DOWNLOADED);

                    if (audioCache != null && playlist != null) {
                        // -1 marks "no service on this track": the status is recorded without a
                        // position.
                        int seekPosition = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
                        // With a live position the cache stores both DOWNLOADED and that position,
                        // otherwise only the status, which keeps any position saved earlier.
                        if (seekPosition != -1)
                            audioCache.updateProgress(uri, seekPosition, CacheStatus.DOWNLOADED);
                        else
                            audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));

                    // The handler is created with the activity, so the delayed task runs on its
                    // thread.
                    if (handler != null) {
                        // The deleted message stays 4500 ms; then the real status returns: PLAYING
                        // or PAUSED from the service when bound, otherwise what the cache now
                        // records for the URI.
                        long duration = 4500L;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showStatus(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        showStatus(CacheStatus.PAUSED);
                                    else if (audioCache != null)
                                        showStatus(audioCache.getStatus(getCurrentUri()));
                                } else {
                                    if (audioCache != null)
                                        showStatus(audioCache.getStatus(getCurrentUri()));
                                }

                                // The delete has changed what is cached, so download and delete
                                // visibility are recomputed after the delay as well.
                                updateCacheMenuItems();
                            }
                        }, duration);
                    }

                    // The toast appears at once, independent of the delayed status restore.
                    Toast.makeText(Podcast12441_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showStatus(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A non-empty message from the cache is shown inside the error string; an
                    // empty or missing one falls back to the generic ERROR label.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showStatus(CacheStatus.ERROR);
                    // A failed download changes which download, cancel and delete items apply, so
                    // the menu is recomputed.
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String statusText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (statusText != null) {
                        // valueOf throws for a name that is not a CacheStatus constant; a missing
                        // extra is skipped by the null check above.
                        CacheStatus status = CacheStatus.valueOf(statusText);

                        showStatus(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }


    /**
     * Shows download progress for the shown track and clears the progress bar when a download is
     * cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long bytesSoFar = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);

                    // With a known total the text reads "x of y" and the bar fills; with a total
                    // of 0 only the bytes so far are shown and the bar is left as it is.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesSoFar, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        
                        // Both counts go through the same conversion, so progress and max stay
                        // comparable on the bar.
                        int progressValue = TimeFormatter.toProgressUnits(bytesSoFar);
                        int maxValue = TimeFormatter.toProgressUnits(totalBytes);
                                            
                        // The bar is looked up once and kept in the field for later progress
                        // events.
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);
                            // The bar hides itself once progress reaches max, e.g. when the last
                            // chunk makes both values equal.
                            downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesSoFar, context.getString(R.string.downloading_x_bytesize)));
                    // Each progress tick recomputes the menu, so Cancel appears as soon as the
                    // cache reports DOWNLOADING.
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showStatus(CacheStatus.ERROR);

                    // Both the cancel and error paths hide the bar so a stale partial bar is not
                    // left on screen.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * One checker is shared by all instances of this activity for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Visibility the next blinker tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible;
    /**
     * 0xffffffff equals -1 as a Java int, so onCreate always replaces this with the activity index
     * from AppUtils, which showTrack passes to the analytics name lookup.
     */
    int themeColor = 0xffffffff;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCache;
    private Playlist playlist;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Bind requested versus bound: the requested flag stops onStart from binding a second time
     * before the connection callback arrives, and onStop clears both flags.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Same pair of flags for the audio service; startAndBind also sets the requested flag when it
     * has to bind.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    private int swatchColor;
    /**
     * Text and icon tint used by applyToolbarColor, which replaces it with the toolbar theme color
     * or the swatch color it receives.
     */
    private int textColor = -536870913;
    // Set the track index to something invalid
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = false;
    /**
     * Replaced in every onStart by the play mode read from preferences; STREAM makes uncached
     * remote items stream instead of downloading.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    // Toggles the visibility of the current time display
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been looked up do nothing; startBlinking also waits
            // for that view.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks the bar up lazily; onStop clears the field, so after a restart it is found again in
     * the current layout.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache's status for the URI, or the alternate when that status is NONE; with no
     * cache bound the status counts as NONE, so the alternate is returned, e.g. PLAYING.
     */
    private CacheStatus resolveStatus(String uri, CacheStatus alternate) {
        CacheStatus status = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;

        if (status == CacheStatus.NONE)
            status = alternate;
        return status;
    }

    /**
     * A swatch of -1 means no color was given: the text color is then read from the toolbar theme
     * attribute, and if that attribute is 0 textColor keeps its previous value; any other value
     * becomes the text color directly. The color then tints the play and pause icons and the time,
     * status, track and date texts.
     */
    private void applyToolbarColor(int swatch) {
        if (swatch == -1) {
            int tbTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                swatch  = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tbTheme));
                textColor = swatch;
            }
        } else
            textColor = swatch;

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(textColor);

        // This local shadows the field, so the field cache used by showStatus is not filled here.
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(textColor);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(textColor);

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(textColor);

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(textColor);
    }

    /**
     * Once connected, decides whose playlist wins: this screen's, the service's, or neither, and
     * aligns the seek bar, menu and blinking with the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through a reference; if that yields null the
            // connection is ignored and serviceBound stays false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null)
                return;

            serviceBound = true;

            // Runs before the playlist decision, so it compares against the playlist the service
            // had on connect.
            updateSeekBarState();
            if (playlist != null) {
                Playlist mainPlaylist = audioService.getPlaylist();

                // Is there a currently playing playlist?
                if (mainPlaylist == null || mainPlaylist.size() == 0) {
                    // No; play this playlist instead
                    audioService.setPlaylist(playlist);
                    // Sets the same player type 2 that this screen checks in state broadcasts and
                    // sends with every PLAY intent.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(mainPlaylist)) {
                    // Yes, and it's the same playlist; use the service's copy
                    playlist = mainPlaylist;
                }
                else {
                    // Another playlist is loaded: it is replaced only when it is not Preparing,
                    // Playing or Paused, so playback running elsewhere is left alone.
                    PlaybackState state = mainPlaylist.state;
                    if (state != PlaybackState.Preparing &&
                            state != PlaybackState.Playing &&
                            state != PlaybackState.Paused) {
                        // Yes, but it isn't playing; replace it with this one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu so onPrepareOptionsMenu can place the go-to-track item
                // now that the service is known.
                supportInvalidateOptionsMenu();

                // Is the service paused on the visible track?
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null && track.isSameAs(audioService.getCurrentItem())) {
                        // When the service is paused on the shown track, the time is held steady
                        // instead of blinking.
                        stopBlinking();
                    }
                }
            } else {
                // Without a playlist of its own, the screen adopts the service's playlist only if
                // it is non-empty, of player type 2 and made for this activity, matched by full
                // class name or by a fragment of it, and then shows that playlist's current track.
                Playlist mainPlaylist = audioService.getPlaylist();
                if (mainPlaylist != null &&
                        mainPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast12441_Episode.this.getClass().getName();
                    if (activityClassName.equals(mainPlaylist.activityClassName) || activityClassName.contains(mainPlaylist.classNameFragment)) {
                        playlist = mainPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // cacheBound is set even if the reference yields null; every use below checks
            // audioCache itself.
            audioCache = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (audioCache != null) {
                // Selects the shared cache file and preloads this podcast's file; LOADED
                // broadcasts for either file refresh the menu through the cache receiver.
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.preloadFile("Podcast12441_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatus(audioItem.uri);

                        // The saved position is applied only when the service is not on this
                        // track, so a live playback position is not overwritten by an older cached
                        // one.
                        boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!isCurrentTrack) {
                            updateProgressFromCache(audioItem.uri);
                        }
                    }
                    // Menu items are recomputed whenever a playlist is loaded, even if the shown
                    // index has no item, in which case download and delete end up hidden.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * startService runs on every call so the service stays started after this screen unbinds;
     * binding happens only once, and when already bound the seek bar is refreshed instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
            updateSeekBarState();
    }
    
    /**
     * Skips ids already in the menu, so an item that two branches both add appears once.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int titleId) {
        if (menu.findItem(menuItemId) == null)
            menu.add(0, menuItemId, 0, titleId);
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its label, looked up
     * through this activity.
     */
    private void showStatus(CacheStatus status) {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
                statusTextView.setText("");
            else
                statusTextView.setText(status.getLabel(this));
        }
    }

    /**
     * Before anything is sent, the service gets this playlist so TRACK_INDEX resolves against it.
     * Local or asset items play directly. Live streams and items that are not remote do nothing
     * here. Items already in the cache play from it. Others stream in STREAM mode, or else
     * download with autoplay if a download is allowed.
     */
    private void startPlayback(PlayerType type) {
        // With no playlist or an out-of-range index nothing changes, not even the service's
        // playlist.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Constant true: it activates the service and asks the cache to play once a download
        // finishes.
        final boolean autoPlay = true;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(autoPlay);
        }

        Intent intent;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        if (item.isLocal() || item.isAsset()) {
            // Local file; just play it
            intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

            // The seek bar position is both sent as the start point and saved to the cache, e.g. a
            // bar at 45000 sends SEEK_TO 45000 and stores 45000.
            int level = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", level);
            if (audioCache != null)
                audioCache.setProgress(item.uri, level);
            showStatus(CacheStatus.PLAYING);

            startAndBind(intent);
        }
        else if (item.type.isLiveStream() || !item.isRemote())
            return;
        else if (audioCache != null) {
            // Is it already in the cache?
            if (audioCache.isAvailable(item.uri)) {
                // It is available already
                intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                int level = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", level);
                audioCache.setProgress(item.uri, level);

                CacheStatus status;
                // STREAMING is shown only when the service is already on this URI and streaming
                // it; otherwise the cached file is shown as PLAYING.
                if (audioService != null && isCurrentlyPlaying(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    status = CacheStatus.STREAMING;
                }
                else {
                    status = CacheStatus.PLAYING;
                }
                showStatus(status);

                startAndBind(intent);
            } else {
                if (type == PlayerType.STREAM) {
                    // Not downloaded; so stream it instead
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    int level = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", level);
                    audioCache.setProgress(item.uri, level);

                    CacheStatus status;
                    // The reverse of the cached case: PLAYING is shown only when the service is
                    // already on this URI and playing it from the cache.
                    if (audioService != null && isCurrentlyPlaying(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                        status = CacheStatus.PLAYING;
                    }
                    else {
                        status = CacheStatus.STREAMING;
                    }
                    showStatus(status);

                    startAndBind(intent);
                } else if (canDownload(item.uri)) {
                    String uri = item.uri;
                    if (uri != null && uri.length() > 0) {
                        // A download needs external storage; the seek position is stored before
                        // the download is queued.
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCache.setProgress(item.uri, getSeekPosition());

                            // A false result means the cache did not take the download, reported
                            // by a toast.
                            boolean added = audioCache.download(uri, autoPlay);

                            if (!added)
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
        else
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    }

    /**
     * The whole buttons area also gets the matching listener, so a tap anywhere on it pauses while
     * playing and plays otherwise.
     */
    private void setPlayButtonsVisible(boolean bPlaying) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(bPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(bPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(bPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * No bound cache means no download; otherwise QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * block it, while statuses such as NONE, CANCELLED or ERROR allow it.
     */
    private boolean canDownload(String fromUri) {
        if (audioCache == null)
            return false;

        CacheStatus status = audioCache.getStatus(fromUri);

        return status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    /**
     * Returns without touching trackIndex when there is no playlist or no item at the index;
     * otherwise it fills title, track number, date, description and artist, the cache status,
     * duration and saved progress, refreshes both menus and finally syncs with the service.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String dateText = "";

        if (item.date != null && item.date.length() > 0) {
            // A parsed date is shown relative to now at minute resolution with abbreviated units;
            // a date that does not parse is shown as the raw text.
            Date date = DateParser.parse(item.date);
            Date now = new Date();

            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = item.date;
            }
        }

        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        String trackNumberText;
        TextView trackText = (TextView)findViewById(R.id.track_text);

        if (this.trackIndex != -1 && playlist != null) {
            // The index is zero-based, so index 0 of a 12-item playlist passes 1 and 12 to the
            // format string.
            trackNumberText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackNumberText);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);

        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateTextView != null)
                dateTextView.setVisibility(View.GONE);
        }
        
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null)
            descriptionText.setText(description != null ? description : getString(R.string.no_description));

        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

        // With this empty string the else branch runs, hiding the artist heading, line and text.
        String artistTextText = "";
        if (artistTextText != null && artistTextText.length() > 0) {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artistTextText);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        updateStatus(item.uri);

        // Do we currently have a file being downloaded for this item?
        if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
            // No; hide the download progress bar
            hideDownloadProgress();
        }
        // Display the duration
        if (item.duration > 0) {
            // The seek bar max is the duration scaled by 1000; a duration of 0 or less leaves the
            // max and total time unchanged.
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        // Zeroing first and then restoring the cached position means a track with no saved
        // progress shows 0:00 rather than the last track's position.
        resetSeekBar();
        updateProgressFromCache(item.uri);

        updateGotoTrackItem();
        updateCacheMenuItems();
        // Runs after updateStatus, so the service's playback state overrides the cache status
        // shown above.
        syncWithService();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, themeColor) + ")", "Show Track", title);
    }

    /**
     * True whenever the service holds this same playlist, even if it is stopped or on another
     * track.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (audioCache == null)
            return false;

        return audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index, so it works without a bound service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCache == null)
            return false;

        CacheStatus status = audioCache.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service is on this playlist and its track index is the shown one, whether
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty URI never matches, and getCurrentUri returns an empty string when nothing is
     * shown, so no broadcast matches then.
     */
    private boolean isCurrentlyPlaying(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(this.getCurrentUri());
    }

    private CacheStatus getCacheStatus(String uri) {
        return audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
    }

    /**
     * Records PAUSED in the cache before asking the service to pause; the service's state
     * broadcast then updates the buttons and blinking.
     */
    private void pausePlayback() {
        if (audioService == null ||
                playlist == null ||
                !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex))
            return;

        if (audioCache != null)
            audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);

        startService(new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }

    /**
     * Position sent with every PLAY intent; 0 when no seek bar is found.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null ? seekBar.getProgress() : 0);
    }

    private void setStatusMessage(String text) {
        if (statusTextView == null)
            statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setText(text);
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(this.trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    private void updateStatus(String uri) {
        if (audioCache != null)
            showStatus(audioCache.getStatus(uri));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Only a positive saved position moves the bar; 0 or less leaves it where it is.
     */
    private void updateProgressFromCache(String uri) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * The item should show when the service plays this playlist on a different track than the one
     * shown; the menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            // Is the menu item visible and should it be?
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack());
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the title to use for the activity when logging an analytics event.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12441_activity_title);
    }

    /**
     * Returns the "activity type" to use for an activity when logging an analytics event.
     */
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
     * Returns an array of entries for all possible parents this activity can have.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * A swatch of -1 leaves the control and header backgrounds unchanged; the title text color is
     * passed on, and -1 there makes applyToolbarColor read the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(swatchColor);
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private void setTotalTime(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Download shows for a remote, uncached item that canDownload allows; Cancel for such an item
     * while DOWNLOADING; Delete for a remote item already cached. Without a cache or playlist all
     * three hide. The menu is invalidated only when something changed.
     */
    private void updateCacheMenuItems() {
        String uri;
        boolean changed = false;

        if (audioCache != null && playlist != null) {
            uri = getCurrentUri();

            AudioItem audioItem = playlist.getItem(this.trackIndex);
            // "Downloadable" means remote and not yet in the cache; local and asset items never
            // offer download or delete.
            boolean downloadable = audioItem != null && audioItem.isRemote() && !audioCache.isAvailable(uri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && canDownload(uri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloading(uri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && audioCache.isAvailable(getCurrentUri());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Applies the same state rules as the STATE_CHANGED broadcast but reads the state from the
     * bound service, so a track shown by showTrack starts out matching the player.
     */
    private void syncWithService() {
        if (audioService == null)
            return;
        if (!isPlayingCurrentTrack()) {
            // The service is on another track; this one shows as not playing.
            setPlayButtonsVisible(false);
            startBlinking();
            return;
        }

        setPlayButtonsVisible(audioService.isPlaying());

        CacheStatus status;

        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBarState();
            startBlinking();
            status = resolveStatus(getCurrentUri(), CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            status = CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            status = resolveStatus(getCurrentUri(), CacheStatus.STOPPED);
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCache == null || !audioCache.isAvailable(item.uri)))
                    setStatusMessage(getString(R.string.buffering));
            }
            // Returning here keeps the buffering message from being replaced by a status label.
            return;
        }
        else
            return;
        showStatus(status);
    }

    /**
     * Looks the bar up directly rather than through getSeekBar and always sets the time label to
     * 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again. When the service is prepared on this track, max, position and
     * total time come from the service and progressUpdater is scheduled while playing; otherwise
     * the cached position is shown. It then installs the drag listener and sets the play/pause
     * buttons.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                    audioService.currentTrackIndex == trackIndex;

        if (audioService.isPrepared() && isCurrentTrack) {
            seekBar.setMax(audioService.getDuration());

            int playerPosition = audioService.getPosition();
            String timeText;

            if (playerPosition > 0) {
                seekBar.setProgress(playerPosition);
                timeText = TimeFormatter.formatTime(playerPosition);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }

            setCurrentTime(timeText);

            int duration = audioService.getDuration();
            // A duration of 0 or less shows 0:00 as the total.
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

            // Starts the once-a-second refresh; progressUpdater keeps re-posting itself while the
            // service plays.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCache != null && item != null) {
                int progress = audioCache.getProgress(item.uri);
                String timeText;

                if (progress > 0) {
                    seekBar.setProgress(progress);
                    timeText = TimeFormatter.formatTime(progress);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
            } else
                seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act, and only while the service is bound: the service seeks only
                // when it is on this track, but the label and cached position always follow the
                // drag, so the next Play starts where the bar was left.
                if (fromUser) {
                    if (audioService != null) {
                        boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCache != null)
                            audioCache.setProgress(getCurrentUri(), progress);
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

        // Pause is shown only when the service is playing this very track.
        boolean visible = audioService.isPlaying() && isCurrentTrack;
        setPlayButtonsVisible(visible);
    }

    private void stopBlinking() {
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Does nothing until the time view has been looked up, then makes it visible before blinking
     * starts.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Refreshes the bar and time once a second while the service is on this track; the chain ends
     * when playback is no longer playing, and after onStop clears seekBar or audioService the next
     * run returns at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null)
                return;
            if (!audioService.isPlaying() && !audioService.isPaused())
                return;

            boolean isCurrentTrack =  (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex;

            if (isCurrentTrack) {
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(this, 1000);
        }
    };

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }


    /** Called when a context menu item is selected. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids 11 to 19 are those added by onCreateContextMenu.
        Intent intent;
        String uri = getCurrentUri();

        switch (item.getItemId()) {
            case 14: { // Stream
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast12441");

                return true;
            }
            case 12: { // Download
                // Without a bound cache the request is sent to the cache service as a DOWNLOAD
                // intent with autoplay off.
                if (audioCache != null)
                    audioCache.download(uri, false);
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem == null)
                        return true;

                    // A new request code from RequestCodes keeps this pending intent apart from
                    // earlier ones built for other tracks.
                    int requestCode = RequestCodes.next();

                    PendingIntent pendingIntent = Podcast12441.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                    if (audioCache != null)
                        audioCache.startDownload(uri, false, true, pendingIntent);
                    else {
                        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", uri);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }

                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast12441");
                }
                return true;
            }
            case 13: { // Cancel download
                if (audioCache != null)
                    audioCache.cancelDownload(uri);
                return true;
            }
            case 15: { // Play
                startPlayback(playerMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast12441");
                return true;
            }
            case 16: { // Pause
                // Pause is only sent while the service is on this playlist and track.
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;
            }
            case 17: { // Stop
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case 18: { // Rewind
                if (isPlayingPlaylist()) {
                    // Rewind seeks the service's current item, which may not be the shown track;
                    // the cached position of that current item is cleared, and the bar here is
                    // reset only when the service is on the shown track.
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCache.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: { // Delete
                if (audioCache != null)
                    audioCache.deleteDownload(uri);
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", uri);
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the episode controls, hooks up the buttons and their context menus, restores
        // the saved track index and sets the toolbar colors.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12441_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing a button opens the context menu built in onCreateContextMenu.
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
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // themeColor starts at 0xffffffff, which is -1, so this always runs on creation.
        if (themeColor == -1)
            themeColor = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast12441");

        if (savedInstanceState != null) {
            // The index saved under "Track" by onSaveInstanceState; onStart shows it once a
            // playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The extra's local shadows the field; showTrack sets the field only if the index
                // has an item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast12441_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /** Called when the context menu should be populated. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is always set, but items are only added with a bound cache and a playlist.
        // Items that are not downloadable (local, asset or cached) get play, pause and stop;
        // downloadable ones get download, cancel, stream, pause and stop; rewind needs a position
        // above zero and delete needs a cached file.
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache == null || playlist == null)
            return;
            
        AudioItem item = playlist.getItem(trackIndex);
        boolean downloadable = item != null && item.isRemote() && !audioCache.isAvailable(getCurrentUri());
        if (!downloadable) {
            // We can't stream non-downloadable items

            if (audioService == null) {
                // The service isn't running, so run and play
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                // Play the selected item
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                // If the current track is playing, pause it
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                // If playing or paused, stop it
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else {
            // Download entries are offered only while downloadEnabled is set and canDownload
            // allows it.
            if (downloadEnabled) {
                if (canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }
            // Unlike the Cancel option item, this entry is also offered while the download is only
            // queued.
            if (isQueuedOrDownloading(getCurrentUri()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

            // Offer streaming unless it is already streaming, downloading or playing
            String uri = getCurrentUri();
            CacheStatus status = audioCache.getStatus(uri);
            if (status != CacheStatus.STREAMING &&
                    status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED &&
                    status != CacheStatus.PLAYING &&
                    status != CacheStatus.PAUSED)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);

            // If the current track is playing, pause it
            if (isPlayingCurrentTrack() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);

            // If playing or paused, stop it
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }

        // The field may not have been looked up yet; then no rewind entry is added.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            
        if (audioCache.isAvailable(getCurrentUri()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }
    
    /**
     * Keeps references to the go-to, download, cancel and delete items so later visibility updates
     * can change them without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent reuses this screen: the manager's current playlist replaces the one shown when
     * there is one, and a TRACK_INDEX of -1 keeps the track already on screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast12441_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /** Called when a menu item is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Intent intent;

        switch (item.getItemId()) {
            case R.id.rewind: {
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCache != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCache.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isPlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            // Builds "title (artist, album, date) uri" from whatever parts exist; e.g. artist A,
            // no album and a date that parses gives "title (A, date) uri". An unparsed date is
            // left out. With a playlist but no item the shared text is empty; with no playlist it
            // is the activity title.
            case R.id.share: {
                String uri;
                String uriTitle;

                uriTitle = getTitle().toString();
                uri = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.author;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean haveArtist = (artist != null && artist.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean haveDate = (date != null && date.length() > 0);

                        if (haveArtist || haveAlbum || haveDate) {
                            title = title + " (";

                            if (haveArtist) {
                                title = title + artist;
                                if (haveAlbum) {
                                    title = title + ", " + album;
                                }
                                if (haveDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveAlbum) {
                                title = title + album;
                                if (haveDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (haveDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title = title + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = title + ")";
                        }

                        uriTitle = title + " ";
                        uri = uriTitle + audioItem.uri;
                    }
                    // This runs for any loaded playlist, so the share text is the built string, or
                    // empty when no item exists at trackIndex.
                    uriTitle = uri;
                }

                intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, uriTitle));

                startActivity(intent);
                return true;
            }
            case R.id.delete: {
                if (audioCache != null)
                    audioCache.deleteDownload(getCurrentUri());
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentUri());
                return true;
            }
            case R.id.download: {
                if (audioCache != null)
                    audioCache.download(getCurrentUri(), false);
                else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which a toast reports.
                    if (index != -1)
                        showTrack(index);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Go-to-track shows when the service holds this playlist and its current index is set and
     * differs from the shown track. The cache items follow the same rules as updateCacheMenuItems,
     * except that Cancel also covers queued downloads and all three stay hidden unless
     * downloadEnabled is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null)
                gotoTrackItem.setVisible(false);
            else {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isCurrentPlaylist && index != -1 && index != trackIndex);
            }
        }

        if (downloadEnabled && audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(this.trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCache.isAvailable(uri);

            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(uri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.isAvailable(getCurrentUri()));
        }
        else {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saved under "Track" for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist from the manager if none is held, shows the saved or requested track,
     * reloads the play mode, binds the audio service, starts and binds the cache service,
     * registers the three receivers and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            Playlist savedPlaylist = Podcast12441_PlaylistManager.getCurrentPlaylist();

            if (savedPlaylist != null) {
                playlist = savedPlaylist;
            }
        }

        if (playlist != null) {
            // A track already on screen wins over the intent's TRACK_INDEX, so returning to the
            // screen does not jump back to the originally requested track.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }

        }

        playerMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The audio service is only bound here, not started; startAndBind starts it when
            // playback begins.
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent filCacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(filCacheIntent);
            // BIND_IMPORTANT raises the cache service's priority to that of this bound client.
            bindService(filCacheIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else {
            // When the cache is already bound, the same two cache files are selected again.
            if (cacheBound && audioCache != null) {
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.preloadFile("Podcast12441_cache.dat");
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, filter);

        }

        // Binding completes later, so on a fresh start the service is not connected yet and this
        // returns early; the connection callback calls it again once connected.
        updateSeekBarState();
    }

    /**
     * Asks the cache to save, then unbinds both services and unregisters every receiver so no
     * broadcast reaches a stopped screen; resetting both flags of each pair lets the next onStart
     * bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Called before audioCache is cleared below, so the bound cache is still passed.
        AudioCacheService.requestCacheSave(this, audioCache);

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
            audioCache = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so both views are looked up again in the current layout after a restart.
        statusTextView = null;
        seekBar = null;
    }
}
