/*
 * An Android activity that shows one episode of a podcast playlist, with play and pause buttons, a
 * seek bar, elapsed and total time, a status line and menus for downloading, cancelling or
 * deleting a cached copy. In onStart it binds to AudioService, which does the playback, and to
 * AudioCacheService, which holds downloaded files, download states and saved positions; onStop
 * unbinds both. It also registers three local broadcast receivers that keep the views in step with
 * the services. showTrack is the central step: it sets currentTrack, fills the views, restores the
 * saved position and matches the controls to the service. playTrack sends PLAY intents to the
 * audio service, and download, delete and cancel requests go to the cache service.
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
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev430593.app476307.AudioService.PlaybackState;
import com.mivorio.dev430593.app476307.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast18278_Episode extends MivorioActivity {

    /**
     * Ids for the context menu built in onCreateContextMenu. They must stay distinct, because
     * onContextItemSelected switches on them and addMenuItem uses them to avoid adding an entry
     * twice.
     */
    private static final int MENU_PLAY_STREAM = 14;
    private static final int MENU_PLAY_FILE = 15;
    private static final int MENU_STOP = 17;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_DELETE = 19;
    private static final int MENU_CANCEL_DOWNLOAD = 13;

	/**
	 * The value -1 means not yet resolved. onCreate looks the index up once, and showTrack uses it
	 * to name the analytics event.
	 */
	int analyticsId = -1; // Analytics id of this podcast
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. showTrack changes it
     * and the saved-state bundle restores it. It is compared with audioService.currentTrackIndex
     * to decide whether the live player is on this page's episode.
     */
    private int currentTrack = -1; // Index for the current track being displayed

    /**
     * Playlist whose episode is shown. It comes from Podcast18278_PlaylistManager in onStart and
     * onNewIntent, and onServiceConnected may swap it for the service's own instance so that both
     * share one current index and state.
     */
    private Playlist playlist;
    private boolean showShare = false;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    /**
     * Mode used by the play button and the context-menu play entry. It starts as STREAM and is
     * reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private final Handler handler = new Handler();

    /**
     * Colour for the control icons and texts; applyToolbarColor replaces it from the theme or from
     * the toolbar swatch.
     */
    private int toolbarTint = 0xdfffffff;
    private int toolbarColor;

    /**
     * Menu items captured in onCreateOptionsMenu so that updateMenuItems and updateGotoTrackItem
     * can change their visibility later. They stay null until the options menu has been created.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views found lazily with findViewById and cached here. statusText and seekBar are cleared in
     * onStop and found again on the next use.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView statusText;
    private ImageButton playButton;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Static switch for downloads. When false, onPrepareOptionsMenu hides download, cancel and
     * delete, and the context menu leaves out both download entries.
     */
    private static boolean downloadEnabled = false;


    /**
     * serviceBound becomes true once onServiceConnected has a service. serviceBinding marks a bind
     * request in flight. onStart checks both so it binds only once, and onStop clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    /**
     * Channel for in-process broadcasts; all three receivers are registered on it in onStart and
     * removed in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Same pattern as the audio service flags: cacheBindRequested blocks a second bind in onStart,
     * and cacheBound is set by the connection callback.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Kept as fields so that updatePlayPauseButtons can swap the click handler on buttonsView
     * between play and pause without creating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast18278_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Toggled on every blinker tick, so the elapsed-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Runs on each blinker tick. It does nothing until setCurrentTimeText or startBlinking has
     * found timeCurrentText, so there is no blinking before the time view is known.
     */
    private Blinker blinker = new Blinker(new Runnable () {
        @Override
        public void run() {
            if(timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible
                    ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service about once a second while it plays, and reposts itself on the seek bar.
     * When the service is only paused it updates once and stops reposting. The bar and time change
     * only when the service is on this playlist and this track; for any other track the loop keeps
     * running without touching the views.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (audioService.currentTrackIndex == currentTrack));
                if(isPlayingCurrentTrack) {
                    int currentSeekPosition = audioService.getPosition();
                    // A position of zero or less is shown as 0:00 instead of being formatted.
                    if(currentSeekPosition > 0) {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentSeekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Connection to AudioService. On connect it decides whether this page's playlist or the
     * service's playlist wins, then brings the seek bar and menus up to date.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder is taken to be a ServiceBinder. If its reference yields null, the method
            // returns early and serviceBound stays false.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            if(audioService == null) return;

            serviceBound = true;
            // Called before the playlists are reconciled, so the seek bar reflects the service
            // state even if no playlist is set.
            updateSeekBar();
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Our playlist is the one the service holds and the service's instance is
                    // adopted. A service with no playlist or an empty one simply gets ours.
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Our current playlist is the one being used by the service, so use that one
                        playlist = servicePlaylist;
                    } else {
                        // The service holds another playlist. It is replaced only when that
                        // playlist is not Preparing, Playing or Paused, so playback started
                        // elsewhere keeps going. Otherwise ours stays local until playTrack hands
                        // it over.
                        AudioService.PlaybackState state = servicePlaylist.state;
                        if(state != AudioService.PlaybackState.Preparing
                                && state != AudioService.PlaybackState.Playing
                                && state != AudioService.PlaybackState.Paused) {
                            // The service has some other playlist and it's not playing anything,
                            // so replace the playlist with ours
                            audioService.setPlaylist(playlist);
                            // Player type 2 tags the playlist as set by this kind of page; the
                            // STATE_CHANGED handler and the restore branch below match on the same
                            // value.
                            audioService.playerType = 2;
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu, since whether the goto-current-track item shows
                // depends on the service's playlist.
                supportInvalidateOptionsMenu();

                // When the service is paused on the very item shown here, blinking stops so the
                // elapsed time stays steady.
                if(audioService != null && playlist.getCurrentIndex() == currentTrack &&
                        audioService.state == PlaybackState.Paused) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if(currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            }
            else {
                // No playlist of our own, for example after the activity was recreated. The
                // service's playlist is adopted only if it is non-empty and was set with player
                // type 2.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // Matches on either the exact class name or a substring of it against the
                    // playlist's classNameFragment. A playlist left by this activity after it was
                    // destroyed is picked up again and its current track shown.
                    String myName = Podcast18278_Episode.this.getClass().getName();
                    if(myName.equals(servicePlaylist.activityClassName) || myName.contains(servicePlaylist.classNameFragment)) {
                        // The service has a playlist for this activity
                        // so show that track as the one we are playing
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioCacheService. Once bound it names the cache files, then fills the status
     * line, the saved position and the download menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection () {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            // The bound flag is set before the null check, so a null reference still counts as
            // bound until onStop resets it.
            cacheBound = true;
            if(audioCacheService == null) return;
            // These two file names are also the only ones the LOADED broadcast handler reacts to;
            // change them together.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast18278_cache.dat");
            if(playlist != null) {
                AudioItem currentItem = playlist.getItem(currentTrack);
                if(currentItem != null) {
                    updateStatusFor(currentItem.uri);
                    boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && (audioService.currentTrackIndex == currentTrack);
                    // The saved position is restored only when the service is not on this track;
                    // otherwise the live position from updateSeekBar and progressUpdater wins.
                    if(!isPlayingTrack) {
                        restoreSeekProgress(currentItem.uri);
                    }
                }
                updateMenuItems();
            }
        }

    };

    /**
     * Sets up the controls, resolves the analytics index and, when possible, the track to show.
     * Binding and receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18278_activity_title);
        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep the id
        // from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View stubInflated = viewStub.inflate();
            if(stubInflated == null) viewStub.setVisibility(View.GONE);
        }

        // The buttons are also registered for a context menu, so a long press opens the entries
        // built in onCreateContextMenu.
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

		if(analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast18278");
        }

        // The track index saved in onSaveInstanceState is restored here. playlist is only filled
        // later, in onStart, which then calls showTrack with this index.
        if(savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");
            if(playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
        // When no track is known yet, the index comes from the TRACK_INDEX extra of the launching
        // intent, defaulting to -1.
        if(playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18278_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

        // Hardware volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The value -1 tells applyToolbarColor to take the text colour from the theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * A primaryColor of -1 means the swatch has no colour: the backgrounds are left alone, but the
     * tint is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int primaryTextColor) {
        if(primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if(headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    /**
     * Finds the seek bar on first use and caches it. onStop clears the cache.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Asks the cache for the file's status and falls back to defaultStatus when the cache is
     * unbound or reports NONE. Example: default PLAYING with a cache status of DOWNLOADED gives
     * DOWNLOADED; with NONE it gives PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = defaultStatus;
        if(audioCacheService != null) {
            status = audioCacheService.getStatus(fileUri);
        }
        return status != CacheItem.CacheStatus.NONE
            ? status : defaultStatus;
    }

    /**
     * With -1 the tint comes from the theme's toolbar_theme attribute; if that attribute resolves
     * to 0, the previous tint stays. The tint is then applied with SRC_IN to both icons and set as
     * the text colour of the time, status, track and date texts.
     */
    private void applyToolbarColor(int primaryTextColor) {
    	if(primaryTextColor == -1) {
    		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    		if(toolbarTheme != 0) {
    			this.toolbarTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
    		}
    	}
    	else {
    		this.toolbarTint = primaryTextColor;
    	}

        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTint);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(toolbarTint);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(toolbarTint);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(toolbarTint);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }

    /**
     * startService runs first so the service keeps going after this page unbinds. If already
     * bound, onServiceConnected will not fire again, so the seek bar is refreshed directly.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if(!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Adds an entry only if its id is not yet in the menu, so no entry appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if(menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * Builds the long-press menu. Apart from the header it stays empty until the cache service is
     * bound and a playlist is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            // First branch: no item, a non-remote item, or a file already in the cache, so only
            // play, pause and stop apply. Else branch: a remote file not yet cached, which adds
            // download and stream choices.
            if(item == null || !item.isRemote()
                    || audioCacheService.isAvailable(getCurrentFileUri())) {
                // Not a remote file, or already in the cache
                if(audioService == null) {
                    // With no audio service, isPlayingCurrent is false, so the play entry is
                    // always added in this branch.
                    if(!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY_FILE, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if(!isPlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PLAY_FILE, R.string.audio_context_menu_play);
                    }
                    if(isPlayingCurrent() && (audioService.isPlaying())) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if(isPlayingCurrent() && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            else {
                // Download entries need the static switch and a cache status that allows a new
                // download. Cancel appears for a queued or running download whatever the switch.
                if(downloadEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY,
                        R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD,
                        R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered only when the cache status is none of the five listed, so a
                // file that is already streaming, downloading, downloaded, playing or paused gets
                // no second stream entry.
                boolean streamable = true;
                if(audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                    if(status == CacheItem.CacheStatus.STREAMING
                            || status == CacheItem.CacheStatus.DOWNLOADING
                            || status == CacheItem.CacheStatus.DOWNLOADED
                            || status == CacheItem.CacheStatus.PLAYING
                            || status == CacheItem.CacheStatus.PAUSED) {
                        streamable = false;
                    }
                }
                if(streamable) {
                    addMenuItem(menu, MENU_PLAY_STREAM, R.string.audio_context_menu_stream);
                }
                if(isPlayingCurrent() && (audioService.isPlaying())) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if(isPlayingCurrent() && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar shows a position above zero.
            if(seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any file the cache holds, whichever branch ran above.
            if(audioCacheService.isAvailable(getCurrentFileUri())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the long-press entries. Each case returns true, so the default handler sees only
     * other ids.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
        case MENU_PLAY_STREAM:
            playTrack(PlayerType.STREAM);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18278");
            return true;

        // Plain play goes through the preferred playMode, so it may stream or download first, as
        // playTrack decides.
        case MENU_PLAY_FILE:
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18278");
            return true;

        case MENU_PAUSE:
            if(isPlayingCurrent()) {
                pausePlayback();
            }
            return true;

        // Stop is sent to the service as an intent action, and only when the service holds this
        // playlist.
        case MENU_STOP:
            if(isPlayingPlaylist()) {
                intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
                    getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        // Rewind moves the service to 0 and clears the saved position of the playlist's current
        // item, which may not be the shown track. The bar and time reset only when the shown track
        // is the one playing.
        case MENU_REWIND:
            if(isPlayingPlaylist()) {
                audioService.seekTo(0);
                if(audioCacheService != null) {
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                }
                if(getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        // A fresh request code from RequestCodes gives this PendingIntent its own identity, so it
        // does not stand in for an earlier one. If the cache service is unbound, the same request
        // goes as a DOWNLOAD intent with the autoplay extras.
        case MENU_DOWNLOAD_AND_PLAY:
            if(playlist != null) {
                AudioItem trackItem = playlist.getItem(currentTrack);
                if(trackItem != null) {
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast18278.createPlayPendingIntent(this,
                        playlist, currentTrack, trackItem.title, requestCode);
                    if(audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast18278");
                }
            }
            return true;

        // Download without playback, sent directly when bound and as a DOWNLOAD intent with
        // AUTOPLAY false otherwise.
        case MENU_DOWNLOAD:
            if(audioCacheService != null) {
                audioCacheService.download(getCurrentFileUri(), false);
            }
            else {
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case MENU_DELETE:
            if(audioCacheService != null) {
                audioCacheService.deleteDownload(getCurrentFileUri());
            }
            else {
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;

        // Cancel needs the bound service; unbound, the choice does nothing but is still reported
        // as handled.
        case MENU_CANCEL_DOWNLOAD:
            if(audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Share and preferences build an intent and break out to the shared startActivity at the end;
     * every other case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        // The share text reads: title, then in parentheses the artist, album and date that are
        // present, then a space and the track URI. Example: title Ep, artist A, album B and no
        // date give "Ep (A, B)" followed by the URI. A date that DateParser cannot read is left
        // out, but the parentheses remain.
        case R.id.share:
            String currentTitle = getTitle().toString();
            if(playlist != null) {
                // With a playlist but no item at currentTrack, the shared title is empty rather
                // than the page title.
                currentTitle = "";
                AudioItem trackItem = playlist.getItem(currentTrack);
                if(trackItem != null) {
                    String title = trackItem.title;
                    String artist = trackItem.artist;
                    String album = trackItem.album;
                    String source = trackItem.date;
    
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = source != null && source.length() > 0;
    
                    if(hasArtist || hasAlbum || hasDate) {
                        title += " (";
                        if(hasArtist) {
                            title += artist;
                            if(hasAlbum) title += ", " + album;
                            if(hasDate) {
                                java.util.Date date = DateParser.parse(source);
                                if(date != null) {
                                    title += ", " + DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                        | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        }
                        else if(hasAlbum) {
                            title += album;
                            if(hasDate) {
                                java.util.Date date = DateParser.parse(source);
                                if(date != null) {
                                    title += ", " + DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                        | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        }
                        else if(hasDate) {
                            java.util.Date date = DateParser.parse(source);
                            if(date != null) {
                                title += DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_ALL
                                    | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        title += ")";
                    }
    
                    title += " " + trackItem.uri;
                    currentTitle = title;
                }
            }
            
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                getString(R.string.listening_to, currentTitle));
            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        case R.id.cancel_download:
            if(audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;

        case R.id.download:
            if(audioCacheService != null) {
                audioCacheService.download(getCurrentFileUri(), false);
            }
            else {
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;

        case R.id.delete:
            if(audioCacheService != null) {
                audioCacheService.deleteDownload(getCurrentFileUri());
            }
            else {
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;

        case R.id.stop:
            if(isPlayingPlaylist()) {
                intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null,
                    getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case R.id.rewind:
            if(isPlayingPlaylist()) {
                audioService.seekTo(0);
                if(audioCacheService != null) {
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                }
                if(getSeekBar() != null && isPlayingCurrent()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;

        // The local currentTrack shadows the field and holds the playlist's current index. A value
        // of -1 means nothing is current, which shows a toast.
        case R.id.goto_current_track:
            if(playlist != null) {
	            int currentTrack = playlist.getCurrentIndex();
	            if(currentTrack != -1) {
	            	showTrack(currentTrack);
	            }
	            else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
        // Reached only from the share and preferences cases.
        startActivity(intent);
        return true;
    }

    /**
     * Click handler for the play button, and for the button area while nothing plays here. It
     * plays with the preferred mode and logs an analytics event.
     */
    final class PlayClickListener implements OnClickListener {
        
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast18278");
        }
        
    }

    /**
     * Click handler for the pause button, and for the button area while this track plays.
     */
    final class PauseClickListener implements OnClickListener {

        public void onClick(View v) {
            pausePlayback();
        }
        
    }

    /**
     * Shows exactly one of play or pause and points the button-area click at the matching
     * listener. The views are looked up again if not yet cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null) {
            buttonsView.setOnClickListener(playing
                    ? pauseClickListener : playClickListener);
        }
        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the service holds this playlist and its track index equals the shown one. It does
     * not check playback state, so it is also true while paused or stopped.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrack;
    }

    /**
     * True whenever the service holds this playlist, whatever track it is on.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * Null and empty URIs never match, even though getCurrentFileUri returns an empty string when
     * no track is shown.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0
                && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Returns the shown track's URI, or an empty string when there is no playlist or no item. The
     * receivers compare broadcast URIs against this value.
     */
    private String getCurrentFileUri() {
        if(playlist != null) {
            AudioItem track = playlist.getItem(currentTrack);
            if(track != null) return track.uri;
        }
        return "";
    }

    /**
     * True for any cache status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE,
     * CANCELLED and ERROR allow a new download. Always false while the cache is unbound.
     */
    private boolean isDownloadable(String filename) {
        if(audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(filename);
        return status != CacheStatus.QUEUED
            && status != CacheStatus.DOWNLOADING
            && status != CacheStatus.DOWNLOADED
            && status != CacheStatus.PLAYING;
    }

    private boolean isDownloading(String filename) {
        if(audioCacheService == null) return false;
        return audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
    }

    /**
     * True for QUEUED or DOWNLOADING. It drives the cancel entries, while isDownloading, used by
     * updateMenuItems, checks only DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if(audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(filename);
        return status == CacheStatus.QUEUED
            || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Acts only when the service is on this playlist and track. The cache status is set to PAUSED
     * before the PAUSE intent is sent, so the stored state matches what the user chose.
     */
    private void pausePlayback() {
        boolean isPlayingCurrentTrack = (audioService != null && playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == currentTrack);
        if(isPlayingCurrentTrack) {
            if(audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Chooses one of four paths for the shown track: a local file or asset, a copy already in the
     * cache, a stream, or a download that plays from the cache afterwards. It returns quietly for
     * an invalid index, a missing item, a live stream or a non-remote item that is not local.
     */
    private void playTrack(PlayerType mode) {
        if(playlist == null || !playlist.isValidIndex(currentTrack)) return;

        // The playlist goes to the service before any PLAY intent, so TRACK_INDEX refers to this
        // playlist. If the service is not bound yet, the intent is still sent and
        // onServiceConnected reconciles the playlists later.
        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(currentTrack);
        if(item == null) return;

        if(item.isLocal() || item.isAsset()) {
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            // The start position is the seek bar's progress, which may hold a position restored
            // from the cache. It is also written back to the cache so the two agree.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
            if(audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekPosition);
            }
            updateStatusText(CacheItem.CacheStatus.PLAYING);
            startAndBindService(intent);
            return;
        }

        if(item.type.isLiveStream() || !item.isRemote()) return;

        // Every remote path below needs the cache service, so an unbound cache stops playback with
        // a toast.
        if(audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // The status shown is STREAMING only if the service is already streaming this very file,
        // otherwise PLAYING.
        if(audioCacheService.isAvailable(item.uri)) {
            // Play the copy from the cache
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()
                ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAndBindService(intent);
            return;
        }

        // When streaming, the status shows PLAYING if the service is already playing this file
        // from the cache, otherwise STREAMING.
        if(mode == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(item.uri, seekPosition);
            updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isPlayingFromCache()
                ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAndBindService(intent);
            return;
        }

        // Download the file first; playback starts from the cache
        if(isDownloadable(item.uri)) {
            // The start position is saved before the download is requested, so playback from the
            // cache can begin there. Nothing happens unless the file's status allows a download
            // and the URI is non-empty, and a toast reports missing storage or a refused request.
            String fileUri = item.uri;
            if(fileUri != null && fileUri.length() > 0) {
                if(StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(item.uri, getSeekPosition());
                    if(!audioCacheService.download(fileUri, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_external_storage_not_available,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. Apart from LOADED, it ignores any broadcast whose URI is not the
     * shown track's, then updates the status line and the menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED matters only for the two cache files named in the cacheConnection callback.
            if("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if(filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast18278_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    // Handles both DOWNLOADED and ALREADY_IN_CACHE: the progress bar is hidden and
                    // the status changes to DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if(audioCacheService != null && playlist != null) {
                        // -1 means no bound audio service, or one not on this episode. The download
                        // is then marked DOWNLOADED
                        // without touching the saved position. Otherwise the current player
                        // position is stored together with the new status.
                        int seekPosition = -1;
                        if(isPlayingCurrent()) {
                            seekPosition = audioService.getPosition();
                        }
                        if(seekPosition != -1) {
                            audioCacheService.updateProgress(fileUri, seekPosition,
                                CacheItem.CacheStatus.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    // After a deletion the message stays for 4500 ms; then the status is rebuilt
                    // from the player state if it plays or is paused, or else from the cache
                    // status, and the menu items are refreshed.
                    showStatus(context.getString(R.string.status_deleted));
                    if(handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    }
                                    else if(audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    }
                                    else if(audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                else if(audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast18278_Episode.this,
                        context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    String errormessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if(errormessage != null && errormessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errormessage));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast carries the file under FILE, not FROM_URI, and the status as the
                // name of a CacheStatus constant read with valueOf.
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if(file != null && file.length() > 0
                        && file.equals(getCurrentFileUri())) {
                    String statusCode = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if(statusCode != null) {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusCode);
                        updateStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Reacts to progress, cancel and error broadcasts from the downloader for the shown track, and
     * keeps the progress bar and status line current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    // Both byte counts are turned into progress units before going to the bar,
                    // which stays visible until progress reaches the total. Example: 500 of 1000
                    // units shows the bar; 1000 of 1000 hides it.
                    long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                    // A total of zero or less means the size is unknown: only the bytes received
                    // so far are shown, and the bar is left as it was.
                    if(totalBytes > 0) {
                        showStatus(TimeFormatter.formatProgress(context, progress, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressKb = TimeFormatter.toProgressUnits(progress);
                        int totalKb = TimeFormatter.toProgressUnits(totalBytes);
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            downloadProgress.setVisibility(progressKb < totalKb
                                ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        showStatus(TimeFormatter.formatProgress(context, progress,
                            context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    String errormessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if(errormessage != null && errormessage.length() > 0) {
                        showStatus(context.getString(R.string.error_message, errormessage));
                    }
                    else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
        
    }

    /**
     * Reacts to playback broadcasts from AudioService: state changes, position updates, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");

                // A state change applies to this page only when the player type is 2, the shown
                // track is the playlist's current index, and the broadcast item is that same item.
                // Any other change shows this track as idle.
                if(playerType == 2 && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == currentTrack
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must be the name of a PlaybackState constant, and the play
                    // or pause button follows it.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    if(playbackState == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        updateStatusText(resolveCacheStatus(
                            getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    }
                    else if(playbackState == PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if(playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        updateStatusText(resolveCacheStatus(
                            getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    }
                    else if(playbackState == PlaybackState.Preparing) {
                        // Preparing shows buffering only for a remote file not in the cache. The
                        // early return skips the goto-track update below.
                        startBlinking();
                        if(playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if(item != null && item.isRemote()
                                && (audioCacheService == null
                                        || !audioCacheService.isAvailable(item.uri))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                        return;
                    }
                    if(playbackState == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
                else {
                    // Another track or player is active, so this page falls back to its saved
                    // position, shows play and starts blinking.
                    resetSeekBar();
                    restoreSeekProgress(getCurrentFileUri());
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }

            else if("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and the time and are saved in
                // the cache for later restores.
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if(isCurrentFile(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            }
            else if("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // The page follows the service to its new track only when the service holds this
                // playlist.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                if(trackIndex != currentTrack && isPlayingPlaylist()) {
                    showTrack(trackIndex);
                }
            }
            else if("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                if(audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
        
    }

    /**
     * Shows the goto-current-track item when the service holds this playlist and the shown track
     * is not the playlist's current one. The menu is rebuilt only when the visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if(gotoCurrentTrackItem != null) {
            boolean shouldShow = audioService != null && currentTrack != -1
                && isPlayingPlaylist() && !isCurrentTrack();
            boolean currentlyShowing = gotoCurrentTrackItem.isVisible();
            if(currentlyShowing != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps download, cancel and delete in step with the cache status; the menu is rebuilt only if
     * one of them changed. The static download switch is not checked here, but
     * onPrepareOptionsMenu applies it when the menu is rebuilt.
     */
    private void updateMenuItems() {
        boolean dirty = false;
        if(audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isDownloadableFile = item != null
                    && item.isRemote()
                    && !audioCacheService.isAvailable(fileUri);
            if(downloadItem != null) {
                boolean currentlyShowing = downloadItem.isVisible();
                // Download shows for a remote file that is not cached and whose status allows a
                // download; cancel shows only while the file downloads.
                boolean shouldShow = isDownloadableFile
                    && isDownloadable(fileUri);
                if(currentlyShowing != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    dirty = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean currentlyShowing = cancelDownloadItem.isVisible();
                boolean shouldShow = isDownloadableFile
                    && isDownloading(fileUri);
                if(currentlyShowing != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    dirty = true;
                }
            }
            if(deleteItem != null) {
                boolean currentlyShowing = deleteItem.isVisible();
                boolean shouldShow = item != null && item.isRemote()
                    && audioCacheService.isAvailable(getCurrentFileUri());
                if(currentlyShowing != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    dirty = true;
                }
            }
        }
        else {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        }
        if(dirty) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The seek bar is always looked up again here. If the service is prepared on this track, the
     * bar takes its duration and position, and polling starts while it plays; otherwise the bar
     * shows the position saved in the cache. Nothing is done while the service is unbound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null || audioService == null) return;
        boolean isPlayingCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            && (audioService.currentTrackIndex == currentTrack);
        if(audioService.isPrepared() && isPlayingCurrentTrack) {
            // Initialize the seekbar to the current max and playing position of the track
            seekBar.setMax(audioService.getDuration());

            int currentSeekPosition = audioService.getPosition();
            String timeString;
            if(currentSeekPosition > 0) {
                seekBar.setProgress(currentSeekPosition);
                timeString = TimeFormatter.formatTime(currentSeekPosition);
            }
            else {
                seekBar.setProgress(0);
                timeString = "0:00";
            }
            setCurrentTimeText(timeString);

            int totalTimeLength = audioService.getDuration();
            timeString = totalTimeLength > 0
                ? TimeFormatter.formatTime(totalTimeLength)
                : "0:00";
            setTotalTimeText(timeString);

            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            // Otherwise show the position saved in the cache
            AudioItem currentItem = (playlist != null)
                ? playlist.getItem(currentTrack) : null;
            if(audioCacheService != null && currentItem != null) {
                int progress = audioCacheService.getProgress(currentItem.uri);
                String timeString;
                if(progress > 0) {
                    seekBar.setProgress(progress);
                    timeString = TimeFormatter.formatTime(progress);
                }
                else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTimeText(timeString);
            }
            else {
                // With no cache or no item, the bar goes to zero but the time text is left as it
                // was.
                seekBar.setProgress(0);
            }
        }
        // A new listener replaces the old one on each call. Only user drags count: they seek the
        // service when it is on this track, and otherwise just save the position, which playTrack
        // later sends as SEEK_TO. Nothing happens while the audio service is unbound.
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser) return;
                if(audioService != null) {
                    boolean isPlayingCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (audioService.currentTrackIndex == currentTrack);
                    if(isPlayingCurrentTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if(audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            
        });

        // Pause is shown only while the service plays this exact track.
        boolean shouldShowPause = audioService.isPlaying()
            && isPlayingCurrentTrack;
        updatePlayPauseButtons(shouldShowPause);
    }

    /**
     * Sets the bar to zero and the time to 0:00; the total time is kept.
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
		setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        if(timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if(timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Stops the blinking; the time text keeps whatever visibility the last tick left.
     */
    private void stopBlinking() {
        if(blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Needs timeCurrentText to have been found already. The text is made visible at once, and the
     * blinking then toggles it.
     */
    private void startBlinking() {
        if(blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String text) {
        if(timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Sets free text in the status line, such as buffering, download progress or error messages,
     * in place of a cache status label.
     */
    private void showStatus(String text) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if(statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Shows the shown file's cache status; the status line is left as it was while the cache is
     * unbound.
     */
    private void updateStatusFor(String fileUri) {
        if(audioCacheService == null) return;
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
        updateStatusText(status);
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other status shows its own label.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if(statusText != null) {
            if(status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Makes index the shown episode. An index with no item leaves everything unchanged, including
     * currentTrack. Then it fills the views, restores the saved position, updates the menus,
     * matches the controls to the service and logs an analytics event.
     */
    private void showTrack(int index) {
    	Context c = this;
        if(playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if(item == null) return;
        currentTrack = index;
        String title = item.title;
        String description = item.description;
    	String source = item.date;
        String dateText = "";
    	// A parsed date is shown as relative time in minute steps; a date DateParser cannot read
    	// is shown as the raw string.
    	if(source != null && source.length() > 0) {
    		java.util.Date date = DateParser.parse(source);
            java.util.Date now = new Date();
    		if(date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(
                    date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    		}
    		else {
    			dateText = source;
    		}
    	}

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if(titleView != null) titleView.setText(title);
        TextView trackView = (TextView) findViewById(R.id.track_text);
        String trackString = null;
        if(currentTrack != -1 && playlist != null) {
            // The position label counts from one. Example: index 0 in a playlist of 5 formats as 1
            // and 5 in the x_of_y string.
            trackString = c.getString(R.string.x_of_y, currentTrack + 1, playlist.size());
            if(trackView != null) {
                trackView.setText(trackString);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else if(trackView != null) {
            trackView.setVisibility(View.GONE);
        }

        TextView dateView = (TextView) findViewById(R.id.date_text);
        if(dateText != null && dateText.length() > 0) {
            if(dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(dateView != null) dateView.setVisibility(View.GONE);
        }

        TextView descritpionView = (TextView) findViewById(R.id.description_text);
        if(descritpionView != null) {
            // A null description shows the no_description placeholder; an empty one is shown as
            // is.
            if(description == null) description = c.getString(R.string.no_description);
            descritpionView.setText(description);
        }

        String artist = "";
        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        if(!artist.equals("") && artist.length() > 0) {
            if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
            if(artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if(artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
            if(artistLineView != null) artistLineView.setVisibility(View.GONE);
            if(artistView != null) artistView.setVisibility(View.GONE);
        }

        updateStatusFor(item.uri);
        // The progress bar stays only while this file downloads. With the cache unbound,
        // getCacheStatus gives NONE and the bar is hidden.
        if(getCacheStatus(item.uri) !=
                CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The bar's maximum is item.duration times 1000, so a duration of 90 gives a maximum of
        // 90000. With no positive duration, the maximum and total time stay from before.
        if(item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(item.duration));
            if(getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The reset must come first: it clears the previous track's position, and the restore then
        // sets the saved one only when it is above zero.
        resetSeekBar();
        restoreSeekProgress(item.uri);

        updateGotoTrackItem();
        updateMenuItems();

        // Runs after the views are filled, so the service state shown wins over the cache defaults
        // set above.
        syncWithService();

		// Track event for displaying this page
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileUri) {
        if(audioCacheService != null) {
            return audioCacheService.getStatus(fileUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Applies the same state handling as the STATE_CHANGED broadcast, but reads the state straight
     * from the bound service. It does nothing while the service is unbound.
     */
    private void syncWithService() {
        if(audioService == null) return;
        if(!isPlayingCurrent()) {
            // The service is on another track; this one shows as not playing.
            updatePlayPauseButtons(false);
            startBlinking();
            return;
        }
        updatePlayPauseButtons(audioService.isPlaying());
        PlaybackState playbackState = audioService.getState();
        if(playbackState == PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            updateStatusText(resolveCacheStatus(
                getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        }
        else if(playbackState == PlaybackState.Paused) {
            stopBlinking();
            updateStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if(playbackState == PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            updateStatusText(resolveCacheStatus(
                getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
        }
        else if(playbackState == PlaybackState.Preparing) {
            startBlinking();
            if(playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                if(item != null && item.isRemote()
                    && (audioCacheService == null
                            || !audioCacheService.isAvailable(item.uri))) {
                    showStatus(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * The bar's progress, or 0 if there is no seek bar.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if(getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * A saved position of zero or less leaves the bar and the time as they are.
     */
    private void restoreSeekProgress(String fileUri) {
        if(audioCacheService != null) {
            int position = audioCacheService.getProgress(fileUri);
            if(position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            }
        }
    }

    /**
     * Captures the menu items that updateMenuItems and updateGotoTrackItem toggle later. Share is
     * shown as an action with an icon when showShare is set, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(showShare) {
    		MenuItem shareMenuItem = menu.findItem(R.id.share);
    		if(shareMenuItem != null) {
    			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if(shareMenuItem != null) {
    				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
    		}
		}
		else {
			menu.removeItem(R.id.share);
		}
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Download, cancel and delete are offered only when downloads are enabled, the cache is bound
     * and a playlist is set; download and cancel for a remote file not yet cached, delete for a
     * cached one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track shows when the service holds this playlist, the playlist has a
        // current index, and that index is not the shown track.
        if(gotoCurrentTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isServicePlaylist && playingTrack != -1
                    && playingTrack != currentTrack);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if(downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isDownloadableFile = item != null
                    && item.isRemote()
                    && !audioCacheService.isAvailable(fileUri);
            if(downloadItem != null) {
                downloadItem.setVisible(isDownloadableFile && isDownloadable(fileUri));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadableFile && isQueuedOrDownloading(fileUri));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote()
                    && audioCacheService.isAvailable(getCurrentFileUri()));
            }
        }
        else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

    /**
     * A new intent for this running activity takes the manager's current playlist if there is one.
     * It moves to another track only when TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);
            Playlist servicePlaylist = Podcast18278_PlaylistManager.getCurrentPlaylist();
            if(servicePlaylist != null) {
                playlist = servicePlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
            	showTrack(trackIndex);
            }
        }
    }

	/**
	 * Order matters: the playlist and track are resolved first, then the play mode, then the
	 * services are bound, then the receivers are registered, and finally the seek bar is
	 * refreshed.
	 */
	@Override
	public void onStart() {
        super.onStart();

        // A playlist kept from before is reused. The manager is asked only when none is set.
        if(playlist == null) {
            playlist = Podcast18278_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null) {
            if(currentTrack != -1) {
                showTrack(currentTrack);
            }
            else {
                Intent intent = getIntent();
                if(intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound but not started here; BIND_AUTO_CREATE creates it if needed.
        // startAndBindService starts it later, when playback begins.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent  = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT. When it is already
        // bound, the cache file names are set again instead.
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent  = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if(cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast18278_cache.dat");
        }

        // Each receiver is created and registered once per start and removed in onStop. The null
        // checks stop a second registration while one is active.
        if(audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter(
                "com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            playbackFilter.addAction(
                "com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction(
                "com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            playbackFilter.addAction(
                "com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            playbackFilter.addAction(
                "com.mivorio.dev430593.app476307.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, playbackFilter);
            }
        }

        if(fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    fileDownloaderReceiver, downloadFilter);
            }
        }

        if(audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction(
                "com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction(
                "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioCacheReceiver, cacheFilter);
            }
        }

        // While the service is still unbound this returns early, and onServiceConnected calls it
        // again once bound.
        updateSeekBar();
	}

	@Override
	public void onStop() {
        super.onStop();

        // The cache is asked to save before the service reference is dropped below.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // The flags are reset together so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the page returns.
        statusText = null;
        seekBar = null;
	}

}
