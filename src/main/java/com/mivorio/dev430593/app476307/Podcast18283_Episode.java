/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: an audio player and a download cache. onStart loads the playlist,
 * shows the track, binds both services and registers three local broadcast receivers. onStop saves
 * the cache, unbinds, unregisters and drops the service references. The receivers and connection
 * callbacks feed play state, position, download progress and cache status into the seek bar,
 * labels and menus. They act only when a broadcast names the shown track's URI. User actions go
 * out as direct service calls when bound, or as start-service intents otherwise.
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
 * A simple podcast episode player
 */
public class Podcast18283_Episode extends MivorioActivity
{
    /**
     * Gates every download entry. When false, onPrepareOptionsMenu hides the download, cancel and
     * delete items, and the context menu skips its download choices. It is static, so all
     * instances of this screen share one value.
     */
    private static boolean downloadEnabled;
    /**
     * Static, so one checker instance serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private AudioService audioService;
    private TextView statusText;
    private Playlist playlist;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The visibility the blinker applies to the current-time label on its next run. It is flipped
     * after each run, so runs alternate between shown and hidden.
     */
    private boolean blinkVisible;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Index into playlist of the shown track. It stays -1 until showTrack accepts an index that
     * has an item. onSaveInstanceState stores it under "Track" and onCreate reads it back after
     * recreation.
     */
    private int trackIndex = -1;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected.
     * serviceBindRequested is set as soon as bindService is called, so the pair tells a live
     * binding from one still pending and prevents a second bind.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Same pairing as the audio flags, for the cache service: bound after its connection callback,
     * requested when bindService is called.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled = true;
    /**
     * Index of this screen used in analytics names. -1 means it has not been looked up; onCreate
     * looks it up once.
     */
    int analyticsIndex = -1;
    private int toolbarColor;
    /**
     * Default play mode; onStart replaces it with the mode stored in PodcastPreferences. It
     * decides whether an uncached remote track streams or downloads first.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the thread that builds the activity. It runs the delayed status restore after a
     * delete broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the icons and texts until applyToolbarColor picks one from the theme or from a
     * palette swatch.
     */
    private int tintColor = 0xdfffffff;


    /**
     * Chooses the tint for the play and pause icons and the time, status, track and date texts,
     * then applies it to whichever of those views the layout has. A color of -1 asks for the text
     * color of the theme named by the toolbar_theme attribute. If that attribute resolves to 0,
     * the previous tintColor stays. onCreate passes -1, and onToolbarSwatchReady later passes the
     * swatch's title color.
     */
    private void applyToolbarColor( int color )
    {
        // -1 means no color was given, so take it from the toolbar theme
        if ( color == -1 )
        {
            final int themeId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
            if ( themeId != 0 )
            {
                tintColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, themeId ) );
            }
        }
        else
        {
            tintColor = color;
        }

        final ImageView playView = (ImageView) findViewById( R.id.play );
        if ( playView != null )
        {
            // SRC_IN keeps the icon's shape and alpha and replaces its colors with the tint.
            playView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView pauseView = (ImageView) findViewById( R.id.pause );
        if ( pauseView != null )
        {
            pauseView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        }

        final TextView timeCurrentView = (TextView) findViewById( R.id.time_current );
        if ( timeCurrentView != null )
        {
            timeCurrentView.setTextColor( tintColor );
        }
        final TextView statusView = (TextView) findViewById( R.id.status_text );
        if ( statusView != null )
        {
            statusView.setTextColor( tintColor );
        }
        final TextView timeTotalView = (TextView) findViewById( R.id.time_total );
        if ( timeTotalView != null )
        {
            timeTotalView.setTextColor( tintColor );
        }

        final TextView trackView = (TextView) findViewById( R.id.track_text );
        if ( trackView != null )
        {
            trackView.setTextColor( tintColor );
        }
        final TextView dateView = (TextView) findViewById( R.id.date_text );
        if ( dateView != null )
        {
            dateView.setTextColor( tintColor );
        }
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Podcast18283_activity_title );
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }


    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_episode_main );
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker shared by all instances, passing this screen and the
        // "material" key.
        return navigationChecker.isReachable( this, "material" );
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray( R.array.activity_000_classes );
    }


    /**
     * Looks the bar up on first use and keeps it. onStop clears the field, so callers test this
     * method's result before using the seekBar field directly.
     */
    private SeekBar getSeekBar()
    {
        if ( seekBar == null )
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        return seekBar;
    }


    /**
     * Shows either play or pause, never both. It also rewires the surrounding buttons area so a
     * tap there does the opposite of the current state: pause while playing, play otherwise. Each
     * view is looked up on first use and kept; a view the layout lacks is skipped.
     */
    private void setPlayingControls( final boolean playing )
    {
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( buttonsView == null )
        {
            buttonsView = findViewById( R.id.buttons );
        }

        if ( buttonsView != null )
        {
            buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener );
        }

        if ( playButton != null )
        {
            playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
        }
        if ( pauseButton != null )
        {
            pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
        }
    }


    /**
     * Starts the blinker, so the current-time label flashes. Callers use this for the paused
     * state. It pairs with startBlink, which stops the blinker.
     */
    private void stopBlink()
    {
        if ( blinker == null )
        {
            return;
        }

        blinker.start();
    }


    /**
     * Stops the blinker and forces the current-time label visible, since a blink may have left it
     * INVISIBLE. Callers use this for playing, stopped, preparing and other-track states. The
     * label guard also covers the stop call, so nothing changes until setCurrentTime has looked
     * the label up.
     */
    private void startBlink()
    {
        if ( blinker == null )
        {
            return;
        }

        if ( currentTimeText != null )
        {
            blinker.stop();
            currentTimeText.setVisibility( View.VISIBLE );
        }
    }


    /**
     * Shows the cache's status for the given URI. With no cache bound, the status text is left as
     * it was.
     */
    private void updateStatus( String fileName )
    {
        if ( audioCacheService != null )
        {
            showStatus( audioCacheService.getStatus( fileName ) );
        }
    }


    private void showStatus( CacheStatus status )
    {
        if ( statusText == null )
        {
            statusText = (TextView) findViewById( R.id.status_text );
        }
        if ( statusText != null )
        {
            // STOPPED and READY clear the text, so an idle track shows no status. Every other
            // status shows its own label, for example PAUSED or DOWNLOADING.
            if ( status != CacheStatus.STOPPED && status != CacheStatus.READY )
            {
                statusText.setText( status.getLabel( this ) );
            }
            else
            {
                statusText.setText( "" );
            }
        }
    }


    /**
     * Returns the cached status of the file, or the given state if the cache has none
     */
    private CacheStatus resolveState( String fileName, CacheStatus fallback )
    {
        CacheStatus cached;
        if ( audioCacheService != null )
        {
            cached = audioCacheService.getStatus( fileName );
        }
        else
        {
            cached = CacheStatus.NONE;
        }
        // NONE means the cache has no entry for the file, such as a stream never downloaded; the
        // caller's PLAYING or STOPPED is then shown. Any other cached status wins. A playing file
        // whose cache entry says DOWNLOADED therefore shows DOWNLOADED.
        if ( cached != CacheStatus.NONE )
        {
            return cached;
        }
        return fallback;
    }


    private void setCurrentTime( String text )
    {
        if ( currentTimeText == null )
        {
            currentTimeText = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeText != null )
        {
            currentTimeText.setText( text );
        }
    }


    private void setTotalTime( String text )
    {
        if ( totalTimeText == null )
        {
            totalTimeText = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeText != null )
        {
            totalTimeText.setText( text );
        }
    }


    /**
     * Handles the audio service's local broadcasts. Position, now-playing text, track and error
     * actions each return early from their own branch, and so does any action not listed. Only
     * STATE_CHANGED reaches the state handling at the bottom.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals( action ) )
            {
                String fileName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FILE" );
                // Ticks for another file are dropped. Otherwise another episode's position would
                // move this screen's bar and overwrite this track's saved progress.
                if ( isCurrentFile( fileName ) )
                {
                    // A missing position extra reads as 0, which moves the bar back to the start.
                    final int currentPosition = intent.getIntExtra( "com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0 );
                    if ( getSeekBar() != null )
                    {
                        seekBar.setProgress( currentPosition );
                        setCurrentTime( TimeFormatter.formatTime( currentPosition ) );
                    }
                    // Saving on every tick lets restoreProgress and the cache branch of
                    // updateSeekBar put the bar back at this point later.
                    if ( audioCacheService != null )
                    {
                        // Save progress
                        audioCacheService.setProgress( fileName, currentPosition );
                    }
                }
                return;
            }
            else if ( "com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // The now-playing text is not shown on this screen, so the broadcast is ignored.
                return;
            }
            else if ( "com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals( action ) )
            {

                // Check if the track title on the screen needs to be updated.
                // --------------------------------------------------------------------------
                int playlistIndex = intent.getIntExtra( "com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1 );
                // The screen follows the service to a new index only when the service plays this
                // screen's playlist and the index differs from the one shown.
                if ( playlistIndex != trackIndex && isPlaylistActive() )
                {
                    showTrack( playlistIndex );
                }

                return;
            }
            else if ( "com.mivorio.dev430593.app476307.broadcast.ERROR".equals( action ) )
            {
                // An error is shown only while the audio service is bound.
                if ( audioService == null )
                {
                    return;
                }

                showStatus( CacheStatus.ERROR );
                return;
            }
            else if ( !"com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals( action ) )
            {
                return;
            }

            final String stateName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.STATE" );
            // A missing player type reads as 0. That never equals 2, so the screen falls into the
            // not-playing reset below.
            final int playerType = intent.getIntExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0 );
            final AudioItem current = (AudioItem) intent.getParcelableExtra( "com.mivorio.dev430593.app476307.extra.CURRENT_ITEM" );

            // Check if we're playing a different track
            // --------------------------------------------------------------------------
            if ( playerType != 2 || playlist == null || current == null || playlist.getCurrentIndex() != trackIndex
                    || !current.isSameAs( playlist.getCurrentItem() ) )
            {
                resetSeekBar();
                restoreProgress( getCurrentFileUrl() );
                setPlayingControls( false );
                startBlink();
            }
            else
            {
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the state extra is missing.
                final PlaybackState state = PlaybackState.valueOf( stateName );

                setPlayingControls( state == PlaybackState.Playing );

                if ( state == PlaybackState.Playing )
                {
                    updateSeekBar();
                    startBlink();
                    showStatus( resolveState( getCurrentFileUrl(), CacheStatus.PLAYING ) );
                }
                else if ( state == PlaybackState.Paused )
                {
                    stopBlink();
                    showStatus( CacheStatus.PAUSED );
                }
                else if ( state == PlaybackState.Stopped )
                {
                    resetSeekBar();
                    startBlink();
                    showStatus( resolveState( getCurrentFileUrl(), CacheStatus.STOPPED ) );
                }
                else if ( state == PlaybackState.Preparing )
                {
                    startBlink();

                    if ( playlist != null )
                    {
                        AudioItem item = playlist.getItem( trackIndex );
                        if ( item != null )
                        {
                            // If we're starting a streaming track, let the user know
                            // we're starting to buffer
                            if ( item.isRemote() && ( audioCacheService == null || !audioCacheService.isAvailable( item.uri ) ) )
                            {
                                setStatusMessage( getString( R.string.buffering ) );
                            }
                        }
                    }
                }

                // Re-evaluated on Playing, so the menu offers a jump once the service moves to a
                // track other than the one shown.
                if ( state == PlaybackState.Playing )
                {
                    updateGotoItem();
                }
            }
        }
    }


    /**
     * Shows the go-to item only when the service plays this screen's playlist and that playlist's
     * current index is not the shown track. The menu is invalidated only on a real change, which
     * avoids a rebuild on every state broadcast. This does nothing until onCreateOptionsMenu has
     * stored gotoItem.
     */
    private void updateGotoItem()
    {
        if ( gotoItem == null )
        {
            return;
        }

        final boolean wasVisible = gotoItem.isVisible();
        final boolean visible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
        if ( wasVisible != visible )
        {
            gotoItem.setVisible( visible );
            supportInvalidateOptionsMenu();
        }
    }


    private boolean isPlaylistActive()
    {
        // True when a service is bound and isSamePlaylist reports its playlist as this screen's
        // one.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }


    private boolean isCurrentTrack()
    {
        // This compares the playlist's own current index, not the service's currentTrackIndex,
        // with the shown track.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }


    private void setStatusMessage( String message )
    {
        if ( statusText == null )
        {
            statusText = (TextView) findViewById( R.id.status_text );
        }
        if ( statusText != null )
        {
            statusText.setText( message );
        }
    }


    /**
     * Reads the current state straight from the bound service instead of waiting for a broadcast.
     * showTrack calls it so a newly shown track reflects what the service is doing. The branches
     * mirror the STATE_CHANGED handling in AudioServiceReceiver, so a change to one belongs in the
     * other.
     */
    private void syncWithService()
    {
        if ( audioService == null )
        {
            return;
        }
        if ( !isPlayingCurrentTrack() )
        {
            // The service is on another track; this one shows as not playing.
            setPlayingControls( false );
            startBlink();
            return;
        }

        setPlayingControls( audioService.isPlaying() );

        PlaybackState state = audioService.getState();
        if ( state == PlaybackState.Playing )
        {
            updateSeekBar();
            startBlink();
            showStatus( resolveState( getCurrentFileUrl(), CacheStatus.PLAYING ) );
        }
        else if ( state == PlaybackState.Paused )
        {
            stopBlink();
            showStatus( CacheStatus.PAUSED );
        }
        else if ( state == PlaybackState.Stopped )
        {
            resetSeekBar();
            startBlink();
            showStatus( resolveState( getCurrentFileUrl(), CacheStatus.STOPPED ) );
        }
        else if ( state == PlaybackState.Preparing )
        {
            startBlink();

            if ( playlist != null )
            {
                AudioItem item = playlist.getItem( trackIndex );
                if ( item != null )
                {
                    // If we're starting a streaming track, let the user know
                    // we're starting to buffer
                    if ( item.isRemote() && ( audioCacheService == null || !audioCacheService.isAvailable( item.uri ) ) )
                    {
                        setStatusMessage( getString( R.string.buffering ) );
                    }
                }
            }
        }
    }


    /**
     * Moves the bar to 0 and the time label to 0:00 without touching the progress saved in the
     * cache. showTrack follows it with restoreProgress to put a saved position back.
     */
    private void resetSeekBar()
    {
        if ( seekBar == null )
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if ( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    }


    /**
     * Refreshes the bar from the service when the service has this exact track prepared, and
     * otherwise from the cache's saved position. It then installs the drag listener and sets the
     * play or pause controls. The view is looked up on every call because onStop clears the cached
     * field.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar == null )
        {
            return;
        }

        // Without a service this pass sets no listener and no controls. onServiceConnected calls
        // this method again once the service is bound.
        if ( audioService == null )
        {
            return;
        }

        boolean playlistMatches = playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
        // Service values are used only if its player is prepared and its playlist and index match
        // this screen; otherwise its position belongs to another track.
        if ( audioService.isPrepared() && playlistMatches && audioService.currentTrackIndex == trackIndex )
        {
            // The maximum comes from the service's duration here, replacing the duration times
            // 1000 that showTrack set from the item.
            seekBar.setMax( audioService.getDuration() );
            int currentPosition = audioService.getPosition();
            if ( currentPosition > 0 )
            {
                seekBar.setProgress( currentPosition );
                setCurrentTime( TimeFormatter.formatTime( currentPosition ) );
            }
            else
            {
                seekBar.setProgress( 0 );
                setCurrentTime( "0:00" );
            }

            int duration = audioService.getDuration();
            String totalTime = "0:00";
            // A duration of 0 or less shows 0:00 instead of a formatted time.
            if ( duration > 0 )
            {
                totalTime = TimeFormatter.formatTime( duration );
            }
            setTotalTime( totalTime );

            // progressUpdater reposts itself every 1000 ms while the service plays; this post
            // starts that chain.
            if ( audioService.isPlaying() )
            {
                seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
        else
        {
            AudioItem item = null;
            if ( playlist != null )
            {
                item = playlist.getItem( trackIndex );
            }

            if ( audioCacheService != null && item != null )
            {
                // The saved position puts the bar where the next start will seek, because
                // startPlayback reads the bar through getSeekPosition. A value of 0 or less shows
                // the start.
                int position = audioCacheService.getProgress( item.uri );
                if ( position > 0 )
                {
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.formatTime( position ) );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }
            }
            else
            {
                // With no cache or no item only the bar is reset; the time label keeps its last
                // text.
                seekBar.setProgress( 0 );
            }
        }

        seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
            {
                // Ticks and other setProgress calls also reach this listener; the fromUser check
                // lets only real drags act.
                if ( fromUser && audioService != null )
                {
                    // The service seeks only if it is on this track. Otherwise the new position is
                    // just saved and shown, and the next startPlayback sends it as SEEK_TO.
                    if ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == trackIndex )
                    {
                        audioService.seekTo( progress );
                    }
                    setCurrentTime( TimeFormatter.formatTime( progress ) );
                    if ( audioCacheService != null )
                    {
                        // Save progress
                        audioCacheService.setProgress( getCurrentFileUrl(), progress );
                    }
                }
            }


            @Override
            public void onStartTrackingTouch( SeekBar seekBar )
            {
            }


            @Override
            public void onStopTrackingTouch( SeekBar seekBar )
            {
            }
        } );

        // Set control state
        // ----------------------------------------------------
        boolean playing = audioService.isPlaying() && playlistMatches && audioService.currentTrackIndex == trackIndex;
        setPlayingControls( playing );
    }


    @Override
    public void onBackPressed()
    {
        // Finishes this screen before the default back handling runs.
        finish();
        super.onBackPressed();
    }


    /**
     * Adds the item only if its id is not in the menu yet, so calling the builder again leaves no
     * duplicates. Ids 11 to 19 are the ones onContextItemSelected handles.
     */
    private static void addMenuItem( ContextMenu menu, int itemId, int titleId )
    {
        if ( menu.findItem( itemId ) == null )
        {
            menu.add( 0, itemId, 0, titleId );
        }
    }


    /**
     * Builds the long-press menu for the play, pause and buttons views from cache and service
     * state. With no cache bound or no playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, view, menuInfo );
        if ( menu == null )
        {
            return;
        }

        menu.setHeaderTitle( R.string.audio_context_menu_title );
        if ( audioCacheService != null && playlist != null )
        {
            AudioItem item = playlist.getItem( trackIndex );
            // A remote track with no cached copy gets download, cancel, stream and transport
            // choices. A local or cached track gets play, pause and stop instead.
            if ( item != null && item.isRemote() && !audioCacheService.isAvailable( getCurrentFileUrl() ) )
            {
                if ( downloadEnabled && isDownloadable( getCurrentFileUrl() ) )
                {
                    addMenuItem( menu, 11, R.string.audio_context_menu_download_and_play );
                    addMenuItem( menu, 12, R.string.audio_context_menu_download );
                }
                if ( isQueuedOrDownloading( getCurrentFileUrl() ) )
                {
                    addMenuItem( menu, 13, R.string.audio_context_menu_cancel_download );
                }

                // Streaming is only offered while the file isn't already in use or downloaded
                String fileUrl = getCurrentFileUrl();
                boolean canStream = false;
                if ( audioCacheService != null )
                {
                    CacheStatus status = audioCacheService.getStatus( fileUrl );
                    canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
                            && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
                            && status != CacheStatus.PAUSED;
                }
                if ( canStream )
                {
                    addMenuItem( menu, 14, R.string.audio_context_menu_stream );
                }
                // This branch never adds play (15), so an uncached remote track can only be
                // started through stream (14) when that is offered.
                if ( isPlayingCurrentTrack() && audioService.isPlaying() )
                {
                    addMenuItem( menu, 16, R.string.audio_context_menu_pause );
                }
                if ( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) )
                {
                    addMenuItem( menu, 17, R.string.audio_context_menu_stop );
                }
            }
            else if ( audioService == null )
            {
                // This branch runs only while audioService is null. isPlayingCurrentTrack is then
                // false, so the test passes on its first half, play is added, and the null service
                // is never called.
                if ( !isPlayingCurrentTrack() || !audioService.isPlaying() )
                {
                    addMenuItem( menu, 15, R.string.audio_context_menu_play );
                }
            }
            else
            {
                if ( !isPlayingCurrentTrack() || !audioService.isPlaying() )
                {
                    addMenuItem( menu, 15, R.string.audio_context_menu_play );
                }
                if ( isPlayingCurrentTrack() && audioService.isPlaying() )
                {
                    addMenuItem( menu, 16, R.string.audio_context_menu_pause );
                }
                if ( isPlayingCurrentTrack() && ( audioService.isPlaying() || audioService.isPaused() ) )
                {
                    addMenuItem( menu, 17, R.string.audio_context_menu_stop );
                }
            }

            // Rewind needs the bar past 0. The field is null after onStop until a lookup fills it
            // again, and then rewind is not offered.
            if ( seekBar != null && seekBar.getProgress() > 0 )
            {
                addMenuItem( menu, 18, R.string.audio_context_menu_rewind );
            }
            // Delete is offered whenever a cached copy exists, whichever branch ran above.
            if ( audioCacheService.isAvailable( getCurrentFileUrl() ) )
            {
                addMenuItem( menu, 19, R.string.audio_context_menu_delete );
            }
        }
    }


    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        Intent intent;

        // Carries out ids 11 to 19 from onCreateContextMenu. Every handled case returns true and
        // an unknown id goes to the base class.
        switch ( item.getItemId() )
        {
            case 18: // Rewind
                // Rewind acts only when the service holds this playlist. The saved progress is
                // reset for the playlist's current item, and the bar is reset only if the service
                // is on the shown track.
                if ( isPlaylistActive() )
                {
                    audioService.seekTo( 0 );

                    if ( audioCacheService != null && playlist != null )
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if ( current != null )
                        {
                            audioCacheService.setProgress( current.uri, 0 );
                        }
                    }

                    if ( getSeekBar() != null && isPlayingCurrentTrack() )
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }
                break;

            case 17: // Stop
                if ( isPlaylistActive() )
                {
                    intent = new Intent( "com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                    startService( intent );
                }
                break;

            case 16: // Pause
                if ( isPlayingCurrentTrack() )
                {
                    pausePlayback();
                }
                break;

            // Play uses the play mode read from preferences. Stream forces STREAM, which makes
            // startPlayback stream an uncached remote track instead of downloading it first.
            case 15: // Play
            case 14: // Stream
                PlayerType hint = playerType;
                if ( item.getItemId() == 14 )
                {
                    hint = PlayerType.STREAM;
                }

                startPlayback( hint );

                getActivityTitleForAnalytics();
                Analytics.trackEvent( "Podcast Episode", "Play", "Podcast18283" );
                break;

            case 13: // Cancel download
                if ( audioCacheService != null )
                {
                    audioCacheService.cancelDownload( getCurrentFileUrl() );
                }
                break;

            case 12: // Download
                // With the cache bound the download starts by a direct call; otherwise a DOWNLOAD
                // intent carrying the URI and AUTOPLAY false starts the cache service with the
                // same request.
                if ( audioCacheService != null )
                {
                    audioCacheService.download( getCurrentFileUrl(), false );
                }
                else
                {
                    intent = new Intent( "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl() );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.AUTOPLAY", false );
                    startService( intent );
                }
                break;

            case 11: // Download and autoplay
                if ( playlist != null )
                {
                    AudioItem current = playlist.getItem( trackIndex );
                    if ( current != null )
                    {
                        // A fresh request code from RequestCodes keeps this PendingIntent from
                        // matching and replacing another pending intent that differs only in
                        // extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast18283.buildPlayPendingIntent( this, playlist, trackIndex,
                                current.title, requestCode );
                        // The direct call and the fallback intent carry the same URI and pending
                        // intent; the intent marks AUTOPLAY true.
                        if ( audioCacheService != null )
                        {
                            audioCacheService.startDownload( getCurrentFileUrl(), false, true, pendingIntent );
                        }
                        else
                        {
                            intent = new Intent( "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl() );
                            intent.putExtra( "com.mivorio.dev430593.app476307.extra.AUTOPLAY", true );
                            intent.putExtra( "com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent );
                            startService( intent );
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent( "Podcast Episode", "Play", "Podcast18283" );
                    }
                }
                break;

            case 19: // Delete
                if ( audioCacheService != null )
                {
                    // Same pattern as download: direct call when bound, otherwise a DELETE intent
                    // with the URI.
                    audioCacheService.deleteDownload( getCurrentFileUrl() );
                }
                else
                {
                    intent = new Intent( "com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl() );
                    startService( intent );
                }
                break;

            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }


    /**
     * Pauses only when the service is on this screen's playlist and track. The cache entry is
     * marked PAUSED first; the pause itself reaches the service through a PAUSE intent.
     */
    private void pausePlayback()
    {
        if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() )
                && audioService.currentTrackIndex == trackIndex )
        {
            // Mark the file as paused in the cache
            if ( audioCacheService != null )
            {
                audioCacheService.setStatus( getCurrentFileUrl(), CacheStatus.PAUSED );
            }

            Intent intent = new Intent( "com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class );
            startService( intent );
        }
    }


    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            pausePlayback();
        }
    }


    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts playback in the current play mode and records a Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            startPlayback( playerType );

            getActivityTitleForAnalytics();
            Analytics.trackEvent( "Podcast Episode", "Play", "Podcast18283" );
        }
    }


    /**
     * One shared instance, also attached to the buttons area by setPlayingControls while paused or
     * stopped.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Compares the service's own currentTrackIndex with the shown track. It does not look at play
     * state, so it is also true while the service is paused or stopped on this track.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() )
                && audioService.currentTrackIndex == trackIndex;
    }


    /**
     * Chooses how to play the shown track. Local and asset items play at once. A remote item that
     * is not a live stream plays from the cache if a copy exists, streams if the hint is STREAM,
     * and otherwise starts a download. A live remote stream matches no branch, so nothing starts.
     */
    private void startPlayback( PlayerType playerType )
    {
        if ( playlist == null || !playlist.isValidIndex( trackIndex ) )
        {
            return;
        }

        // Before any intent is built, the service gets this playlist and player type 2 and is made
        // active, so the TRACK_INDEX extra below refers to this playlist.
        if ( audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 2;

            audioService.setActive( true );
        }


        AudioItem item = playlist.getItem( trackIndex );
        if ( item == null )
        {
            return;
        }

        if ( item.isLocal() || item.isAsset() )
        {
            Intent intent = new Intent( "com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
            intent.putExtra( "com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex );
            intent.putExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2 );
            // Example: with the bar at 30000 the service is told to seek to 30000, and 30000
            // becomes the saved progress for the item.
            int position = getSeekPosition();
            intent.putExtra( "com.mivorio.dev430593.app476307.extra.SEEK_TO", position );
            // Save the seek position
            if ( audioCacheService != null )
            {
                audioCacheService.setProgress( item.uri, position );
            }
            showStatus( CacheStatus.PLAYING );
            startAudioService( intent );
        }
        else if ( !item.type.isLiveStream() && item.isRemote() )
        {
            // Check if the episode is downloaded
            if ( audioCacheService == null )
            {
                Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
            }
            else
            {
                if ( audioCacheService.isAvailable( item.uri ) )
                {
                    Intent intent = new Intent( "com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2 );
                    int position = getSeekPosition();
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.SEEK_TO", position );
                    // Save the seek position
                    audioCacheService.setProgress( item.uri, position );
                    // STREAMING is shown only if the service is already streaming this same file;
                    // otherwise PLAYING.
                    showStatus( audioService != null && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING );
                    startAudioService( intent );
                }
                else if ( playerType == PlayerType.STREAM )
                {
                    Intent intent = new Intent( "com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2 );
                    int position = getSeekPosition();
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.SEEK_TO", position );
                    // Save the seek position
                    audioCacheService.setProgress( item.uri, position );
                    // PLAYING is shown only if the service already plays this file from the cache;
                    // every other case shows STREAMING.
                    showStatus( audioService == null || !isCurrentFile( audioService.getCurrentItem().uri ) || !audioService.isPlayingFromCache() ? CacheStatus.STREAMING : CacheStatus.PLAYING );
                    startAudioService( intent );
                }
                else
                {
                    if ( isDownloadable( item.uri ) )
                    {
                        String fileName = item.uri;
                        // An empty or null URI stops here before any storage check or download.
                        if ( fileName == null || fileName.length() == 0 )
                        {
                            return;
                        }

                        if ( !StorageUtils.isExternalStorageAvailable() )
                        {
                            Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG )
                                    .show();
                            return;
                        }

                        // The bar position is saved before the download starts.
                        audioCacheService.setProgress( item.uri, getSeekPosition() );

                        // A false result means the cache did not start the download, and a toast
                        // reports it.
                        if ( !audioCacheService.download( fileName, true ) )
                        {
                            Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
            }
        }
    }


    /**
     * Sends the intent, then binds with it if no binding is live. When already bound it refreshes
     * the bar directly, since no new onServiceConnected will call updateSeekBar.
     */
    private void startAudioService( Intent intent )
    {
        startService( intent );

        if ( !serviceBound )
        {
            serviceBindRequested = true;
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        else
        {
            updateSeekBar();
        }
    }


    private int getSeekPosition()
    {
        // Returns 0 when the bar cannot be found, so playback then starts from the beginning.
        return getSeekBar() == null ? 0 : seekBar.getProgress();
    }


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The manager is kept for onStart and onStop, which register and unregister the receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Podcast18283_activity_title );

        // Inflate the episode controls
        // --------------------------------------------------------------------------------
        final ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.episode_controls );
            // NO_ID makes the inflated layout keep its own root id instead of taking the stub's
            // id.
            stub.setInflatedId( View.NO_ID );
            // A null inflate result hides the stub so nothing empty takes space.
            if ( stub.inflate() == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Hook up click listeners
        // ---------------------------------------------------------------------------------
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( playClickListener );
            // Registering each view makes a long press open the menu built in onCreateContextMenu.
            registerForContextMenu( playButton );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( pauseClickListener );
            registerForContextMenu( pauseButton );
        }
        if ( buttonsView == null )
        {
            buttonsView = findViewById( R.id.buttons );
        }
        if ( buttonsView != null )
        {
            registerForContextMenu( buttonsView );
        }

        if ( analyticsIndex == -1 )
        {
            analyticsIndex = AppUtils.getActivityIndex( this, "com.mivorio.dev430593.app476307.Podcast18283" );
        }

        // Restores the index saved by onSaveInstanceState. onStart shows that index once the
        // playlist is loaded.
        if ( savedInstanceState != null )
        {
            trackIndex = savedInstanceState.getInt( "Track" );
            if ( playlist != null && trackIndex != -1 )
            {
                showTrack( trackIndex );
            }
        }

        // When a playlist is present and no index was restored, the current playlist is fetched
        // again and the intent's TRACK_INDEX picks the track.
        if ( playlist != null && trackIndex == -1 )
        {
            Intent intent = getIntent();
            if ( intent != null )
            {
                int index = intent.getIntExtra( "TRACK_INDEX", -1 );
                playlist = Podcast18283_PlaylistManager.getCurrentPlaylist();
                showTrack( index );
            }
        }

        // Set up advertising
        // ----------------------------------------------------------------------
        AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a title
        // color.
        applyToolbarColor( -1 );
    }


    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }


    /**
     * Called when the controlling activity is paused or stopped, but may still be visible (i.e. another transparent
     * activity is in front). The intent of this callback is for the activity to release exclusive resources (including
     * CPU-consuming resources, sensor listeners, etc.) that it does not need while not interacting with the user. Check
     * onStop() for releasing resources that may impact the user experience more significantly.
     */
    @Override
    public void onPause()
    {

        super.onPause();
    }


    /**
     * Called when the controlling activity is no longer visible to the user, typically because it is stopping or
     * another activity has come in front and needs as much memory as possible. The intent of this callback is to give
     * you a chance to unregister observers and other listeners so that their lifecycle does not outlive the activity's.
     * If your activity is visible but simply not interacting with the user, this callback will not be called.
     */
    @Override
    public void onStop()
    {
        // Releases what onStart acquired: saves the cache, unbinds both services, unregisters the
        // three receivers and drops the cached views. Resetting the requested flags and nulling
        // the receivers lets the next onStart bind and register afresh.
        super.onStop();

        // Runs before the unbind, so the bound cache, when there is one, is still passed in.
        AudioCacheService.requestCacheSave( this, audioCacheService );

        if ( serviceBound )
        {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBindRequested = false;
            // onServiceDisconnected is not called for a normal unbind, so the reference is cleared
            // here. Every later check then treats the service as gone until the next connection.
            audioService = null;
        }

        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( downloadReceiver != null )
        {
            broadcastManager.unregisterReceiver( downloadReceiver );
            downloadReceiver = null;
        }

        if ( cacheReceiver != null )
        {
            broadcastManager.unregisterReceiver( cacheReceiver );
            cacheReceiver = null;
        }

        // These views are looked up again when needed.
        statusText = null;
        seekBar = null;
    }


    @Override
    public void onResume()
    {

        super.onResume();
    }


    /**
     * Replaces the stored intent, so later getIntent calls in onStart see the new one. It takes
     * the shared current playlist if there is one and shows the requested track; a missing
     * TRACK_INDEX (-1) leaves the shown track as it was.
     */
    @Override
    public void onNewIntent( Intent intent )
    {
        if ( intent != null )
        {
            setIntent( intent );

            Playlist currentPlaylist = Podcast18283_PlaylistManager.getCurrentPlaylist();
            if ( currentPlaylist != null )
            {
                this.playlist = currentPlaylist;
            }
            int index = intent.getIntExtra( "TRACK_INDEX", -1 );
            if ( index != -1 )
            {
                showTrack( index );
            }
        }
    }


    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in
     * onCreate(Bundle), onRestoreInstanceState(Bundle), or onPostCreate(Bundle). Implementations of this method will
     * typically save transient data required to restore the UI state.
     */

    @Override
    public void onSaveInstanceState( Bundle saveState )
    {
        super.onSaveInstanceState( saveState );

        // Read back in onCreate under the same "Track" key.
        saveState.putInt( "Track", trackIndex );
    }


    /**
     * The playlist comes from the manager on the first start. The shown track is the kept index,
     * or else the intent's TRACK_INDEX. Then the audio service is bound and the cache started and
     * bound, unless a binding is live or pending, and the receivers are registered. The final
     * updateSeekBar uses whatever is already bound; the connection callbacks refresh again later.
     */
    @Override
    public void onStart()
    {

        super.onStart();

        if ( playlist == null )
        {
            playlist = Podcast18283_PlaylistManager.getCurrentPlaylist();
        }
        if ( playlist != null )
        {
            if ( trackIndex != -1 )
            {
                showTrack( trackIndex );
            }
            else
            {
                Intent intent = getIntent();
                if ( intent != null )
                {
                    int index = intent.getIntExtra( "TRACK_INDEX", -1 );
                    if ( index != -1 )
                    {
                        showTrack( index );
                    }
                }
            }
        }

        // Read the current play mode
        playerType = PodcastPreferences.getPlayMode( this );

        // The requested flag stops a second bind while the first connection is still pending.
        if ( !serviceBound && !serviceBindRequested )
        {
            // Bind to the audio service so we can control it
            serviceBindRequested = true;
            Intent intent = new Intent( "com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class );
            intent.putExtra( "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        if ( !cacheBound && !cacheBindRequested )
        {
            cacheBindRequested = true;
            // Start the cache so it outlives the activity and bind to it so we can control it
            Intent intent = new Intent( "com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class );
            startService( intent );
            // BIND_IMPORTANT raises the cache service to this client's foreground importance while
            // the activity is in the foreground.
            bindService( intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        }
        else if ( cacheBound && audioCacheService != null )
        {
            // Reload the cache files
            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.preloadFile( "Podcast18283_cache.dat" );
        }

        if ( audioReceiver == null )
        {
            // Create and register a broadcast receiver
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev430593.app476307.broadcast.ERROR" );
            // A filter only requires an intent's categories to be among its own, so broadcasts
            // sent with no category still match, and so do ones tagged with the default category.
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver( audioReceiver, intentFilter );
            }
        }

        if ( downloadReceiver == null )
        {
            // Track download progress
            IntentFilter downloadIntentFilter = new IntentFilter( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED" );
            downloadIntentFilter.addAction( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS" );
            downloadIntentFilter.addAction( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED" );
            downloadIntentFilter.addAction( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR" );
            downloadIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            downloadReceiver = new FileDownloaderReceiver();
            if ( downloadReceiver != null )
            {
                broadcastManager.registerReceiver( downloadReceiver, downloadIntentFilter );
            }
        }

        if ( cacheReceiver == null )
        {
            // Register the cache broadcast receiver
            IntentFilter cacheIntentFilter = new IntentFilter( "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED" );
            cacheIntentFilter.addAction( "com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE" );
            cacheIntentFilter.addAction( "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE" );
            cacheIntentFilter.addAction( "com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED" );
            cacheIntentFilter.addAction( "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING" );
            cacheIntentFilter.addAction( "com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED" );
            cacheIntentFilter.addAction( "com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED" );
            cacheIntentFilter.addAction( "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR" );
            cacheIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            cacheReceiver = new AudioCacheServiceReceiver();
            if ( cacheReceiver != null )
            {
                broadcastManager.registerReceiver( cacheReceiver, cacheIntentFilter );
            }
        }


        // Uses whatever is bound at this point; onServiceConnected calls it again once the audio
        // service arrives.
        updateSeekBar();
    }


    /**
     * With a swatch given (-1 means none), it colors the controls and header backgrounds. It then
     * tints the texts and icons with the title color, which applyToolbarColor resolves from the
     * theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady( int swatchColor, int titleColor )
    {
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( controlsLayout != null )
            {
                controlsLayout.setBackgroundColor( toolbarColor );
            }
            LinearLayout headerLayout = (LinearLayout) findViewById( R.id.episode_header );
            if ( headerLayout != null )
            {
                headerLayout.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarColor( titleColor );
    }


    /**
     * Initialize the contents of the activity's standard options menu. You should place your menu items in to menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.podcast_episode_options_menu, menu );

        // The items are kept in fields so updateGotoItem and updateCacheMenu can change their
        // visibility outside onPrepareOptionsMenu.
        gotoItem = menu.findItem( R.id.goto_current_track );

        downloadItem = menu.findItem( R.id.download );
        cancelDownloadItem = menu.findItem( R.id.cancel_download );
        deleteItem = menu.findItem( R.id.delete );

        if ( shareEnabled )
        {
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, true );
    }


    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        Intent intent;

        // Share falls out of the switch to the startActivity call at the end; every other handled
        // case returns on its own.
        switch ( item.getItemId() )
        {

            case R.id.preferences:
                intent = new Intent( this, PodcastPreferences.class );
                startActivity( intent );
                return true;

            case R.id.rewind:
                if ( isPlaylistActive() )
                {
                    audioService.seekTo( 0 );

                    if ( audioCacheService != null && playlist != null )
                    {
                        AudioItem current = playlist.getCurrentItem();
                        if ( current != null )
                        {
                            audioCacheService.setProgress( current.uri, 0 );
                        }
                    }

                    if ( getSeekBar() != null && isPlayingCurrentTrack() )
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                }
                return true;

            case R.id.stop:
                if ( isPlaylistActive() )
                {
                    intent = new Intent( "com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class );
                    startService( intent );
                }
                return true;

            // Jumps to the playlist's current index. A toast explains when there is no playlist or
            // no current track.
            case R.id.goto_current_track:
                String message = null;
                if ( playlist != null )
                {
                    int index = playlist.getCurrentIndex();
                    if ( index != -1 )
                    {
                        showTrack( index );
                        return true;
                    }
                    else
                    {
                        message = getString( R.string.no_current_track );
                    }
                }
                else
                {
                    message = getString( R.string.error_no_playlist );
                }
                Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                return true;

            // Builds "title (artist, album, date) URI", leaving out the empty parts. Example:
            // title "Ep 5", artist "Host", album "Show" and no date give "Ep 5 (Host, Show) "
            // followed by the URI.
            case R.id.share:
                // Share info about the current track
                String trackInfo = "";
                String activityTitle = getTitle().toString();
                if ( playlist != null )
                {
                    AudioItem trackItem = playlist.getItem( trackIndex );
                    if ( trackItem != null )
                    {
                        String trackTitle = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if ( hasArtist || hasAlbum || hasDate )
                        {
                            trackTitle += " (";

                            if ( hasArtist )
                            {
                                trackTitle += artist;

                                // Album and date follow the artist after a comma. With no artist
                                // the album leads, and a lone date has no leading comma.
                                if ( hasAlbum )
                                {
                                    trackTitle += ", " + album;
                                }
                                if ( hasDate )
                                {
                                    java.util.Date dateObject = DateParser.parse( date );
                                    // A date that DateParser cannot parse is left out of the text
                                    // altogether.
                                    if ( dateObject != null )
                                    {
                                        trackTitle += ", " + DateUtils.formatDateTime( this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                            }
                            else if ( hasAlbum )
                            {
                                trackTitle += album;
                                if ( hasDate )
                                {
                                    java.util.Date dateObject = DateParser.parse( date );
                                    if ( dateObject != null )
                                    {
                                        trackTitle += ", " + DateUtils.formatDateTime( this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                    }
                                }
                            }
                            else if ( hasDate )
                            {
                                java.util.Date dateObject = DateParser.parse( date );
                                if ( dateObject != null )
                                {
                                    trackTitle += DateUtils.formatDateTime( this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                                }
                            }
                            trackTitle += ")";
                        }
                        trackInfo = trackTitle + " ";
                        trackInfo += trackItem.uri;
                    }
                    // With a playlist the activity title is replaced by the track text, which
                    // stays empty if the index has no item.
                    activityTitle = trackInfo;
                }

                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT,
                        getString( R.string.listening_to, activityTitle ) );
                break;

            case R.id.download: // Download
                if ( audioCacheService != null )
                {
                    audioCacheService.download( getCurrentFileUrl(), false );
                }
                else
                {
                    intent = new Intent( "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                            AudioCacheService.class );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl() );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.AUTOPLAY", false );
                    startService( intent );
                }
                return true;

            case R.id.cancel_download:
                if ( audioCacheService != null )
                {
                    audioCacheService.cancelDownload( getCurrentFileUrl() );
                }
                return true;

            case R.id.delete:
                if ( audioCacheService != null )
                {
                    audioCacheService.deleteDownload( getCurrentFileUrl() );
                }
                else
                {
                    intent = new Intent( "com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class );
                    intent.putExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUrl() );
                    startService( intent );
                }
                return true;

            default:
                return super.onOptionsItemSelected( item );
        }

        startActivity( intent );
        return true;
    }


    /**
     * This hook is called whenever you need to update the options menu for your activity. To modify the contents of the
     * menu, use the menu object.
     *
     * @param menu The menu to prepare
     * @return You must return true for the menu to be displayed; returning false will cause the options menu to not be
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Visible only for the service's playlist with a current index other than the shown one.
        // For example, current 3 with 5 shown makes it visible, and current 5 hides it.
        if ( gotoItem != null )
        {
            if ( playlist == null || audioService == null )
            {
                gotoItem.setVisible( false );
            }
            else
            {
                boolean isOriginalPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                int index = playlist.getCurrentIndex();
                gotoItem.setVisible( isOriginalPlaylist && index != -1 && index != trackIndex );
            }
        }

        String fileUrl;
        AudioItem item;
        if ( !downloadEnabled || audioCacheService == null || playlist == null )
        {
            if ( downloadItem != null )
            {
                downloadItem.setVisible( false );
            }
            if ( cancelDownloadItem != null )
            {
                cancelDownloadItem.setVisible( false );
            }
            if ( deleteItem != null )
            {
                deleteItem.setVisible( false );
            }
        }
        else
        {
            fileUrl = getCurrentFileUrl();
            item = playlist.getItem( trackIndex );
            // isDownloadable means a remote item with no cached copy. Download also needs a status
            // outside QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Cancel needs QUEUED or
            // DOWNLOADING here, while updateCacheMenu checks DOWNLOADING only.
            boolean isDownloadable = item != null && item.isRemote()
                    && !audioCacheService.isAvailable( fileUrl );
            if ( downloadItem != null )
            {
                downloadItem.setVisible( isDownloadable && isDownloadable( fileUrl ) );
            }
            if ( cancelDownloadItem != null )
            {
                cancelDownloadItem.setVisible( isDownloadable && isQueuedOrDownloading( fileUrl ) );
            }
            if ( deleteItem != null )
            {
                deleteItem.setVisible( item != null && item.isRemote() && audioCacheService.isAvailable( getCurrentFileUrl() ) );
            }

        }


        return super.onPrepareOptionsMenu( menu );
    }


    /**
     * Makes index the shown track and redraws everything for it: title, position in the playlist,
     * relative date, description, status, duration, saved position, menus and play state. An index
     * with no item leaves the screen and trackIndex unchanged. Each accepted call logs a Show
     * Track analytics event.
     */
    private void showTrack( int index )
    {
        if ( playlist == null )
        {
            return;
        }

        AudioItem track = playlist.getItem( index );
        if ( track == null )
        {
            return;
        }

        trackIndex = index;
        final String title = track.title;
        final String description = track.description;

        String date = "";
        // Get release date
        // --------------------------------------------------------------------------
        if ( track.date != null && track.date.length() > 0 )
        {
            java.util.Date parsedDate = DateParser.parse( track.date );
            java.util.Date now = new Date();
            if ( parsedDate != null )
            {
                // A parsed date becomes an abbreviated relative span measured to the minute; an
                // unparseable date string is shown exactly as stored.
                date = DateUtils.getRelativeTimeSpanString( parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString();
            }
            else
            {
                date = track.date;
            }
        }

        // Populate all sections of page
        // -----------------------------------------------------------
        final TextView titleView = (TextView) findViewById( R.id.title_text );
        if ( titleView != null )
        {
            titleView.setText( title );
        }


        TextView trackView = (TextView) findViewById( R.id.track_text );
        if ( trackIndex == -1 || playlist == null )
        {
            if ( trackView != null )
            {
                trackView.setVisibility( View.GONE );
            }
        }
        else
        {
            // The position is shown 1-based: index 0 in a playlist of 12 is formatted with 1 and
            // 12.
            String indexText = getString( R.string.x_of_y, trackIndex + 1, playlist.size() );
            if ( trackView != null )
            {
                trackView.setText( indexText );
                trackView.setVisibility( View.VISIBLE );
            }
        }

        TextView dateView = (TextView) findViewById( R.id.date_text );
        if ( date == null || date.length() == 0 )
        {
            if ( dateView != null )
            {
                dateView.setVisibility( View.GONE );
            }
        }
        else
        {
            if ( dateView != null )
            {
                dateView.setText( date );
                dateView.setVisibility( View.VISIBLE );
            }
        }

        final TextView descriptionView = (TextView) findViewById( R.id.description_text );
        if ( descriptionView != null )
        {
            // A null description shows the no_description string; an empty one shows as empty.
            descriptionView.setText( description == null ? getString( R.string.no_description ) : description );
        }

        String artist = "";
        final TextView artistHeading = (TextView) findViewById( R.id.artist_heading );
        final View artistLine = findViewById( R.id.artist_line );
        final TextView artistView = (TextView) findViewById( R.id.artist_text );
        // With artist set to an empty string, the else branch runs and hides the artist heading,
        // divider and text.
        if ( artist != null && artist.length() > 0 )
        {
            if ( artistHeading != null )
            {
                artistHeading.setVisibility( View.VISIBLE );
            }
            if ( artistLine != null )
            {
                artistLine.setVisibility( View.VISIBLE );
            }
            if ( artistView != null )
            {
                artistView.setText( artist );
                artistView.setVisibility( View.VISIBLE );
            }
        }
        else
        {
            if ( artistHeading != null )
            {
                artistHeading.setVisibility( View.GONE );
            }
            if ( artistLine != null )
            {
                artistLine.setVisibility( View.GONE );
            }
            if ( artistView != null )
            {
                artistView.setVisibility( View.GONE );
            }
        }



        // Set status field and seek bar
        // --------------------------------------------------------------------------
        updateStatus( track.uri );
        // The download progress bar stays visible only while this track's cache status is
        // DOWNLOADING.
        if ( getCacheState( track.uri ) != CacheStatus.DOWNLOADING )
        {
            hideDownloadProgress();
        }
        if ( track.duration > 0 )
        {
            setTotalTime( TimeFormatter.formatDuration( track.duration ) );
            if ( getSeekBar() != null )
            {
                // The item duration is scaled by 1000 for the bar: 90 gives a maximum of 90000.
                // updateSeekBar later replaces it with the service's duration when the service has
                // this track prepared.
                seekBar.setMax( track.duration * 1000 );
            }
        }
        // Restore cached location, if there is one
        // --------------------------------------------------------------------------
        resetSeekBar();
        restoreProgress( track.uri );

        updateGotoItem();
        updateCacheMenu();
        syncWithService();

        getActivityTitleForAnalytics();
        Analytics.trackEvent( "Podcast (" + AppUtils.getActivityName( this, analyticsIndex ) + ")", "Show Track", title );
    }


    private boolean isCurrentFile( String fileName )
    {
        // Null and empty names never match. This keeps a broadcast without a file from matching a
        // track that has no URI, for which getCurrentFileUrl returns "".
        return fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileUrl() );
    }


    private String getCurrentFileUrl()
    {
        // Returns "" when there is no playlist or the index has no item, so callers never pass
        // null to the cache.
        if ( playlist != null )
        {
            AudioItem item = playlist.getItem( trackIndex );
            if ( item != null )
            {
                return item.uri;
            }
        }

        return "";
    }


    /**
     * Only a positive saved position moves the bar. Zero or no entry leaves the bar as it is,
     * which is why showTrack and the not-playing branch reset it first.
     */
    private void restoreProgress( String currentFileName )
    {
        if ( audioCacheService != null )
        {
            int position = audioCacheService.getProgress( currentFileName );
            if ( position > 0 )
            {
                if ( getSeekBar() != null )
                {
                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.formatTime( position ) );
                }
            }
        }
    }


    private boolean isQueuedOrDownloading( String fileName )
    {
        if ( audioCacheService == null )
        {
            return false;
        }

        CacheStatus currentState = audioCacheService.getStatus( fileName );
        // True for both QUEUED and DOWNLOADING; isDownloading below accepts only DOWNLOADING.
        return currentState == CacheStatus.QUEUED || currentState == CacheStatus.DOWNLOADING;
    }


    private boolean isDownloading( String fileName )
    {
        if ( audioCacheService == null )
        {
            return false;
        }

        CacheStatus currentState = audioCacheService.getStatus( fileName );
        return currentState == CacheStatus.DOWNLOADING;
    }


    private boolean isDownloadable( String fileName )
    {
        if ( audioCacheService == null )
        {
            return false;
        }

        CacheStatus currentState = audioCacheService.getStatus( fileName );
        // A status of NONE, CANCELLED or ERROR, among others, counts as downloadable; queued, in
        // progress, done or playing does not.
        return currentState != CacheStatus.QUEUED && currentState != CacheStatus.DOWNLOADING
                && currentState != CacheStatus.DOWNLOADED && currentState != CacheStatus.PLAYING;
    }


    /**
     * Keeps the three cache items in step without waiting for onPrepareOptionsMenu. It changes
     * only the items whose visibility differs and invalidates the menu at most once. showTrack,
     * cacheConnection and the download and cache receivers call it.
     */
    private void updateCacheMenu()
    {
        boolean needInvalidate = false;
        String fileName;
        if ( audioCacheService == null || playlist == null )
        {
            if ( downloadItem != null && downloadItem.isVisible() )
            {
                downloadItem.setVisible( false );
                needInvalidate = true;
            }
            if ( cancelDownloadItem != null && cancelDownloadItem.isVisible() )
            {
                cancelDownloadItem.setVisible( false );
                needInvalidate = true;
            }

            if ( deleteItem != null && deleteItem.isVisible() )
            {
                deleteItem.setVisible( false );
                needInvalidate = true;
            }
        }
        else
        {
            fileName = getCurrentFileUrl();
            AudioItem item = playlist.getItem( trackIndex );
            boolean isDownloadable = item != null && item.isRemote()
                    && !audioCacheService.isAvailable( fileName );
            if ( downloadItem != null )
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = isDownloadable && isDownloadable( fileName );
                if ( wasVisible != visible )
                {
                    downloadItem.setVisible( visible );
                    needInvalidate = true;
                }
            }

            if ( cancelDownloadItem != null )
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                // Cancel is shown here only while DOWNLOADING, not while QUEUED.
                boolean visible = isDownloadable && isDownloading( fileName );
                if ( wasVisible != visible )
                {
                    cancelDownloadItem.setVisible( visible );
                    needInvalidate = true;
                }
            }

            if ( deleteItem != null )
            {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = item != null && item.isRemote() && audioCacheService.isAvailable( getCurrentFileUrl() );
                if ( wasVisible != visible )
                {
                    deleteItem.setVisible( visible );
                    needInvalidate = true;
                }
            }
        }

        if ( needInvalidate )
        {
            supportInvalidateOptionsMenu();
        }
    }


    private CacheStatus getCacheState( String fileName )
    {
        return audioCacheService != null ? audioCacheService.getStatus( fileName ) : CacheStatus.NONE;
    }


    /**
     * Shows progress, cancellation and errors from the file downloader for the shown track only. A
     * DOWNLOADED broadcast from the downloader matches none of the branches here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals( action ) )
            {
                String uri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 && uri.equals( getCurrentFileUrl() ) )
                {
                    long currentBytes = intent.getLongExtra( "com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0 );
                    long totalBytes = intent.getLongExtra( "com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0 );
                    // A known total gives a bar and an "x of y" message. A total of 0 means the
                    // size is unknown, so only the bytes so far are shown and the bar is left as
                    // it was.
                    if ( totalBytes > 0 )
                    {
                        setStatusMessage( TimeFormatter.formatProgress( context, currentBytes, totalBytes,
                                context.getString( R.string.downloading_x_of_y_bytesize ) ) );

                        // Byte counts pass through toProgressUnits before they reach the
                        // ProgressBar, whose max and progress are ints.
                        int current = TimeFormatter.toProgressUnits( currentBytes );
                        int total = TimeFormatter.toProgressUnits( totalBytes );
                        if ( downloadProgress == null )
                        {
                            downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
                        }
                        if ( downloadProgress != null )
                        {
                            downloadProgress.setMax( total );
                            downloadProgress.setProgress( current );
                            // The bar hides itself once current reaches total.
                            downloadProgress.setVisibility( current < total ? View.VISIBLE : View.GONE );
                        }
                    }
                    else
                    {
                        setStatusMessage( TimeFormatter.formatProgress( context, currentBytes,
                                context.getString( R.string.downloading_x_bytesize ) ) );
                    }

                    updateCacheMenu();
                }
            }
            else if ( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals( action ) )
            {
                String uri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 && uri.equals( getCurrentFileUrl() ) )
                {
                    showStatus( CacheStatus.CANCELLED );
                    hideDownloadProgress();
                    updateCacheMenu();
                }
            }
            else if ( "com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals( action ) )
            {
                String uri = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 && uri.equals( getCurrentFileUrl() ) )
                {
                    String message = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE" );
                    // A message from the downloader is shown inside the error_message string;
                    // without one, the generic ERROR label is shown.
                    if ( message != null && message.length() > 0 )
                    {
                        setStatusMessage( context.getString( R.string.error_message, message ) );
                    }
                    else
                    {
                        showStatus( CacheStatus.ERROR );
                    }

                    hideDownloadProgress();
                    updateCacheMenu();
                }
            }
        }
    }


    private void hideDownloadProgress()
    {
        if ( downloadProgress == null )
        {
            downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
        }
        if ( downloadProgress != null )
        {
            downloadProgress.setVisibility( View.GONE );
        }
    }


    /**
     * Reacts to the cache service's broadcasts: files loaded, download started, finished or
     * already cached, deleted, cancelled, failed, or a status change. Apart from LOADED, which
     * names a cache file, each branch acts only when the broadcast's URI is the shown track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            String fileName;

            if ( "com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals( action ) )
            {
                // Update menus now
                fileName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FILENAME" );
                // Only the two cache files this screen loads trigger a menu refresh.
                if ( fileName != null
                        && ( fileName.equals( "audio_cache.dat" ) || fileName.equals( "Podcast18283_cache.dat" ) ) )
                {
                    updateCacheMenu();
                }
            }
            else if ( "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals( action ) )
            {
                fileName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileUrl() ) )
                {
                    updateCacheMenu();
                }
            }
            else if ( "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals( action )
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
            {
                fileName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0 && fileName.equals( getCurrentFileUrl() ) )
                {
                    hideDownloadProgress();
                    updateCacheMenu();
                    showStatus( CacheStatus.DOWNLOADED );
                    if ( audioCacheService != null && playlist != null )
                    {
                        // Store the new status, with the playback position if there is one
                        int position;
                        // The position is read from the service only when it is on this track;
                        // otherwise -1 is used.
                        if ( isPlayingCurrentTrack() )
                        {
                            position = audioService.getPosition();
                        }
                        else
                        {
                            position = -1;
                        }
                        // -1 marks that no service was on this track. Only the status is stored
                        // then, and any saved position is left in place.
                        if ( position != -1 )
                        {
                            audioCacheService.updateProgress( fileName, position, CacheStatus.DOWNLOADED );
                        }
                        else
                        {
                            audioCacheService.setStatus( fileName, CacheStatus.DOWNLOADED );
                        }
                    }
                }
            }
            else if ( "com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals( action ) )
            {
                fileName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0
                        && fileName.equals( getCurrentFileUrl() ) )
                {
                    setStatusMessage( context.getString( R.string.status_deleted ) );
                    // After 4500 ms the status text shows the deleted message no longer. It
                    // returns to playing or paused if the service is in that state, and otherwise
                    // to the file's cache status.
                    if ( handler != null )
                    {
                        // Restore the regular status after a delay
                        handler.postDelayed( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( audioService != null )
                                {
                                    if ( audioService.isPlaying() )
                                    {
                                        showStatus( CacheStatus.PLAYING );
                                    }
                                    else if ( audioService.isPaused() )
                                    {
                                        showStatus( CacheStatus.PAUSED );
                                    }
                                    else if ( audioCacheService != null )
                                    {
                                        showStatus( audioCacheService.getStatus( getCurrentFileUrl() ) );
                                    }
                                }
                                else if ( audioCacheService != null )
                                {
                                    showStatus( audioCacheService.getStatus( getCurrentFileUrl() ) );
                                }
                                updateCacheMenu();
                            }
                        }, 4500 );
                    }

                    // The toast reports the deletion at once, while the status text keeps the
                    // deleted message until the delayed task runs.
                    Toast.makeText( Podcast18283_Episode.this,
                            context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG )
                            .show();
                }
            }
            else if ( "com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals( action ) )
            {
                fileName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0
                        && fileName.equals( getCurrentFileUrl() ) )
                {
                    showStatus( CacheStatus.CANCELLED );
                    updateCacheMenu();
                }
            }
            else if ( "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals( action ) )
            {
                fileName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FROM_URI" );
                if ( fileName != null && fileName.length() > 0
                        && fileName.equals( getCurrentFileUrl() ) )
                {
                    String message = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE" );
                    if ( message != null && message.length() > 0 )
                    {
                        setStatusMessage( context.getString( R.string.error_message, message ) );
                    }
                    else
                    {
                        showStatus( CacheStatus.ERROR );
                    }
                    updateCacheMenu();
                }
            }
            else if ( "com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals( action ) )
            {
                // This broadcast names the file in the FILE extra, not FROM_URI as the other cache
                // broadcasts do.
                fileName = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.FILE" );
                if ( fileName != null && fileName.length() > 0
                        && fileName.equals( getCurrentFileUrl() ) )
                {
                    String currentState = intent.getStringExtra( "com.mivorio.dev430593.app476307.extra.STATUS" );
                    if ( currentState != null )
                    {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // CacheStatus constant.
                        CacheStatus state = CacheStatus.valueOf( currentState );
                        showStatus( state );
                        updateCacheMenu();
                    }
                }
            }
        }
    }


    /**
     * Runs on the seek bar's message queue, posted by updateSeekBar and by itself. It stops when
     * the bar field is cleared, the service is unbound, or the service is neither playing nor
     * paused. The bar is updated only for this track, but the 1000 ms repost continues while the
     * service plays anything.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public void run()
        {

            if ( seekBar == null )
            {
                return;
            }

            if ( audioService == null || !( audioService.isPlaying() || audioService.isPaused() ) )
            {
                return;
            }

            if ( playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && audioService.currentTrackIndex == trackIndex )
            {
                int currentPosition = audioService.getPosition();
                if ( currentPosition > 0 )
                {
                    seekBar.setProgress( currentPosition );
                    setCurrentTime( TimeFormatter.formatTime( currentPosition ) );
                }
                else
                {
                    seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                }
            }
            if ( audioService.isPlaying() )
            {
                // Update progress every second
                seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
    };

    /**
     * Blinks the current time display
     */
    private Blinker blinker = new Blinker( new Runnable()
    {
        @Override
        public void run()
        {
            // Each run applies blinkVisible and then flips it, so consecutive runs alternate; the
            // timing comes from Blinker.
            if ( currentTimeText != null )
            {
                currentTimeText.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );


    /**
     * Connection to the audio service. When it connects, this activity and the service settle on
     * one shared Playlist instance: ours is handed over, the service's is adopted, or each keeps
     * its own. Later checks compare them with isSamePlaylist() against audioService.getPlaylist().
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // If the reference yields null, the method returns with serviceBound still false.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            if ( audioService == null )
            {
                return;
            }

            serviceBound = true;
            updateSeekBar();

            if ( playlist != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so this screen's playlist is handed
                // over.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    // No playlist, so hand ours to the service
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 2;
                }
                else if ( playlist.isSamePlaylist( servicePlaylist ) )
                {
                    playlist = servicePlaylist;
                }
                else
                {
                    // A different playlist is replaced only when it is idle (not preparing,
                    // playing or paused), so playback started elsewhere is not cut off. Otherwise
                    // each side keeps its own, and isPlaylistActive stays false.
                    if ( servicePlaylist != null
                            && ( servicePlaylist.state != PlaybackState.Preparing
                            && servicePlaylist.state != PlaybackState.Playing
                            && servicePlaylist.state != PlaybackState.Paused ) )
                    {
                        // Replace the idle playlist
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 2;
                    }
                }
                // The go-to item depends on the service's playlist, so the menu is rebuilt after
                // the choice above.
                supportInvalidateOptionsMenu();

                // When the service is paused on the shown track, the blinker starts here, as a
                // paused broadcast would have done.
                if ( audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == PlaybackState.Paused )
                {
                    AudioItem current = playlist.getCurrentItem();
                    if ( current != null && current.isSameAs( audioService.getCurrentItem() ) )
                    {
                        // The track shown here is the one paused in the music service
                        stopBlink();
                    }
                }
            }
            else
            {
                // Adopt the service's playlist if it belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the activity adopts the service's playlist only
                // when the player type is 2 and the owner is this class. Ownership means the class
                // name equals activityClassName or contains classNameFragment. The screen then
                // jumps to the service's current index.
                if ( servicePlaylist != null && servicePlaylist.size() > 0 )
                {
                    if ( audioService.getPlayerType() == 2 )
                    {
                        String clazzName = Podcast18283_Episode.this.getClass().getName();
                        if ( clazzName.equals( servicePlaylist.activityClassName ) || clazzName
                                .contains( servicePlaylist.classNameFragment ) )
                        {
                            playlist = servicePlaylist;
                            // The service's current index becomes the shown track.
                            showTrack( playlist.getCurrentIndex() );
                        }
                    }
                }
            }
        }


        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            // Android calls this when the service is lost, not on unbind. The binding itself
            // stays, so onServiceConnected runs again if the service comes back.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, loads the shared cache file and the podcast's own cache file and shows the shown
     * track's cache status. It restores the track's saved position unless the audio service
     * already holds this track, in which case updateSeekBar shows the live position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked bound before the null check, so onStop unbinds even when the binder gave no
            // service object.
            cacheBound = true;

            if ( audioCacheService != null )
            {
                // Load the cache files and show the status
                audioCacheService.setCurrentFile( "audio_cache.dat" );
                audioCacheService.preloadFile( "Podcast18283_cache.dat" );

                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem( trackIndex );
                    if ( item != null )
                    {
                        updateStatus( item.uri );
                        boolean playlistOwns = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                                audioService.currentTrackIndex == trackIndex;
                        // When the audio service is on this track, its live position is what the
                        // bar shows, so the saved position is not applied over it.
                        if ( !playlistOwns )
                        {
                            restoreProgress( item.uri );
                        }
                    }

                    updateCacheMenu();
                }
            }
        }


        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };
}
