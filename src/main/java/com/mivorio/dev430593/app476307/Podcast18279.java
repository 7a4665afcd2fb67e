/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService tracks which episodes are
 * queued, downloading, downloaded or playing. On creation the activity either builds the list
 * straight from resource arrays or, for an expandable list, asks Podcast18279_PlaylistManager to
 * load or expand it, and the result comes back as a local broadcast that replaces the `playlist`
 * field. onStart binds both services and registers four local broadcast receivers, and onStop
 * saves, unbinds and unregisters them again. The fields `playlist`, `audioService` and
 * `cacheService` are shared by click handlers, menus, receivers and the background CacheSyncTask,
 * so most code checks them for null before use. Two multi-step flows run through callbacks: the
 * track-info dialog (context menu, progress dialog, info task, info dialog) and the ringtone flow
 * (write-settings screen, storage permission, SetRingtoneService).
 */
package com.mivorio.dev430593.app476307;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity for one podcast's episode list. It acts as the click and context-menu listener for its
 * own PlaylistAdapter rows and for the player buttons in the layout.
 */
public class Podcast18279 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance and consulted only in isParentReachable, which passes it this
     * activity and the string "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet read; onCreate fills it from AppUtils.getThemeColor, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady, which ignores a background colour of -1 so an earlier colour is
     * kept.
     */
    private int toolbarColor;
    /**
     * When true, the row context menu adds download and download-and-play entries for remote items
     * that are not yet cached.
     */
    private static boolean downloadOptionsEnabled;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created once by setRepeatMode and then given new text each time, so quick repeated taps
     * replace one toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Keys of the Bundle written by onSaveInstanceState and read back in onCreate, so the spinner,
     * refresh state, status text and dialog state survive recreation.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Keys for the track-info dialog's text and scroll offset, saved so the dialog can be rebuilt
     * with the same content after rotation.
     */
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";

    /**
     * The refresh action found in onCreateOptionsMenu when refreshNeeded is true, and null
     * otherwise; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before the options menu existed; onCreateOptionsMenu
     * starts it once refreshItem is found. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True only for expandable playlists, and decides whether the refresh action stays in the
     * options menu.
     */
    private boolean refreshNeeded;

    /**
     * Whether the list comes from the playlist manager (load, expand, save) rather than being
     * built from static arrays; onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;

    /**
     * Keys for the item whose info is being fetched and for whether the info dialog is open.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * The item whose info is being fetched. It is set before GET_TRACK_INFO_DIALOG is shown, read
     * in onPrepareDialog to choose a task, cleared by showTrackInfo or a cancel, and saved as a
     * Parcelable so a fetch in progress restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Managed dialog ids passed to showDialog/removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's uri in isNewHtml; when they are equal no stream request is
     * made and an empty StreamInfo is shown. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Asks for track 0 to be played once the playlist and service are both ready; onCreate sets it
     * false, and onServiceConnected and refreshList clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    /**
     * Track index taken from the EXTRA_AUTO_PLAY_TRACK extra on first creation only; -1 means
     * none. It is played once, by whichever of onServiceConnected or refreshList finds both
     * playlist and service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the info dialog is on screen; the dialog's OK and cancel handlers clear it, and
     * it is saved so the dialog is refilled after rotation.
     */
    boolean showingTrackInfo;
    /**
     * Content of the info dialog. setTrackInfo fills these, onPrepareDialog shows a section only
     * when its string is non-empty, and all are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated when INFO_DIALOG is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's ScrollView: 0 for a new dialog, the saved offset after
     * rotation.
     */
    int trackInfoScrollY;
    static final int INFO_DIALOG = 2;
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Display rotation read at the end of onCreate; -1 if no display was found.
     */
    private int initialRotation = -1;
    /**
     * Each receiver field is non-null only while registered: onStart registers it when null and
     * onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    // These are for responses from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;
    // The name of the file (in cache storage) where the cache information will be saved/loaded to.
    private static final String CACHE_FILENAME = "Podcast18279_cache.dat";
    // The name of the file (in cache storage) where the playlist will be saved/loaded to.
    private static final String PLAYLIST_FILENAME = "Podcast18279_playlist.json";
    // This receives broadcasts from the audio cache service.
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * `cacheBindRequested` stops onStart from binding twice before the connection callback
     * arrives; `cacheBound` becomes true in that callback. onStop resets both.
     */
    private boolean cacheBindRequested;
    private boolean cacheBound;
    /**
     * Service instance taken from the binder; null until connected and after onStop unbinds.
     */
    private AudioCacheService cacheService;
    /**
     * Current CacheSyncTask; startCacheSync cancels it before starting a new one so only one pass
     * runs at a time.
     */
    private CacheSyncTask cacheTask;

    // This receives broadcasts from the audio service.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same request/bound pair as for the cache service; playTrack and onStart check both before
     * calling bindService.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Ringtone request (1 ringtone, 2 notification, 3 alarm) and track index kept across
     * permission dialogs and the system settings screen; -1 means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * All four receivers are registered through this LocalBroadcastManager, so only broadcasts
     * sent inside this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Gives "podcast_event": "Podcast" lower-cased, then "_event" appended.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy; it is not cleared when
     * the service disconnects.
     */
    private AudioService audioService;
    private Playlist playlist;
    private CacheSource loadTask;

    /**
     * Gates for context-menu groups 1, 2 and 3 (ringtone, notification sound, alarm) in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * `shareEnabled` adds the share row entry (group 4) and allows acting on it; `shareVisible`
     * keeps the share action in the options menu.
     */
    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    /**
     * When non-null, progressUpdater and POSITION_CHANGED broadcasts move it; onStop clears it.
     */
    private SeekBar seekBar;
    private int statusFlagsA = ~(1 << 29);
    private int statusFlagsB = ~(1 << 29);

    /**
     * Fixed switches: only isCacheEnabled returns true, so the calls that pass it to setActive
     * always activate the service.
     */
    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static boolean isPlaylistLoggingEnabled() {
        return false;
    }

    /**
     * Always OFF, and applied to each playlist the manager loads or expands, so those lists start
     * with repeat off whatever REPEAT_MODE holds.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Pushes the mode to the bound service and the playlist, stores its enum name under
     * REPEAT_MODE in the preferences file named after SoundBoardActivity, and then shows the
     * message. The repeat button passes a message; the options-menu entries pass null and change
     * the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously, so the stored mode is on disk before the toast
                // shows.
                prefsEditor.commit();
            }
        }
        // A null or empty message skips the toast; every other part of the change has already been
        // made.
        if (message == null || message.length() <= 0) {
            // do nothing
        } else if (message != null && message.length() > 0) {
            // The toast is made with empty text and then given the message, so the same object can
            // be reused on the next tap.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the shuffle mode in order: the playlist's own, else the bound service's, else
     * SEQUENTIAL. Example: before any playlist exists but with the service bound, the service's
     * mode is returned.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Connection to AudioService. On connect it shares or adopts the playlist, starts a cache sync
     * and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder holding a reference to the service; the null check on
            // audioService below covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            isLoggingEnabled();
            // With no playlist yet nothing is shared; the playlist receiver hands the list over
            // once it arrives.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list and is
                // activated with it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Playlist has not been created, use the current playlist to initialize it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                } else {
                    // playlist has already been created
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // For the same playlist the activity adopts the service's instance, so the
                        // rows show the service's current index and state; a different playlist in
                        // the service is left alone.
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                isCacheEnabled();
                // The sync needs audioService to mark the playing item, so a fresh pass starts
                // once the service is known.
                startCacheSync();
                // An explicit track index wins over auto-play-first; each flag is consumed once.
                // Example: autoPlayTrack 3 plays track 3 and clears both flags.
                if (autoPlayTrack >= 0) {
                    // Resumed from notification while player is stopped.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // goto_current_track's visibility depends on audioService, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };

    // These are for keeping track of downloaded items
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connection to AudioCacheService: on connect it names this activity's cache files, gives
        // the adapter the service for status display and starts a cache sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Same two file names as in onStart; the LOADED broadcast for either of them triggers
            // another sync.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile(CACHE_FILENAME);
            isCacheEnabled();
            // The audio service is activated only when it already holds this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter reads cache status for each row from this service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter stops reading cache status, while the cacheService field itself is kept
            // until onStop.
            cacheBound = false;
            loadTask = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    private TextView trackTitleView;
    private TextView blinkView;
    private boolean blinkOn = false;
    /**
     * Each run shows or hides the time label and then flips the flag. Starting from false the
     * label goes invisible, visible, invisible, and so on.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (blinkView != null) {
                // Visibility follows the value before the flip, so a run with blinkOn true shows
                // the label.
                int visibility = (blinkOn) ? View.VISIBLE : View.INVISIBLE;
                blinkView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    private String statusText;

    // These are for displaying track playing status
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and time label, then reschedules itself every
     * 1000 ms only while the service is playing, so it stops on its own after a pause or stop. It
     * does nothing while seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to the bar, but the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost is attached to the seek bar, so it runs on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. Callers pass a fresh request code,
     * because PendingIntents that differ only in extras count as equal and would otherwise share
     * the first one's extras.
     */
    static PendingIntent getPlayPendingIntent(Context aContext, Playlist aPlaylist, int trackIndex, String titleToShow, int requestCode) {
        Intent intent = createPlayIntent(aContext, aPlaylist, trackIndex, titleToShow);
        return PendingIntent.getService(aContext, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type, playlist
     * id, manager action prefix and optional title. It also embeds a PendingIntent that asks the
     * playlist manager to load PLAYLIST_FILENAME, so whoever fires the play intent can also have
     * the saved list loaded.
     */
    private static Intent createPlayIntent(Context aContext, Playlist aPlaylist, int trackIndex, String titleToShow) {
        // Explicitly list the target service so it isn't blocked on Lollipop or later.
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, aContext, AudioService.class);
        // The index refers to the playlist as saved under PLAYLIST_FILENAME.
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (aPlaylist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", aPlaylist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast18279_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (titleToShow != null && !titleToShow.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", titleToShow);
        }
        Intent loadIntent = Podcast18279_PlaylistManager.createLoadIntent(aContext, PLAYLIST_FILENAME);
        // A separate request code per call keeps each embedded loader PendingIntent from being
        // matched to an earlier one.
        PendingIntent loader = PendingIntent.getService(aContext, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loader);
        return intent;
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Finds time_current on first use and keeps it in blinkView, so the label this writes is the
     * same view the blinker toggles.
     */
    private void setCurrentTimeText(String text) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(text);
        }
    }

    /**
     * Cancels the running pass and starts a new one; a new task captures the playlist and cache
     * service as they are at this moment.
     */
    private void startCacheSync() {
        // cancel(true) may interrupt the old pass; its loop also stops at the next isCancelled
        // check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * False for a null service or a null or empty file name; otherwise it checks whether a file
     * exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // This is called when an item in the audio list is clicked. It launches the activity
    // to show the details for the selected item.
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        // CLEAR_TOP reuses an existing episode screen in the back stack rather than stacking
        // another.
        Intent intent = new Intent(this, Podcast18279_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The intent only carries the index, so the playlist itself is handed over through
        // Podcast18279_PlaylistManager for the episode screen to read.
        Podcast18279_PlaylistManager.setLoadedPlaylist(playlist);
        // The launch happens through ActivityLauncher after AdLoader's interstitial step.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // This is called when a context menu for an item in the audio list is created.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group id, which is
        // how onContextItemSelected gets both back. Only valid indices get a menu, and all entries
        // except share need the cache service bound.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem anItem = playlist.getItem(position);
            if (anItem != null) {
                menu.setHeaderTitle(anItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Remote items that are neither local nor cached get download/stream entries; all
            // others get play/pause/stop entries and, when cached, delete.
            boolean active = false;
            if (cacheService != null) {
                // Every entry in this branch is chosen from the item's cache status.
                if (anItem != null && anItem.isRemote() && !anItem.isLocal() && !cacheService.isAvailable(anItem.uri)) {
                    if (downloadOptionsEnabled) {
                        boolean available = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(anItem.uri);
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing.
                            switch (status) {
                                case QUEUED:
                                case DOWNLOADING:
                                case DOWNLOADED:
                                case PLAYING:
                                    // Mustn't be playing or about to play
                                    available = false;
                                    break;
                                default:
                                    available = true;
                            }
                        }
                        if (available) {
                            CacheItem.CacheStatus itemStatus = cacheService.getStatus(anItem.uri);
                            // Items that are already streaming don't get the download-and-play option
                            if (itemStatus != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel download (group 13) appears only while the status is DOWNLOADING.
                    boolean asked = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(anItem.uri);
                        if (status == CacheItem.CacheStatus.DOWNLOADING) {
                            asked = true;
                        }
                    }
                    if (asked) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream (group 14) is hidden while the item is streaming, downloading,
                    // downloaded or playing; a QUEUED item can still be streamed.
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(anItem.uri);
                        canStream = !(status == CacheItem.CacheStatus.STREAMING
                                || status == CacheItem.CacheStatus.DOWNLOADING
                                || status == CacheItem.CacheStatus.DOWNLOADED
                                || status == CacheItem.CacheStatus.PLAYING);
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Active means this row is the current track in the playlist the service is
                    // playing.
                    active = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (active && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs playback or a pause on this row, and rewind then also needs a
                    // position above 0; inactive rows get rewind when saved progress is above 0.
                    if (active && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(anItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Same test for the active row as in the download branch above.
                    active = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // Here the playlist's own state decides, not the service. Play is
                    // hidden only when this row is active and the state is Playing.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!active || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    // Pause is offered while Playing or Preparing, stop in any state but Stopped,
                    // and rewind only when the service position is above 0.
                    if (active) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(anItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete (group 19) is offered only for items the cache reports as available.
                    if (anItem != null && cacheService.isAvailable(anItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share (group 4) does not depend on the cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the request before checking permission so the permission callbacks can finish it.
     * With storage permission already granted it maps 1, 2 and 3 to ringtone, notification and
     * alarm types and clears the pending pair; otherwise it shows a rationale dialog or asks
     * directly, and onRequestPermissionsResult finishes using the same codes.
     */
    private void setRingtoneWithPermission(int requestCode, int aTrackIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = aTrackIndex;
        // WRITE_EXTERNAL_STORAGE is checked by its string name through the support library.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED) {
            // Codes other than 1, 2 or 3 set nothing but still clear the pending pair below.
            switch (requestCode) {
                case 1:
                    setAsRingtone(aTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(aTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(aTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Nothing waits for a callback after this path, so the pending pair is cleared at
            // once.
            pendingRequestCode = -1;
            pendingItemId = -1;
            return;
        }
        // A rationale dialog comes first when the system says one should be shown; otherwise the
        // permission is requested directly below.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String message = getString(R.string.file_save_permission_request);
            showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field rather than the argument because this runs
                                    // later; onRequestPermissionsResult receives it back as the
                                    // request code.
                                    ActivityCompat.requestPermissions(Podcast18279.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                        }
                    });
            return;
        }
        // The request code is 1, 2 or 3, which onRequestPermissionsResult switches on.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestCode);
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`; back or an outside
     * touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Below API 23 system-settings writes need no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // No permission required prior to Marshmallow
            return true;
        }
        // From API 23 the app needs the user's grant in system settings to write settings.
        return Settings.System.canWrite(this);
    }

    /**
     * Stores the pending pair and, after the user agrees, opens the system screen that controls
     * this package's settings-write grant. onActivityResult (request code 50) checks again and
     * continues through setRingtoneWithPermission, which may then ask for storage permission as
     * well.
     */
    private void requestWriteSettingsPermission(int requestCode, int aTrackIndex) {
        pendingRequestCode = requestCode;
        pendingItemId = aTrackIndex;
        // Cancel, the negative button and dismissal all clear the pending pair, so
        // onActivityResult has nothing to resume.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Allow the user to alter the Android System settings for this app
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: uri opens the grant screen for this app alone.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                                // 50 is the request code onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * True only when both are present and the service holds this same playlist; receivers and
     * prev/next use it to decide whether to address the service.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The text is built before being put into R.string.listening_to. It is the title, then a
     * parenthesised list of whichever of artist, album and formatted date exist, then a space and
     * the uri. Example: title "Ep 1", artist "Ann", album "Show" and no date give "Ep 1 (Ann,
     * Show) ep1.mp3". With no title only the uri is used; with neither, an empty string is
     * formatted in.
     */
    private String buildNowPlayingText(AudioItem anItem) {
        // Stays empty when the item is null or has neither title nor uri, and the listening_to
        // format then gets an empty string.
        String result = "";
        if (anItem != null) {
            String title = anItem.title;
            // A missing title uses the uri alone, with no artist, album or date.
            if (title == null || title.length() <= 0) {
                String id = anItem.uri;
                if (id != null && id.length() > 0) {
                    // fall back to the filename or url
                    result = anItem.uri;
                }
            } else {
                String artist = anItem.artist;
                String album = anItem.album;
                String year = anItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Comma separators go only between parts that exist. Example: album "Show" with a
                // date and no artist gives "(Show, <date>)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            // The stored date string is parsed by DateParser and shown as a short
                            // date in the device's locale.
                            Date trackDate = DateParser.parse(year);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date trackDate = DateParser.parse(year);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date trackDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, trackDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // In this branch the title is non-empty, so the space before the uri is always
                // added.
                if (title.length() > 0) {
                    title += " ";
                }
                title += anItem.uri;
                result = title;
            }
        }
        // The built text is wrapped by the listening_to string resource.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * False for null text and for text equal to lastBadHtml, so a uri remembered there is not
     * requested again.
     */
    private boolean isNewHtml(String pageText) {
        return pageText != null && !pageText.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields for one item. Non-empty stream info appends the song title after two
     * line breaks and builds a five-line block (status, listeners, peak, maximum, bitrate) with no
     * trailing break. Artist, album and year are always emptied, so the dialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem anItem, StreamInfo streamInfo) {
        String shoutcast = "";
        // The empty sentinel is compared by identity, so only StreamInfo.empty() itself takes the
        // plain-title path.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            String title = anItem.title;
            if (streamInfo.getSongTitle().length() > 0) {
                title += newline;
                title += newline;
                title += streamInfo.getSongTitle();
            }
            trackInfoTitle = title;
            // A non-zero status reads as online and 0 as offline.
            String status = (streamInfo.status != 0) ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline);
            shoutcast += status;
            shoutcast += newline;
            String listeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            shoutcast += listeners;
            shoutcast += newline;
            String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            shoutcast += peakListeners;
            shoutcast += newline;
            String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            shoutcast += maxListeners;
            shoutcast += newline;
            String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
            shoutcast += bitrate;
        } else {
            trackInfoTitle = anItem.title;
        }
        // Without stream info this stays empty and onPrepareDialog hides the section.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = anItem.description;
    }

    /**
     * Called by the info tasks' listeners and by error paths. It clears the task and pending item
     * at once, then posts the dialog swap to the Handler made with the activity, so the dialog
     * calls run on that Handler's thread whichever thread made the call.
     */
    void showTrackInfo(final AudioItem anItem,
                               final StreamInfo streamInfo) {
        // These are cleared first so that a save before the post runs does not restart the fetch.
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        // Inside the post the progress dialog is removed before the info dialog is shown, and the
        // scroll resets to the top for a new item.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                        setTrackInfo(anItem, streamInfo);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(INFO_DIALOG);
                        isNewHtml(anItem.uri);
                    }
                }
        );
    }

    /**
     * Stores the text, which is saved with the instance state, and finds track_title on first use.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then looks the item up in the adapter. With no
     * item or no bound service it returns with only the index moved. Otherwise it hands the
     * playlist to the service, starts PLAY with any saved progress as SEEK_TO, and binds if
     * needed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Throws if the recycler view has no adapter of this type.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem data = null;
        if (adapter != null) {
            data = (AudioItem) adapter.getItem(index);
        }
        // The index change above remains even when this returns early.
        if (data == null || audioService == null) {
            return;
        }
        // The service always gets this playlist, replacing whatever it was playing.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
        if (cacheService != null) {
            // Saved progress comes from the cache service; any value of 0 or more is sent, so 0
            // starts from the beginning explicitly.
            int seekTo = cacheService.getProgress(data.uri);
            if (seekTo >= 0) {
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
            }
        }
        // Starting the service first lets it keep playing after this activity unbinds.
        startService(intent);
        // Cleared so setStatusText looks the view up again.
        trackTitleView = null;
        // Binding reuses the play intent; the connection callback then shares the playlist and
        // starts a cache sync.
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, not a live stream, and a phone
     * radio for the ringtone type, showing a toast and stopping at the first that fails. It then
     * hands item, folder and type to SetRingtoneService, whose replies arrive at
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringType) {
        if (!isStorageMounted()) {
            String ringtoneTypeName = getRingtoneTypeName(ringType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Callers pass only the three RingtoneManager types, which getRingtoneTypeName accepts.
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        // An out-of-range index leaves item null and gives the could-not-get-item toast.
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be saved as a sound file, so they are refused for all three types.
        if (item.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // A device without a phone radio can still take notification and alarm sounds.
        if (!hasTelephony() && ringType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item travels as an extra, so AudioItem must be Parcelable or Serializable.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringType);
        startService(intent);
    }

    /**
     * Counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when the manager is not
     * available it still returns true.
     */
    private boolean hasTelephony() {
        boolean isTelephon = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager leaves the default of true in place.
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isTelephon = false;
            }
        }
        return isTelephon;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts.
     */
    private String getRingtoneTypeName(int aRingtoneType) {
        int resourceId;
        switch (aRingtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(aRingtoneType));
        }
        return getString(resourceId);
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only mounted storage counts as unavailable.
     */
    private static boolean isStorageMounted() {
        boolean canRead = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            canRead = true;
        }
        return canRead;
    }

    /**
     * Sends the manager an EXPAND request built from the four resource arrays, with the filename
     * to save under and a save flag, then starts the spinner. An empty shell playlist with name,
     * source, current shuffle mode, repeat OFF and item class goes first; the result returns as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast18279_PlaylistManager.class);
        // The expander builds the shell the manager fills from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same name as the static list built in onCreate.
        expander.name = "Podcast18279/podcast_playlist_21";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18279_Episode";
        // The shell is handed over before the intent is sent so the manager finds it when the
        // request arrives.
        Podcast18279_PlaylistManager.setLoadedPlaylist(expander.build());
        // Resource ids for the files, titles, descriptions and track types the manager expands
        // from.
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18279_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18279_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18279_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18279_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the EXPANDED handler below does
        // not call savePlaylist.
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts now if the refresh item exists, or once the menu is created.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise re-points it, then restores the scroll
     * position. It then settles any pending auto-play: play only when the service is stopped, or
     * paused on a different playlist, so a track that is playing, or paused in this list, is never
     * interrupted. The flags are consumed either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first adapter gets the current cacheService, which may still be null; later calls
        // pass it only when non-null.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter data = new PlaylistAdapter(this, this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast18279);
            recyclerView.setAdapter(data);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        // The index saved by saveScrollPosition is scrolled back into view.
        restoreScrollPosition();

        // Without a playlist or a service the auto-play flags stay set for onServiceConnected to
        // use.
        if (playlist == null || audioService == null) {
            // nothing to do
        } else if (autoPlayTrack >= 0) {
            // Resumed from notification while player is stopped.
            boolean shouldPlay = false;
            // Example: autoPlayTrack 4 with the service paused on another playlist plays track 4;
            // if the service is playing, nothing starts and the flag is still cleared.
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                // done playing
                shouldPlay = true;
            } else if ((audioService.isPaused()) && !isActive) {
                // paused on something else
                shouldPlay = true;
            }
            // The flag is reset below whether or not playback started.
            if (shouldPlay) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
        } else if (autoPlayFirst) {
            // Same rule as above, applied to track 0.
            boolean shouldPlay = false;
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()) {
                // done playing
                shouldPlay = true;
            } else if ((audioService.isPaused()) && !isActive) {
                // paused on something else
                shouldPlay = true;
            }
            if (shouldPlay) {
                playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Reads "listIndex" (default 0) from this activity's own preferences and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // With nothing saved the list opens at the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's state name and current
     * index. It runs in onPause and before a refresh so the rebuilt list reopens at the same
     * place.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example an empty list; it is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // Without a playlist only the list index is written.
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    int current = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", current);
                }
                // commit() writes synchronously before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Hands the playlist to the manager and asks it to save under PLAYLIST_FILENAME; the reply is
     * PLAYLIST_SAVED, which needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast18279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist must be handed over before the SAVE intent is sent.
        Podcast18279_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view when it exists; otherwise it marks progressWhenReady so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu built later will not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given age limit. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast18279_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // onCreate and onRestart pass 86400000 ms (24 × 60 × 60 × 1000, one day); onCreate passes
        // 0 instead while the track-info dialog is being restored.
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the current track if the service is playing it.
    private void updatePlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a new list.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // A service with no playlist skips the index mapping and simply receives the new list
        // below.
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            // Called before the comparisons that follow.
            Playlist.ensureInitialized();
            // When the service holds exactly this activity's list, no remapping is done and only
            // the state is copied.
            if (!current.isEqualTo(playlist)) {
                // Another playlist in the service keeps playing and is left untouched.
                if (!current.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's current index is kept when the new list still has the same item at
                // that position.
                int index = current.getCurrentIndex();
                // Otherwise the playing item is looked up in the new list, first as an item and
                // then by its uri, so a rebuilt item can still match by URI. Example: if the
                // playing episode sat at index 3 and two episodes were added ahead of it, the
                // search yields 5.
                if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An unmatched item (-1) or an out-of-range index leaves the new list's current
                // index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes on the service's playback state so rows show play/pause
            // correctly.
            newPlaylist.state = audioService.getState();
        }
        // Called on every path that gets this far, so the service always ends up holding the new
        // list.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Handles the player buttons. Play, pause and stop become service intents; prev and next go to
     * the service only when it plays this list, and otherwise just move the local index and
     * redraw. Shuffle and repeat toggle modes with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play sends the playlist's current index, or 0 without a playlist, after handing the list
        // to the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With a playlist whose current index is -1, that -1 is sent as is.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                // A play press is recorded as an analytics event.
                Analytics.trackEvent("Podcast", "Play", "Podcast18279");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves to the previous track; otherwise only the
            // local current index moves.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The local move only redraws rows; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same as prev, moving forward; the local move is tagged as a manual advance.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle switches between SEQUENTIAL and SHUFFLE. Only the playlist's field changes,
            // and without a playlist just the toast appears.
            String message = "";
            Playlist.ShuffleMode mode = getPlayOrder();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            // The service is not told directly; it sees the change through the playlist object
            // when it shares that instance.
            if (playlist != null) {
                playlist.shuffleMode = mode;
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // Without a playlist the cycle starts from OFF, so the first tap chooses ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message;
            // The cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step going through
            // setRepeatMode with its toast.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, message);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, message);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row position and the group id the action set by onCreateItemContextMenu.
     * Groups 6, 4 and 1–3 are handled directly; the rest build an audio or cache intent that is
     * started after the inner switch. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // Items whose id is -1 are not row actions.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem anItem;
        // Group ids: 1–3 ringtone types, 4 share, 6 track info, 11 download and play, 12 download,
        // 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Starts the track-info flow: the item is stored in pendingItem, and onPrepareDialog
            // for the progress dialog starts the fetch.
            case 6:
                if (playlist != null) {
                    anItem = playlist.getItem(itemIndex);
                    if (anItem != null) {
                        pendingItem = anItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Shares text built like the now-playing line; a missing item or playlist gives an
            // error toast instead.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        anItem = playlist.getItem(itemIndex);
                        if (anItem != null) {
                            String text = buildNowPlayingText(anItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The ringtone, notification and alarm groups use the same chain: settings-write
            // grant, then storage permission, then setAsRingtone.
            case 1:
                if (ringtoneAllowed) {
                    // Without the settings grant, the system screen is shown first and
                    // onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // The remaining groups share the dispatch and the analytics step that follow the inner
            // switch.
            default:
                Intent audioIntent = null;
                Intent cacheIntent = null;
                boolean logPlay = false;
                boolean active;
                switch (groupId) {
                    // Download and play: only remote, non-live items. A PLAY PendingIntent for
                    // this index goes with the download, directly to the bound service or inside a
                    // DOWNLOAD intent with AUTOPLAY extras when unbound.
                    case 11:
                        if (playlist != null) {
                            anItem = playlist.getItem(itemIndex);
                            if (anItem != null && anItem.isRemote() && !anItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent apart from earlier
                                // ones for other tracks.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, itemIndex, anItem.title, requestCode);
                                if (pendingIntent != null) {
                                    // With the service bound the call is direct; otherwise the
                                    // DOWNLOAD intent built below starts the service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(anItem.uri, false, true, pendingIntent);
                                    } else {
                                        cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", anItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                                    }
                                    logPlay = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only: the same remote, non-live rule, with AUTOPLAY false when sent
                    // by intent.
                    case 12:
                        if (playlist != null) {
                            anItem = playlist.getItem(itemIndex);
                            if (anItem != null && anItem.isRemote() && !anItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(anItem.uri, false);
                                } else {
                                    cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", anItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                }
                            }
                        }
                        break;
                    // Cancel needs the bound service; unbound, nothing is sent.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            anItem = playlist.getItem(itemIndex);
                            if (anItem != null) {
                                cacheService.cancelDownload(anItem.uri);
                            }
                        }
                        break;
                    // Stream and play both go through playTrack, which resumes from saved
                    // progress.
                    case 14:
                    case 15:
                        playTrack(itemIndex);
                        logPlay = true;
                        break;
                    // Pause and stop act only on the row the service is currently playing from
                    // this list; other rows do nothing.
                    case 16:
                        active = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        }
                        break;
                    case 17:
                        active = audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
                        if (active) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        }
                        break;
                    // Rewind: on the current row it seeks the service to 0 and clears saved
                    // progress; on any other row it only clears saved progress. Rows are redrawn
                    // when either happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                // Saved progress is cleared too, so a later playTrack does not
                                // resume from the old place.
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                }
                                rewound = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                rewound = true;
                            }
                            if (rewound) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Delete: a direct call with the service bound, otherwise a DELETE intent.
                    case 19:
                        if (playlist != null) {
                            anItem = playlist.getItem(itemIndex);
                            if (anItem != null) {
                                if (cacheService == null) {
                                    cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", anItem.uri);
                                } else {
                                    cacheService.deleteDownload(anItem.uri);
                                }
                            }
                        }
                        break;
                    // Groups not listed return here, skipping the dispatch below.
                    default:
                        return super.onContextItemSelected(item);
                }
                // Intents built above are sent only now, after the switch has chosen at most one
                // of each.
                if (audioIntent != null) {
                    startService(audioIntent);
                }
                if (cacheIntent != null) {
                    startService(cacheIntent);
                }
                // Only download-and-play, stream and play count as plays for analytics.
                if (logPlay) {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18279");
                }
                break;
        }
        return true;
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces `playlist` and is
     * pushed to the service; a missing saved list triggers an expand; an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only actions in the filter registered in onStart arrive here.
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean updateService = true;
                // This is decided before playlist is replaced below. The service is updated only
                // when it is bound and holds either no playlist or one that is the same playlist as the old list.
                // Another playlist in the service keeps playing.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // Playing some other playlist, keep that playing
                    updateService = false;
                }
                // Both modes are read before `playlist` is replaced, so shuffle carries over from
                // the old list and repeat is set to OFF.
                repeatMode = getRepeatMode();
                shuffleMode = getPlayOrder();
                // The new list comes through the manager's static handover; null leaves everything
                // unchanged.
                Playlist newList = Podcast18279_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: updatePlaylist maps the current track using the service's
                    // list, refreshList then rebuilds rows and settles auto-play, and only then is
                    // the list saved.
                    updatePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // updateService was decided against the old list, so a service playing some
                    // other playlist keeps it.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistLoggingEnabled();
                    isLoggingEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    // Playing some other playlist, keep that playing
                    updateService = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getPlayOrder();
                Playlist newList = Podcast18279_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshList();
                    // The service is updated only under the same rule as for a load.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when no list was handed over.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to see here
            } else if ("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name and is turned back with valueOf, which throws
                // for an unknown name.
                String statusCode = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Only ERROR_EXPANDING needs a reaction here: stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Checks the cache state of every playlist item against the files on storage and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        // Captured on the UI thread when the task is created, so the background pass works on one
        // consistent set of objects.
        private final Playlist playlist = Podcast18279.this.playlist;
        private final AudioCacheService cacheService = Podcast18279.this.cacheService;

        public CacheSyncTask() {}

        /**
         * Returns whether any row changed. With a bound audio service it also marks the playing
         * item; without one it only checks kept and downloaded files. The loops stop early once
         * the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object... arg0) {
            boolean guiNeedsUpdate = false;
            if (playlist != null && cacheService != null) {
                // When storage is unavailable every kept item loses its keep flag and every
                // DOWNLOADED item goes back to NONE, since no file can be found.
                boolean useExternal = StorageUtils.isStorageAvailable();
                boolean downloadsAllowed = StorageUtils.isDownloadAllowed();

                // audioService is read from the activity on the background thread, not captured
                // with the other two fields.
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, a placeholder item is used so no row
                    // here counts as playing.
                    AudioItem current = (isPlaying) ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The size is read once; the loop ends early when cancelled.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String assetName = item.uri;
                        // Decides below whether PLAYING or STREAMING statuses are left in place.
                        boolean itemIsPlaying = item.isSameAs(current);
                        // Files can be removed from external storage while we're not looking,
                        // and it will report the item is in the cache. Perform extra checks
                        // on each item.
                        if (cacheService.hasItem(assetName)) {
                            CacheItem cacheItem = cacheService.getItem(assetName);
                            // A kept item whose file is gone loses its keep flag.
                            if (cacheItem.keep) {
                                if (!(useExternal && cachedFileExists(cacheService, cacheItem.fileName))) {
                                    // this item is no longer in the cache
                                    cacheService.setKeep(assetName, false);
                                    guiNeedsUpdate = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // A DOWNLOADED item not yet kept is marked kept when its file
                                // exists, and reset to NONE when it does not.
                                if (useExternal && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setKeep(assetName, true);
                                } else {
                                    // this item is no longer in the cache
                                    cacheService.setStatus(assetName, CacheItem.CacheStatus.NONE);
                                }
                                guiNeedsUpdate = true;
                            }

                            // Queued downloads are restarted when downloads are allowed and the
                            // item is remote and not live.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isPlaying || !itemIsPlaying)) {
                                // PLAYING or STREAMING on an item that is not the one playing
                                // becomes STOPPED.
                                cacheService.setStatus(assetName, CacheItem.CacheStatus.STOPPED);
                                guiNeedsUpdate = true;
                            }
                        }

                        // The playing item gets STREAMING, PLAYING or PAUSED from the service.
                        // Example: the service paused on item 2 of this list sets item 2 to PAUSED
                        // and flags a redraw.
                        if (isPlaying && itemIsPlaying) {
                            CacheItem.CacheStatus newStatus;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    newStatus = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                // Neither playing nor paused leaves this item's status as it was.
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                newStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            cacheService.setStatus(assetName, newStatus);
                            guiNeedsUpdate = true;
                        }
                    }
                } else {
                    // Without the audio service only file presence is checked; no playing status
                    // is touched.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String assetName = item.uri;
                        // Files can be removed from external storage while we're not looking,
                        // and it will report the item is in the cache. Perform extra checks
                        // on each item.
                        if (cacheService.hasItem(assetName)) {
                            CacheItem cacheItem = cacheService.getItem(assetName);
                            // A kept item whose file exists needs no change and is skipped without
                            // asking for a redraw.
                            if (cacheItem.keep) {
                                if (useExternal && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                // this item is no longer in the cache
                                cacheService.setKeep(assetName, false);
                            } else {
                                // Items that are neither kept nor DOWNLOADED are left alone.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (useExternal && cachedFileExists(cacheService, cacheItem.fileName)) {
                                    cacheService.setKeep(assetName, true);
                                } else {
                                    // this item is no longer in the cache
                                    cacheService.setStatus(assetName, CacheItem.CacheStatus.NONE);
                                }
                            }
                            // Reached only after a keep or status change, so a redraw is requested
                            // only then.
                            guiNeedsUpdate = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // Autoboxed to Boolean for onPostExecute.
            return guiNeedsUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when the pass finished uncancelled and
         * changed something.
         */
        @Override
        protected void onPostExecute(Object aResult) {
            Boolean itemsNeedUpdated = (Boolean) aResult;
            // A cancelled pass never touches the adapter, even if it changed items before
            // stopping.
            if (!isCancelled() && itemsNeedUpdated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts, but only while the service plays this playlist: state
     * changes redraw rows, position changes move the seek bar, and errors appear in the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about other playlists are dropped here before the action is read.
            if (!isPlaylistActive()) {
                // Only respond to broadcasts while this is the current playlist
                return;
            }
            // A state change can alter any row's play/pause look, so the whole list is redrawn.
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to see here
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the status text.
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts, mostly by redrawing rows or showing toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            // Any status change redraws every row, since the broadcast is not tied to one row
            // here.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String assetName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (assetName != null && assetName.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(assetName);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                String assetName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (assetName != null && assetName.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(assetName);
                        // indexOfUri returns -1 for uris outside this list.
                        if (index != -1) {
                            Toast.makeText(Podcast18279.this, getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity names (audio_cache.dat and
                // CACHE_FILENAME) trigger a sync; a missing filename is ignored.
                String cacheFilename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (cacheFilename == null) {
                    // ignore
                } else if (cacheFilename.equals("audio_cache.dat")
                        || cacheFilename.equals(CACHE_FILENAME)) {
                    // A fresh sync runs against the newly loaded cache data before the redraw.
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                // Only non-empty error text is shown.
                String text = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast18279.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results; both outcomes are accepted without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to see here
            } else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
                // nothing to see here
            }
        }
    }

    /**
     * Inflates the list menu, then keeps or removes share and refresh. The refresh item is
     * remembered so the spinner can run on it, and a spinner asked for earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When visible, share is forced into the toolbar with its icon.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh exists only for expandable lists; otherwise refreshItem is cleared so the
        // spinner methods do nothing to the menu.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner requested before the menu existed, for example by onCreate while
            // the manager was still expanding.
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called with colours for the toolbar; -1 means no background colour and keeps the old one.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    /**
     * goto_current_track is visible only when the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.goto_current_track);
        if (searchItem != null) {
            boolean allowed = false;
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPosition = playlist.getCurrentIndex();
                // A current index of -1 hides the item even for the active playlist.
                if (isCurrent && currentPosition != -1) {
                    allowed = true;
                }
            }
            searchItem.setVisible(allowed);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * `result` true means handled; an intent built in the switch is started afterwards, and
     * unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        switch (item.getItemId()) {
            // Opens the episode screen for the current track when the service plays this list;
            // otherwise, or on any missing piece, a no-current-track toast appears.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // The break inside this block skips the toast below.
                    if (isPlaying && index != -1) {
                        intent = new Intent(this, Podcast18279_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast18279_PlaylistManager.setLoadedPlaylist(playlist);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved before expanding so the rebuilt list can reopen at the
            // same row.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18279");
                result = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                result = true;
                break;
            // Shuffle entries change only the playlist's mode and report unhandled when there is
            // no playlist.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                    result = true;
                }
                break;
            }
            // Repeat entries go through setRepeatMode with no message, so they change service,
            // playlist and stored preference without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Returns directly instead of through the shared intent path at the end.
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track placeholder, followed by the playing item's uri. Next comes this
                // playlist's current item, and last the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
                // If no source gave text, the share says the user is listening to this app.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                return true;
            }
            // Stop is reported as handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                result = false;
        }
        // Carries the goto and preferences intents built above.
        if (intent != null) {
            startActivity(intent);
        }
        // Unhandled items fall back to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    // By default we are top activity
    @Override
    protected boolean isDetailActivity() {
        // false marks this as a top screen rather than a detail screen for the superclass.
        return false;
    }

    /**
     * Loads the banner into contentAdLayout after the superclass's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Overridden only to call the superclass.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Activity lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list and restores saved state, reads any auto-play track, then gets a
        // playlist: loaded through the manager for expandable lists, built at once from resource
        // arrays for static ones. While the manager is already busy it only prepares the refresh
        // state and spinner.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18279_activity_title);

        // Find the Recycler view and configure it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so its layout can skip re-measuring on
        // data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme colour has been read yet.
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        // This data is displayed when the info dialog is rebuilt during rotation
        boolean needShowTrackInfo = false;
        // Restores the dialog data, status text and refresh state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            needShowTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A fetch still running at save time also means the dialog must come back, which
            // loadPlaylist below takes into account.
            if (pendingItem != null) {
                needShowTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The status text is pushed back into its view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restored so a spinner running before rotation resumes once the menu is built.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on first creation, so rotation does not start the same track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // A load or expand already running will answer with a broadcast, so no new request is
        // sent.
        if (!Podcast18279_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast18279_track_types,
                    R.array.Podcast18279_track_files);
            // Expandable lists come from the manager; static ones are built here.
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day (86400000 ms) normally, 0 while the info dialog is being restored.
                long maxAgeInMilliseconds = (!showingTrackInfo && !needShowTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeInMilliseconds);
            } else {
                // if static list, show the recycler view now
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast18279/podcast_playlist_21";
                Playlist.PlaylistExpander filledExpander = playlistExpander.addTracks(this,
                        R.array.Podcast18279_track_files,
                        R.array.Podcast18279_track_titles,
                        R.array.Podcast18279_track_descriptions,
                        R.array.Podcast18279_track_types);
                // Same settings as the shell in expandPlaylist: manual source, current shuffle
                // mode, repeat off, episode class.
                filledExpander.source = Playlist.PlaylistSource.MANUAL;
                filledExpander.shuffleMode = getPlayOrder();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18279_Episode";
                // The static list exists at once, so the rows show before any service connects.
                playlist = filledExpander.build();
                refreshList();
            }
        } else {
            // Still loading so don't actually do anything here.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast18279_track_types,
                        R.array.Podcast18279_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner runs only for an expand, not for a plain load.
            if (Podcast18279_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read once here and kept in initialRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs: the info dialog with its own view, and an indeterminate progress
     * dialog shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case INFO_DIALOG: {
                // Inflated with no parent because the dialog owns the view; onPrepareDialog fills
                // it on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear the flag so the dialog is not
                                        // restored after rotation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                // Indeterminate because the info tasks report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // Cancelling stops the task and removes the dialog so the next
                                // request builds a fresh one; with no task running the cancel
                                // changes nothing here.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            }
                        }
                );
                break;
            }
            // Ids other than these two are left to the superclass.
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * For the info dialog it fills each section from the stored strings. For the progress dialog
     * it starts the matching fetch for pendingItem: stream, asset or remote. Each task's listener
     * ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Sections are filled only while showingTrackInfo is true and the view exists.
        if (id == INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title.
                    String titleString = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(titleString);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its string is
                // non-empty and hidden together when it is not.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                // The description section also restores the saved scroll offset.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog is laid out, when the
                            // offset can take effect.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // The item is copied into a final local for the listeners below.
            final AudioItem anItem = pendingItem;
            if (anItem != null) {
                // Live streams use StreamInfoTask unless their uri equals lastBadHtml, in which
                // case the dialog shows the plain title right away.
                if (anItem.type.isLiveStream()) {
                    // isNewHtml is false for a uri equal to lastBadHtml, which skips the request.
                    if (isNewHtml(anItem.uri)) {
                        pendingItem = anItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(anItem, streamInfo);
                            }
                        });
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(anItem.uri);
                        return;
                    }
                    // showTrackInfo removes the progress dialog itself, so returning here is
                    // enough.
                    showTrackInfo(anItem, StreamInfo.empty());
                    return;
                }
                pendingItem = anItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo streamInfo) {
                        showTrackInfo(anItem, streamInfo);
                    }
                };
                // Bundled assets are read from a file descriptor by AssetInfoTask; any other item
                // goes to RemoteInfoTask with its uri.
                if (anItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    infoTask = assetInfoTask;
                    try {
                        String assetPath = anItem.uri;
                        // The asset path joins folder and uri. Example: folder "Podcast18279" and
                        // uri "ep1.mp3" give "Podcast18279/ep1.mp3"; a null or empty folder leaves
                        // the uri alone.
                        String folder = playlist != null ? playlist.folder : "Podcast18279";
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // openFd throws for a missing asset and also for one stored compressed in
                        // the package.
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetInfoTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(anItem, StreamInfo.empty());
                                        }
                                    }
                            );
                        }
                    }
                    return;
                }
                // Remote items are fetched by uri.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(anItem.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed in
            // a posted step that runs after the current show finishes.
            if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                );
            }
        }
    }

    /**
     * Codes 1, 2 and 3 are the ringtone requests; a grant runs setAsRingtone for the stored track.
     * An empty result array, as from an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked because a single permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every code, including those passed to the superclass.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Code 50 returns from the settings-write screen. With the grant the stored request resumes,
     * which may now ask for storage permission; without it the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    // Needs both parts of the pending pair; -1 in either means there is nothing to
                    // resume.
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds both services unless a bind is bound or pending, and registers the four local
     * receivers that onStop removes. The cache service is both started and bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The play mode is read again on each start, so a change made in preferences takes effect
        // on return.
        playbackMode = PodcastPreferences.getPlayMode(this);
        // The request flag prevents a second bind while the first connection is still on its way.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound only once; when already bound, its file names are set again
        // instead.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // A started service keeps running after onStop unbinds, until it stops itself.
            startService(intent);
            // BIND_IMPORTANT raises the bound service's priority to match this visible activity.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Same file setup as in the connection callback, for when the service stayed bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile(CACHE_FILENAME);
        }
        // Each receiver is created and registered only when its field is null, matching the
        // unregister in onStop.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            // The category matches intents sent with CATEGORY_DEFAULT.
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(cacheServiceReceiver, filter);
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
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18279.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * When an expandable list comes back to the front, the manager's saved status decides the
     * step: EXPANDED expands again, SAVED loads with a one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Static lists need no reload.
        if (playlistExpandable) {
            AdLoader.reset();
            // The status is read from the manager's stored record for this context.
            PlaylistStatus status = Podcast18279_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Reached only when the status was not EXPANDED.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * All saved state is restored in onCreate; this only calls the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is under way; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Runs before onStop, so the saved position is stored before the services are unbound.
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Writes the info dialog content, pending fetch, status text and refresh flags under the keys
     * declared above.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the dialog's view only while it is showing; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        // Null strings are stored too and come back as null.
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressWhenReady);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the sync, unbinds both
     * services, unregisters all receivers and drops cached views. The cache save is requested
     * before the service reference is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save during a load or expand could overwrite the result, so it is skipped then.
        if (playlistExpandable && !Podcast18279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync is cancelled before the services it uses are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Resetting both flags lets onStart bind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter stops reading cache status before the service goes away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // Called while cacheService is still set, since it is nulled just below.
        AudioCacheService.requestCacheSave(this, cacheService);
        // cacheService is nulled here so no code reaches the unbound service.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Receivers are unregistered and nulled so onStart registers new ones.
        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred spinner.
        stopRefreshSpinner();
    }

    /**
     * Cancels a running info fetch and drops the audio service reference before the superclass
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The reference stays usable after unbinding in onStop until here.
        audioService = null;
        super.onDestroy();
    }

    /**
     * The analytics title is the activity's own title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18279_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Called by the superclass to set the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Answers through the shared themeHelper.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * false leaves window colouring to the superclass's default handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * This screen uses the toolbar whose title onCreate sets.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Left empty without calling the superclass, so leaving by the home button triggers nothing
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
