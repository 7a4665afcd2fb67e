/*
 * Shows one podcast episode taken from a shared playlist and controls its playback and offline
 * download through two bound services. onStart binds an audio playback service and an audio cache
 * service and registers three local broadcast receivers. onStop unbinds and unregisters them
 * again, so the service fields may be null between those calls and almost every method checks for
 * that. The receivers match each broadcast against the URI of the shown track, then update the
 * status line, seek bar, play/pause buttons and menu items. Playback positions are written to the
 * cache service so a track can show where it was left.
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

public class Podcast18281_Episode extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Handles broadcasts from the playback service. A state change is applied to the controls only
     * when it comes from player type 2 and the service's current item is the track shown here. Any
     * other state change resets the controls to the track's stored cache progress with the play
     * button showing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context,Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals( action )) {
                String stateName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.STATE" );
                int playerType = intent.getIntExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0 );
                AudioItem itemFromIntent = (AudioItem) intent.getParcelableExtra( "com.mivorio.dev430593.app476307.extra.CURRENT_ITEM" );
                // All four conditions must hold. For example, if the user is viewing track 3 while
                // track 1 plays, getCurrentIndex() is 1 and trackIndex is 3, so the else branch
                // runs and the view keeps track 3's stored position.
                if( playerType == 2 &&
                    playlist != null && itemFromIntent != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    itemFromIntent.isSameAs( playlist.getCurrentItem() ) ) {
                    // Enum.valueOf throws for a null name or a name that is not a PlaybackState
                    // constant, so the service must always send the STATE extra with a valid name.
                    PlaybackState state = PlaybackState.valueOf( stateName );
                    if( state == PlaybackState.Playing ) {
                        setPlayPauseButtons( true );
                    } else {
                        setPlayPauseButtons( false );
                    }
                    // These branches mirror updatePlaybackState, which does the same mapping from
                    // a polled state; a change to one usually needs the same change in the other.
                    if( state == PlaybackState.Playing ) {
                        updateSeekBar();
                        stopBlinking();
                        // resolveStatus lets a cache status such as DOWNLOADED win over the plain
                        // PLAYING label, so a downloaded track is labelled by its cache state
                        // while it plays.
                        setStatusText( resolveStatus( getCurrentFileUri(),CacheStatus.PLAYING ) );
                    } else if( state == PlaybackState.Paused ) {
                        // While paused, the current-time label blinks through the Blinker; each of
                        // the other states stops the blinking first.
                        startBlinking();
                        setStatusText( CacheStatus.PAUSED );
                    } else if( state == PlaybackState.Stopped ) {
                        // Stopped sets the seek bar and time label back to 0:00 before the status
                        // is resolved.
                        resetProgress();
                        stopBlinking();
                        setStatusText( resolveStatus( getCurrentFileUri(),CacheStatus.STOPPED ) );
                    } else if( state == PlaybackState.Preparing ) {
                        // The buffering text is shown only for a remote item whose file is not yet
                        // in the cache; a local or cached item prepares without a message.
                        stopBlinking();
                        // show buffering while a remote item that is not cached is preparing
                        if( playlist != null ) {
                            AudioItem item = playlist.getItem( trackIndex );
                            if( item != null && item.isRemote() &&
                                ( audioCacheService == null || !audioCacheService.isAvailable( item.uri ) ) ) {
                                setStatusMessage( getString( R.string.buffering ) );
                            }
                        }
                    }
                    // The go-to-current-track menu item is only refreshed on Playing, the state in
                    // which the service's current index is most likely to have moved.
                    if( PlaybackState.valueOf( stateName ) == PlaybackState.Playing ) {
                        updateGoToTrackMenu();
                    }
                } else {
                    // The broadcast concerns another track or another player, so this track is
                    // shown as not playing, with its stored position restored after the reset to
                    // 0.
                    resetProgress();
                    restoreCachedProgress(getCurrentFileUri());
                    setPlayPauseButtons( false );
                    stopBlinking();
                }
            } else if( "com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Position updates are matched by file URI, not by index, so they also apply if
                // the same file sits at another index in the service's playlist.
                String file = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FILE" );
                if( isCurrentFile( file ) ) {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0 );
                    SeekBar seekbar = getSeekBar();
                    if( seekbar != null ) {
                        seekbar.setProgress( seekPosition );
                        setProgressText( TimeFormatter.formatTime( seekPosition ) );
                    }
                    // Storing each reported position in the cache lets restoreCachedProgress and
                    // updateSeekBar show it later when the service is not on this track.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if( "com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                // nothing to update
            } else if( "com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals( action ) ) {
                // The screen follows playback to a new track only when the service plays this
                // playlist; the -1 default differs from any shown index, so showTrack is called
                // and decides whether that index names an item.
                int index = intent.getIntExtra( "com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1 );
                if (index != trackIndex && isPlayingThisPlaylist()) {
                    showTrack(index);
                }
            } else if( "com.mivorio.dev430593.app476307.broadcast.ERROR".equals( action ) ) {
                // Errors are only reported while the playback service is bound.
                if (audioService == null) return;
                setStatusText( CacheStatus.ERROR );
            }
        }
    }
    /**
     * Handles broadcasts from the audio cache service. Except for LOADED, every action carries a
     * URI extra that must be non-empty and equal to the shown track's URI; anything else is
     * dropped. Each handled action refreshes the status text and the visibility of the download,
     * cancel and delete menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename == null) return;
                // Only the two cache files that this screen selects and preloads, in onStart and
                // in the cache connection, cause a menu refresh when they finish loading.
                if (!filename.equals("audio_cache.dat") && !filename.equals("Podcast18281_cache.dat")) return;
                updateMenuItems();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if (fromUri == null || fromUri.length() == 0) return;
                String currentFileUri = getCurrentFileUri();
                if (currentFileUri == null || !fromUri.equals(currentFileUri)) return;
                updateMenuItems();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if (fromUri == null || fromUri.length() == 0) return;
                String currentFileUri = getCurrentFileUri();
                if (currentFileUri == null || !fromUri.equals(currentFileUri)) return;
                // DOWNLOADED and ALREADY_IN_CACHE are treated alike: the progress bar goes away
                // and the menus switch from download to delete.
                hideDownloadProgress();
                updateMenuItems();
                setStatusText(CacheStatus.DOWNLOADED);
                if (audioCacheService != null && playlist != null) {
                    // -1 stands for no bound audio service on this track. In that case only the
                    // status is stored, without a position.
                    int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                    // A real position stores both the current playback position and the DOWNLOADED
                    // status in one call; otherwise only the status is written and the stored
                    // position is left as it was.
                    if (position != -1) {
                        audioCacheService.updateProgress(fromUri,position,CacheStatus.DOWNLOADED);
                    } else {
                        audioCacheService.setStatus(fromUri,CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if (fromUri == null || fromUri.length() == 0) return;
                String currentFileUri = getCurrentFileUri();
                if (currentFileUri == null || !fromUri.equals(currentFileUri)) return;
                // The deletion message is temporary; the runnable below replaces it with the real
                // status after a delay.
                setStatusMessage( context.getString( R.string.status_deleted ) );
                if (handler != null) {
                    // The runnable reads the service fields when it runs, 4500 ms later, not when
                    // it is posted. If onStop has unbound both services by then, no status is set
                    // and updateMenuItems hides the cache menu items.
                    handler.postDelayed( new Runnable() {
                        public void run() {
                            if (audioService != null) {
                                // The playback state wins over the cache status: playing, then
                                // paused, then whatever the cache reports for the shown file.
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(CacheStatus.PAUSED);
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus( getCurrentFileUri()));
                                }
                            } else {
                                if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus( getCurrentFileUri()));
                                }
                            }
                            updateMenuItems();
                        }
                    }, 4500 );
                }
                // The toast is shown at once, independent of the delayed status restore.
                Toast.makeText( Podcast18281_Episode.this,
                    context.getString( R.string.downloaded_file_deleted ),
                    Toast.LENGTH_LONG ).
                  show();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if (fromUri == null || fromUri.length() == 0) return;
                String currentFileUri = getCurrentFileUri();
                if (currentFileUri == null || !fromUri.equals(currentFileUri)) return;
                setStatusText( CacheStatus.CANCELLED );
                updateMenuItems();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if (fromUri == null || fromUri.length() == 0) return;
                String currentFileUri = getCurrentFileUri();
                if (currentFileUri == null || !fromUri.equals(currentFileUri)) return;
                // A non-empty error message from the service is shown through the error_message
                // format string; an empty or missing one falls back to the generic ERROR label.
                String message = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE" );
                if (message != null && message.length() > 0) {
                    setStatusMessage( context.getString( R.string.error_message,message ) );
                } else {
                    setStatusText( CacheStatus.ERROR );
                }
                updateMenuItems();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE identifies the file with the FILE extra rather than FROM_URI, but
                // filters against the shown track in the same way.
                String file = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FILE" );
                if (file == null || file.length() == 0) return;
                String currentFileUri = getCurrentFileUri();
                if (currentFileUri == null || !file.equals(currentFileUri)) return;
                String statusName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.STATUS" );
                if (statusName == null) return;
                // Like PlaybackState.valueOf above, this throws if the service sends a name that
                // is not a CacheStatus constant.
                CacheStatus status = CacheStatus.valueOf(statusName);
                setStatusText( status );
                updateMenuItems();
            }
        }
    }
    /**
     * Handles progress, cancel and error broadcasts from the downloader for the shown track's URI
     * only, driving the status text and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if (fromUri == null || fromUri.length() == 0) return;
                String currentFileUri = getCurrentFileUri();
                if (currentFileUri == null || !fromUri.equals(currentFileUri)) return;
                long progress = intent.getLongExtra( "com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0 );
                long size = intent.getLongExtra( "com.mivorio.dev430593.app476307.extra.TOTAL_BYTES",0 );
                // A positive total gives an "x of y" message and a progress bar. When the total is
                // unknown (0), only the bytes received so far are shown and the bar is left as it
                // was.
                if( size > 0 ) {
                    setStatusMessage( TimeFormatter.formatProgress( context,
                        progress, size,
                        context.getString( R.string.downloading_x_of_y_bytesize ) ) );
                    // Both values pass through the same conversion, so the bar's max and progress
                    // share one scale; once progress reaches the total the bar is hidden, so a
                    // finished download leaves no full bar behind.
                    int progressMax = TimeFormatter.toProgressUnits( progress );
                    int sizeMax = TimeFormatter.toProgressUnits( size );
                    // The bar is looked up lazily and cached, as hideDownloadProgress does.
                    if(downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if(downloadProgress != null) {
                        downloadProgress.setMax( sizeMax );
                        downloadProgress.setProgress( progressMax );
                        downloadProgress.setVisibility( progressMax < sizeMax ? View.VISIBLE : View.GONE );
                    }
                } else {
                    setStatusMessage( TimeFormatter.formatProgress( context,
                        progress,
                        context.getString( R.string.downloading_x_bytesize ) ) );
                }
                updateMenuItems();
            } else if( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if (fromUri == null || fromUri.length() == 0) return;
                String currentFileUri = getCurrentFileUri();
                if (currentFileUri == null || !fromUri.equals(currentFileUri)) return;
                setStatusText( CacheStatus.CANCELLED );
                hideDownloadProgress();
                updateMenuItems();
            } else if( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals( action ) ) {
                String fromUri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if (fromUri == null || fromUri.length() == 0) return;
                String currentFileUri = getCurrentFileUri();
                if (currentFileUri == null || !fromUri.equals(currentFileUri)) return;
                String message = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE" );
                if (message != null && message.length() > 0) {
                    setStatusMessage( context.getString( R.string.error_message,message ) );
                } else {
                    setStatusText( CacheStatus.ERROR );
                }
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }
    /**
     * Starts the shown track in the play mode read from preferences in onStart, then sends a Play
     * analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            Podcast18281_Episode.this.playTrack( playbackType );
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18281");
        }
    }
    /**
     * Pausing is ignored unless the service is on the shown track; pausePlayback checks this.
     */
    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pausePlayback();
        }
    }
    /**
     * -1 means the activity index has not been looked up yet; onCreate resolves it once and
     * showTrack uses it in its analytics event.
     */
    int analyticsId   = -1;
    /**
     * Static, so the value is shared by every instance. While it is false, the download, cancel
     * and delete options items stay hidden and the context menu offers no download entries.
     */
    private static boolean downloadEnabled;
    /**
     * Index of the shown item in playlist, or -1 when none is shown. Only showTrack sets it, after
     * the item lookup succeeds, and onSaveInstanceState keeps it under "Track".
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Default play mode until onStart replaces it with the value from PodcastPreferences.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * serviceBound is true only after onServiceConnected got a non-null service. serviceConnecting
     * covers the gap between bindService and that callback, so onStart and startAudioService do
     * not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceConnecting;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service is started and bound in onStart; onStop clears it so the next
     * onStart binds again.
     */
    private boolean cacheServiceStarted;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private ProgressBar downloadProgress;
    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean statusBlinkVisible;
    /**
     * Views cached by lazy lookups; onStop clears statusText and seekBar so they are looked up
     * again after a restart.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View playPauseButtons;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onCreateOptionsMenu and null until the options menu exists, so every visibility
     * update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created with the activity, so delayed runnables posted to it run on the thread that created
     * the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Colour applied to the play/pause icons and the control labels; applyTintColor replaces it
     * with the toolbar theme's text colour or the swatch's title colour.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Background colour taken from the toolbar swatch and applied to the controls and the episode
     * header.
     */
    private int swatchColor;
    /**
     * Reconciles this screen's playlist with the playback service's playlist once the service
     * connects, then refreshes the seek bar, menus and pause blinking.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder binder) {
            // If the binder's reference yields no service, the connection is ignored and
            // serviceBound stays false.
            audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get();
            if( audioService == null ) return;
            serviceBound = true;
            updateSeekBar();
            if( playlist != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no playlist, so it takes this one under player type 2.
                if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                } else if( playlist.isSamePlaylist( servicePlaylist ) ) {
                    playlist = servicePlaylist;
                } else if( servicePlaylist.state != PlaybackState.Preparing &&
                           servicePlaylist.state != PlaybackState.Playing &&
                           servicePlaylist.state != PlaybackState.Paused ) {
                    // a playlist that is still active in the service is left alone
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                }
                // The goto-current-track item depends on the service's playlist, so the options
                // menu is rebuilt now that the service is known.
                supportInvalidateOptionsMenu();
                // Paused on this very track and item: the time label starts blinking, as a Paused
                // broadcast would have done.
                if( audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == PlaybackState.Paused
                   ) {
                    // must check if items match
                    AudioItem item = playlist.getCurrentItem();
                    if( item != null && item.isSameAs( audioService.getCurrentItem() ) ) {
                        startBlinking();
                    }
                }
            } else {
                // This screen has no playlist of its own, for example after being recreated, so it
                // adopts the service's playlist if player type 2 is playing it and it was set up
                // for this activity class. It then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist != null && servicePlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2 ) {
                    // class name matches
                    String name = Podcast18281_Episode.this.getClass().getName();
                    if( name.equals( servicePlaylist.activityClassName ) ||
                        name.contains( servicePlaylist.classNameFragment ) ) {
                        playlist = servicePlaylist;
                        showTrack( playlist.getCurrentIndex() );
                    }
                }
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Connects to the cache service, selects the shared cache file, preloads this podcast's file,
     * and shows the shown track's cache status, stored progress and menu items.
     */
    private final ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder binder) {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get();
            // Marked bound before the null check, so onStop unbinds even when the reference
            // yielded no service.
            cacheServiceBound = true;
            if (audioCacheService == null) return;
            // The LOADED receiver branch reacts to exactly these two file names once the service
            // finishes loading them.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast18281_cache.dat");
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateStatusFor(item.uri);
                    // Stored progress is restored only when the playback service is not on this
                    // track; otherwise the live position from updateSeekBar is kept.
                    boolean showingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (!showingItem) {
                        restoreCachedProgress(item.uri);
                    }
                }
                updateMenuItems();
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    /**
     * Each time the Blinker runs this, the current-time label toggles between visible and
     * invisible; stopBlinking leaves it visible.
     */
    private final Blinker blinker = new Blinker( new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    } );
    /**
     * Polls the playback position about once a second while playing. The seek bar and time label
     * change only when the service is on the shown track, and the loop ends by not reposting once
     * playback is no longer playing or the views or service are gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if( seekBar == null || audioService == null ) return;
            if( !audioService.isPlaying() && !audioService.isPaused() ) return;
            boolean showingItem = playlist != null &&
                                           playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                           audioService.currentTrackIndex == trackIndex;
            if( showingItem ) {
                int position = audioService.getPosition();
                // A zero or negative position is shown as 0 and 0:00 rather than formatted.
                if( position > 0 ) {
                    seekBar.setProgress( position );
                    setProgressText( TimeFormatter.formatTime( position ) );
                } else {
                    seekBar.setProgress( 0 );
                    setProgressText( "0:00" );
                }
            }
            // In the paused state the position is shown once and not polled again; updateSeekBar
            // starts the loop anew.
            if( audioService.isPlaying() ) {
                seekBar.postDelayed( this, 1000 );
            }
        }
    };
    /**
     * Finds the seek bar on first use and caches it; onStop clears the cache.
     */
    private SeekBar getSeekBar() {
        if( seekBar == null ) {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        return seekBar;
    }
    /**
     * Prefers the cache service's status over the given default. For example, DOWNLOADED from the
     * cache is returned as is; NONE, or no bound cache service, returns defaultStatus.
     */
    private CacheStatus resolveStatus(String fileUri,CacheStatus defaultStatus) {
        CacheStatus status = audioCacheService != null ? audioCacheService.getStatus( fileUri ) : CacheStatus.NONE;
        if (status != CacheStatus.NONE) {
            return status;
        } else {
            return defaultStatus;
        }
    }
    /**
     * A value of -1 derives the colour from the toolbar theme's text colour, keeping the current
     * tintColor if the theme attribute resolves to 0. Any other value is used directly, then
     * applied to two icons and five labels.
     */
    private void applyTintColor(int value) {
        if (value == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute( this,R.attr.toolbar_theme );
            if( toolbarTheme != 0 ) {
                value = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this,toolbarTheme ) );
                tintColor = value;
            }
        } else {
            tintColor = value;
        }
        ImageView control = (ImageView) findViewById( R.id.play );
        if( control != null ) {
            control.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }
        control = (ImageView) findViewById( R.id.pause );
        if( control != null ) {
            control.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }
        TextView label = (TextView) findViewById( R.id.time_current );
        if( label != null ) {
            label.setTextColor( tintColor );
        }
        label = (TextView) findViewById( R.id.status_text );
        if( label != null ) {
            label.setTextColor( tintColor );
        }
        label = (TextView) findViewById( R.id.time_total );
        if( label != null ) {
            label.setTextColor( tintColor );
        }
        label = (TextView) findViewById( R.id.track_text );
        if( label != null ) {
            label.setTextColor( tintColor );
        }
        label = (TextView) findViewById( R.id.date_text );
        if( label != null ) {
            label.setTextColor( tintColor );
        }
    }
    /**
     * startService keeps the playback service running beyond this screen's binding. If not yet
     * bound it binds, and onServiceConnected refreshes the seek bar; if already bound no callback
     * comes, so the seek bar is refreshed here.
     */
    private void startAudioService(Intent audioIntent) {
        startService( audioIntent );
        if( !serviceBound ) {
            serviceConnecting = true;
            bindService( audioIntent,audioServiceConnection,Context.BIND_AUTO_CREATE );
        } else {
            updateSeekBar();
        }
    }
    /**
     * Adds an item only if the menu lacks that id, so repeated calls never create duplicate
     * entries.
     */
    private static void addMenuItem(ContextMenu menu,int itemId,int stringId) {
        if( menu.findItem( itemId ) == null ) {
            menu.add( Menu.NONE,itemId,Menu.NONE,stringId );
        }
    }
    /**
     * STOPPED and READY clear the status line; every other status shows its label.
     */
    private void setStatusText(CacheStatus status) {
        if( statusText == null ) {
            statusText = (TextView) findViewById( R.id.status_text );
        }
        if( statusText != null ) {
            if( status == CacheStatus.STOPPED || status == CacheStatus.READY ) {
                statusText.setText( "" );
            } else {
                statusText.setText( status.getLabel( this ) );
            }
        }
    }
    /**
     * Exactly one of the play and pause buttons is visible, and a click on their container does
     * the opposite of the current state: pause while playing, play otherwise.
     */
    private void setPlayPauseButtons(boolean playing) {
        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( playPauseButtons == null ) {
            playPauseButtons = findViewById( R.id.buttons );
        }
        if( playPauseButtons != null ) {
            playPauseButtons.setOnClickListener( playing ? pauseClickListener : playClickListener );
        }
        if( playButton != null ) {
            playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
        }
        if( pauseButton != null ) {
            pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
        }
    }
    /**
     * False when the cache service is unbound or the file is already queued, downloading,
     * downloaded or playing. Every other status, NONE, ERROR and CANCELLED included, allows a
     * download.
     */
    private boolean isDownloadable(String fileUri) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(fileUri);
        if (status == CacheStatus.QUEUED ||
            status == CacheStatus.DOWNLOADING ||
            status == CacheStatus.DOWNLOADED ||
            status == CacheStatus.PLAYING) {
            return false;
        }
        return true;
    }
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18281_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {return false;}

    /**
     * The control layout is inflated into its stub before the play, pause and container views are
     * looked up, because they live in the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate( savedInstance );
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast18281_activity_title);
        ViewStub controls = (ViewStub) findViewById( R.id.music_controls );
        if( controls != null ) {
            controls.setLayoutResource( R.layout.episode_controls );
            // View.NO_ID lets the inflated layout keep its own root id.
            controls.setInflatedId( View.NO_ID );
            // If inflation yields nothing, the stub is hidden.
            if( controls.inflate() == null ) {
                controls.setVisibility( View.GONE );
            }
        }
        if( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null ) {
            playButton.setOnClickListener( playClickListener );
            registerForContextMenu( playButton );
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener( pauseClickListener );
            registerForContextMenu( pauseButton );
        }
        if( playPauseButtons == null ) {
            playPauseButtons = findViewById( R.id.buttons );
        }
        if( playPauseButtons != null ) {
            registerForContextMenu( playPauseButtons );
        }
        // Resolves the activity index once; a later onCreate on the same instance keeps the stored
        // value.
        if( analyticsId == -1 ) {
            analyticsId = AppUtils.getActivityIndex( this, "com.mivorio.dev430593.app476307.Podcast18281" );
        }
        // Restores the track index saved by onSaveInstanceState; -1 was saved when no track was
        // shown.
        Bundle state = savedInstance;
        if( state != null ) {
            trackIndex = state.getInt( "Track" );
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Reached only when a playlist is already set and no track was restored; the playlist is
        // then reloaded from the manager and the intent's TRACK_INDEX is shown.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra( "TRACK_INDEX",-1 );
                    playlist = Podcast18281_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }
        // Loads the banner here and again in onDelayedAdLoad.
        AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        // Starts with the toolbar theme colour; onToolbarSwatchReady later replaces it with the
        // swatch's title colour.
        applyTintColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Renders one item and makes it the shown track. trackIndex changes only after the lookup
     * succeeds, so an invalid index leaves the previous track on screen. It then refreshes status,
     * timing, menus, playback state and analytics in a fixed order.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String timestamp = "";
        // A parseable date becomes a relative span against the current time at minute resolution
        // with abbreviations; an unparseable one is shown as its raw text, and a missing one hides
        // the date view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                timestamp = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                timestamp = item.date;
            }
        }
        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The index is shown 1-based: index 0 in a playlist of 10 items gives the x_of_y
            // string with 1 and 10.
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(text);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (timestamp != null && timestamp.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(timestamp);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }
        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
        }
        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        // The artist heading, line and text are shown together or hidden together.
        if (artist.length() > 0) {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingText != null) {
                artistHeadingText.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        String fileUri = item.uri;
        updateStatusFor(fileUri);
        // The download bar stays visible only while this file is downloading; any other status, or
        // an unbound cache service, hides it.
        CacheStatus status = getCacheStatus(fileUri);
        if (status != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // Item durations are multiplied by 1000 for the seek bar, so 1800 gives a max of 1800000;
        // a duration of 0 or less leaves the total time and max as they were.
        if (item.duration > 0) {
            String time = TimeFormatter.formatDuration(item.duration);
            setTotalTimeText(time);

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Resetting to 0:00 first means a track with no stored progress does not keep the previous
        // track's position; restoreCachedProgress then overrides it if a stored value exists.
        resetProgress();
        restoreCachedProgress(fileUri);
        updateGoToTrackMenu();
        updateMenuItems();
        updatePlaybackState();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName( Podcast18281_Episode.this, analyticsId) + ")", "Show Track", title);
    }

    /**
     * Does nothing while the cache service is unbound; its connection callback calls this again.
     */
    private void updateStatusFor(String fileUri) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(fileUri);
            setStatusText(status);
        }
    }

    /**
     * Only a positive stored position is shown; zero leaves the seek bar and label as they are.
     */
    private void restoreCachedProgress(String fileUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUri);
            if (progress > 0) {
                SeekBar seekbar = getSeekBar();
                if (seekbar != null) {
                    seekbar.setProgress(progress);
                    setProgressText(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Looks up the total-time label once and caches it.
     */
    private void setTotalTimeText(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * The go-to item is shown only when the service plays this playlist and its current index
     * differs from the shown track. The menu is invalidated only when the visibility really
     * changes.
     */
    private void updateGoToTrackMenu() {
        if (gotoCurrentTrackItem == null) return;
        boolean visible = gotoCurrentTrackItem.isVisible();
        boolean newVisibility = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
        if (visible != newVisibility) {
            gotoCurrentTrackItem.setVisible(newVisibility);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True when the bound service's playlist is the same playlist as the one shown, whatever track
     * it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown index, without consulting the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Keeps references to the cache-related items and the go-to item so other methods can toggle
     * them without a menu argument.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.podcast_episode_options_menu,menu );
        gotoCurrentTrackItem = menu.findItem( R.id.goto_current_track );
        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );
        deleteItem = menu.findItem( R.id.delete );
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            }
            if (shareItem != null) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                shareItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu( menuInflater,menu,true);
    }

    /**
     * Recomputes every item's visibility each time the menu is shown. Download is offered for a
     * remote, not yet cached file in a downloadable state, cancel while queued or downloading, and
     * delete once the file is cached; all three are hidden unless downloads are enabled and the
     * cache service and playlist exist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if( gotoCurrentTrackItem != null ) {
            if( playlist != null && audioService != null ) {
                boolean showItem = playlist.isSamePlaylist( audioService.getPlaylist() );
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(showItem && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(currentFileUri);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(currentFileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUri()));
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
     * True only for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(fileUri);
        if (status == CacheStatus.QUEUED ||
            status == CacheStatus.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * NONE stands in for every status when the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String fileUri) {
        return audioCacheService != null ? audioCacheService.getStatus(fileUri) : CacheStatus.NONE;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued file does not count.
     */
    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(fileUri);
        if (status == CacheStatus.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Null or empty names never match, so a broadcast without a file cannot act on the shown
     * track.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUri());
    }
    /**
     * Uses the service's track index, unlike isCurrentTrack, which uses the playlist's own index.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * The context menu has two shapes. A remote file not yet cached gets download, cancel and
     * stream entries plus pause and stop when playing. Anything else gets play, pause and stop.
     * Rewind is added when the seek bar is past 0, and delete when the file is cached.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu,View v,ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu( menu,v,menuInfo );
        if( menu == null ) return;
        menu.setHeaderTitle( R.string.audio_context_menu_title );
        // Without the cache service or playlist only the header is shown, because every entry
        // depends on the cache status.
        if (audioCacheService == null || playlist == null) return;
        final AudioItem item = playlist.getItem(trackIndex);
        boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(getCurrentFileUri());
        if (!downloadable) {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            if (downloadEnabled) {
                if (isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            String fileUri = getCurrentFileUri();
            boolean streamable = false;
            if (audioCacheService != null) {
                CacheStatus status = audioCacheService.getStatus(fileUri);
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                streamable = status != CacheStatus.STREAMING &&
                             status != CacheStatus.DOWNLOADING &&
                             status != CacheStatus.DOWNLOADED &&
                             status != CacheStatus.PLAYING &&
                             status != CacheStatus.PAUSED;
            }
            if (streamable) {
                addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind depends on the seek bar's current value, which may be stored progress rather than
        // a live position.
        if (seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isAvailable(getCurrentFileUri())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Cases that end with break (download-and-play, stream, play) fall through to the Play
     * analytics event below; the others return at once.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            case MENU_DOWNLOAD_AND_PLAY: {
                if (playlist == null) return true;
                AudioItem listItem = playlist.getItem(trackIndex);
                if (listItem == null) return true;
                // A fresh request code keeps each play PendingIntent distinct, so one created for
                // another track does not replace it.
                int requestCode = RequestCodes.next();
                String title = listItem.title;
                // The PendingIntent plays this track once the download completes.
                PendingIntent intent = Podcast18281.createPlayPendingIntent(Podcast18281_Episode.this,playlist,trackIndex,title,requestCode);
                if (audioCacheService != null) {
                    String currentFileUri = getCurrentFileUri();
                    audioCacheService.startDownload(currentFileUri, false, true, intent);
                } else {
                    // Without a bound cache service the same request goes to the service as a
                    // start intent carrying the URI and autoplay extras.
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",getCurrentFileUri());
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", intent);
                    startService(cacheIntent);
                }
                break;
            }
            case MENU_STREAM: {
                playTrack( PlayerType.STREAM );
                break;
            }
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",getCurrentFileUri());
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY",false);
                    startService( cacheIntent );
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case MENU_PLAY: {
                playTrack(playbackType);
                break;
            }
            case MENU_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP: {
                boolean playing = isPlayingThisPlaylist();
                if (playing) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case MENU_REWIND: {
                if (isPlayingThisPlaylist()) {
                    // Seeks the service to 0 and stores 0 for the playlist's current item; the
                    // seek bar moves only if the service is on the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekbar = getSeekBar();
                    if (seekbar != null) {
                        if (isPlayingCurrentTrack()) {
                            seekbar.setProgress(0);
                            setProgressText("0:00");
                        }
                    }
                }
                return true;
            }
            case MENU_DELETE:
                if (audioCacheService != null) {
                    String currentFileUri = getCurrentFileUri();
                    audioCacheService.deleteDownload(currentFileUri);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",getCurrentFileUri());
                    startService( cacheIntent );
                }
                return true;
            default:
                return super.onContextItemSelected( item );
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast18281");
        return true;
    }
    /**
     * Tries sources in order: a local or asset file plays directly; a live stream or non-remote
     * item does nothing; without a cache service a toast is shown; a cached file plays from the
     * cache; STREAM mode streams it; otherwise the file is downloaded first.
     */
    private void playTrack(PlayerType playerType) {
        if( playlist == null || !playlist.isValidIndex( trackIndex ) ) return;
        // The service gets this playlist before any PLAY intent, so the TRACK_INDEX extra refers
        // to this playlist.
        if( audioService != null ) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;
            audioService.setActive( true );
        }
        AudioItem item = playlist.getItem( trackIndex );
        if( item == null ) return;
        if( item.isLocal() || item.isAsset() ) {
            Intent playIntent = new Intent( "com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
            playIntent.putExtra( "com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex );
            playIntent.putExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2 );
            // Playback resumes from the seek bar's current value, which is also stored in the
            // cache so the same position can be restored later.
            int seekPosition = getSeekPosition();
            playIntent.putExtra( "com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition );
            if( audioCacheService != null ) {
                audioCacheService.setProgress( item.uri, seekPosition );
            }
            setStatusText( CacheStatus.PLAYING );
            startAudioService( playIntent );
            return;
        }
        // From here on the item is remote and not a live stream.
        if( item.type.isLiveStream() || !item.isRemote() ) return;
        if( audioCacheService == null ) {
            Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
            return;
        }
        if( audioCacheService.isAvailable( item.uri ) ) {
            // already cached, play the local copy
            Intent playIntent = new Intent( "com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
            playIntent.putExtra( "com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex );
            playIntent.putExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2 );
            int seekPosition = getSeekPosition();
            playIntent.putExtra( "com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition );
            audioCacheService.setProgress( item.uri, seekPosition );
            // For a cached file the status shows STREAMING only when the service is already
            // streaming this same file; otherwise PLAYING.
            setStatusText( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isStreaming() ?
                           CacheStatus.STREAMING : CacheStatus.PLAYING );
            startAudioService( playIntent );
            return;
        }
        if( playerType == PlayerType.STREAM ) {
            Intent playIntent = new Intent( "com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
            playIntent.putExtra( "com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex );
            playIntent.putExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2 );
            int seekPosition = getSeekPosition();
            playIntent.putExtra( "com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition );
            audioCacheService.setProgress( item.uri, seekPosition );
            // Mirror of the cached case: PLAYING only when the service already plays this file
            // from the cache, otherwise STREAMING.
            setStatusText( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isPlayingFromCache() ?
                           CacheStatus.PLAYING : CacheStatus.STREAMING );
            startAudioService( playIntent );
            return;
        }
        // The download path is taken only when the file is not already queued, downloading,
        // downloaded or playing.
        if( isDownloadable( item.uri ) ) {
            // download first, playback starts from the cache
            String fileUri = item.uri;
            if( fileUri != null && fileUri.length() > 0 ) {
                // The start position is stored before the download, so it is still available after
                // the download completes.
                if( StorageUtils.isExternalStorageAvailable() ) {
                    audioCacheService.setProgress( item.uri, getSeekPosition() );
                    if( !audioCacheService.download( fileUri, true ) ) {
                        Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
                    }
                    return;
                }
                // Reached only when external storage is unavailable; an empty URI ends the method
                // silently.
                Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
            }
        }
    }
    /**
     * Returns 0 when the seek bar is not in the layout.
     */
    private int getSeekPosition() {
        SeekBar seekbar = getSeekBar();
        if( seekbar != null ) {
            return seekbar.getProgress();
        } else {
            return 0;
        }
    }
    /**
     * Context menu item ids. They must differ from each other and from ids added by the
     * superclass, since addMenuItem skips any id already present.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Share and preferences build an intent and break to startActivity at the end; every other
     * handled item returns true straight away.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
                return true;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP",null,getApplicationContext(),AudioService.class);
                    startService( stopIntent );
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",getCurrentFileUri());
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY",false);
                    startService( cacheIntent );
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    String currentFileUri = getCurrentFileUri();
                    audioCacheService.deleteDownload(currentFileUri);
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",getCurrentFileUri());
                    startService( cacheIntent );
                }
                return true;
            // Builds "title (artist, album, date) uri", leaving out missing parts and skipping a
            // date that does not parse. For example, a track with artist and date but no album
            // gives the title, then the artist, a comma and the formatted date in parentheses,
            // then the URI.
            case R.id.share: {
                String link = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String trackTitle = trackItem.title;
                        String trackArtist = trackItem.artist;
                        String trackAlbum = trackItem.album;
                        String trackDate = trackItem.date;
                        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean hasDate = trackDate != null && trackDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = trackTitle + " (";
                            if (hasArtist) {
                                details = details + trackArtist;
                                if (hasAlbum) {
                                    details = details + ", " + trackAlbum;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this,date.getTime(),DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                details = details + trackAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this,date.getTime(),DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(trackDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            // Reached only if at least one of artist, album or date is present, so
                            // a bare title gets no empty parentheses.
                            trackTitle = details + ")";
                        }
                        link = trackTitle + " " + trackItem.uri;
                    }
                    title = link;
                }

                // The text goes through the listening_to format string and is sent as plain text
                // through ACTION_SEND.
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title ) );
                break;
            }

            case R.id.rewind: {
                boolean samePlaylist = isPlayingThisPlaylist();
                if (samePlaylist) {
                    // Same rewind as the context menu: seek to 0 and store 0 for the playlist's
                    // current item.
                    audioService.seekTo(0);
                    // set cache progress
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekbar = getSeekBar();
                    if (seekbar != null) {
                        if (isPlayingCurrentTrack()) {
                            seekbar.setProgress(0);
                            setProgressText("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.preferences:
                intent = new Intent( this, PodcastPreferences.class );
                break;
            default:
                return super.onOptionsItemSelected( item );
        }
        startActivity( intent );
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Runs in this order: get the playlist, show a track, read the play mode, bind the playback
     * service, start and bind the cache service, register the receivers, refresh the seek bar.
     * Each bind and registration is guarded so a restart does not repeat one that is still active.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast18281_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track kept from before is shown again; otherwise the intent's TRACK_INDEX is used,
            // and -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra( "TRACK_INDEX",-1 );
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playbackType = PodcastPreferences.getPlayMode(this);
        // Not bound and not waiting for a bind: bind with a START intent for player type 2,
        // creating the service if needed.
        if( !serviceBound && !serviceConnecting ) {
            serviceConnecting = true;
            Intent startIntent = new Intent( "com.mivorio.dev430593.app476307.audio.action.START", null, this.getApplicationContext(), AudioService.class );
            startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

            bindService( startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",null,this.getApplicationContext(),AudioCacheService.class);
            startService(cacheIntent);
            // startService keeps the cache service alive beyond the binding, and BIND_IMPORTANT
            // raises its priority while this screen is bound.
            bindService(cacheIntent,audioCacheServiceConnection,Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast18281_cache.dat");
        }
        // The receivers are created only when null; onStop sets them back to null, so each start
        // registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction( "com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction( "com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction( "com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction( "com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS" );
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction( "com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction( "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Shows either the live position or the stored one; with the service not yet connected it
        // returns early and onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        // Saves -1 when no track is shown; onCreate reads it back under the same key.
        outState.putInt( "Track", trackIndex );
    }

    /**
     * A toolbar colour of -1 means no swatch colour, so the backgrounds stay unchanged; the title
     * colour is always passed on, and -1 there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if( toolbarColor != -1 ) {
            swatchColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor( swatchColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(swatchColor);
            }
        }
        applyTintColor(titleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent replaces the stored one, reloads the manager's playlist when it has one, and
     * shows its TRACK_INDEX unless that is -1.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if( intent == null ) return;
        setIntent( intent );
        Playlist savedPlaylist = Podcast18281_PlaylistManager.getCurrentPlaylist();
        if( savedPlaylist != null ) {
            playlist = savedPlaylist;
        }
        int index = intent.getIntExtra( "TRACK_INDEX", -1 );
        if (index != -1) {
            showTrack(index);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The cache is saved before the reference is dropped. Unbinding resets the flags and
     * references so the next onStart binds and registers again, and the cached views are cleared
     * so they are looked up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestCacheSave( this, audioCacheService );
        if( serviceBound == true ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }
        if( cacheServiceBound == true ) {
            unbindService( audioCacheServiceConnection );
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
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
        statusText = null;
        seekBar = null;
    }

    /**
     * Shows free text in the status line, unlike setStatusText, which shows a status label.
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
     * Looks up the current-time label once; stopBlinking needs it to be set before it acts.
     */
    private void setProgressText(String text) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }
    }

    /**
     * Only the track the service is playing can be paused. The cache status is set to PAUSED
     * before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        boolean playing = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (!playing) return;
        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFileUri(),CacheStatus.PAUSED );
        }
        Intent pauseIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE",null,getApplicationContext(),AudioService.class);
        startService(pauseIntent);
    }

    /**
     * Returns "" when no item is shown, so the receivers' comparisons with non-empty URIs never
     * match.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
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
     * Incremental form of the visibility rules in onPrepareOptionsMenu. It changes only items
     * whose visibility differs and rebuilds the menu only if something changed. Without a cache
     * service or playlist all three items are hidden.
     */
    private void updateMenuItems() {
        if (audioCacheService == null || playlist == null) {
            boolean update = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
            if (update) {
                supportInvalidateOptionsMenu();
            }
            return;
        }
        boolean update = false;
        String currentFileUri = getCurrentFileUri();
        AudioItem item = playlist.getItem(trackIndex);
        boolean downloadable = item != null && item.isRemote() && !audioCacheService.isAvailable(currentFileUri);
        if (downloadItem != null) {
            boolean visible = downloadItem.isVisible();
            boolean newVisibility = downloadable && isDownloadable(currentFileUri);
            if (visible != newVisibility) {
                downloadItem.setVisible(newVisibility);
                update = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean visible = cancelDownloadItem.isVisible();
            // Here cancel is tied to DOWNLOADING only, while onPrepareOptionsMenu also counts
            // QUEUED.
            boolean newVisibility = downloadable && isDownloading(currentFileUri);
            if (visible != newVisibility) {
                cancelDownloadItem.setVisible( newVisibility );
                update = true;
            }
        }
        if (deleteItem != null) {
            boolean visible = deleteItem.isVisible();
            boolean newVisibility = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileUri());
            if (visible != newVisibility) {
                deleteItem.setVisible( newVisibility );
                update = true;
            }
        }
        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Polls the service for the shown track's state and applies the same mapping as the
     * STATE_CHANGED receiver. It does nothing while the service is unbound; onServiceConnected
     * covers that later.
     */
    private void updatePlaybackState() {
        if( audioService == null ) return;
        if( !isPlayingCurrentTrack() ) {
            // The service is on another track; this one shows as not playing.
            setPlayPauseButtons( false );
            stopBlinking();
            return;
        }
        setPlayPauseButtons( audioService.isPlaying() );
        PlaybackState state = audioService.getState();
        if( state == PlaybackState.Playing ) {
            updateSeekBar();
            stopBlinking();
            setStatusText( resolveStatus( getCurrentFileUri(),CacheStatus.PLAYING ) );
        } else if( state == PlaybackState.Paused ) {
            startBlinking();
            setStatusText( CacheStatus.PAUSED );
        } else if( state == PlaybackState.Stopped ) {
            resetProgress();
            stopBlinking();
            setStatusText( resolveStatus( getCurrentFileUri(),CacheStatus.STOPPED ) );
        } else if( state == PlaybackState.Preparing ) {
            stopBlinking();
            if( playlist != null ) {
                AudioItem item = playlist.getItem( trackIndex );
                if( item != null && item.isRemote() &&
                    ( audioCacheService == null || !audioCacheService.isAvailable( item.uri ) ) ) {
                    setStatusMessage( getString( R.string.buffering ) );
                }
            }
        }
    }

    /**
     * Looks the seek bar up on every call. When the service is prepared on the shown track, it
     * shows the live position and duration and starts the one-second poll if playing. Otherwise it
     * shows the cache's stored position, or 0. Each call installs a new change listener.
     */
    private void updateSeekBar() {
        // update playing time
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( seekBar == null ) return;
        if( audioService == null ) return;
        boolean samePlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
        boolean showingItem = samePlaylist &&
                                       audioService.currentTrackIndex == trackIndex;
        boolean showTiming = audioService.isPrepared() && showingItem;
        if( showTiming ) {
            // The max comes from the service's duration, replacing the item-based max set by
            // showTrack.
            seekBar.setMax( audioService.getDuration() );
            int position = audioService.getPosition();
            if( position > 0 ) {
                seekBar.setProgress( position );
                setProgressText( TimeFormatter.formatTime( position ) );
            } else {
                seekBar.setProgress( 0 );
                setProgressText( "0:00" );
            }
            int duration = audioService.getDuration();
            if( duration > 0 ) {
                setTotalTimeText( TimeFormatter.formatTime( duration ) );
            } else {
                setTotalTimeText( "0:00" );
            }
            if( audioService.isPlaying() ) {
                seekBar.postDelayed( progressUpdater, 1000 );
            }
        } else {
            // Not playing this track: fall back to the stored position, or 0 when the cache
            // service or item is missing.
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                String url = item.uri;
                int progress = audioCacheService.getProgress(url);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setProgressText(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setProgressText("0:00");
                }
            } else {
                seekBar.setProgress( 0 );
            }
        }
        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged( SeekBar seekBar,int progress,boolean fromUser ) {
                // Only user drags are handled, so the setProgress calls made here and by the poll
                // do not seek the service.
                if( !fromUser || audioService == null ) return;
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
                boolean showingItem = samePlaylist &&
                                               audioService.currentTrackIndex == trackIndex;
                // A drag seeks the service only when it is on the shown track; otherwise the
                // position is just stored, and the next play resumes from it through
                // getSeekPosition.
                if( showingItem ) {
                    audioService.seekTo( progress );
                }
                setProgressText( TimeFormatter.formatTime( progress ) );
                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFileUri(), progress);
                }
            }
            public void onStartTrackingTouch( SeekBar seekBar ) {
            }
            public void onStopTrackingTouch( SeekBar seekBar ) {
            }
        } );
        // The buttons show pause only when the service plays the shown track.
        setPlayPauseButtons( audioService.isPlaying() && showingItem );
    }
    /**
     * Starts the blink cycle driven by the blinker runnable.
     */
    private void startBlinking() {
        if( blinker != null ) {
            blinker.start();
        }
    }
    /**
     * Does nothing until the current-time label has been looked up. When it acts, the label is
     * left visible so a stop during the hidden phase cannot leave it blank.
     */
    private void stopBlinking() {
        if( blinker != null && timeCurrentText != null ) {
            blinker.stop();
            timeCurrentText.setVisibility( View.VISIBLE );
        }
    }
    /**
     * Sets the seek bar, if present, and the time label back to 0 and 0:00.
     */
    private void resetProgress() {
        if( getSeekBar() != null ) {
            seekBar.setProgress( 0 );
        }
        setProgressText( "0:00" );
    }
}
