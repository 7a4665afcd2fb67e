/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, stream,
 * download or delete it. In onStart it fetches the loaded playlist, renders the chosen track
 * through showTrack, binds to the audio and cache services and registers three local broadcast
 * receivers; onStop undoes each of these steps. Service connections and receivers write into
 * shared fields (playlist, trackIndex, audioService, cacheService) and then call helpers that
 * redraw the seek bar, play and pause buttons, status text and menu items. Most checks compare the
 * service's playlist and currentTrackIndex with this screen's, so updates react only to the
 * episode on screen.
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

public class Podcast20022_Episode extends MivorioActivity
{
    /**
     * Static and shared by every instance. It gates the download entries of the context menu, and
     * when it is false onPrepareOptionsMenu hides the download, cancel and delete options whatever
     * the cache state.
     */
    private static boolean downloadsEnabled;
    /**
     * One checker shared across instances; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentChecker materialChecker = new MivorioActivity.ParentChecker();
    /**
     * Non-null only between a successful connection and onServiceDisconnected or onStop, so every
     * use in this class tests it for null first.
     */
    private AudioService audioService;
    /**
     * Receiver fields double as "registered" flags: onStart registers only while a field is null,
     * and onStop unregisters and nulls it, so each receiver is registered at most once per start.
     */
    private Podcast20022_Episode.AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * cacheServiceBound tracks the live binding, while cacheServiceStarted keeps onStart from
     * starting and binding again before the connection arrives; onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService cacheService;
    private Podcast20022_Episode.AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Flipped on every blinker tick and read on the next one, so the current-time label alternates
     * between visible and invisible.
     */
    private boolean blinkVisible;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until then, so each
     * visibility helper checks them for null.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * audioBindRequested is set before bindService is called, so a second onStart or play request
     * does not issue another bind while the first connection is still pending; onStop resets both
     * flags.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    /**
     * -1 means not yet resolved; onCreate looks it up once, and showTrack puts the resolved
     * activity name into its analytics label.
     */
    int activityId = -1;
    /**
     * -1 means no track is shown. Only showTrack changes it, and only to an index the playlist has
     * an item for; it is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    private boolean showShareOption = false;
    /**
     * Starts as STREAM and is replaced in each onStart by the stored play mode; the play button
     * and context item 15 pass it to startPlayback.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as the
     * delayed status restore after a delete, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Default tint for the control icons and labels until applyToolbarColor resolves a theme or
     * swatch color.
     */
    private int tintColor = 0xDFFFFFFF;
    private Podcast20022_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast20022_Episode.PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this screen's playlist with the one the audio service holds once the binding
     * arrives, then draws the seek bar and, if needed, starts the paused blink.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder hands over a reference whose get() can yield null; in that case the
            // connection is ignored and audioServiceBound stays false.
            Podcast20022_Episode.this.audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            if(Podcast20022_Episode.this.audioService == null) {
                return;
            }

            Podcast20022_Episode.this.audioServiceBound = true;
            // Drawn before the playlists are reconciled, so it reflects whatever the service holds
            // at connect time; showTrack and later broadcasts redraw it as needed.
            Podcast20022_Episode.this.updateSeekBar();
            if(Podcast20022_Episode.this.playlist != null) {
                Playlist servicePlaylist = Podcast20022_Episode.this.audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same playlist, the service's instance is adopted so
                    // later getCurrentIndex and state reads follow the service's live position in
                    // it.
                    if(Podcast20022_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast20022_Episode.this.playlist = servicePlaylist;
                    } else if(servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        Podcast20022_Episode.this.audioService.setPlaylist(Podcast20022_Episode.this.playlist);
                        Podcast20022_Episode.this.audioService.playerType = 2;
                    }
                } else {
                    // An empty or missing service playlist is simply replaced by this screen's
                    // playlist, and the service is marked as player type 2, the same value sent as
                    // PLAYER_TYPE in every intent here.
                    Podcast20022_Episode.this.audioService.setPlaylist(Podcast20022_Episode.this.playlist);
                    Podcast20022_Episode.this.audioService.playerType = 2;
                }

                // Rebuilding the options menu lets onPrepareOptionsMenu re-evaluate the
                // go-to-track item against the service that has just connected.
                Podcast20022_Episode.this.supportInvalidateOptionsMenu();
                // When the service is paused on this exact item, for example after returning to
                // the screen during a pause, the time label starts blinking straight away instead
                // of waiting for a state broadcast.
                if(Podcast20022_Episode.this.audioService != null
                        && Podcast20022_Episode.this.playlist.getCurrentIndex() == Podcast20022_Episode.this.trackIndex
                        && Podcast20022_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = Podcast20022_Episode.this.playlist.getCurrentItem();
                    if(item != null && item.isSameAs(Podcast20022_Episode.this.audioService.getCurrentItem())) {
                        Podcast20022_Episode.this.startBlinking();
                    }
                }
                return;
            }

            // With no local playlist, the service's playlist is adopted only if it is non-empty,
            // uses player type 2 and names this activity class, either by full class name or by
            // the stored class-name fragment.
            Playlist servicePlaylist = Podcast20022_Episode.this.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() > 0 && Podcast20022_Episode.this.audioService.getPlayerType() == 2) {
                String name = Podcast20022_Episode.this.getClass().getName();
                if(name.equals(servicePlaylist.activityClassName) || name.contains(servicePlaylist.classNameFragment)) {
                    Podcast20022_Episode.this.playlist = servicePlaylist;
                    Podcast20022_Episode.this.showTrack(Podcast20022_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioBindRequested is left set here, so onStart does not issue another bindService;
            // the existing binding stays registered until onStop unbinds it.
            Podcast20022_Episode.this.audioServiceBound = false;
            Podcast20022_Episode.this.audioService = null;
        }
    };

    /**
     * Once the cache service connects, points it at this screen's cache files, then shows the
     * stored status and saved position of the current track and refreshes the menu items.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            Podcast20022_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            Podcast20022_Episode.this.cacheServiceBound = true;
            if(Podcast20022_Episode.this.cacheService != null) {
                // These two file names must match the ones the LOADED branch of
                // AudioCacheServiceReceiver checks, or menu items are not refreshed when loading
                // finishes.
                Podcast20022_Episode.this.cacheService.setCurrentFile("audio_cache.dat");
                Podcast20022_Episode.this.cacheService.preloadFile("Podcast20022_cache.dat");
                if(Podcast20022_Episode.this.playlist != null) {
                    AudioItem item = Podcast20022_Episode.this.playlist.getItem(Podcast20022_Episode.this.trackIndex);
                    if(item != null) {
                        Podcast20022_Episode.this.updateCacheStatus(item.uri);
                        boolean playingThis = false;
                        if(Podcast20022_Episode.this.audioService != null) {
                            // True when the audio service holds this playlist and sits on the
                            // shown track, regardless of whether it is playing, paused or stopped.
                            playingThis = Podcast20022_Episode.this.playlist.isSamePlaylist(Podcast20022_Episode.this.audioService.getPlaylist()) && Podcast20022_Episode.this.audioService.currentTrackIndex == Podcast20022_Episode.this.trackIndex;
                        }

                        // The saved position is restored only when the audio service is not on
                        // this track, so it never overwrites the live position drawn by
                        // updateSeekBar and progressUpdater.
                        if(!playingThis) {
                            Podcast20022_Episode.this.restoreSeekPosition(item.uri);
                        }
                    }

                    Podcast20022_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Podcast20022_Episode.this.cacheServiceBound = false;
            Podcast20022_Episode.this.cacheService = null;
        }
    };

    // Toggles the current-time label to make it blink while paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTimeText, so a tick before that lookup
            // does nothing.
            if(Podcast20022_Episode.this.timeCurrentView != null) {
                Podcast20022_Episode.this.timeCurrentView.setVisibility(Podcast20022_Episode.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                Podcast20022_Episode.this.blinkVisible = !Podcast20022_Episode.this.blinkVisible;
            }
        }
    });

    /**
     * A once-a-second tick posted on the seek bar. Each run redraws bar and time only when the
     * service is on this track, and reposts itself only while the service is playing, so a pause
     * or stop ends the chain. For example a position of 65000 is set on the bar and formatted for
     * the label, while 0 or less shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The tick does nothing, and does not repost, when the bar is gone, the service is
            // unbound, or the service is neither playing nor paused.
            if(Podcast20022_Episode.this.seekBar != null && Podcast20022_Episode.this.audioService != null && (Podcast20022_Episode.this.audioService.isPlaying() || Podcast20022_Episode.this.audioService.isPaused())) {
                boolean thisTrack = false;
                if(Podcast20022_Episode.this.playlist != null) {
                    thisTrack = Podcast20022_Episode.this.playlist.isSamePlaylist(Podcast20022_Episode.this.audioService.getPlaylist());
                }

                thisTrack = thisTrack && Podcast20022_Episode.this.audioService.currentTrackIndex == Podcast20022_Episode.this.trackIndex;
                if(thisTrack) {
                    int currentPosition;
                    if((currentPosition = Podcast20022_Episode.this.audioService.getPosition()) > 0) {
                        Podcast20022_Episode.this.seekBar.setProgress(currentPosition);
                        Podcast20022_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        Podcast20022_Episode.this.seekBar.setProgress(0);
                        Podcast20022_Episode.this.setCurrentTimeText("0:00");
                    }
                }

                if(Podcast20022_Episode.this.audioService.isPlaying()) {
                    Podcast20022_Episode.this.seekBar.postDelayed(Podcast20022_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the bar up on first use and caches it; onStop clears the cache so the next start finds
     * the view again. Callers test the result and then use the field directly.
     */
    private SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Uses the cache service's status unless it is NONE or the service is unbound, in which case
     * the caller's fallback wins. For example status NONE while playing shows PLAYING, but
     * DOWNLOADED while playing still shows DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheState(String fileName, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = this.cacheService != null?this.cacheService.getStatus(fileName):CacheItem.CacheStatus.NONE;
        if(status == CacheItem.CacheStatus.NONE) {
            status = fallback;
        }

        return status;
    }

    /**
     * A color of -1 means derive the tint from the toolbar_theme attribute; if that attribute is
     * missing, tintColor keeps its previous value. Any other color becomes the tint directly, and
     * the tint is then applied to both control icons and five labels.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }

        ImageView image;
        if((image = (ImageView)this.findViewById(R.id.play)) != null) {
            // SRC_IN paints the tint only where the icon has pixels, so the icon shape stays and
            // only its color changes.
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        if((image = (ImageView)this.findViewById(R.id.pause)) != null) {
            image.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;
        if((text = (TextView)this.findViewById(R.id.time_current)) != null) {
            text.setTextColor(this.tintColor);
        }

        if((text = (TextView)this.findViewById(R.id.status_text)) != null) {
            text.setTextColor(this.tintColor);
        }

        if((text = (TextView)this.findViewById(R.id.time_total)) != null) {
            text.setTextColor(this.tintColor);
        }

        if((text = (TextView)this.findViewById(R.id.track_text)) != null) {
            text.setTextColor(this.tintColor);
        }

        if((text = (TextView)this.findViewById(R.id.date_text)) != null) {
            text.setTextColor(this.tintColor);
        }
    }

    private void startAudioService(Intent intent) {
        // The service is started as well as bound, so playback can outlive this screen's binding,
        // which onStop drops.
        this.startService(intent);
        if(!this.audioServiceBound) {
            this.audioBindRequested = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }
    }

    /**
     * Adds an item in group 0 and order 0 unless its id is already in the menu, so one id never
     * appears twice while a menu is being built.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if(menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its own label, for example
     * PAUSED or DOWNLOADED.
     */
    private void showCacheState(CacheItem.CacheStatus status) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            if(status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                this.statusText.setText(status.getLabel(this));
            } else {
                this.statusText.setText("");
            }
        }
    }

    /**
     * Looks the bar up lazily, then sets max before progress so the progress is measured against
     * the new range.
     */
    private void setDownloadProgress(int progress, int max) {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            // The bar hides once progress reaches max. For example, 50 of 100 is VISIBLE and
            // 100 of 100 is GONE.
            this.downloadProgress.setVisibility(progress < max?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Maps a broadcast playback state onto buttons, blink, seek bar and status. Playing shows the
     * live bar and a steady label, Paused blinks the time, Stopped resets the bar to zero, and
     * Preparing only shows "buffering" for remote items the cache cannot serve. Any state other
     * than Playing, Paused and Stopped returns before the status line is touched.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // The pause button shows only for Playing, so Preparing and Paused both show the play
        // button.
        this.updateControlButtons(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheStatus cacheState;
        if(state == AudioService.PlaybackState.Playing) {
            this.updateSeekBar();
            this.stopBlinking();
            // The status falls back to PLAYING only when the cache has no status for this file, so
            // a cached file keeps its stored label.
            cacheState = this.resolveCacheState(this.getCurrentFile(), CacheItem.CacheStatus.PLAYING);
        } else if(state == AudioService.PlaybackState.Paused) {
            this.startBlinking();
            cacheState = CacheItem.CacheStatus.PAUSED;
        } else if(state == AudioService.PlaybackState.Stopped) {
            this.resetSeekBar();
            this.stopBlinking();
            cacheState = this.resolveCacheState(this.getCurrentFile(), CacheItem.CacheStatus.STOPPED);
        } else {
            if(state == AudioService.PlaybackState.Preparing) {
                this.stopBlinking();
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    // "buffering" appears only for remote items the cache cannot serve, or
                    // whenever no cache service is bound; local and cached items show nothing new
                    // while preparing.
                    if(item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isAvailable(item.uri))) {
                        this.setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
            return;
        }

        this.showCacheState(cacheState);
    }

    /**
     * Stores the live player position with the status when the audio service is on this track.
     * Otherwise only the status is stored. A position of -1 also takes the status-only path.
     */
    private void saveCacheState(String file, CacheItem.CacheStatus status) {
        // Nothing is stored unless a file, a bound cache service and a playlist are all present.
        if(file != null && this.cacheService != null && this.playlist != null) {
            int seekPosition = -1;
            if(this.isPlayingThisTrack()) {
                // Only a service that is on this track gives a live position; otherwise
                // seekPosition stays -1 and just the status is written.
                seekPosition = this.audioService.getPosition();
            }

            if(seekPosition != -1) {
                this.cacheService.updateProgress(file, seekPosition, status);
                return;
            }

            this.cacheService.setStatus(file, status);
        }
    }

    /**
     * Chooses how to start the shown track. Local and asset items, and remote items already
     * cached, play at once; a remote item not cached is streamed in STREAM mode, or otherwise
     * downloaded if downloadable and storage is available. Live streams take no branch, and a
     * missing cache service for a remote item shows an error toast.
     */
    private void startPlayback(PlayerType playerType) {
        if(this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if(this.audioService != null) {
                // The playlist is handed over first because the PLAY intent carries only a track
                // index, which the service reads against the playlist it holds.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }

            AudioItem item;
            if((item = this.playlist.getItem(this.trackIndex)) != null) {
                Intent intent;
                int seekPosition;
                if(item.isLocal() || item.isAsset()) {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    // The start position comes from the seek bar, which holds the restored or
                    // user-dragged position, so playback resumes there; for example a bar at 90000
                    // sends SEEK_TO 90000 and stores 90000 as the file's progress.
                    seekPosition = this.getSeekPosition();
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                    if(this.cacheService != null) {
                        this.cacheService.setProgress(item.uri, seekPosition);
                    }
                    this.showCacheState(CacheItem.CacheStatus.PLAYING);
                    this.startAudioService(intent);
                } else if(!item.type.isLiveStream() && item.isRemote()) {
                    if(this.cacheService != null) {
                        if(this.cacheService.isAvailable(item.uri)) {
                            intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                            seekPosition = this.getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                            this.cacheService.setProgress(item.uri, seekPosition);
                            // The label is STREAMING only when the service's current item is this
                            // file and the service reports streaming; every other case shows
                            // PLAYING.
                            this.showCacheState(this.audioService == null || !this.isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isStreaming()?CacheItem.CacheStatus.PLAYING:CacheItem.CacheStatus.STREAMING);
                            this.startAudioService(intent);
                        } else {
                            String url;
                            // Only STREAM mode streams an uncached remote item; any other mode
                            // falls through to a download attempt.
                            if(playerType == PlayerType.STREAM) {
                                intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                                seekPosition = this.getSeekPosition();
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                                this.cacheService.setProgress(item.uri, seekPosition);
                                // The inverse choice: PLAYING only when the service's current item
                                // is this file and is being read from the cache; every other case
                                // shows STREAMING.
                                this.showCacheState(this.audioService == null || !this.isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isPlayingFromCache()?CacheItem.CacheStatus.STREAMING:CacheItem.CacheStatus.PLAYING);
                                this.startAudioService(intent);
                            } else if(this.isDownloadable(item.uri) && (url = item.uri) != null && url.length() > 0) {
                                if(StorageUtils.isExternalStorageAvailable()) {
                                    // The seek position is stored before the download starts so
                                    // the saved progress survives until the file is played.
                                    this.cacheService.setProgress(item.uri, this.getSeekPosition());
                                    // This call passes true as the second argument, unlike the
                                    // plain download actions, which pass false; a false return
                                    // shows an error toast.
                                    if(!this.cacheService.download(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and routes clicks on the whole buttons container to the
     * matching listener, so a tap anywhere in that area toggles playback. Each view is looked up
     * lazily and skipped if absent.
     */
    private void updateControlButtons(boolean showPauseButton) {
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.buttonsView.setOnClickListener(showPauseButton?this.pauseClickListener:this.playClickListener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(showPauseButton?View.GONE:View.VISIBLE);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(showPauseButton?View.VISIBLE:View.GONE);
        }
    }

    /**
     * False without a cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, STOPPED, CANCELLED or ERROR all allow a new download.
     */
    private boolean isDownloadable(String fromUri) {
        if(this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status = this.cacheService.getStatus(fromUri);
            return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
        }
    }

    /**
     * Renders one playlist item: title, "x of y" position, date, description, cache status,
     * duration, saved seek position, menu items and playback state, then logs an analytics event.
     * An index without an item leaves the screen and trackIndex as they were.
     */
    private void showTrack(int trackIndex) {
        if(this.playlist != null) {
            AudioItem item;
            if((item = this.playlist.getItem(trackIndex)) != null) {
                // trackIndex is set first because every helper called below reads the track
                // through it, for example getCurrentFile and restoreSeekPosition.
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                if(item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if(date != null) {
                        // Relative date with one-minute resolution. A date that does not
                        // parse is shown as the raw feed text.
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView tv = (TextView)this.findViewById(R.id.title_text);
                if(tv != null) {
                    tv.setText(title);
                }

                tv = (TextView)this.findViewById(R.id.track_text);
                if(this.trackIndex != -1 && this.playlist != null) {
                    // The shown number is one-based: trackIndex 0 in a 12-item playlist passes 1
                    // and 12 to the x_of_y string.
                    String trackText = this.getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if(tv != null) {
                        tv.setText(trackText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else if(tv != null) {
                    tv.setVisibility(View.GONE);
                }

                tv = (TextView)this.findViewById(R.id.date_text);
                // An empty date hides the date label rather than showing a blank line.
                if(dateText != null && dateText.length() > 0) {
                    if(tv != null) {
                        tv.setText(dateText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else if(tv != null) {
                    tv.setVisibility(View.GONE);
                }

                tv = (TextView)this.findViewById(R.id.description_text);
                if(tv != null) {
                    if(description == null) {
                        // Only a null description is replaced by the placeholder; an empty string
                        // is shown as it is.
                        description = this.getString(R.string.no_description);
                    }

                    tv.setText(description);
                }

                TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
                View artistLine = this.findViewById(R.id.artist_line);
                TextView artist = (TextView)this.findViewById(R.id.artist_text);
                String artistName = "";
                if(artistName.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artist != null) {
                        artist.setText(artistName);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Refreshes the status line for the new item, then hides the download bar unless
                // this file is downloading, so a bar left from another track does not linger.
                this.updateCacheStatus(item.uri);
                if(this.getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    this.hideDownloadProgress();
                }

                // The bar's max is the item's duration times 1000, for example 1800 becomes
                // 1800000; a duration of 0 or less keeps the previous max and total-time text.
                // updateSeekBar replaces the max with the service's duration once it is prepared
                // on this track.
                if(item.duration > 0) {
                    this.setTotalTimeText(TimeFormatter.formatDuration(item.duration));
                    if(this.getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // Reset first, then restore: a saved position above zero overrides the zero,
                // otherwise the bar stays at "0:00".
                this.resetSeekBar();
                this.restoreSeekPosition(item.uri);

                this.updateGotoTrackItem();
                this.updateMenuItems();
                // Run last so buttons, blink and status reflect the service after trackIndex and
                // the views are set.
                this.syncPlaybackState();
                this.getActivityTitleForAnalytics();
                // The label joins the activity name resolved from activityId, for example "Podcast
                // (name)", and the event records the item title.
                String analyticsLabel = "Podcast (" + AppUtils.getActivityName(this, this.activityId) + ")";
                Analytics.trackEvent(analyticsLabel, "Show Track", title);
            }
        }
    }

    /**
     * Compares playlists only; it holds when the service has this playlist even if it is on
     * another track or stopped.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here; a QUEUED file reads as not downloading.
     */
    private boolean isDownloading(String fromUri) {
        if(this.cacheService == null) {
            return false;
        } else {
            return this.cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Reads the playlist's own current index, so it says nothing about whether the service is
     * bound or playing.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if(this.cacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus status;
            return (status = this.cacheService.getStatus(fromUri)) == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Holds whenever the service has this playlist and sits on the shown index, whether it is
     * playing, paused or stopped; callers add isPlaying or isPaused when they need that.
     */
    private boolean isPlayingThisTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Null or empty names never match, so the empty string getCurrentFile returns with no track
     * can never match an empty broadcast extra.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(this.getCurrentFile());
    }

    private CacheItem.CacheStatus getCacheState(String fromUri) {
        return this.cacheService != null?this.cacheService.getStatus(fromUri):CacheItem.CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
     * intent goes out, so the stored status is already set when the service reports the change.
     */
    private void pausePlayback() {
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex) {
            if(this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            this.startService(new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }

    /**
     * 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if(this.getSeekBar() != null) {
            seekPosition = this.seekBar.getProgress();
        }

        return seekPosition;
    }

    private void setStatusMessage(String message) {
        if(this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or item, so callers can
     * call equals or length on it without a null check.
     */
    private String getCurrentFile() {
        if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Does nothing without a cache service, leaving whatever status text is shown.
     */
    private void updateCacheStatus(String file) {
        if(this.cacheService != null) {
            this.showCacheState(this.cacheService.getStatus(file));
        }
    }

    private void hideDownloadProgress() {
        if(this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }

        if(this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies only a saved position above zero; 0 or a negative value leaves the bar and label
     * untouched.
     */
    private void restoreSeekPosition(String file) {
        if(this.cacheService != null) {
            int savedPosition = this.cacheService.getProgress(file);
            if(savedPosition > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(savedPosition);
                this.setCurrentTimeText(TimeFormatter.formatTime(savedPosition));
            }
        }
    }

    /**
     * Visible when the service holds this playlist and the playlist's current index differs from
     * the shown track. The menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if(this.gotoTrackItem != null) {
            boolean oldVisible = this.gotoTrackItem.isVisible();
            boolean visible = this.audioService != null && this.trackIndex != -1 && this.isServicePlayingPlaylist() && !this.isCurrentTrack();
            if(oldVisible != visible) {
                this.gotoTrackItem.setVisible(visible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if(this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.timeTotalView != null) {
            this.timeTotalView.setText(timeText);
        }
    }

    /**
     * Download and cancel apply only to remote items not yet cached, delete to cached ones. The
     * dirty flag limits menu rebuilds to real visibility changes.
     */
    private void updateMenuItems() {
        boolean dirty = false;
        // Without a cache service or playlist all three items are hidden, flagging a rebuild only
        // for those that were visible.
        if(this.cacheService != null && this.playlist != null) {
            String file = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean visible;
            // Download and cancel apply only while the item is remote and not cached. For example
            // a remote file with status DOWNLOADING hides download and shows cancel.
            if(item != null && item.isRemote() && !this.cacheService.isAvailable(file)) {
                visible = true;
            } else {
                visible = false;
            }

            if(this.downloadItem != null) {
                boolean show = visible && this.isDownloadable(file);
                if(this.downloadItem.isVisible() != show) {
                    this.downloadItem.setVisible(show);
                    dirty = true;
                }
            }

            if(this.cancelDownloadItem != null) {
                // Cancel here checks DOWNLOADING only, while onPrepareOptionsMenu also shows it
                // for QUEUED.
                boolean show = visible && this.isDownloading(file);
                if(this.cancelDownloadItem.isVisible() != show) {
                    this.cancelDownloadItem.setVisible(show);
                    dirty = true;
                }
            }

            if(this.deleteItem != null) {
                // Delete checks the cache directly, so a cached remote item shows it whatever its
                // status.
                boolean show = item != null && item.isRemote() && this.cacheService.isAvailable(this.getCurrentFile());
                if(this.deleteItem.isVisible() != show) {
                    this.deleteItem.setVisible(show);
                    dirty = true;
                }
            }
        } else {
            if(this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                dirty = true;
            }

            if(this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                dirty = true;
            }

            if(this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                dirty = true;
            }
        }

        if(dirty) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the label up lazily and caches it; unlike the seek bar and status label, onStop does
     * not clear this cache.
     */
    private void setCurrentTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * Redraws buttons, blink, seek bar and status from a direct query of the service, with the
     * same state mapping the broadcast path uses. Nothing happens while the service is unbound.
     */
    private void syncPlaybackState() {
        if(this.audioService != null) {
            if(!this.isPlayingThisTrack()) {
                // The service is on another track; this one shows as not playing.
                this.updateControlButtons(false);
                this.stopBlinking();
                return;
            }
            // isPlaying decides the buttons, so Preparing shows the play button here as well.
            this.updateControlButtons(this.audioService.isPlaying());
            AudioService.PlaybackState state = this.audioService.getState();
            CacheItem.CacheStatus cacheState;
            if(state == AudioService.PlaybackState.Playing) {
                this.updateSeekBar();
                this.stopBlinking();
                cacheState = this.resolveCacheState(this.getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            } else if(state == AudioService.PlaybackState.Paused) {
                this.startBlinking();
                cacheState = CacheItem.CacheStatus.PAUSED;
            } else if(state == AudioService.PlaybackState.Stopped) {
                this.resetSeekBar();
                this.stopBlinking();
                cacheState = this.resolveCacheState(this.getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            } else {
                if(state == AudioService.PlaybackState.Preparing) {
                    this.stopBlinking();
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.trackIndex);
                        if(item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isAvailable(item.uri))) {
                            this.setStatusMessage(this.getString(R.string.buffering));
                        }
                    }
                }
                // Preparing and any other state return before the status line is touched, leaving
                // any "buffering" text in place.
                return;
            }

            this.showCacheState(cacheState);
        }
    }

    /**
     * The label is set to "0:00" even when the bar cannot be found.
     */
    private void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Looks the bar up afresh on every call. When the service is prepared on this track, the bar
     * takes the service's duration and position and a progress tick starts while playing;
     * otherwise the cache's saved position is shown. It then installs the drag listener and sets
     * the buttons. Without a bound service nothing is drawn.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null && this.audioService != null) {
            boolean playingThis = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            playingThis = playingThis && this.audioService.currentTrackIndex == this.trackIndex;
            if(this.audioService.isPrepared() && playingThis) {
                this.seekBar.setMax(this.audioService.getDuration());
                int currentPosition = this.audioService.getPosition();
                String currentTimeText;
                if(currentPosition > 0) {
                    this.seekBar.setProgress(currentPosition);
                    currentTimeText = TimeFormatter.formatTime(currentPosition);
                } else {
                    this.seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }

                this.setCurrentTimeText(currentTimeText);
                int totalDuration = this.audioService.getDuration();
                // A total of 0 or less shows "0:00" instead of a formatted duration.
                this.setTotalTimeText(totalDuration > 0?TimeFormatter.formatTime(totalDuration):"0:00");
                if(this.audioService.isPlaying()) {
                    // Schedules one tick; progressUpdater reposts itself for as long as playback
                    // continues.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem needle = null;
                if(this.playlist != null) {
                    needle = this.playlist.getItem(this.trackIndex);
                }

                if(this.cacheService != null && needle != null) {
                    int savedPosition = this.cacheService.getProgress(needle.uri);
                    String savedTimeText;
                    if(savedPosition > 0) {
                        this.seekBar.setProgress(savedPosition);
                        savedTimeText = TimeFormatter.formatTime(savedPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        savedTimeText = "0:00";
                    }

                    this.setCurrentTimeText(savedTimeText);
                } else {
                    // With no cache service or item only the bar is zeroed; the time label keeps
                    // its last text.
                    this.seekBar.setProgress(0);
                }
            }

            // Only user drags act. The service seeks only when it is on this track, but the label
            // and saved progress update in every case, so dragging while another episode plays
            // still changes where this one starts next time, because startPlayback reads the bar.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && Podcast20022_Episode.this.audioService != null) {
                        boolean playingThis = false;
                        if(Podcast20022_Episode.this.playlist != null) {
                            playingThis = Podcast20022_Episode.this.playlist.isSamePlaylist(Podcast20022_Episode.this.audioService.getPlaylist());
                        }

                        playingThis = playingThis && Podcast20022_Episode.this.audioService.currentTrackIndex == Podcast20022_Episode.this.trackIndex;
                        if(playingThis) {
                            Podcast20022_Episode.this.audioService.seekTo(progress);
                        }

                        Podcast20022_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if(Podcast20022_Episode.this.cacheService != null) {
                            Podcast20022_Episode.this.cacheService.setProgress(Podcast20022_Episode.this.getCurrentFile(), progress);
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
            // The pause button shows only when the service is playing and on this track.
            this.updateControlButtons(this.audioService.isPlaying() && playingThis);
        }
    }

    private void startBlinking() {
        if(this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Needs the cached label; after stopping the blinker it forces the label visible, since the
     * last tick may have left it hidden.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title comes from the activity title resource.
        return this.getString(R.string.Podcast20022_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this screen as a detail screen for the base activity.
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared checker with the "material" key.
        return materialChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity before calling the default back handling.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the context-menu ids built in onCreateContextMenu: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play in the preferred mode, 16 pause, 17 stop, 18 rewind,
     * 19 delete. Cases 11, 14 and 15 break out to log a "Play" analytics event; every other case
     * returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch(menuItem.getItemId()) {
            case 11:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if(item != null) {
                        int requestCode = RequestCodes.next();
                        // The pending intent carries this playlist, index and title so the
                        // download can start playback once it finishes.
                        PendingIntent playIntent = Podcast20022.createPendingPlayIntent(this, this.playlist, this.trackIndex, item.title, requestCode);
                        // When bound, the service is called directly; otherwise the same request
                        // is sent as a DOWNLOAD intent with AUTOPLAY true and the pending play
                        // intent.
                        if(this.cacheService != null) {
                            this.cacheService.startDownload(this.getCurrentFile(), false, true, playIntent);
                            break;
                        }

                        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                        this.startService(intent);
                        break;
                    }
                }
                // Without a playlist or item, case 11 returns here and logs no analytics event.
                return true;

            case 12:
                if(this.cacheService != null) {
                    // Plain download passes false, the same as the options-menu download.
                    this.cacheService.download(this.getCurrentFile(), false);
                    return true;
                }

                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;

            case 13:
                if(this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }
                return true;

            case 14:
                this.startPlayback(PlayerType.STREAM);
                break;

            case 15:
                this.startPlayback(this.playerType);
                break;

            case 16:
                // Pause is sent only when the service is on this track, so a long-press never
                // pauses another episode.
                if(this.isPlayingThisTrack()) {
                    this.pausePlayback();
                }
                return true;

            case 17:
                // Stop is sent whenever the service holds this playlist, even if it is on a
                // different track of it.
                if(this.isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                }
                return true;

            case 18:
                // The service seeks to zero whenever it holds this playlist. Saved progress is
                // cleared for the playlist's current item, and the bar is reset only when the
                // service is on the shown track.
                if(this.isServicePlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if(this.cacheService != null && this.playlist != null) {
                        AudioItem item = this.playlist.getCurrentItem();
                        if(item != null) {
                            this.cacheService.setProgress(item.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 19:
                if(this.cacheService != null) {
                    this.cacheService.deleteDownload(this.getCurrentFile());
                    return true;
                }

                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
                this.startService(intent);
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20022");
        return true;
    }

    /**
     * Inflates the control strip, wires play and pause clicks, registers context menus on both
     * buttons and the container, resolves activityId, restores or picks the track to show, loads
     * the banner ad and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast20022_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        // If the layout has no stub, the controls are expected directly in the layout and the
        // lookups below find them or get null.
        if(stub != null) {
            // The inflated controls keep the id from their own layout.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering for a context menu makes a long-press on the button open the episode
            // menu built in onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if(this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Resolved by class name only once per instance; the value stays set across later calls.
        if(this.activityId == -1) {
            this.activityId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20022");
        }

        if(savedInstanceState != null) {
            // The saved index is shown only if a playlist is already present; otherwise onStart
            // shows it after fetching the playlist.
            this.trackIndex = savedInstanceState.getInt("Track");
            if(this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        if(this.playlist != null && this.trackIndex == -1) {
            Intent intent;
            if((intent = this.getIntent()) != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast20022_PlaylistManager.getLoadedPlaylist();
                this.showTrack(index);
            }
        }

        // The banner ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes the tint come from the toolbar theme until a swatch color arrives.
        this.applyToolbarColor(-1);
    }

    /**
     * Built fresh on each long-press from the current cache and playback state. A remote uncached
     * item offers download, cancel, stream, pause and stop as they apply; otherwise play, pause
     * and stop follow the service. Rewind appears when the bar is past zero and delete when the
     * file is cached. Without a cache service or playlist only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if(item != null && item.isRemote() && !this.cacheService.isAvailable(this.getCurrentFile())) {
                // Both download entries need downloadsEnabled and a status that isDownloadable
                // accepts.
                if(downloadsEnabled && this.isDownloadable(this.getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if(this.isQueuedOrDownloading(this.getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                String file = this.getCurrentFile();
                CacheItem.CacheStatus status;
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused.
                if(this.cacheService != null && (status = this.cacheService.getStatus(file)) != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
                    canStream = true;
                }

                if(canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if(this.isPlayingThisTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(this.isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if(this.audioService == null) {
                // With no service bound, isPlayingThisTrack is false, so this condition holds and
                // play is always offered.
                if(!this.isPlayingThisTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if(!this.isPlayingThisTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if(this.isPlayingThisTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(this.isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered whenever the bar is past zero, including a restored position with
            // nothing playing.
            if(this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if(this.cacheService.isAvailable(this.getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Captures the go-to-track, download, cancel and delete items so later helpers can change
     * their visibility. Share is pinned as an action with its icon when showShareOption is set and
     * removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if(this.showShareOption) {
            MenuItem item;
            if((item = menu.findItem(R.id.share)) != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the banner again once the base class signals that delayed ads may load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores the new intent so later getIntent calls see it, replaces the playlist only when the
     * manager returns one, and shows the requested track when an index other than -1 is given.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);
            Playlist newPlaylist;
            if((newPlaylist = Podcast20022_PlaylistManager.getLoadedPlaylist()) != null) {
                this.playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index != -1) {
                this.showTrack(index);
            }
        }
    }

    /**
     * Options that open another screen, preferences and share, break to a shared startActivity
     * call; every other option returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch(menuItem.getItemId()) {
            case R.id.cancel_download:
                if(this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentFile());
                }

                return true;
            case R.id.delete:
                if(this.cacheService != null) {
                    this.cacheService.deleteDownload(this.getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
                    this.startService(intent);
                }

                return true;
            case R.id.download:
                if(this.cacheService != null) {
                    this.cacheService.download(this.getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    this.startService(intent);
                }

                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current item, with separate toasts for no current track
                // and no playlist.
                if(this.playlist != null) {
                    int currentIndex;
                    if((currentIndex = this.playlist.getCurrentIndex()) != -1) {
                        this.showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if(this.isServicePlayingPlaylist()) {
                    this.audioService.seekTo(0);
                    if(this.cacheService != null && this.playlist != null) {
                        AudioItem item;
                        if((item = this.playlist.getCurrentItem()) != null) {
                            this.cacheService.setProgress(item.uri, 0);
                        }
                    }

                    if(this.getSeekBar() != null && this.isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                }

                return true;
            case R.id.share:
                String text = "";
                // Without a playlist the shared text is the activity title; with a playlist but no
                // item the text stays empty.
                String shareText = this.getTitle().toString();
                if(this.playlist != null) {
                    AudioItem item;
                    if((item = this.playlist.getItem(this.trackIndex)) != null) {
                        text = item.title;
                        String author = item.author;
                        String source = item.album;
                        String pubDate = item.date;
                        boolean hasAuthor = false;
                        boolean hasSource = false;
                        boolean hasDate = false;
                        if(author != null && author.length() > 0) {
                            hasAuthor = true;
                        }

                        if(source != null && source.length() > 0) {
                            hasSource = true;
                        }

                        if(pubDate != null && pubDate.length() > 0) {
                            hasDate = true;
                        }

                        // Builds "Title (Author, Source, date) url", dropping absent parts. With
                        // only a date it reads "Title (date) url", and with none "Title url".
                        if(hasAuthor || hasSource || hasDate) {
                            text = text + " (";
                            if(hasAuthor) {
                                text = text + author;
                                if(hasSource) {
                                    text = text + ", " + source;
                                }

                                if(hasDate) {
                                    // A date that does not parse is left out, so an author and an
                                    // unparseable date give "Title (Author) url".
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasSource) {
                                text = text + source;
                                if(hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if(date != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if(date != null) {
                                    text = text + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            text = text + ")";
                        }

                        text = text + " ";
                        text = text + item.uri;
                    }

                    shareText = text;
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The built text is placed into the listening_to string before it is sent as plain
                // text.
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, shareText));
                break;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist.
                if(this.isServicePlayingPlaylist()) {
                    this.startService(new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                }

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

        this.startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets the go-to-track item from the service's playlist and current index, and the download
     * items from cache state, but only while downloadsEnabled is set; otherwise all three download
     * items are hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(this.gotoTrackItem != null) {
            if(this.playlist != null && this.audioService != null) {
                boolean isPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                // Hidden when the playlist has no current index (-1) or already shows it; for
                // example current 4 with track 2 shown makes it visible.
                this.gotoTrackItem.setVisible(isPlaylist && currentTrack != -1 && currentTrack != this.trackIndex);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        if(downloadsEnabled && this.cacheService != null && this.playlist != null) {
            String file = this.getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean visible;
            if(item != null && item.isRemote() && !this.cacheService.isAvailable(file)) {
                visible = true;
            } else {
                visible = false;
            }

            if(this.downloadItem != null) {
                this.downloadItem.setVisible(visible && this.isDownloadable(file));
            }

            if(this.cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel here also shows for a QUEUED file.
                this.cancelDownloadItem.setVisible(visible && this.isQueuedOrDownloading(file));
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(item != null && item.isRemote() && this.cacheService.isAvailable(this.getCurrentFile()));
            }
        } else {
            if(this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if(this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if(this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by onCreate under the same "Track" key.
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Fetches the playlist if none is held, shows the track from trackIndex or the launch intent,
     * reads the play mode, binds the audio service, starts and binds the cache service, registers
     * the three receivers once and draws the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(this.playlist == null) {
            this.playlist = Podcast20022_PlaylistManager.getLoadedPlaylist();
        }

        int index;
        if(this.playlist != null) {
            // A track already shown takes priority over the launch intent's index, so the screen
            // keeps its place across stop and start.
            if(this.trackIndex != -1) {
                index = this.trackIndex;
                this.showTrack(index);
            } else {
                Intent startIntent;
                if((startIntent = this.getIntent()) != null) {
                    if((index = startIntent.getIntExtra("TRACK_INDEX", -1)) != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }

        this.playerType = PodcastPreferences.getPlayMode(this);
        Intent intent;
        // Bound with a START action rather than PLAY, so binding alone does not begin playback;
        // the PLAYER_TYPE extra is 2 as elsewhere.
        if(!this.audioServiceBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound so it keeps running after onStop unbinds.
        if(!this.cacheServiceBound && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client while it is bound.
            this.bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.preloadFile("Podcast20022_cache.dat");
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter;
            (audioFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED")).addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast20022_Episode.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter;
            (downloaderFilter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED")).addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if(this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }

        if(this.cacheServiceReceiver == null) {
            IntentFilter cacheFilter;
            (cacheFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED")).addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheServiceReceiver = new Podcast20022_Episode.AudioCacheServiceReceiver();
            if(this.cacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, cacheFilter);
            }
        }

        // If the audio service has not connected yet this draws nothing; the connection callback
        // calls it again once it arrives.
        this.updateSeekBar();
    }

    /**
     * Asks the cache service to save, unbinds both services, clears the binding flags so the next
     * onStart binds again, unregisters the receivers and drops the cached seek bar and status
     * label so they are looked up anew.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save request runs before unbinding, while cacheService may still be set.
        AudioCacheService.requestCacheSave(this, this.cacheService);
        if(this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if(this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
            this.cacheService = null;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if(this.cacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }

        this.statusText = null;
        this.seekBar = null;
    }

    /**
     * A swatch of -1 leaves the strip and header backgrounds as they are; the text color always
     * goes to applyToolbarColor, where -1 again means the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout;
            if((layout = (LinearLayout)this.findViewById(R.id.music_controls)) != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }

            if((layout = (LinearLayout)this.findViewById(R.id.episode_header)) != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio episode layout; the control strip is inflated into its stub in
        // onCreate.
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Receives audio-service broadcasts: playback state, position, track changes and errors. State
     * changes apply only when they concern the shown track; other changes show it as idle.
     * Now-playing text changes are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // The state applies only for player type 2, with an item attached, when the
                // playlist's current index is the shown track and the item matches it.
                if(playerType == 2 && Podcast20022_Episode.this.playlist != null && currentItem != null
                        && Podcast20022_Episode.this.playlist.getCurrentIndex() == Podcast20022_Episode.this.trackIndex
                        && currentItem.isSameAs(Podcast20022_Episode.this.playlist.getCurrentItem())) {
                    Podcast20022_Episode.this.onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    // A Playing state also refreshes the go-to-track item, since the current track
                    // has just become certain.
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast20022_Episode.this.updateGotoTrackItem();
                    }
                } else {
                    // Any other player or item shows this track as idle: zero, then its saved
                    // position, the play button and a steady label. For example another episode
                    // starting leaves this one at its own saved spot.
                    Podcast20022_Episode.this.resetSeekBar();
                    Podcast20022_Episode.this.restoreSeekPosition(Podcast20022_Episode.this.getCurrentFile());
                    Podcast20022_Episode.this.updateControlButtons(false);
                    Podcast20022_Episode.this.stopBlinking();
                }
            } else if("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // Positions for other files are ignored; a match updates the bar and label and
                // stores the progress in the cache.
                if(Podcast20022_Episode.this.isCurrentFile(file)) {
                    int progress = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if(Podcast20022_Episode.this.getSeekBar() != null) {
                        Podcast20022_Episode.this.seekBar.setProgress(progress);
                        Podcast20022_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }

                    if(Podcast20022_Episode.this.cacheService != null) {
                        Podcast20022_Episode.this.cacheService.setProgress(file, progress);
                    }
                }
            } else if(!"com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                    int trackIndex;
                    // Follows the service to its new track only when it differs from the one shown
                    // and the service holds this playlist.
                    if((trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1)) != Podcast20022_Episode.this.trackIndex && Podcast20022_Episode.this.isServicePlayingPlaylist()) {
                        Podcast20022_Episode.this.showTrack(trackIndex);
                    }
                } else if("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action) && Podcast20022_Episode.this.audioService != null) {
                    Podcast20022_Episode.this.showCacheState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Click handler for pause: pausePlayback, which acts only when the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast20022_Episode.this.pausePlayback();
        }
    }

    /**
     * Click handler for play: starts playback in the preferred mode and logs a "Play" analytics
     * event.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            Podcast20022_Episode.this.startPlayback(Podcast20022_Episode.this.playerType);
            Podcast20022_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20022");
        }
    }

    /**
     * Receives cache-service broadcasts. LOADED for this screen's cache files refreshes menu
     * items; DOWNLOADING, DELETED, CANCELLED, ERROR and STATUS_CHANGE act only on the current
     * file; DOWNLOADED and ALREADY_IN_CACHE share the last branch.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the two cache files set at connection time count; other files leave the
                // menus as they are.
                if(fromUri != null && (fromUri.equals("audio_cache.dat") || fromUri.equals("Podcast20022_cache.dat"))) {
                    Podcast20022_Episode.this.updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast20022_Episode.this.getCurrentFile())) {
                    Podcast20022_Episode.this.updateMenuItems();
                }
            } else if(!"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                    fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast20022_Episode.this.getCurrentFile())) {
                        // The "deleted" notice stays for 4500 ms before the regular status
                        // returns.
                        Podcast20022_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        if(Podcast20022_Episode.this.handler != null) {
                            // Restore the regular status text after the "deleted" notice has been shown.
                            Podcast20022_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Chooses the restored label from the service's overall state,
                                    // not from whether it is on this track; without a bound
                                    // service the cache status is used.
                                    if(Podcast20022_Episode.this.audioService != null) {
                                        if(Podcast20022_Episode.this.audioService.isPlaying()) {
                                            Podcast20022_Episode.this.showCacheState(CacheItem.CacheStatus.PLAYING);
                                        } else if(Podcast20022_Episode.this.audioService.isPaused()) {
                                            Podcast20022_Episode.this.showCacheState(CacheItem.CacheStatus.PAUSED);
                                        } else if(Podcast20022_Episode.this.cacheService != null) {
                                            Podcast20022_Episode.this.showCacheState(Podcast20022_Episode.this.cacheService.getStatus(Podcast20022_Episode.this.getCurrentFile()));
                                        }
                                    } else if(Podcast20022_Episode.this.cacheService != null) {
                                        Podcast20022_Episode.this.showCacheState(Podcast20022_Episode.this.cacheService.getStatus(Podcast20022_Episode.this.getCurrentFile()));
                                    }

                                    Podcast20022_Episode.this.updateMenuItems();
                                }
                            }, 4500L);
                        }

                        // A toast confirms the deletion alongside the temporary status text.
                        Toast.makeText(Podcast20022_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                    fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast20022_Episode.this.getCurrentFile())) {
                        Podcast20022_Episode.this.showCacheState(CacheItem.CacheStatus.CANCELLED);
                        Podcast20022_Episode.this.updateMenuItems();
                    }
                } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                    fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                    if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast20022_Episode.this.getCurrentFile())) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                        // A non-empty message from the service is shown inside the error string;
                        // otherwise the generic ERROR label is used.
                        if(message != null && message.length() > 0) {
                            Podcast20022_Episode.this.setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            Podcast20022_Episode.this.showCacheState(CacheItem.CacheStatus.ERROR);
                        }

                        Podcast20022_Episode.this.updateMenuItems();
                    }
                } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // Status changes carry the file name in the FILE extra, not FROM_URI as the
                    // other branches do.
                    fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                    if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast20022_Episode.this.getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                        if(statusName != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            Podcast20022_Episode.this.showCacheState(status);
                            Podcast20022_Episode.this.updateMenuItems();
                        }
                    }
                }
            } else {
                // Reached for DOWNLOADED and ALREADY_IN_CACHE: hides the bar, refreshes menus,
                // shows DOWNLOADED and stores that status together with the live position when the
                // service is on this track.
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast20022_Episode.this.getCurrentFile())) {
                    Podcast20022_Episode.this.hideDownloadProgress();
                    Podcast20022_Episode.this.updateMenuItems();
                    Podcast20022_Episode.this.showCacheState(CacheItem.CacheStatus.DOWNLOADED);
                    Podcast20022_Episode.this.saveCacheState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            }
        }
    }

    /**
     * Receives downloader progress, cancel and error broadcasts for the current file and keeps the
     * status line, download bar and menu items in step with them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast20022_Episode.this.getCurrentFile())) {
                    long bytesRead = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0L);
                    long contentLength = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows "x of y" and the bar is updated; with a
                    // total of 0 only bytes read are shown and the bar is left as it was.
                    if(contentLength > 0L) {
                        Podcast20022_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same toProgressUnits conversion before
                        // reaching the bar, whose setMax and setProgress take int; the bar hides
                        // once progress reaches max.
                        Podcast20022_Episode.this.setDownloadProgress(TimeFormatter.toProgressUnits(bytesRead), TimeFormatter.toProgressUnits(contentLength));
                    } else {
                        Podcast20022_Episode.this.setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }

                    Podcast20022_Episode.this.updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast20022_Episode.this.getCurrentFile())) {
                    // A cancelled download shows CANCELLED, hides the bar and refreshes the menus
                    // so download is offered again.
                    Podcast20022_Episode.this.showCacheState(CacheItem.CacheStatus.CANCELLED);
                    Podcast20022_Episode.this.hideDownloadProgress();
                    Podcast20022_Episode.this.updateMenuItems();
                }
            } else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast20022_Episode.this.getCurrentFile())) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    // As with cache errors, a non-empty message is shown inside the error string,
                    // otherwise the ERROR label; the bar is hidden in both cases.
                    if(message != null && message.length() > 0) {
                        Podcast20022_Episode.this.setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        Podcast20022_Episode.this.showCacheState(CacheItem.CacheStatus.ERROR);
                    }

                    Podcast20022_Episode.this.hideDownloadProgress();
                    Podcast20022_Episode.this.updateMenuItems();
                }
            }
        }
    }
}
