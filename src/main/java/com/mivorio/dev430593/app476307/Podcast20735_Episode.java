/*
 * Shows one podcast episode from a shared playlist, with play, pause, seek, download, cancel,
 * delete and share controls. The screen is driven by two pieces of state: `playlist`, taken from
 * `Podcast20735_PlaylistManager` or adopted from the audio service, and `trackIndex`, the episode
 * on screen; `getCurrentFile()` turns them into the URI that every cache call and broadcast filter
 * is keyed on. In `onStart` the activity loads the track, binds `AudioService` and
 * `AudioCacheService`, and registers three local broadcast receivers. Those receivers, plus the
 * two connection callbacks, repaint the status text, seek bar, play/pause buttons and menu items
 * as the services report changes. `onStop` saves the cache, unbinds both services, unregisters
 * every receiver and drops cached views, so the next `onStart` rebuilds all of it.
 */
package com.mivorio.dev430593.app476307;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import java.util.Date;

/**
 * A detail screen built on `MivorioActivity`. Most methods first check that the shown track is the
 * one the bound audio service is on, comparing playlist identity and index. Service state for any
 * other track must not overwrite this screen.
 */
public class Podcast20735_Episode extends MivorioActivity {

    /**
     * Nothing shown here sets this flag, so while it stays false `onPrepareOptionsMenu` hides the
     * download, cancel and delete items, and the context menu offers neither of its two download
     * entries.
     */
    private static boolean downloadsEnabled = false;
    /**
     * Static, so every instance of this activity shares one checker; it is only consulted by
     * `isParentReachable` with the key "material".
     */
    private static ParentChecker materialChecker = new ParentChecker();
    
    /**
     * A `*BindRequested` flag is set when `bindService` is called, so a second `onStart` before
     * the connection callback arrives does not bind twice. A `*Bound` flag is set in
     * `onServiceConnected`. `onStop` clears both flags of a pair only when that service was bound.
     */
    private boolean cacheBindRequested, audioBindRequested, cacheServiceBound, audioBound;
    
    /**
     * Maps a cache status to the status line. `STOPPED` and `READY` blank the text, and every
     * other status shows `status.getLabel(this)`. For example, `DOWNLOADED` shows its label, while
     * a track stopped from the cache shows nothing.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        // The view is looked up lazily and kept; `onStop` nulls it, so the next call after a
        // restart finds it again.
        if(statusText == null)
            statusText = ((TextView)findViewById(R.id.status_text));
        
        if(statusText != null) {
            if(status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText(""); // Hide "Stopped"
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    
    /**
     * Receives local broadcasts from the audio service for the actions registered in `onStart` and
     * repaints the controls. Every branch first checks that the message concerns the track on
     * screen: by playlist, index and item for state changes, and by file URI for position updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // A state change is applied only when player type is 2, this activity has a playlist,
            // the playlist's current index equals the shown `trackIndex`, and the broadcast item
            // `isSameAs` the playlist's current item.
            if("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                
                // Check that we are showing the correct track
                if(playerType != 2 || playlist == null || item == null || 
                        playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
                    // The broadcast is about some other player, playlist or track. The controls
                    // drop back to a stopped look: the shown episode's saved progress, play button
                    // shown and the time blinking.
                    resetProgress();
                    restoreDownloadProgress(getCurrentFile());
                    updatePlayPauseButtons(false);
                    startBlinking();
                    return;
                }
                
                // The `STATE` extra must be the exact name of a `PlaybackState` constant;
                // `Enum.valueOf` throws on an unknown name and on null.
                final PlaybackState ps = PlaybackState.valueOf(state);
                
                updatePlayPauseButtons(ps == PlaybackState.Playing);
                
                // Only the `Playing`, `Paused` and `Stopped` branches fall through to
                // `showCacheStatus`. `Preparing` and any other state return early, so the previous
                // status text stays unless "buffering" is written.
                CacheItem.CacheStatus cs = CacheItem.CacheStatus.NONE;
                
                if(ps == PlaybackState.Playing) {
                    updateSeekBar();

                    startBlinking();
                    
                    // The cache's own status wins over `PLAYING`. For example, a downloaded
                    // episode that starts playing shows the `DOWNLOADED` label, and `PLAYING` is
                    // shown only when the cache reports `NONE` or no cache service is bound.
                    cs = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                } else if(ps == PlaybackState.Paused) {
                    stopBlinking();
                    
                    cs = CacheItem.CacheStatus.PAUSED;
                } else if(ps == PlaybackState.Stopped) {
                    resetProgress();

                    startBlinking();
                    
                    cs = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                } else if(ps == PlaybackState.Preparing) {
                    startBlinking();
                    
                    // "Buffering" is written only for a remote item that the cache does not
                    // already hold; local and cached files prepare without that text.
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && 
                                (cacheService == null || !cacheService.isAvailable(audioItem.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                    return;
                } else {
                    return;
                }
                
                showCacheStatus(cs);
                
                // The goto-current menu item depends on which track the service is on, so it is
                // re-evaluated once playback is really running.
                if(ps == PlaybackState.Playing) {
                    updateGotoMenuItem();
                }
            } else if("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by URI, not by index, so they apply whenever the
                // service plays the same file the screen shows.
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                
                if(!isCurrentFile(file))
                    return;
                
                // The position is taken as a plain int in the same units as the seek bar's
                // progress, and 0 is used when the extra is absent.
                int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

                if(getSeekBar() != null) {
                    seekBar.setProgress(position);
                    
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                
                // Writing the position to the cache service keeps the saved resume point current,
                // so `restoreDownloadProgress` can show it after the screen is reopened.
                if(cacheService != null) {
                    cacheService.setProgress(file, position);
                }
            } else if("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // The default of -1 means no index came with the broadcast.
                final int index = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                
                // Load the track in the UI if it is not the currently loaded track
                if(index != trackIndex && isPlaylistActive())
                    loadTrack(index);
            } else if("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Audio errors are only surfaced while this activity is bound to the audio
                // service.
                if(audioService != null)
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
        }
        
    }
    
    /**
     * Listens for the file downloader's progress, cancel and error broadcasts. Each handled branch
     * ignores a null or empty `FROM_URI` and any URI other than the shown episode's.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    long bytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                    
                    // With a known total, both the text and the progress bar are updated. Bytes
                    // and total pass through the same `toProgressUnits` conversion, so the bar's
                    // progress and max share one scale.
                    if (total > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, bytes, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progress = TimeFormatter.toProgressUnits(bytes);
                        int max = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = ((ProgressBar) findViewById(R.id.download_progress));

                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);

                            // The bar stays visible while progress is below max and hides itself
                            // once the converted progress reaches the converted total.
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // When the total size is unknown (0 or missing), only the downloaded byte
                        // count is shown, and the progress bar is left as it was.
                        setStatusText(TimeFormatter.formatProgress(context, bytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    
                    // A running download changes which of download, cancel and delete should be
                    // visible.
                    updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                    
                    hideDownloadProgress();
                    
                    updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    
                    if(message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    
                    hideDownloadProgress();
                
                    updateMenuItems();
                }
            }
        }
        
    }
    
    /**
     * Handles the audio cache service's broadcasts. These cover the cache file being loaded,
     * download start, finish, cancel and error, deletion, and generic status changes. Each
     * file-specific branch applies only to the shown episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                // Check the file name
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if(filename != null) {
                    // These two names are the ones this activity selects and preloads in the cache
                    // service (in `cacheConnection` and `onStart`); a load of any other cache file
                    // is ignored.
                    if(filename.equals("audio_cache.dat") || filename.equals("Podcast20735_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    updateMenuItems(); 
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || 
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {

                    // A finished download makes the byte progress bar meaningless, and download,
                    // cancel and delete must be re-evaluated; then the status reads downloaded.
                    hideDownloadProgress();

                    updateMenuItems();
                    
                    showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                        
                    if(from != null && cacheService != null && playlist != null) {
                        // Update the progress
                        int position = -1;
                        // `isCurrentTrackPlaying` is true whenever the service is on this playlist
                        // and index, even if paused. The live position is then taken from the
                        // service rather than from the seek bar.
                        if(isCurrentTrackPlaying()) {
                            position = audioService.getPosition();
                        }
                        
                        // -1 means no audio service is on this track. Then only the status is
                        // recorded, and the saved position is left untouched.
                        if(position != -1) {
                            cacheService.updateProgress(from, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }                
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    // The "deleted" text is shown for 4500 ms before the real status is painted
                    // over it.
                    setStatusText(context.getString(R.string.status_deleted));
                    
                    if(handler != null) {
                        // `handler` was created on the thread that built the activity, so the
                        // delayed runnable runs on the main thread and may touch views.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Update the button status to that as appropriate for the audio service state

                                if(audioService != null) {
                                    // The order of checks decides the label: a playing service
                                    // shows `PLAYING`, a paused one `PAUSED`, and only then the
                                    // cache's own status for the file.
                                    if(audioService.isPlaying())
                                        showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                    else if(audioService.isPaused())
                                        showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                    else if(cacheService != null)
                                        showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                } else if(cacheService != null) {
                                    showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                }
                                
                                updateMenuItems();
                            }
                            
                        }, 4500);
                    }
                    
                    // The toast appears at once, independent of the delayed status refresh.
                    Toast.makeText(Podcast20735_Episode.this, 
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                
                    updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(from != null && from.length() > 0 && from.equals(getCurrentFile())) {
                    
                    String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    
                    if(message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        showCacheStatus(CacheItem.CacheStatus.ERROR);
                    }
                    
                    updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if(file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if(status != null) {
                        // As with playback states, the `STATUS` extra must be the name of a
                        // `CacheItem.CacheStatus` constant, or `valueOf` throws.
                        CacheItem.CacheStatus cs = CacheItem.CacheStatus.valueOf(status);
                        
                        showCacheStatus(cs);
                        
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Connection for the audio service. The binder must be a `ServiceBinder`; if its reference
     * yields null, `audioBound` stays false and nothing else runs. Otherwise it reconciles this
     * activity's playlist with the service's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if(audioService == null) 
                return; // Failed!
            
            audioBound = true;            

            // Called before the playlist is reconciled, so it still sees the service's current
            // playlist when deciding whether the service is on this track.
            updateSeekBar();
            
            // Three cases. If the service already holds an equivalent playlist, that instance is
            // adopted so both share one current index. If the service holds another playlist that
            // is not preparing, playing or paused, it is replaced with this one and player type 2.
            // If the service has no playlist, or an empty one, this one is installed.
            if(playlist != null) {
                // Make sure our playlist is the same
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Sync the playlist with the service
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.state != PlaybackState.Preparing && 
                            servicePlaylist.state != PlaybackState.Playing && servicePlaylist.state != PlaybackState.Paused) {
                        // This playlist is not being used. Set the new playlist here            
                        audioService.setPlaylist(playlist);
                        
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    
                    audioService.playerType = 2;
                }
                
                // Forces `onPrepareOptionsMenu` to run again now that the service and playlist are
                // known, which recomputes the goto-current item.
                supportInvalidateOptionsMenu();
                
                if(audioService != null) {
                    // When the service is paused on exactly this item, the time text's visibility
                    // toggling is stopped, as the `Paused` state branch in the receiver does.
                    if(playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if(item != null) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if(item.isSameAs(playingItem))
                                stopBlinking();
                        }
                    }
                }
            } else {
                // This activity does not have a playlist but still might be bound with
                // the AudioService.
                    
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the activity adopts the service's non-empty
                // playlist only if the service uses player type 2. The playlist must also name
                // this activity: either its `activityClassName` equals this class name, or this
                // class name contains its `classNameFragment`. The adopted playlist's current
                // track is then loaded.
                if(servicePlaylist != null && servicePlaylist.size() > 0) {
                    if(audioService.getPlayerType() == 2) {
                        // Sync with the playlist if it was set by this activity
                        String clsName = getClass().getName();
                        if(clsName.equals(servicePlaylist.activityClassName) || clsName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                        
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clearing `audioService` makes all the null guards treat the service as gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };
    
    /**
     * Each run flips `timeCurrentText` between visible and invisible and toggles `blinkVisible`
     * for the next run. It does nothing until `setCurrentTime` has looked the view up.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if(timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
        
    });
    private void stopBlinking() {
        if(blinker != null) {
            blinker.stop();
        }
    }
    /**
     * Requires the time view to be known already. The view is forced visible right after starting,
     * so toggling begins from a shown state.
     */
    private void startBlinking() {
        if(blinker != null && timeCurrentText != null) {
            blinker.start();
            
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Connection for the cache service. `cacheServiceBound` is set even when the binder's
     * reference yields null, so `onStop` still unbinds. With a live service it selects the cache
     * files, paints the shown track's cache status and restores its saved progress.
     */
    private ServiceConnection cacheConnection  = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            
            cacheServiceBound = true;
            
            if(cacheService != null) {
                // Select the cache file and preload the podcast's cache file
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast20735_cache.dat");

                // Check if there is a selected playlist entry
                if(playlist != null) {
                    // This repeats the cache-dependent part of `loadTrack`, which had no cache
                    // service to query if it ran before the connection completed.
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        updateCacheStatus(item.uri);

                        boolean isPlaylistActive = false;
                        if(audioService != null) {
                            boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);

                            isPlaylistActive = isSamePlaylist && isCurrentTrack;
                        }

                        // The saved cache position is painted only when the audio service is not
                        // on this exact track; otherwise the live position from `updateSeekBar` is
                        // left in place.
                        if(!isPlaylistActive) {
                            // Restore any progress in the file
                            restoreDownloadProgress(item.uri);                        
                        }
                    }

                    // Download, cancel and delete visibility needs the cache service, so it is
                    // refreshed once the service arrives.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
        
    };
    
    /**
     * Supplies the episode layout to the base class's content-view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Stays -1 until `onCreate` looks up this activity's index, which `loadTrack` then uses to
     * name the analytics event.
     */
    int podcastCategoryId = -1;
    /**
     * These views are found lazily by their accessors and kept. `statusText` and `seekBar` are
     * nulled in `onStop` and found again after a restart.
     */
    private TextView statusText;
    private View buttonsView;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private boolean blinkVisible;

    private ProgressBar downloadProgress;

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Tint used for the player buttons and header texts when neither an explicit color nor a
     * toolbar theme color is available.
     */
    private int tintColor = 0xDFFFFFFF;
    
    private void applyToolbarColor(int tint) {
        // -1 means no explicit color: the tint is taken from the toolbar theme. If that attribute
        // is not set (toolbarThemeId 0), the previous tintColor is kept.
        if(tint == -1) {
            // Resolve the tint from the toolbar theme
            final int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                Context theme = ThemeUtils.createThemedContext(this, toolbarThemeId);
                
                tint = ThemeUtils.getTextColor(theme);
                
                tintColor = tint;
            }
        } else {
            tintColor = tint;
        }
        
        // Update the Player's tint color
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(tintColor);
        }
        
        final TextView statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(tintColor);
        }
        
        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
        
        // Update the header
        final TextView track = (TextView)findViewById(R.id.track_text);
        if(track != null) {
            track.setTextColor(tintColor);
        }
        
        final TextView date = (TextView)findViewById(R.id.date_text);
        if(date != null) {
            date.setTextColor(tintColor);
        }
    }
    
    private int toolbarColor;
    
    /**
     * Receives background and text colors for the toolbar. A background of -1 leaves the controls
     * and header backgrounds unchanged. The text color is passed on as is, so a -1 there makes
     * `applyToolbarColor` resolve the tint from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if(bgColor != -1) {   
            toolbarColor = bgColor;
            
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            final LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }    
        
        applyToolbarColor(textColor);
    }
        
    /**
     * Sets up views and listeners only; the track itself is normally loaded in `onStart`, which
     * runs after this and after `onNewIntent`.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before `onStart` registers the receivers and before `onStop` unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
  
        setToolbarTitle(R.string.Podcast20735_activity_title);
        
        // The controls are inflated into the stub's place. `NO_ID` makes the inflated root keep
        // the id declared in `episode_controls` rather than taking a new one.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            
            View v = stub.inflate();
            if(v == null) {
                stub.setVisibility(View.GONE); // Hide the stub
            }
        }
        
        // The play and pause buttons and the buttons area all open the same context menu on long
        // press, built in `onCreateContextMenu`; single taps go to the play or pause listener.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            
            registerForContextMenu(playButton);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            
            registerForContextMenu(pauseButton);
        }
        
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        if(podcastCategoryId == -1) {
            podcastCategoryId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20735");
        }
        
        // `Track` is written by `onSaveInstanceState`; a restored index other than -1 makes
        // `onStart` reload that track instead of reading `TRACK_INDEX` from the intent.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if(playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        
        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                    
                playlist = Podcast20735_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }
        
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Applies the theme-derived tint at once; `onToolbarSwatchReady` can replace it later with
        // a swatch color.
        applyToolbarColor(-1);
    }
    
    /**
     * Keeps references to the dynamic items, so `updateMenuItems` and `updateGotoMenuItem` can
     * toggle them outside `onPrepareOptionsMenu`. The share item is promoted to the action bar
     * when `shareEnabled` is set, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        
        if(shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share); // Remove the menu item
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    private MenuItem gotoCurrentMenuItem;
    
    private MenuItem downloadMenuItem;
    private MenuItem cancelDownloadMenuItem;
    private MenuItem deleteMenuItem;
    
    /**
     * Recomputes item visibility each time the menu is prepared. For example, with the shown track
     * at index 2 and the service's playlist current at 5, goto-current is shown; at 2, or at -1,
     * it is hidden. Download needs a remote, uncached file whose status allows a new download;
     * cancel needs `QUEUED` or `DOWNLOADING`; delete needs a remote file that is cached.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoCurrentMenuItem != null) {
            if(playlist == null || audioService == null) {
                gotoCurrentMenuItem.setVisible(false);
            } else {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                int currentIndex = playlist.getCurrentIndex();
                boolean bad = (currentIndex == -1 || currentIndex == trackIndex);
                
                gotoCurrentMenuItem.setVisible(isSamePlaylist && !bad);
            }
        }
        
        // Without `downloadsEnabled`, a bound cache service or a playlist, all three
        // download-related items are hidden regardless of the file's state.
        if(downloadsEnabled && cacheService != null && playlist != null) {
            final String file = getCurrentFile();
            final AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isRemote() && !cacheService.isAvailable(file));

            if(downloadMenuItem != null) {
                downloadMenuItem.setVisible(downloadable && canStartDownload(file));
            }

            if(cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(downloadable && isQueuedOrDownloading(file));
            }
            
            if(deleteMenuItem != null) {
                deleteMenuItem.setVisible(item != null && item.isRemote() && cacheService.isAvailable(getCurrentFile()));
            }
        } else {
            if(downloadMenuItem != null)
                downloadMenuItem.setVisible(false);
            if(cancelDownloadMenuItem != null)
                cancelDownloadMenuItem.setVisible(false);
            if(deleteMenuItem != null)
                deleteMenuItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in `onCreate`, so after recreation the same episode is reloaded in `onStart`.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Makes `index` the shown episode and repaints the header, date, description, cache status,
     * duration, seek position, menus and play/pause state from the playlist item. With no
     * playlist, or when `getItem` returns null, it returns before changing anything, so
     * `trackIndex` keeps its old value.
     */
    private void loadTrack(int index) {
        if(playlist == null)
            return;
        
        AudioItem item = playlist.getItem(index);
        if(item == null)
            return;
        
        trackIndex = index;
        
        String title = item.title;
        String summary = item.description;
        String dateDisplay = "";
        
        // A date that `DateParser` understands is shown relative to now with abbreviated units and
        // months, such as "3 days ago". An unparseable date string is shown verbatim, and an empty
        // one hides the date line.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date today = new Date();
 
            if (date != null) {
                CharSequence pretty = DateUtils.getRelativeTimeSpanString(date.getTime(), today.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateDisplay = pretty.toString();
            } else {
                dateDisplay = item.date;
            }
        }

        TextView heading = (TextView)findViewById(R.id.title_text);
        if(heading != null) {
            heading.setText(title);
        }
        
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackIndex != -1 && playlist != null) {
            // The index is zero-based, so `trackIndex` 0 in a 12-item playlist shows as "1" of
            // "12".
            CharSequence trackDisplay = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            
            if(trackText != null) {
                trackText.setText(trackDisplay);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if(trackText != null)
                trackText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateDisplay != null && dateDisplay.length() > 0) {
            if(dateText != null) {
                dateText.setText(dateDisplay);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if(dateText != null)
                dateText.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if(descriptionText != null) {
            // A null description falls back to the `no_description` string instead of leaving the
            // previous episode's text.
            descriptionText.setText(summary != null ? summary : getString(R.string.no_description));
        }
        
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        
        final String artist = "";
        if(artist.length() > 0) {
            // Show the artist heading / description / details

            if(artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if(artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if(artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if(artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if(artistLine != null)
                artistLine.setVisibility(View.GONE);
            if(artistText != null)
                artistText.setVisibility(View.GONE);
        }
        
        updateCacheStatus(item.uri);
        
        // The byte progress bar stays only while the cache reports this file as downloading; with
        // no cache service the status is `NONE`, so it is hidden.
        if(getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();
        
        int duration = item.duration;
        // The seek bar maximum is 1000 times `item.duration`; a duration of 1800 gives a maximum
        // of 1,800,000. A duration of 0 or less leaves the previous maximum and total text in
        // place.
        if(duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(duration));
            
            if(getSeekBar() != null) {
                seekBar.setMax(duration * 1000);
            }
        }
        // Resetting before restoring means an episode with no saved position shows 0:00, instead
        // of keeping the position of the episode shown before.
        resetProgress();
        restoreDownloadProgress(item.uri);
        
        updateGotoMenuItem();
        
        updateMenuItems();
        
        // Update the UI with the current playback state
        refreshPlaybackState();
        
        getActivityTitleForAnalytics();
        
        // The event category embeds the activity name resolved from `podcastCategoryId`; the label
        // is the episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastCategoryId) + ")", "Show Track", title);
    }

    /**
     * -1 means no episode is loaded; `getCurrentFile` then returns an empty string, which every
     * URI comparison rejects.
     */
    private int trackIndex = -1;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private Playlist playlist;
    
    private AudioService audioService;
    private AudioCacheService cacheService;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Returns the cache's status for the file unless it is `NONE` or no cache service is bound;
     * then it returns `defaultState`. For example, a cached `DOWNLOADED` file returns
     * `DOWNLOADED`, and an unknown file with `PLAYING` as default returns `PLAYING`.
     */
    private CacheItem.CacheStatus resolveCacheState(String file, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
        
        if(cacheService != null)
            state = cacheService.getStatus(file);
        
        return (state != CacheItem.CacheStatus.NONE ? state : defaultState);
    }
    
    /**
     * Unlike `resolveCacheState`, there is no fallback: an unbound service simply yields `NONE`.
     */
    private CacheItem.CacheStatus getCacheState(String file) {
        if(cacheService != null)
            return cacheService.getStatus(file);
        
        return CacheItem.CacheStatus.NONE;
    }
    
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it may update views.
     */
    private final Handler handler = new Handler();
    /**
     * `startService` comes first, so the service keeps running after this activity unbinds in
     * `onStop`. A bind is requested only while not already bound; when bound, the seek bar is
     * refreshed straight away instead.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        
        if(audioBound == false) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }        
    }
    /**
     * Starts as `STREAM` and is replaced in every `onStart` by the value from
     * `PodcastPreferences`.
     */
    private PlayerType playMode = PlayerType.STREAM;
    
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    final class PlayClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            // Plays in the mode from preferences, so a tap may stream, play from the cache, or
            // start a download with autoplay.
            startPlayback(playMode);
            
            getActivityTitleForAnalytics();
            
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20735");
        }
        
    }
    
    /**
     * Mirrors the `STATE_CHANGED` branch of `AudioServiceReceiver`, but polls the bound service
     * instead of reading a broadcast. `loadTrack` uses it so a freshly shown episode reflects what
     * the service is doing. With no service it returns before touching anything.
     */
    private void refreshPlaybackState() {
        if(audioService == null)
            return;
        // Here "current track" means the service is on this playlist and index; any other track
        // shows the play button with the time text toggling.
        if(!isCurrentTrackPlaying()) {
            // The service is on another track; this one shows as not playing.
            updatePlayPauseButtons(false);
            startBlinking();
            return;
        }
        
        boolean isPlaying = audioService.isPlaying();
        
        updatePlayPauseButtons(isPlaying);
        
        PlaybackState ps = audioService.getState();
        
        CacheItem.CacheStatus cs = CacheItem.CacheStatus.NONE;
        
        if(ps == PlaybackState.Playing) {
            updateSeekBar();

            startBlinking();
            
            cs = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
        } else if(ps == PlaybackState.Paused) {
            stopBlinking();
            
            cs = CacheItem.CacheStatus.PAUSED;
        } else if(ps == PlaybackState.Stopped) {
            resetProgress();

            startBlinking();
            
            cs = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
        } else if(ps == PlaybackState.Preparing) {
            startBlinking();
            
            // Display buffering if the file could be streamed from the Internet
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isRemote() && 
                        (cacheService == null || !cacheService.isAvailable(audioItem.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
            return;
        } else {
            return;
        }
        
        showCacheStatus(cs);        
    }
    
    /**
     * Picks how to play the shown episode. Local and asset files play at once. A remote, non-live
     * file plays from the cache if cached, otherwise it streams when `playerType` is `STREAM`, or
     * else is queued for download with autoplay. An invalid index or a missing playlist does
     * nothing, and a remote item of a live-stream type matches none of the branches.
     */
    private void startPlayback(PlayerType playerType) {
        if(playlist == null)
            return;
        
        if(playlist.isValidIndex(trackIndex)) {
            // The playlist is installed and activated in the service first, so the `TRACK_INDEX`
            // sent in the `PLAY` intent refers to this playlist.
            if(audioService != null) {
                // Make sure the playlist is configured in the service and is active
                audioService.setPlaylist(playlist);
                
                audioService.playerType = 2;
                
                audioService.setActive(true);
            }
            
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if ((item.isLocal() || item.isAsset())) {
                    // Immediately play the file to the audio service

                    Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    
                    // Playback resumes from the seek bar's position. It is also saved to the
                    // cache, so a reopened screen shows the same resume point.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                    
                    if(cacheService != null)
                        cacheService.setProgress(item.uri, seekTo);
                    
                    showCacheStatus(CacheItem.CacheStatus.PLAYING);
                    
                    startAndBindService(intent);
                } else if (!item.type.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isAvailable(item.uri)) {
                            // Send an Intent to the AudioService to start playback

                            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                            
                            cacheService.setProgress(item.uri, seekTo);
                            
                            // The label defaults to `PLAYING` for a cached file. It is switched to
                            // `STREAMING` only if the service is already on this file and reports
                            // that it is streaming.
                            CacheItem.CacheStatus cs = CacheItem.CacheStatus.PLAYING;
                            if(audioService != null) {
                                if(isCurrentFile(audioService.getCurrentItem().uri)) {
                                    if(audioService.isStreaming()) { // Only trust the "streaming" indicator if we're currently playing this file
                                        cs = CacheItem.CacheStatus.STREAMING;
                                    }
                                }
                            }
                            
                            showCacheStatus(cs);
                            
                            startAndBindService(intent);
                        } else {
                            if (playerType == PlayerType.STREAM) {
                                // Send an Intent to the AudioService to start playback
                                
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                                
                                cacheService.setProgress(item.uri, seekTo);
                                
                                // The inverse guess for an uncached file: `STREAMING` unless the
                                // service is on this file and already reports playback from the
                                // cache.
                                CacheItem.CacheStatus cs = CacheItem.CacheStatus.STREAMING;
                                if(audioService != null) {
                                    if(isCurrentFile(audioService.getCurrentItem().uri)) {
                                        if(audioService.isPlayingFromCache()) { // Only trust the streaming indicator if we're currently playing this file locally
                                            cs = CacheItem.CacheStatus.PLAYING;
                                        }
                                    }
                                }
                                
                                showCacheStatus(cs);
                                
                                startAndBindService(intent);
                            } else {
                                // Download and then play

                                if (canStartDownload(item.uri)) {
                                    String from = item.uri;
                                    if (from != null && from.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // Store the seek point
                                            cacheService.setProgress(item.uri, getSeekPosition());
                                            
                                            // Create the download
                                            boolean started = cacheService.download(from, true);
                                            if (!started) {
                                                Toast.makeText(Podcast20735_Episode.this,
                                                        R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                                .show();
                                                return;
                                            }

                                        } else {
                                            Toast.makeText(Podcast20735_Episode.this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }                            
                            }
                        }
                    } else {
                        // A remote episode cannot be played, streamed or downloaded from here
                        // without a bound cache service, so the user only gets an error toast.
                        Toast.makeText(Podcast20735_Episode.this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }            
                }
            }
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {
        
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
        
    }
    
    /**
     * Exactly one of play and pause is visible. The surrounding buttons area gets the matching
     * listener, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        
        if(playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        
        if(pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        
        if(buttonsView == null) 
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null) {
            buttonsView.setOnClickListener((isPlaying ? pauseClickListener : playClickListener));
        }
        
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
              
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
        
    }
    
    /**
     * A download may start unless the file is already `QUEUED`, `DOWNLOADING`, `DOWNLOADED` or
     * `PLAYING`. Statuses such as `NONE`, `CANCELLED` or `ERROR` allow it, and an unbound cache
     * service always refuses.
     */
    private boolean canStartDownload(String file) {
        if(cacheService == null)
            return false;
        
        CacheItem.CacheStatus state = cacheService.getStatus(file);
        
        // Check the current state to see if a download is feasible
        return (state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING &&
                state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING);
    }
    
    private boolean isQueuedOrDownloading(String file) {
        if(cacheService == null)
            return false;
        
        CacheItem.CacheStatus state = cacheService.getStatus(file);
        
        return (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING);
    }
    
    /**
     * Unlike `isQueuedOrDownloading`, a merely `QUEUED` file does not count.
     */
    private boolean isDownloading(String file) {
        if(cacheService == null)
            return false;
        
        CacheItem.CacheStatus state = cacheService.getStatus(file);

        return (state == CacheItem.CacheStatus.DOWNLOADING);
    }
    
    /**
     * True when the service is on this playlist at the shown index, whether it is playing, paused
     * or stopped; callers that need real playback also check `isPlaying()`.
     */
    private boolean isCurrentTrackPlaying() {
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                audioService.currentTrackIndex == trackIndex);
    }
    
    /**
     * Compares against the playlist's own current index and needs no bound service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }
    
    /**
     * Only requires the service to hold an equivalent playlist; the service may be on a different
     * index from the one shown.
     */
    private boolean isPlaylistActive() {
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Null and empty strings never match, so a broadcast without a file cannot match the empty
     * string `getCurrentFile` returns when no episode is loaded.
     */
    private boolean isCurrentFile(String file) {
        return(file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }
    
    private boolean shareEnabled = false;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Options menu actions. The cases for rewind, stop, download, cancel and delete match
        // context menu entries 18, 17, 12, 13 and 19.
        switch (item.getItemId()) {
        case R.id.rewind:
            // Rewinding seeks the service to 0 and clears the saved progress of the playlist's
            // current item, which is the service's track. The on-screen bar is reset only when
            // that track is also the one shown.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                
                if(cacheService != null) {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                }
                
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }
            }
            
            return true;

        case R.id.stop:
            if (isPlaylistActive()) {
                // Stopping goes through a `STOP` intent to the service rather than through the
                // binding, so it works as long as the playlists match.
                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                
                startService(intent);
            }
            
            return true;
            
        // When the cache service is not bound, it is started with a `DOWNLOAD` intent carrying the
        // URI and autoplay off, and performs the download itself once created.
        case R.id.download:
            if(cacheService != null) {
                cacheService.download(getCurrentFile(), false);
            } else {
                // Create the cache service and then download
                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

                startService(intent);
            }
            
            return true;
            
        case R.id.cancel_download:
            if(cacheService != null) {
                cacheService.cancelDownload(getCurrentFile());
            }
            
            return true;
            
        case R.id.delete:
            if(cacheService != null) {
                cacheService.deleteDownload(getCurrentFile());
            } else {
                // Create the cache service and then delete
                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());

                startService(intent);
            }
            
            return true;
            
        case R.id.goto_current_track:
            // Jumps the screen to the playlist's current index; -1 means the playlist has no
            // current track, so a toast is shown instead.
            if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                int currentIndex = playlist.getCurrentIndex();
                if(currentIndex != -1) {
                    loadTrack(currentIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            
            return true;
            
        // Builds "title (details) URI". For example, a title "Ep 5" with artist "A" and album "B"
        // gives "Ep 5 (A, B) " followed by the URI. Details always start with the first present
        // field among artist, album and date, and later fields are prefixed with ", ". A date that
        // cannot be parsed is left out.
        case R.id.share: {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            
            String text = "";
            String what = getTitle().toString();

            // Title, followed by artist, album and date if provided, then the URL
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if(audioItem != null) {
                    String title = audioItem.title;
                    
                    String artist = audioItem.artist;
                    String album = audioItem.album;
                    String pubDate = audioItem.date;
                    
                    boolean hasArtist = (artist != null && artist.length() > 0);
                    boolean hasAlbum = (album != null && album.length() > 0);
                    boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                    
                    if(hasArtist || hasAlbum || hasPubDate) {
                        String details = title + " (";
                        if(hasArtist) {
                            details += artist; // Name of the artist
                            
                            if(hasAlbum)
                                details += ", " + album; // Name of the album
                            
                            if(hasPubDate) {
                                // Date
                                Date date = DateParser.parse(pubDate);
                                if(date != null)
                                    details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if(hasAlbum) {
                            details += album; // Name of the album
                            
                            if(hasPubDate) {
                                // Date
                                Date date = DateParser.parse(pubDate);
                                if(date != null)
                                    details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if(hasPubDate) {
                            // Date
                            Date date = DateParser.parse(pubDate);
                            if(date != null)
                                details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                        
                        title = details + ")";
                    }
                    
                    text = title + " " + audioItem.uri; // Finally the URL
                }
                
                // With a playlist the shared text replaces the activity title, and the result is
                // wrapped in the `listening_to` string.
                what = text;
            }
            
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, what));
            
            startActivity(shareIntent);
        }
            
            return true;
            
        case R.id.preferences: {
            final Intent intent = new Intent(this, PodcastPreferences.class);
            
            startActivity(intent);
        }
            
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Adds an entry only if its id is not in the menu yet, so an id the base class or an earlier
     * branch already added is never duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, textId);
        }
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return materialChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The banner is requested again when the base class signals a delayed ad load, besides the
     * first request in `onCreate`.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20735_activity_title);
    }

    /**
     * Builds the long-press menu from ids 11 to 19, which `onContextItemSelected` maps back to
     * actions. Without a bound cache service or a playlist, only the header title is set. Local,
     * cached or missing items get play, pause and stop; remote uncached items get download,
     * cancel, stream, pause and stop. Rewind and delete are considered for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if(menu == null)
            return;
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if(cacheService == null || playlist == null)
            return;
        
        /*
         * Find the item and see if it is downloadable and downloaded
         */
        AudioItem item = playlist.getItem(trackIndex);
        // A null item, a non-remote item, or a remote file already in the cache is treated as
        // playable locally.
        if(item == null || !item.isRemote() || cacheService.isAvailable(getCurrentFile())) {                
            // The file is a local file
            if(audioService == null) {
                // Show "Play"
                if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Show "Play", "Pause" and "Stop"
                
                // Play
                if(!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                
                // Pause
                if(isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                
                // Stop
                if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Download entries need `downloadsEnabled` and a status that allows a new download
            // (see `canStartDownload`).
            if(downloadsEnabled && canStartDownload(getCurrentFile())) {
                // Download & play
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                // Download Only
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            
            // Cancel download
            if(isQueuedOrDownloading(getCurrentFile())) 
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            
            // Check cache status
            boolean show = false;
            // "Stream" is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            if(cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getStatus(getCurrentFile());
                show = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED);
            }
            
            // Stream
            if(show) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            
            // Pause
            if(isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            
            // Stop
            if(isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        
        // Rewind
        if(seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        
        // Delete
        if(cacheService.isAvailable(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }
    
    /**
     * Handles the context menu ids added in `onCreateContextMenu`; any other id goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        
        switch(menuItemIndex) {
        case 11:
            if(playlist == null)
                return true;
            
            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null) {
                // A fresh request code from `RequestCodes.next()` keeps this `PendingIntent` from
                // matching an earlier one made for another track.
                int requestCode = RequestCodes.next();

                // Queue the download with autoplay, passing a PendingIntent that plays this track
                PendingIntent pi = Podcast20735.createPlayPendingIntent(this, 
                        playlist, 
                        trackIndex, 
                        currentItem.title, 
                        requestCode);
                
                // With a bound service the download starts directly with the play intent attached.
                // Otherwise the cache service is started with `AUTOPLAY` true and the same
                // `PendingIntent`, so playback still follows once the download completes.
                if(cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false, true, pi);
                } else {
                    Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pi);
                    
                    startService(intent);
                }
                
                getActivityTitleForAnalytics();
                
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast20735");
            }
            return true;
            
        case 12: // Download
            if(cacheService != null) {
                cacheService.download(getCurrentFile(), false);
            } else {
                // Create the cache service and then download
                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

                startService(intent);
            }
            return true;
            
        case 13: // Cancel download
            if(cacheService != null)
                cacheService.cancelDownload(getCurrentFile());
            return true;
            
        // "Stream" always uses `PlayerType.STREAM`, ignoring the preference in `playMode`, unlike
        // entry 15 and the play button.
        case 14:
            startPlayback(PlayerType.STREAM);
            
            getActivityTitleForAnalytics();
            
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20735");
            
            return true;
            
        case 15: // Play / Resume
            startPlayback(playMode);
            
            getActivityTitleForAnalytics();
            
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20735");
            return true;
            
        case 16: // Pause
            // Pausing is only sent when the service is on the shown track, so a pause from this
            // screen never affects a different episode.
            if(isCurrentTrackPlaying())
                pausePlayback();
            return true;
            
        case 17: // Stop
            if(isPlaylistActive()) {
                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                
                startService(intent);
            }
            return true;
            
        case 18: // Rewind
            if(isPlaylistActive()) {
                audioService.seekTo(0);
                
                if(cacheService != null) {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                }
                
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);

                    setCurrentTime("0:00");
                }
            }
            return true;
            
        case 19:
            if(cacheService != null) {
                cacheService.deleteDownload(getCurrentFile());
            } else {
                // Create the cache service and then delete
                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFile());

                startService(intent);
            }
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * Finds the seek bar on first use; `updateSeekBar` and `resetProgress` also assign the field
     * directly.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null)
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        return seekBar;
    }
    
    /**
     * Marks the file `PAUSED` in the cache before sending `PAUSE`, so the cache status already
     * reads paused when the service's state broadcast arrives. Nothing happens unless the service
     * is on this playlist and index.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null) {
            boolean isSamePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = (audioService.currentTrackIndex == trackIndex);

            boolean isPlaylistActive = isSamePlaylist && isCurrentTrack;

            if(isPlaylistActive) {
                // Set the progress to paused
                if(cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                
                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                
                startService(intent);
            }
        }
    }
    
    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null)
            return seekBar.getProgress();
        
        return 0;
    }
    
    private void setStatusText(String text) {
        if(statusText == null)
            statusText = ((TextView)findViewById(R.id.status_text));

        if(statusText != null)
            statusText.setText(text);
    }
    
    /**
     * Returns an empty string when there is no playlist or the index has no item. The URI
     * comparisons in the receivers and `isCurrentFile` all reject empty strings.
     */
    private String getCurrentFile() {
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
                return item.uri;
        }
        
        return "";
    }
    
    /**
     * Without a bound cache service the status line is left unchanged.
     */
    private void updateCacheStatus(String file) {
        if(cacheService != null)
            showCacheStatus(cacheService.getStatus(file));
    }

    
    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = ((ProgressBar)findViewById(R.id.download_progress));
        }
        
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * The item is visible only when the service is bound, a track is loaded, the playlists match,
     * and the playlist's current index differs from the shown one. The menu is invalidated only
     * when visibility actually changes, so repeated broadcasts do not rebuild it.
     */
    private void updateGotoMenuItem() {
        if(gotoCurrentMenuItem != null) {
            boolean visible = gotoCurrentMenuItem.isVisible();
            boolean newVisible = true;
            
            if(audioService == null || trackIndex == -1)
                newVisible = false;
            else if(!isPlaylistActive())
                newVisible = false;
            else if(isCurrentTrack())
                newVisible = false;
            
            if(visible != newVisible) {
                gotoCurrentMenuItem.setVisible(newVisible);
                
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Toggles the download, cancel and delete items directly, and invalidates the menu only when
     * at least one visibility changed. Invalidating makes `onPrepareOptionsMenu` run again, and
     * its rules decide the final state.
     */
    private void updateMenuItems() {
        if(cacheService == null || playlist == null) {
            // Without a cache service or a playlist, every visible download-related item is
            // hidden.
            boolean invalidate = false;
            
            if(downloadMenuItem != null && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                
                invalidate = true;
            }
            if(cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                cancelDownloadMenuItem.setVisible(false);
                
                invalidate = true;
            }
            if(deleteMenuItem != null && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                
                invalidate = true;
            }
            
            if(invalidate) {
                supportInvalidateOptionsMenu();
            }
            
            return;
        }
        
        String file = getCurrentFile();
        
        AudioItem item = playlist.getItem(trackIndex);
        boolean downloadable = (item != null && item.isRemote() && !cacheService.isAvailable(file));
                
        boolean invalidate = false;
        
        if(downloadMenuItem != null) {
            boolean visible = downloadMenuItem.isVisible();
            boolean newVisible = downloadable;
            
            if(!newVisible || !canStartDownload(file))
                newVisible = false;
            
            if(visible != newVisible) {
                downloadMenuItem.setVisible(newVisible);
                
                invalidate = true;
            }
        }
        
        if(cancelDownloadMenuItem != null) {
            boolean visible = cancelDownloadMenuItem.isVisible();
            boolean newVisible = downloadable;
            
            // Here cancel is shown only while the file is actually `DOWNLOADING`.
            if(!newVisible || !isDownloading(file))
                newVisible = false;
            
            if(visible != newVisible) {
                cancelDownloadMenuItem.setVisible(newVisible);
                
                invalidate = true;
            }
        }
        
        if(deleteMenuItem != null) {
             boolean visible = deleteMenuItem.isVisible();
             boolean newVisible = item != null && item.isRemote();

             if(!newVisible || !cacheService.isAvailable(getCurrentFile()))
                 newVisible = false;
             
             if(visible != newVisible) {
                 deleteMenuItem.setVisible(newVisible);
                 
                 invalidate = true;
             }
         }
        
        if(invalidate) {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * The first call here is what lets the blink runnable and `startBlinking` find the time view.
     */
    private void setCurrentTime(String timeText) {
        if(timeCurrentText == null) {
            timeCurrentText = ((TextView)findViewById(R.id.time_current));
        }

        if(timeCurrentText != null) {
            timeCurrentText.setText(timeText);
        }
    }
    
    /**
     * Puts the bar at 0 and the time text at "0:00"; the total time and maximum are untouched.
     */
    private void resetProgress() {
        if(seekBar == null)
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if(seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }
    
    private void setTotalTime(String timeText) {
        if(timeTotalText == null) {
            timeTotalText = ((TextView)findViewById(R.id.time_total));
        }

        if(timeTotalText != null) {
            timeTotalText.setText(timeText);
        }
    }
    
    /**
     * Shows the cache's saved position for the file. A value of 0 or below, or no cache service,
     * leaves the bar as it is, which is why `loadTrack` calls `resetProgress` first.
     */
    private void restoreDownloadProgress(String file) {
        if(cacheService != null) {
            int seekTo = cacheService.getProgress(file);
            if(seekTo > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekTo);
                
                setCurrentTime(TimeFormatter.formatTime(seekTo));
            }
        }
    }
    
    /**
     * Called when the running activity is asked to show another episode. `setIntent` makes later
     * `getIntent` calls in `onStart` see the new `TRACK_INDEX`. The manager's current playlist
     * replaces this one only if it exists, and a missing index keeps the current episode on
     * screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            
            Playlist newPlaylist = Podcast20735_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
                playlist = newPlaylist;
            
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            
            if(index != -1) {
                loadTrack(index);
            }
        }
    }
    
    /**
     * Polls the service once a second while it plays. A paused service gets one update and no
     * reschedule, and a different track is not painted but still keeps the loop alive while
     * playing. The loop ends once `onStop` nulls `seekBar`, because the next run then does nothing
     * and does not post again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(seekBar != null) {
                if(audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isThisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                            audioService.currentTrackIndex == trackIndex);
                    
                    if(isThisTrack) {
                        int position = audioService.getPosition();
                        if(position > 0) {
                            seekBar.setProgress(position);
                            
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            
                            setCurrentTime("0:00");
                        }
                    }
                    
                    if(audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
        
    };
    
    /**
     * Always looks the seek bar up anew. If the service is prepared and on this track, the bar
     * takes the service's duration and position and, while playing, starts `progressUpdater`.
     * Otherwise the bar shows the cache's saved position for the shown episode. It then installs
     * the drag listener and sets the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        
        if(seekBar != null && audioService != null) {
            boolean isThisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                    audioService.currentTrackIndex == trackIndex);
            
            if(audioService.isPrepared() && isThisTrack) {
                seekBar.setMax(audioService.getDuration());
                
                int position = audioService.getPosition();
                if(position > 0) {
                    seekBar.setProgress(position);
                    
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    
                    setCurrentTime("0:00");
                }
                
                int duration = audioService.getDuration();
                if(duration > 0)                    
                    setTotalTime(TimeFormatter.formatTime(duration));
                else
                    setTotalTime("0:00");
                
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                // Update the progress based on the cache meta data
                
                AudioItem item = null;
                if(playlist != null)
                    item = playlist.getItem(trackIndex);
                
                if(cacheService != null && item != null) {
                    int position = cacheService.getProgress(item.uri);
                    if(position > 0) {
                        seekBar.setProgress(position);
                                                
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }             
            
            // Only user drags count. A drag seeks the service only when it is on this track, but
            // it always updates the time text and the saved cache position, so a drag while
            // stopped sets the resume point for the next play.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        boolean isThisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                                audioService.currentTrackIndex == trackIndex);

                        if(isThisTrack)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatTime(progress));
                        
                        // Also update the cache service with the location
                        if(cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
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
            
            // Shows the pause button only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isThisTrack);
        }
    }
    
    /**
     * The order of steps matters. The playlist is restored and the track loaded first, then the
     * play mode read, then both services bound, then the receivers registered, and finally the
     * seek bar refreshed. `loadTrack` may run before either connection completes; the connection
     * callbacks then repaint the cache status and progress.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // Restore the playlist
        if(playlist == null) {
            playlist = Podcast20735_PlaylistManager.getCurrentPlaylist();
        }
        
        if(playlist != null) {
            if(trackIndex != -1) {
                int index = trackIndex;
                
                loadTrack(index);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    
                    if(index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }
        
        // Restore the playback mode
        playMode = PodcastPreferences.getPlayMode(this);
        
        // The audio service is only bound here, not started, so with `BIND_AUTO_CREATE` it is
        // created for the binding. It is started explicitly only when playback begins in
        // `startAndBindService`.
        if(audioBound == false && audioBindRequested == false) {
            audioBindRequested = true;
            
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        if(cacheServiceBound == false && cacheBindRequested == false) {
            // Create the service
            cacheBindRequested = true;
            
            // The cache service is started before binding, so it keeps running after `onStop`
            // unbinds; `BIND_IMPORTANT` is added to this binding's flags.
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            
            // Bind after creation
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if(cacheServiceBound) {
            // Service is already bound. Very similar to onServiceConnected
            if(cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast20735_cache.dat");
            }
        }
        
        // Each receiver is registered once per start. The null checks stop a duplicate
        // registration, and `onStop` nulls the fields after unregistering so the next start
        // registers again.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        if(fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        
        if(audioCacheServiceReceiver == null) {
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
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        
        updateSeekBar();
    }
    
    /**
     * Releases everything `onStart` acquired, in the reverse roles. The cache save is requested
     * while `cacheService` still refers to the bound service, before the unbinding below clears
     * it.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestCacheSave(this, cacheService);
        
        // Resetting `audioBindRequested` along with `audioBound` lets the next `onStart` bind
        // again.
        if(audioBound) {
            unbindService(audioConnection);
            
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            
            audioServiceReceiver = null;
        }
        
        if(fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            
            fileDownloaderReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            
            audioCacheServiceReceiver = null;
        }
        
        // Dropping these views forces fresh lookups after a restart. Because `seekBar` is null, a
        // pending `progressUpdater` run stops instead of rescheduling.
        statusText = null;
        
        seekBar = null;
    }
    
}
