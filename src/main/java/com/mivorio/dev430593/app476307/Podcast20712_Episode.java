/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services, an audio player and an audio cache. onStart picks the playlist and
 * track index, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds, unregisters and resets the flags so the next start binds again. The play and
 * pause buttons, a context menu on them and an options menu either call a bound service directly
 * or, while it is not bound, send it an action intent. Broadcasts from the player, the cache and
 * the downloader update the status line, seek bar, blinking time and menu items, mostly only when
 * they concern the episode on screen. playlist and trackIndex are the state nearly every method
 * reads, and showTrack redraws the screen whenever the shown index changes.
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

public class Podcast20712_Episode extends MivorioActivity {

    /**
     * Static, so one value covers every instance. While false, onCreateContextMenu adds no
     * download entries and onPrepareOptionsMenu hides the download, cancel and delete items,
     * whatever the cache says.
     */
    private static boolean downloadEnabled;

    /**
     * One checker shared by all instances; isParentReachable asks it with the "material" key each
     * time it is called.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Set by audioServiceConnection once binding completes and cleared on disconnect or in onStop.
     * Binding is asynchronous, so every use first checks it for null.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcastManager.
     * onStart registers only when the field is null and onStop unregisters and clears it, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * cacheStarted marks a cache bind request already sent, so a second onStart before the
     * connection arrives does not bind again; cacheBound is set once connected. onStop clears
     * both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Null until cacheServiceConnection connects and again after onStop. While null, the menu
     * actions fall back to sending DOWNLOAD or DELETE intents, and cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Holds the visibility the blinker applies on its next tick, after which it is flipped, so the
     * current-time text alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Only overwritten when a real swatch arrives, that is when the swatch value is not -1.
     */
    private int swatchColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cached lookup of the seek bar. onStop sets it to null so the view is found again after a
     * restart, and updateSeekBar looks it up afresh on every call.
     */
    private SeekBar seekBar;

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Podcast20712_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Podcast Episode";
    }

    /**
     * Comes from Podcast20712_PlaylistManager, or from the audio service when the service already
     * holds the same or a matching playlist. In that case the service's instance replaces this
     * one, so both share the current index and state.
     */
    private Playlist playlist;
    /**
     * The four menu item fields are filled in onCreateOptionsMenu and stay null until the options
     * menu is inflated, which is why every updater tests them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = false;
    private ProgressBar downloadProgressBar;
    /**
     * Lazy lookup that returns null when the layout has no seek bar; each caller checks the result
     * before using it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    /**
     * STREAM until onStart reads the saved play mode from PodcastPreferences. The play button and
     * the context menu's Play entry pass it to playTrack, and the Stream entry ignores it.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String KEY_TRACK_INDEX = "Track";
    /**
     * -1 until onCreate looks it up; showTrack uses it to name the activity in its analytics
     * category.
     */
    int activityIndex = -1;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no track is shown. With -1, playlist.getItem returns no item in the calls below, so
     * getCurrentFileName gives an empty string and the uri checks in the receivers never match.
     */
    private int trackIndex = -1;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView statusTextView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Same pattern as cacheStarted and cacheBound, but for the audio service:
     * serviceStartRequested stops onStart from binding twice before the connection arrives, and
     * serviceBound is set once it does.
     */
    private boolean serviceStartRequested;
    private boolean serviceBound;
    /**
     * Created on the thread that builds the activity and used only to post the delayed status
     * restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch color is available; then the layouts keep their own backgrounds and
        // only the text tint below is applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.swatchColor);
            }
        }

        // Called even without a swatch. A text color of -1 makes applyToolbarColor fall back to
        // the toolbar theme.
        applyToolbarColor(swatchTextColor);
    }

    // Default tint until the toolbar theme or swatch supplies one
    private int toolbarColor = -536870913;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Stores the tint and applies it to the play and pause icons and to the five texts in the
     * header and controls. Each view is looked up by id and skipped when absent, so the method can
     * run before or after the controls stub is inflated.
     */
    private void applyToolbarColor(int toolbarColor) {
        // -1 means: take the color from the toolbar theme
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the tint only where the icon has pixels, so the icon keeps its shape
            // and alpha but takes the single tint color.
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.toolbarColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.toolbarColor);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.toolbarColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.toolbarColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Click handler for the play button and, while nothing plays, for the whole buttons area. It
     * plays the shown track in the mode chosen in preferences and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playerType);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20712");
        }
    }

    /**
     * Click handler for the pause button and for the buttons area while playing; pausePlayback
     * only acts when the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities are named in a string array resource, not in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        // Context menu item ids as added in onCreateContextMenu
        switch (item.getItemId()) {
            // Download and play: a PendingIntent built for this track is handed to the cache,
            // directly when bound or as the AUTOPLAY_INTENT extra with AUTOPLAY true. Each call
            // takes a fresh request code from RequestCodes.next(), so PendingIntents for different
            // requests stay distinct.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        int requestCode = RequestCodes.next();

                        PendingIntent pendingIntent = Podcast20712.buildPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileName(), false, true, pendingIntent);
                            // break, unlike return, leads to the Play analytics event after the
                            // switch. Without a playlist or an item at trackIndex the case ends at
                            // the return below and logs nothing.
                            break;
                        }
                        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);

                        startService(intent);
                        break;
                    }
                }
                return true;
            // Download only: the same DOWNLOAD intent as above but with AUTOPLAY false and no
            // PendingIntent, or a direct download call with false when the cache is bound.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

                    startService(intent);
                }
                return true;
            case 13:
                // Cancel has no intent fallback; while the cache service is unbound the tap does
                // nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 14:
                // Stream always streams, whatever play mode the preferences set, and then logs a
                // Play event.
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                playTrack(playerType);

                break;
            case 16:
                // Only pauses when the service is on the shown track; otherwise the tap is
                // consumed with no effect.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop goes through a STOP intent even when the service is bound, and only when
                // the service holds this playlist.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                return true;
            case 18:
                // Rewind seeks the service to 0 and saves 0 as progress for the playlist's current
                // item, which is the playing one, not necessarily the shown one. The seek bar and
                // time are reset only when the shown track is the one playing.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            getSeekBar().setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case 19:
                // Delete removes the cached file, directly when bound or by a DELETE intent that
                // starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());

                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through break: cases 11 when a download was started, 14 and 15. Every other
        // handled case returns before it.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20712");

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering the receivers in onStart and removing them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20712_activity_title);

        // The controls live in a ViewStub and are inflated here from episode_controls. With NO_ID
        // the inflated root keeps the id from its own layout instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden, and every later lookup of the
            // controls returns null and is skipped.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // registerForContextMenu makes a long press on play, pause or the buttons area open
            // the menu built in onCreateContextMenu, whose choices are handled in
            // onContextItemSelected.
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The index is looked up once per instance and then reused.
        if (activityIndex == -1) {
            activityIndex = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20712");
        }

        // On recreation the saved index is restored. showTrack runs here only when playlist is
        // already set; otherwise onStart shows the restored index after loading the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt(KEY_TRACK_INDEX);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist set and no index yet, the index comes from the TRACK_INDEX extra and the
        // playlist is reloaded from the manager before the track is shown.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20712_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // While this activity is in front, the hardware volume keys adjust the music stream
        // instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        // The header is set before the early returns, so without a cache service or playlist the
        // menu shows only the header and no items.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) {
            return;
        }

        AudioItem selectedItem = playlist.getItem(trackIndex);

        // First branch: the track can be played now, because it is not remote, is already cached,
        // or there is no item at trackIndex. The else branch covers a remote item that is not
        // cached.
        if (selectedItem == null || !selectedItem.isRemote() || audioCacheService.isAvailable(getCurrentFileName())) {
            if (audioService == null) {
                // With no audio service, isPlayingThisTrack() is false, so the first operand is
                // true and Play is added without calling the service.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless this track is playing, Pause only while it plays, and
                // Stop while it is either playing or paused on this track.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Remote and not cached: download entries are offered only when downloading is enabled
            // and canDownload allows it, that is when the file is not queued, downloading,
            // downloaded or playing.
            if (downloadEnabled) {
                if (canDownload(getCurrentFileName())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }
            // Cancel is offered while the file is queued as well as while it downloads.
            if (isQueuedOrDownloading(getCurrentFileName())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            CacheStatus cacheStatus = getCacheStatus(getCurrentFileName());
            // Stream is offered only for other statuses; for example NONE or CANCELLED add it,
            // while DOWNLOADING hides it.
            if (cacheStatus != CacheStatus.STREAMING &&
                cacheStatus != CacheStatus.DOWNLOADING &&
                cacheStatus != CacheStatus.DOWNLOADED &&
                cacheStatus != CacheStatus.PLAYING &&
                cacheStatus != CacheStatus.PAUSED) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            // isPlayingThisTrack() is true only with a bound service, so audioService is non-null
            // whenever these calls run.
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Reads the cached field, not getSeekBar(), so Rewind is added only when the seek bar has
        // already been looked up and sits past position 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // audioCacheService is non-null here because the method returned earlier when it was null.
        if (audioCacheService.isAvailable(getCurrentFileName())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Skips an id already present in the menu, so each context action appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // The references are kept so updateCacheMenuItems, updateGotoTrackItem and
        // onPrepareOptionsMenu can show or hide these items later.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The inner null check repeats the outer one; the net effect is that share is pinned to
        // the action bar with the share icon.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the track the playlist marks as current. With no current track (-1) or no
            // playlist a toast explains why nothing changes.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                {
                    // Builds "title (author, album, date) uri", leaving out the empty parts and
                    // their commas. Example: title "Episode", author empty, album "Show" and a
                    // parsable date give "Episode (Show, <short date>) <uri>". A date DateParser
                    // cannot read is left out.
                    String textToShare = "";

                    String title = getTitle().toString();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackTitle = audioItem.title;
                            String subtitleLine1 = audioItem.author;
                            String subtitleLine2 = audioItem.album;
                            String date = audioItem.date;

                            boolean line1Set = (subtitleLine1 != null && subtitleLine1.length() > 0);
                            boolean line2Set = (subtitleLine2 != null && subtitleLine2.length() > 0);
                            boolean dateSet = (date != null && date.length() > 0);
                            if (line1Set || line2Set || dateSet) {
                                trackTitle += " (";
                                if (line1Set) {
                                    trackTitle += subtitleLine1;

                                    if (line2Set) {
                                        trackTitle += ", " + subtitleLine2;
                                    }
                                    if (dateSet) {
                                        Date dateValue = DateParser.parse(date);
                                        if (dateValue != null) {
                                            trackTitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (line2Set) {
                                    trackTitle += subtitleLine2;

                                    if (dateSet) {
                                        Date dateValue = DateParser.parse(date);
                                        if (dateValue != null) {
                                            trackTitle += ", " + DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (dateSet) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        trackTitle += DateUtils.formatDateTime(this, dateValue.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                trackTitle += ")";
                            }

                            trackTitle += " ";

                            trackTitle += audioItem.uri;

                            textToShare = trackTitle;
                        }
                        // With a playlist, the activity title is replaced by the built text, and
                        // that text is empty when no item sits at trackIndex. Without a playlist
                        // the activity title is shared.
                        title = textToShare;
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    // The title is put into the listening_to string resource, and the plain-text
                    // send intent is started after the switch.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                    intent = sendIntent;
                }
                // break, not return, so control reaches the startActivity call after the switch,
                // which only this case does.
                break;
            case R.id.rewind:
                // Same steps as the context menu's Rewind entry: seek the service to 0, save 0 for
                // the current item and reset the bar only when the shown track plays.
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingThisTrack()) {
                            getSeekBar().setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    Intent newIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);

                    startService(newIntent);
                }
                return true;
            case R.id.download:
                // Same fallback as the context menu: a direct download with false when bound, or a
                // DOWNLOAD intent with AUTOPLAY false otherwise.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileName(), false);
                } else {
                    Intent newIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                    newIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    newIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

                    startService(newIntent);
                }
                return true;
            case R.id.cancel_download:
                // Like the context menu entry, cancel needs the bound cache service and does
                // nothing without it.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFileName());
                } else {
                    Intent newIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                    newIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());

                    startService(newIntent);
                }
                return true;
            case R.id.preferences:
                Intent preferencesIntent;
                preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Only the share case reaches this line, with the send intent built above.
        startActivity(intent);

        return true;
    }

    @Override
    protected void setContentView() {
        // The episode layout holds the controls ViewStub, the seek bar, the texts and the ad
        // container looked up elsewhere.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // setIntent makes later getIntent calls, such as the one in onStart, see the new
        // TRACK_INDEX instead of the launching intent.
        setIntent(intent);

        // The manager's current playlist replaces the field only when one exists; otherwise the
        // old playlist is kept and the index applies to it.
        final Playlist currentPlaylist = Podcast20712_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
            playlist = currentPlaylist;
        }

        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        // Without a TRACK_INDEX extra the shown track stays as it is.
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    /**
     * Only a track index the playlist accepts is played. Local or asset items play at once. Remote
     * items play from the cache when cached, and stream in STREAM mode. Otherwise they are
     * downloaded, if the cache status allows it. Live streams do nothing.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the bound service and the service is marked active
                // before any play intent, so the TRACK_INDEX in that intent refers to this
                // playlist. The value 2 matches the PLAYER_TYPE sent in every intent and checked
                // in AudioServiceReceiver.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocal() || audioItem.isAsset()) {
                    Intent newIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                    newIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    newIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar stands, which holds the saved position,
                    // and the same position is stored as the item's progress in the cache.
                    int seekPosition = getSeekProgress();
                    newIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }

                    setStatusText(CacheStatus.PLAYING);

                    // startAudioService also binds when the service is not bound yet, so the
                    // connection can hook up the seek bar.
                    startAudioService(newIntent);
                } else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        // Cached remote item: it plays from the cache. The status reads STREAMING
                        // only when the service is already on this file and streaming it;
                        // otherwise PLAYING.
                        if (audioCacheService != null && audioCacheService.isAvailable(audioItem.uri)) {
                            Intent newIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                            newIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                            newIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            newIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(audioItem.uri, seekPosition);

                            boolean isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                            if (isPlaying && audioService.isStreaming()) {
                                setStatusText(CacheStatus.STREAMING);
                            } else {
                                setStatusText(CacheStatus.PLAYING);
                            }

                            startAudioService(newIntent);
                        } else {
                            // STREAM mode plays the remote uri without downloading first. The
                            // status reads PLAYING only when the service is already on this file
                            // and playing it from the cache.
                            if (playerType == PlayerType.STREAM) {
                                Intent newIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

                                newIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                                newIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                newIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);

                                boolean isPlaying = audioService != null && isCurrentFile(audioService.getCurrentItem().uri);
                                if (isPlaying && audioService.isPlayingFromCache()) {
                                    setStatusText(CacheStatus.PLAYING);
                                } else {
                                    setStatusText(CacheStatus.STREAMING);
                                }

                                startAudioService(newIntent);
                            } else if (canDownload(audioItem.uri)) {
                                // An empty uri is skipped without any message.
                                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The position is stored before the download starts.
                                        // download gets true here, where the download-only
                                        // actions pass false.
                                        audioCacheService.setProgress(audioItem.uri, getSeekProgress());
                                        // download returns false when the cache cannot start the
                                        // download, and the user gets a toast.
                                        if (!audioCacheService.download(audioItem.uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote item can neither play nor download while the cache service is
                        // unbound, so the user is told instead.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onBackPressed() {
        // finish() runs first; the default back handling that follows then acts on an activity
        // already finishing.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored so onCreate can restore the shown track after the activity is recreated.
        savedInstanceState.putInt(KEY_TRACK_INDEX, trackIndex);
    }

    private void updateSeekBar() {
        // The seek bar is looked up afresh each call. Without a seek bar or a bound service
        // nothing is updated, not even the listener or the buttons.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlaying;
        isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        // Same test as isPlayingThisTrack(): the service holds this playlist and its current index
        // is the shown track.
        boolean isPlayingThisTrack = isPlaying && audioService.currentTrackIndex == trackIndex;

        // Live branch: once the player is prepared on this track, the bar's max becomes the
        // duration and its progress the player position, with 0 or less shown as "0:00".
        if (audioService.isPrepared() && isPlayingThisTrack) {
            getSeekBar().setMax(audioService.getDuration());
            int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                getSeekBar().setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
            } else {
                getSeekBar().setProgress(0);
                setCurrentTimeText("0:00");
            }
            int totalTime = audioService.getDuration();
            setTotalTimeText(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the one-second refresh loop; progressUpdater posts itself again for as
                // long as playback goes on.
                getSeekBar().postDelayed(progressUpdater, 1000);
            }
        } else {
            // Not playing this track: the bar shows the position saved in the cache for the shown
            // item, or 0 when none is saved or the cache is unbound.
            AudioItem audioItem;

            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            } else {
                audioItem = null;
            }

            if (audioCacheService != null && audioItem != null) {
                int position = audioCacheService.getProgress(audioItem.uri);
                if (position > 0) {
                    getSeekBar().setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    getSeekBar().setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                getSeekBar().setProgress(0);
            }
        }

        // A new listener replaces any earlier one on each call.
        getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user count; the setProgress calls made while playing arrive
                // with fromUser false and must not seek the player again.
                if (!fromUser) {
                    return;
                }
                if (audioService == null) {
                    return;
                }

                int trackIndex = Podcast20712_Episode.this.trackIndex;
                boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayingThisTrack = isPlaying && audioService.currentTrackIndex == trackIndex;
                // The player seeks only when it is on this track. Otherwise the dragged position
                // is just shown and saved, and playTrack starts from it through getSeekProgress.
                if (isPlayingThisTrack) {
                    audioService.seekTo(progress);
                }

                setCurrentTimeText(TimeFormatter.formatTime(progress));

                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFileName(), progress);
                }
            }
        });

        // The pause button shows only while the service plays this very track; otherwise the play
        // button shows.
        boolean showControls = audioService.isPlaying() && isPlayingThisTrack;
        setControlsVisible(showControls);
    }

    /**
     * Returns 0 when there is no seek bar, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = getSeekBar().getProgress();
        }
        return seekPosition;
    }

    /**
     * Polls the player once a second while this activity shows its track, updating the bar and the
     * current time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop sets seekBar to null, so a tick after the activity stops ends the loop here.
            if (seekBar == null) {
                return;
            }
            if (audioService == null) {
                return;
            }
            // Stopped or idle player: nothing to show and no further tick is posted.
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            boolean isPlaying;
            isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingThisTrack = isPlaying && audioService.currentTrackIndex == trackIndex;
            // While the player is on another track the bar is left alone, but the loop keeps
            // running as long as the player plays.
            if (isPlayingThisTrack) {
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // A paused player ends the loop; a later Playing broadcast restarts it through
            // updateSeekBar.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // A broadcast is about this screen only when it comes with player type 2, the
                // playlist's current index is the shown track, and the broadcast item is the
                // playlist's current item.
                boolean isMatchingPlayerType = playerType == 2;
                boolean isPlaying = isMatchingPlayerType && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex &&
                                    audioItem.isSameAs(playlist.getCurrentItem());
                if (isPlaying) {
                    // stateName must be the exact name of a PlaybackState constant; Enum.valueOf
                    // throws on any other value.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    boolean showControls = (state == PlaybackState.Playing);
                    setControlsVisible(showControls);
                    CacheStatus status;
                    // Playing: refresh the bar and restart its loop, stop blinking, and show the
                    // cache status, or PLAYING when the cache reports NONE.
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();

                        status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
                    } else if (state == PlaybackState.Paused) {
                        // Paused: the current time blinks and the status reads PAUSED.
                        startBlinking();

                        status = CacheStatus.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        // Stopped: the bar goes back to 0 and the status falls back to STOPPED,
                        // which setStatusText shows as an empty line.
                        resetSeekBar();
                        stopBlinking();

                        status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
                    } else if (state == PlaybackState.Preparing) {
                        // Preparing: the buffering message appears only for a remote file not in
                        // the cache. The method returns before setStatusText, so that message
                        // stays.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                        return;
                    } else {
                        // Any other state changes nothing beyond the button visibility set above.
                        return;
                    }
                    setStatusText(status);

                    // The goto-current-track item is refreshed only when playback starts, since
                    // only then can the playing track differ from the shown one.
                    if (state == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // The service is on another track or player: the screen returns to the saved
                    // position of the shown track with the play button showing.
                    resetSeekBar();
                    restoreProgress(getCurrentFileName());
                    setControlsVisible(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by file uri, not by index; they move the bar and
                // also save the position in the cache.
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        getSeekBar().setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                // The screen follows the player to its new track only while the player holds this
                // playlist and the index really changed.
                if (trackIndex != Podcast20712_Episode.this.trackIndex && isPlayingThisPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // A player error is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The two file names match the ones passed to setCurrentFile and preloadFile; the
            // menus are rebuilt once either has loaded.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // These names match the files passed to setCurrentFile and preloadFile when the
                // cache service connects.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast20712_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // The uri must be non-empty and equal to the shown track's uri, so with no track
                // shown, cache broadcasts change nothing here.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    // The file is now cached: the progress bar goes, the download items give way
                    // to delete, and the status reads DOWNLOADED.
                    hideDownloadProgress();
                    updateCacheMenuItems();

                    setStatusText(CacheStatus.DOWNLOADED);

                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        int position;
                        // Unless the bound audio service is on the shown track, only the status is
                        // recorded. The saved seek position is then left as it was.
                        if (isPlayingThisTrack()) {
                            position = audioService.getPosition();
                        } else {
                            position = -1;
                        }
                        if (position != -1) {
                            audioCacheService.updateProgress(fromUri, position, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    // The deleted message shows at once and the toast follows; 4.5 seconds later
                    // the runnable below replaces the message with the real status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Priority for the restored status: playing, then paused, then
                                // whatever the cache reports for the shown file.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                }

                                // Runs even without either service, so the menu items get hidden
                                // in that case.
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    String message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast20712_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    // Download cancelled by the cache: the status reads CANCELLED and the download
                    // items are shown again as allowed.
                    setStatusText(CacheStatus.CANCELLED);

                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    // A non-empty error text from the cache is shown inside error_message;
                    // otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }

                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName())) {
                    // The status arrives as a CacheStatus name and is parsed with Enum.valueOf, so
                    // it must match a constant exactly.
                    String statusText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (statusText != null) {
                        CacheStatus status = CacheStatus.valueOf(statusText);
                        setStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Prefers the cache's status for the file and falls back to defaultStatus when the cache
     * reports NONE or is unbound. Example: a bound cache with NONE and default PLAYING returns
     * PLAYING; DOWNLOADED is returned as it is.
     */
    private CacheStatus resolveStatus(String file, CacheStatus defaultStatus) {
        CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        } else {
            status = CacheStatus.NONE;
        }
        if (status == CacheStatus.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
                    // With a known total the text reads "x of y" and the bar is filled. Example:
                    // progress equal to total gives progress equal to max, and the bar hides.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes ints, so both byte counts go through toProgressUnits before
                        // use.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(max);
                            downloadProgressBar.setProgress(progress);

                            if (progress < max) {
                                downloadProgressBar.setVisibility(View.VISIBLE);
                            } else {
                                downloadProgressBar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        // With an unknown total (0) only the downloaded byte count is shown and
                        // the progress bar is left as it was.
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // The cancel and download items are recomputed on every progress broadcast.
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    // The downloader's cancellation hides the bar, unlike the cache's CANCELLED
                    // broadcast, which leaves it as it is.
                    setStatusText(CacheStatus.CANCELLED);

                    hideDownloadProgress();

                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Same error display as for the cache, and in addition the progress bar is
                        // hidden.
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();

                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * STOPPED and READY show as an empty line; every other status shows the label it supplies for
     * this context.
     */
    private void setStatusText(CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text, such as buffering, deleted, progress or error messages, in the same view
     * that setStatusText uses.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(statusMessage);
        }
    }

    /**
     * Moves the screen to the given index and redraws everything for it. An index with no item,
     * including -1, leaves both the shown track and trackIndex unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = "";
        // A missing or empty date hides the date line.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date dateValue = DateParser.parse(audioItem.date);
            Date currentDate = new Date();
            if (dateValue != null) {
                // Shown relative to now and abbreviated, as in an "x hours ago" form. A date
                // that DateParser can't read is shown unchanged.
                date = DateUtils.getRelativeTimeSpanString(dateValue.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = audioItem.date;
            }
        }
        String artist = "";

        TextView titleTextView = (TextView)findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Shown one-based: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y format.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());

            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // Only a null description gets the placeholder; an empty one is shown as is.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionTextView.setText(description);
        }

        TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // The cache status goes up first; refreshPlaybackState at the end replaces it when the
        // player is on this track. The progress bar stays only while the file is downloading.
        updateCacheStatus(audioItem.uri);
        if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }
        // A known duration sets the total time and the bar's max to duration times 1000, for
        // example 90 gives 90000. Otherwise both keep their previous values.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatDuration(audioItem.duration));
            if (getSeekBar() != null) {
                getSeekBar().setMax(audioItem.duration * 1000);
            }
        }
        // Reset first, because restoreProgress leaves the bar untouched when no positive position
        // is saved, and the previous track's position would stay otherwise.
        resetSeekBar();
        restoreProgress(audioItem.uri);

        // Menus and play state are brought in line with the new track last, after trackIndex and
        // the texts are set.
        updateGotoTrackItem();
        updateCacheMenuItems();
        refreshPlaybackState();

        getActivityTitleForAnalytics();
        // The analytics category names the activity through activityIndex, and the label is the
        // track title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, activityIndex) + ")", "Show Track", title);
    }

    /**
     * Compares with the playlist's own current index, while isPlayingThisTrack compares with the
     * service's currentTrackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Same state-to-status mapping as the STATE_CHANGED handler, but read from the bound service,
     * so a freshly shown track gets the right buttons and status without waiting for a broadcast.
     * Without a service nothing changes.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            if (!isPlayingThisTrack()) {
                // The service is on another track; this one shows as not playing.
                setControlsVisible(false);
                stopBlinking();
                return;
            }
            boolean isPlaying = audioService.isPlaying();
            // The pause button shows only while playing; paused or stopped shows play.
            setControlsVisible(isPlaying);

            PlaybackState state = audioService.getState();
            CacheStatus status;
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();

                status = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
            } else if (state == PlaybackState.Paused) {
                startBlinking();

                status = CacheStatus.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();

                status = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
            } else if (state == PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            } else {
                return;
            }
            setStatusText(status);
        }
    }

    private void updateCacheStatus(String currentFileName) {
        // Without a bound cache service the status line keeps its text.
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(currentFileName));
        }
    }

    private void startAudioService(Intent intent) {
        // The service is started and, when not bound yet, bound as well. serviceStartRequested
        // keeps onStart from binding again before the connection arrives, and a bound service gets
        // its seek bar synced at once instead.
        startService(intent);
        if (!serviceBound) {
            serviceStartRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the menu only when a
     * visibility actually changes, so repeated broadcasts do not rebuild the menu each time.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;

        // Without a cache service or playlist all three items are hidden.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changed = true;
                }
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String currentFileName = getCurrentFileName();
        AudioItem item = playlist.getItem(trackIndex);
        // Download-related items apply only to a remote item not yet in the cache.
        boolean correctFileType = (item != null && item.isRemote() && !audioCacheService.isAvailable(currentFileName));

        if (downloadItem != null) {
            boolean wasVisible = downloadItem.isVisible();
            boolean isVisible = correctFileType && canDownload(currentFileName);
            if (wasVisible != isVisible) {
                downloadItem.setVisible(isVisible);
                changed = true;
            }
        }
        if (cancelDownloadItem != null) {
            boolean wasVisible = cancelDownloadItem.isVisible();
            // Cancel shows here only while DOWNLOADING; onPrepareOptionsMenu also shows it while
            // QUEUED.
            boolean isVisible = correctFileType && isDownloading(currentFileName);
            if (wasVisible != isVisible) {
                cancelDownloadItem.setVisible(isVisible);
                changed = true;
            }
        }
        if (deleteItem != null) {
            boolean wasVisible = deleteItem.isVisible();
            // Delete is visible for a remote item already in the cache, whatever its download
            // status.
            boolean isVisible = item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileName());
            if (wasVisible != isVisible) {
                deleteItem.setVisible(isVisible);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the goto item only when the bound service holds this playlist, a track is shown and
     * the playlist's current track is a different one; the menu is invalidated only on change.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean okToShow = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
            if (isVisible != okToShow) {
                gotoCurrentTrackItem.setVisible(okToShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    // Toggles the current time on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has looked up currentTimeView.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // Stopping always leaves the time visible, so a pause that ends on an invisible tick does
        // not hide the time for good.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetSeekBar() {
        // Unlike updateSeekBar, this reuses the cached seek bar and looks it up only when the
        // field is null.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service whose get() may return null; in that
            // case the connection is ignored and serviceBound stays false.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();

            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Syncs the bar right away, since a bind from onStart finds the service possibly
            // already playing.
            updateSeekBar();

            if (playlist != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. The same playlist is swapped for the
                // service's own instance, so index and state are shared. A different one is
                // replaced only when the service is idle with it.
                if (serviceCurrentPlaylist == null || serviceCurrentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(serviceCurrentPlaylist)) {
                    playlist = serviceCurrentPlaylist;
                } else if (serviceCurrentPlaylist.state != PlaybackState.Preparing &&
                        serviceCurrentPlaylist.state != PlaybackState.Playing &&
                        serviceCurrentPlaylist.state != PlaybackState.Paused) {
                    // Only take over the service when it is not busy with another playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto and download items depend on the service just bound, so the menu is
                // prepared again.
                supportInvalidateOptionsMenu();

                // A service paused on the shown track makes the time blink again, since the Paused
                // broadcast was sent while this screen was not listening.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's playlist only
                // when its player type is 2 and the playlist names this class or a fragment of its
                // name, then shows the playlist's current track.
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if (serviceCurrentPlaylist != null && serviceCurrentPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2) {
                    String thisClassName = Podcast20712_Episode.this.getClass().getName();
                    if (thisClassName.equals(serviceCurrentPlaylist.activityClassName) ||
                        thisClassName.contains(serviceCurrentPlaylist.classNameFragment)) {
                        playlist = serviceCurrentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference; the binding itself stays, and Android reconnects it if the
            // service comes back.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Example: NONE, CANCELLED or ERROR allow a download, while QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING refuse it. Without a cache service nothing can be downloaded.
     */
    private boolean canDownload(String currentFileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(currentFileName);
        return (status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING);
    }

    private boolean isDownloading(String currentFileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(currentFileName);
        return (status == CacheStatus.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String currentFileName) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus status = audioCacheService.getStatus(currentFileName);
        return (status == CacheStatus.QUEUED ||
                status == CacheStatus.DOWNLOADING);
    }

    /**
     * NONE when the cache service is unbound, so status checks treat the file as unknown.
     */
    private CacheStatus getCacheStatus(String filename) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(filename);
        }
        return CacheStatus.NONE;
    }

    /**
     * An empty or null file never matches, so nothing matches while no track is shown.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileName());
    }

    /**
     * True whenever the service holds this playlist at the shown index, whether it is playing,
     * paused or stopped; callers add isPlaying or isPaused where that matters.
     */
    private boolean isPlayingThisTrack() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.currentTrackIndex == trackIndex) {
                    isPlaying = true;
                }
            }
        }
        return isPlaying;
    }

    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void pausePlayback() {
        // The cache is marked PAUSED before the PAUSE intent goes out, so the stored status
        // changes even before the player reacts.
        boolean isPlayingThisTrack = isPlayingThisTrack();

        if (audioService != null && playlist != null && isPlayingThisTrack) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileName(), CacheStatus.PAUSED);
            }

            Intent newIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(newIntent);
        }
    }

    /**
     * Only a positive saved position moves the bar; 0 or none leaves it as it was, which is why
     * callers reset the bar first.
     */
    private void restoreProgress(String currentFileName) {
        if (audioCacheService != null) {
            int seekTo = audioCacheService.getProgress(currentFileName);
            if (seekTo > 0 && getSeekBar() != null) {
                getSeekBar().setProgress(seekTo);
                setCurrentTimeText(TimeFormatter.formatTime(seekTo));
            }
        }
    }

    /**
     * The shown item's uri is the key for every cache call and broadcast match; the result is
     * empty when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // These are the names the LOADED handler in AudioCacheServiceReceiver waits for
                // before refreshing the menus.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast20712_cache.dat");
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        updateCacheStatus(selectedItem.uri);
                        // When the player is already on this track, updateSeekBar shows its live
                        // position, so the saved position is not loaded over it.
                        boolean linkedToService = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!linkedToService) {
                            restoreProgress(selectedItem.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // The manager's playlist is used only when none is set yet; an adopted service playlist is
        // kept.
        if (playlist == null) {
            playlist = Podcast20712_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex;
            // An index already shown or restored wins over the intent's TRACK_INDEX, so returning
            // to the screen does not jump back to the launch track.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                } else {
                    trackIndex = -1;
                }
            }
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Read again on every start, so a change made in PodcastPreferences applies when returning
        // from it.
        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, with the START action; it is started through
        // startService only in startAudioService, when a track is played.
        if (!serviceBound) {
            if (!serviceStartRequested) {
                serviceStartRequested = true;

                final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            // The cache service is started and bound with BIND_IMPORTANT. When it is already
            // bound, it is only pointed at the two cache files again.
            if (!cacheStarted) {
                cacheStarted = true;
                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
            }
        } else {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast20712_cache.dat");
            }
        }

        if (audioServiceReceiver == null) {
            // Each of the three receivers is registered with the local broadcast manager, so only
            // broadcasts sent inside this app reach them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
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
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Returns at once while the audio service is still binding; the connection callback runs
        // updateSeekBar again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is asked to save while the service reference is still set, before the
        // unbinding below clears it.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Both request flags are reset with the bound flags, so the next onStart binds again.
            serviceStartRequested = false;

            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;

            audioCacheService = null;
        }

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
        // The views are dropped so they are looked up afresh after the restart; a null seekBar
        // also ends any pending progressUpdater tick.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Visible only when the service holds this playlist and its current track is a
                // different one. Example: current 3 and shown 5 show it, while current -1 or 5
                // hide it.
                isVisible = (isPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            gotoCurrentTrackItem.setVisible(isVisible);
        }

        // Same rules as updateCacheMenuItems, except that downloading must be enabled and cancel
        // also shows while the file is QUEUED.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean correctFileType = (item != null && item.isRemote() && !audioCacheService.isAvailable(currentFileName));
            if (downloadItem != null) {
                downloadItem.setVisible(correctFileType && canDownload(currentFileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(correctFileType && isQueuedOrDownloading(currentFileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isAvailable(getCurrentFileName()));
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
     * The argument means "show pause": true shows pause and sends taps on the buttons area to
     * pause, false shows play and sends them to play.
     */
    private void setControlsVisible(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again into the same container that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
