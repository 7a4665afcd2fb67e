/*
 * Shows a podcast playlist in a RecyclerView and turns row taps, buttons and menu choices into
 * Intents for a bound AudioService, which plays audio, and a bound AudioCacheService, which
 * downloads it. onStart binds both services and registers four local broadcast receivers; onStop
 * saves, cancels, unbinds and unregisters them in turn. The playlist is either built from resource
 * arrays at creation or supplied by Podcast12457_PlaylistManager, which hands its result back
 * through a static loaded-playlist slot plus a broadcast. CacheStateTask reconciles cache entries
 * with files on disk and with the service's current track, then redraws the rows. Ringtone actions
 * pass write-settings and storage-permission checks before SetRingtoneService is started.
 */
package com.mivorio.dev430593.app476307;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is the click handler for the transport buttons and both PlaylistAdapter listeners.
 * Row taps arrive in onItemClick, row context menus are built in onCreateItemContextMenu, and
 * choices from those menus come back through onContextItemSelected.
 */
public class Podcast12457 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Menu item group IDs
    private static final int kMenuGroupSetRingtone = 1;
    /**
     * The ringtone, notification and alarm values (1, 2 and 3) do two jobs: they are context menu
     * group IDs and also the request codes passed to requestPermissions. That is why
     * onRequestPermissionsResult switches on the same constants to pick the RingtoneManager type.
     */
    private static final int kMenuGroupSetNotification = 2;
    private static final int kMenuGroupSetAlarm = 3;
    private static final int kMenuGroupShare = 4;
    /**
     * Groups 11 to 19 cover the download and playback entries built in onCreateItemContextMenu.
     * Each entry is added with the row index as its item ID, and onContextItemSelected reads that
     * ID back as the playlist index to act on.
     */
    private static final int kMenuGroupDownloadAndPlay = 11;
    private static final int kMenuGroupDownload = 12;
    private static final int kMenuGroupCancelDownload = 13;
    private static final int kMenuGroupStream = 14;
    private static final int kMenuGroupPlay = 15;
    private static final int kMenuGroupPause = 16;
    private static final int kMenuGroupStop = 17;
    private static final int kMenuGroupRewind = 18;
    private static final int kMenuGroupDelete = 19;
    /**
     * Selecting this group stores the row's item in pendingItem and opens progress dialog 3, whose
     * onPrepareDialog step starts the info fetch.
     */
    private static final int kMenuGroupGetInfo = 6;
    /**
     * Theme color index, -1 until onCreate reads it from AppUtils.getThemeColor. It is later
     * passed to AppUtils.getAppName when share text needs a fallback.
     */
    int colorIndex = -1;
    /**
     * Request code and row index of a ringtone action that waits on a rationale dialog, the system
     * settings screen or a permission result. -1 in both means nothing is pending, and each
     * outcome handled in this class, granted or refused, writes -1 back.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable toast for setRepeatMode, so cycling the repeat mode quickly replaces the
     * shown text instead of queuing one toast per tap.
     */
    private Toast toast = null;
    private int flagsMaskA = 0xDfffffff;
    private int flagsMaskB = 0xDfffffff;
    /**
     * audioServiceBound becomes true only inside onServiceConnected, while audioBindRequested is
     * raised before bindService is called. onStart checks both so a bind still in progress is not
     * issued twice, and onStop clears both after unbinding so the next start binds again.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    private boolean needsRingtonePermission = false;
    private boolean needsNotificationPermission = false;
    private boolean needsAlarmPermission = false;
    private boolean shareEnabled = false;
    /**
     * Both service references come from ServiceBinder.serviceReference when the connections are
     * made. audioService is dropped in onDestroy, and audioCacheService in onStop after unbinding.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set back to null in onStop. A start-stop cycle therefore holds one
     * registration of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Read by onCreateOptionsMenu: true pins the share item to the toolbar with its icon, false
     * removes it from the menu.
     */
    private boolean showShareAction;
    /**
     * cacheStarted marks that the cache service was started and a bind was requested; cacheBound
     * becomes true only once cacheConnection connects. onStart uses the pair to avoid a second
     * start while the first bind is pending, and onStop clears both after unbinding.
     */
    private boolean cacheStarted;
    /**
     * The playlist the screen shows. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list. In onServiceConnected it is replaced by the service's own instance when
     * both describe the same playlist, so index and state changes made by the service show up
     * here.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    private boolean blinkVisible = false;
    /**
     * The most recently started cache reconciliation task; onStop cancels it and sets the field to
     * null.
     */
    private CacheStateTask cacheTask;
    /**
     * Each run flips the current-time label between visible and invisible and inverts
     * blinkVisible, so repeated runs by the Blinker make the label blink. It does nothing while
     * the label has not been looked up yet.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public final void run() {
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
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to showStatus, kept so onSaveInstanceState can store it and onCreate can
     * show it again.
     */
    private String statusText;

    /**
     * Created while the activity is constructed, so it posts to the main thread. Track-info
     * callbacks that may arrive from task threads use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and elapsed-time label from the service's position. It then reschedules
     * itself 1000 ms later through the seek bar, but only while the service reports playing, so
     * the loop ends by itself once playback pauses or stops. A position of -1 is written to the
     * seek bar unchanged, while the label shows 0:00 instead of a formatted time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast12457.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Contents of track info dialog 2. They are filled by showTrackInfo for live streams or by the
     * onPrepareDialog listeners for other tracks, then read back in onPrepareDialog. They are also
     * saved and restored with the instance state so an open dialog survives rotation.
     * trackInfoScrollY is the description's scroll offset, refreshed from the view in
     * onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last toolbar swatch color reported by onToolbarSwatchReady; a report of -1 leaves the
     * previous value.
     */
    private int toolbarSwatch;
    /**
     * True when refresh progress was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays startRefreshProgress when it sees it, and it is saved under
     * StartProgressWhenActionReady.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it from
     * playlistExpandable, and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Asks for the playlist to start from track 0 once both the service and the playlist are
     * available. It is consumed by onServiceConnected or refreshAdapter, whichever finds both
     * first.
     */
    private boolean startPlayPending;
    /**
     * Result of Playlist.isExpandable on the track resource arrays. It governs whether onCreate
     * loads a saved playlist, whether onRestart reloads or re-expands it, and whether onStop saves
     * it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * isNewBadHtml compares a track's uri against this value to decide whether stream info is
     * fetched. It is saved and restored with the instance state, and declared volatile so a write
     * on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * pendingItem is the track whose info is being fetched and is parcelled into the saved state.
     * currentTask is the running fetch, cancelled by the progress dialog's cancel and by
     * onDestroy. showingTrackInfo is true while dialog 2 should be displayed.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    boolean showingTrackInfo;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start so
     * rotation does not replay it. -1 means none, and it is reset to -1 once a play has been
     * attempted.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    private static boolean downloadEnabled;
    /**
     * Display rotation captured at the end of onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Checks whether the parent activity can be reached
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Connects the activity to AudioService. The connect callback decides whose playlist instance
     * wins and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService comes from the binder's serviceReference and may be null. In that case
            // all playlist work below is skipped, but the bound flag and the menu refresh still
            // happen.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // There are three outcomes. A service with no playlist or an empty one is given
                // ours. A service holding the same playlist hands us its instance, which also
                // replaces the adapter's. A service holding a different playlist is left
                // untouched, but the cache task and pending auto-play below still run, and
                // auto-play then pushes our playlist through playTrackAt.
                if (null == svcPlaylist || svcPlaylist.size() == 0) {
                    // Load our playlist into the Service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Use the Service's version of the playlist
                    playlist = svcPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A fresh reconciliation runs now that the service's current track is known, so
                // rows can be marked playing, streaming or paused.
                cacheTask = new CacheStateTask();
                if (cacheTask != null) {
                    cacheTask.execute(new Void[0]);
                }
                // An explicit auto-play track takes precedence over startPlayPending. Both
                // requests are cleared so a later reconnection does not start playback a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending) {
                    playTrackAt(0);
                    startPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can recompute whether the
            // go-to-current-track item is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Connects the activity to AudioCacheService and loads cache data once the connection is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is made current before the playlist's own cache file is
            // preloaded. The LOADED broadcast for either name later starts another CacheStateTask
            // in AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12457_cache.dat");
            // If the audio service already holds our playlist, it is marked active again.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // Giving the adapter the cache service lets rows show download and playback status.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheSource(audioCacheService);
            }
            cacheTask = new CacheStateTask();
            if (cacheTask != null) {
                cacheTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // On disconnect the adapter loses its cache source and metadataTask is cleared, while
            // audioCacheService is left as it was.
            cacheBound = false;
            metadataTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheSource(null);
            }
        }
    };
    private CacheSource metadataTask;

    /// Static creators =============================================================================

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index,
                                                 String title, int requestCode) {
        // Wraps the play command as a PendingIntent for AudioService; download-and-play hands it
        // to the cache service to fire later. Callers pass a new RequestCodes value each time for
        // a reason. PendingIntents that differ only in extras match each other, and with flags 0 a
        // match is returned unchanged, still carrying the older track index.
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Fills a PLAY intent for AudioService with the track index and player type 2. It adds the
     * playlist id when there is a playlist, the manager's action prefix, and the title when it is
     * non-empty. It also nests a PendingIntent, under its own request code, that asks the playlist
     * manager to load the saved playlist JSON, so the service has a way to obtain the playlist
     * when the command fires.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index,
                                           String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        // Action prefix of the playlist manager
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12457_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }
        // PendingIntent that loads the playlist
        Intent loadIntent = Podcast12457_PlaylistManager.createLoadIntent(context, "Podcast12457_playlist.json");
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    // Functions ===================================================================================

    /**
     * Generates a description of a track, such as for sharing
     * @param item  The item to describe
     */
    private String describeTrack(AudioItem item)
    {
        // Builds Title (details) uri and substitutes it into the listening_to format string.
        // Details list album, artist and formatted date in that order, comma-separated, skipping
        // empty ones; with none of them the parentheses are dropped. For title Ep 1, artist Ann,
        // no album or date, and uri ep1.mp3, the text becomes Ep 1 (Ann) ep1.mp3. Without a title
        // only a non-empty uri is used, and a null item leaves the track text empty.
        String track = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ((hasAlbum || hasArtist || hasYear))
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            // The raw date string is parsed by DateParser and printed by DateUtils
                            // as an abbreviated date in the device's format.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else
                    {
                        // With only a date, the date follows the opening parenthesis directly,
                        // with no leading comma.
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            title +=   DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += item.uri;
                track = title;
            }
            else
            {
                String name = item.uri;
                if (name != null && name.length() > 0)
                {
                    track = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Requests permission to write to external storage. If permission is already granted, calls
     * {@link #startSetRingtone(int, int)}. If a rationale should be shown, displays a dialog
     * before requesting permission.
     */
    private void requestAndSetRingtone(int request, int itemIndex) {
        // The request is stored first so the rationale dialog's OK handler and
        // onRequestPermissionsResult know which type and row to use. Without storage permission
        // the user sees either the rationale dialog or the system prompt, and the answer comes
        // back keyed by this request code.
        pendingPermissionRequest = request;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code (1, 2 or 3) is reused, so the
                                        // result returns under the same group constant.
                                        ActivityCompat.requestPermissions(Podcast12457.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Maps the group constant to a RingtoneManager type. Any other request value sets
            // nothing and just clears the pending pair.
            switch (request) {
                case kMenuGroupSetRingtone:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case kMenuGroupSetNotification:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case kMenuGroupSetAlarm:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * its maximum age in milliseconds. onCreate passes 0 while track info is shown or being
     * fetched, and 86400000 (24 × 60 × 60 × 1000, one day) otherwise. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, which falls back to
     * expanding from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.action.LOAD",
                null, this, Podcast12457_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast12457_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Invoked when a stream info task completes. Displays a dialog with the track's info.
     * @param item  The item whose info was being retrieved
     * @param info  The returned info
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // May be called from a task callback, so task state is cleared here and all dialog and
        // view work is posted to the main-thread handler.
        currentTask = null;
        pendingItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    // StreamInfo.empty() is compared by reference. onPrepareDialog passes that
                    // instance when it skips fetching, which leads to the title-only branch with
                    // no stream section. With real info the song title follows the track title
                    // after two line breaks. The stream section then lists status, current and
                    // unique listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle =  item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle =  item.title;
                        }
                        // A non-zero status reads as online.
                        shoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + crlf
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Live streams carry no artist, album or year here, so those fields are
                    // blanked and their dialog sections collapse in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use; onPrepareDialog then copies the
                    // fields set above into its views.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the repeat mode on the audio service and on the local playlist, and
     * saves it to user preferences. Makes a short
     * toast if message is non-null & non-zero-length.
     * @param mode      The mode to set
     * @param message   The message to display, if any
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to both the service and the local playlist so they agree. It is then
        // written under REPEAT_MODE with commit, which writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created once with empty text and then reused, with only its text
                // changing.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Returns true if html is non-null and differs from the last bad html, false otherwise.
     */
    private boolean isNewBadHtml(String html) {
        // A null uri gives false, so nothing is fetched. A non-null uri with a null lastBadHtml
        // gives true. A uri equal to the stored value returns false, and onPrepareDialog then
        // shows the track without stream info.
        if (null != html) {
            return !html.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Displays an alert dialog with the given message and given
     * button/cancel listeners.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener actionListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        // Dismissing the dialog by back or an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request permission to write settings, ie, modify system settings. The result is
     * handled in {@link #onActivityResult(int, int, Intent)}.
     * @param index the item index that the ringtone is to be set from
     */
    private void requestWriteSettingsThenSet(final int request, final int index) {
        // The pending pair is stored before the dialog so onActivityResult can continue with the
        // same type and row after the settings screen. OK opens the system write-settings screen
        // for this package with request code 50; Cancel or dismissal clears the pair.
        pendingPermissionRequest = request;
        pendingPermissionItem = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Displays the given status message in the main UI
     * @param status    The status message
     */
    private void showStatus(String status) {
        // The view is looked up lazily, and statusText is kept even when the view cannot be found
        // yet.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void setCurrentTimeText(String time) {
        // Lazily looks up the time label; the blinker and the progress updater also use
        // currentTimeView.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Applies a newly loaded playlist to the audio service, keeping the current track when the
     * service is playing the same playlist.
     */
    private void applyLoaded(Playlist loaded) {
        // Both callers assign the loaded list to playlist first, so the isEqualTo check compares
        // the service's list with the loaded one. When they are equal, or the service has no list,
        // the loaded list simply takes over. When they differ but are the same playlist, the
        // service's current item is located in the loaded list so playback keeps its track. A
        // different playlist returns early and leaves the service alone.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service plays uri b at index 1, and the loaded list gained a
                    // new first episode, so index 1 now holds a. The items differ, indexOf or
                    // indexOfUri finds b at index 2, and that becomes the loaded list's current
                    // index. An index still at -1 is rejected by isValidIndex.
                    if (index == -1 || !AudioItem.areSame(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows of the new list show the right
                // playing or paused state.
                loaded.state = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    private void playTrackAt(int index) {
        // Sets the local current index first, then fetches the item from the adapter. Without an
        // adapter item or a service nothing else happens.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            // The service receives our playlist and is marked active before the play command, so
            // the index in the command refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
            // A saved resume position of zero or more from the cache service is sent as SEEK_TO,
            // so playback continues where it left off. A negative value sends no seek.
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Clearing the title view forces the next showStatus to look it up again.
            trackTitleView = null;
            // If the service is not bound, binding with the play intent lets onServiceConnected
            // attach the playlist when the connection arrives.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void startSetRingtone(int itemIndex, final int type) {
        // Checks run in order, and each failure shows its own long toast: external storage
        // mounted, playlist present, valid row, not a live stream, and, for the ringtone type
        // only, a phone radio. On success SetRingtoneService receives the item, the playlist
        // folder and the type.
        boolean isExternalStorageMounted = isExternalStorageMounted();
        if (isExternalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(Podcast12457.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used only for toast wording; any type other than the three RingtoneManager constants throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Returns the analytics event name for this activity type
     */
    private static String getPodcastEventName() {
        // Lower-casing Podcast and appending _event yields podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Invokes a {@link Podcast12457_PlaylistManager} to expand the playlist.
     */
    private void expandPlaylist() {
        // Seeds the manager's static loaded-playlist slot with a template carrying the name,
        // manual source, current shuffle mode, repeat off and the episode class. It then sends
        // EXPAND with the resource array IDs for files, titles, descriptions and types, plus a
        // request to save after expanding. The refresh spinner started here stops on
        // PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        Intent playlistIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast12457_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12457/podcast_playlist_42";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12457_Episode";
        Podcast12457_PlaylistManager.setLoadedPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12457_track_files);
        playlistIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12457_track_titles);
        playlistIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12457_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12457_track_types);
        playlistIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast12457_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshProgress();
    }

    /**
     * Binds the current playlist to the list, restores the scroll position, then serves any
     * pending play request.
     */
    private void refreshAdapter() {
        // Set up the adapter
        if (null == recyclerView) {
            return;
        }
        // The adapter is created once with the podcast row layout. Later calls give it the new
        // playlist and, if bound, the cache service.
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter;
            adapter = new PlaylistAdapter(Podcast12457.this, Podcast12457.this,
                    Podcast12457.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12457);
            recyclerView.setAdapter(adapter);
        } else {
            // A new playlist has been loaded.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
                if (null != audioCacheService) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // Restore scroll position if available
        restoreScrollPosition();

        // If we were asked to play a track, issue a play command for it.
        if ((playlist != null) && (audioService != null)) {
            // A requested track is played only when the service is stopped, or paused on another
            // playlist, so a paused episode of this playlist is not restarted. autoPlayTrack is
            // cleared either way, and startPlayPending is cleared after an attempt. Without a
            // service or playlist, both requests stay pending for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayPending) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThis)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing was pending, so the method returns.
                return;
            }
            startPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Reads the saved row index from this activity's private preferences, defaulting to the
        // top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) occurs when no row is completely visible, and it is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // The playlist's state name and current index are saved under playerState and
                    // currentTrack, next to the list position.
                    if (null != playlist) {
                        editor.putString(
                                "playerState",
                                playlist.state.name()
                        );
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                        );
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds a playlist the local one considers the same, whether or not
        // anything is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (M) the write-settings permission is granted at install, so settings count
        // as writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is treated as having telephony. PHONE_TYPE_NONE
        // means no voice radio, which blocks setting a ringtone.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    // Menu actions ====================================================================================

    private void startRefreshProgress() {
        // Expanding the refresh item's action view shows progress. If the menu has not been built
        // yet, progressActive remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void stopRefreshProgress() {
        // Collapses the action view if present, and clears the pending-progress flag either way.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressActive = false;
    }

    private void savePlaylist() {
        // The playlist travels to the manager through its static loaded-playlist slot, which is
        // set before the SAVE intent is sent.
        Intent svcIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.action.SAVE",
                null, this, Podcast12457_PlaylistManager.class);
        svcIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast12457_playlist.json");
        Podcast12457_PlaylistManager.setLoadedPlaylist(playlist);
        startService(svcIntent);
    }

    // Opens the episode screen for the selected item
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast12457_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the index goes in the intent; the playlist itself is passed through the manager's
        // static slot. CLEAR_TOP finishes any screens above an existing episode screen in the
        // task. The launch is handed to AdLoader.showInterstitial together with an
        // ActivityLauncher that wraps the intent.
        intent.putExtra("TRACK_INDEX", position);

        Podcast12457_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // Provide a context menu
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedItem) {
        // Builds the per-row menu only for a valid row, and download, stream and playback entries
        // also need a bound cache service. Remote items that are neither local nor available in
        // the cache get download, cancel, stream and transport entries. All other items get play
        // controls and delete.
        if ((playlist != null) && (playlist.isValidIndex(selectedItem))) {
            AudioItem item = playlist.getItem(selectedItem);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean shouldRewind = false;
                if ((item != null) && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
                    // only allow file download if downloadEnabled is true
                    if (downloadEnabled) {
                        String filePath = item.uri;
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                        if ((audioCacheService != null)) {
                            status = audioCacheService.getStatus(filePath);
                        }
                        // Download is offered unless the file is queued, downloading, downloaded
                        // or playing. A streaming file still gets plain download, but not
                        // download-and-play.
                        boolean allowDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (allowDownload) {
                            if (audioCacheService.getStatus(item.uri)
                                    != CacheItem.CacheStatus.STREAMING) {
                                menu.add(
                                        kMenuGroupDownloadAndPlay,
                                        selectedItem,
                                        0,
                                        R.string.audio_context_menu_download_and_play
                                );
                            }
                            menu.add(
                                    kMenuGroupDownload,
                                    selectedItem,
                                    0,
                                    R.string.audio_context_menu_download
                            );
                        }
                    }
                    String filePath = item.uri;
                    // Cancel appears only for a file that is downloading; such a file gets neither
                    // download nor stream.
                    boolean isDownloading = audioCacheService != null
                            && audioCacheService.getStatus(filePath)
                            == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(
                                kMenuGroupCancelDownload,
                                selectedItem,
                                0,
                                R.string.audio_context_menu_cancel_download
                        );
                    }
                    boolean canStream;
                    String streamPath = item.uri;
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                    if ((audioCacheService != null)) {
                        status = audioCacheService.getStatus(streamPath);
                    }
                    // Stream is withheld while the file is streaming, downloading, downloaded or
                    // playing, so a queued file can still be streamed.
                    canStream = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(
                                kMenuGroupStream,
                                selectedItem,
                                0,
                                R.string.audio_context_menu_stream
                        );
                    }
                    // Transport entries apply only when this row is the service's current track of
                    // our playlist: Pause while the service plays, Stop while it plays or is
                    // paused. Rewind appears for that row when the service position is above zero.
                    // For other rows it appears when the cache holds saved progress above zero.
                    boolean isPlayingThis = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlayingThis = isPlayingThis && playlist.isCurrentIndex(selectedItem);
                    if (isPlayingThis && audioService.isPlaying()) {
                        menu.add(
                                kMenuGroupPause,
                                selectedItem,
                                0,
                                R.string.audio_context_menu_pause
                        );
                    }
                    if (isPlayingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                                kMenuGroupStop,
                                selectedItem,
                                0,
                                R.string.audio_context_menu_stop
                        );
                        if ((audioService != null)
                                && (audioService.getPosition() > 0)) {
                            shouldRewind = true;
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        shouldRewind = true;
                    }
                    if (shouldRewind) {
                        menu.add(
                                kMenuGroupRewind,
                                selectedItem,
                                0,
                                R.string.audio_context_menu_rewind
                        );
                    }
                } else {
                    boolean isPlayingThis = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlayingThis = isPlayingThis && playlist.isCurrentIndex(selectedItem);
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the service's current track and the
                    // stored state is Playing. The state is read from playlist.state, not
                    // from the service.
                    if (!(isPlayingThis && state == AudioService.PlaybackState.Playing)) {
                        menu.add(
                                kMenuGroupPlay,
                                selectedItem,
                                0,
                                R.string.audio_context_menu_play
                        );
                    }
                    // Pause covers Playing and Preparing; Stop covers every stored state except
                    // Stopped.
                    if (isPlayingThis) {
                        if ((state == AudioService.PlaybackState.Playing)
                                || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(
                                    kMenuGroupPause,
                                    selectedItem,
                                    0,
                                    R.string.audio_context_menu_pause
                            );
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(
                                    kMenuGroupStop,
                                    selectedItem,
                                    0,
                                    R.string.audio_context_menu_stop
                            );
                        }
                        if ((audioService != null)
                                && (audioService.getPosition() > 0)) {
                            shouldRewind = true;
                        }
                    }
                    else {
                        // Not loaded, rewind the saved position
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            shouldRewind = true;
                        }
                    }
                    if (shouldRewind) {
                        menu.add(
                                kMenuGroupRewind,
                                selectedItem,
                                0,
                                R.string.audio_context_menu_rewind
                        );
                    }
                    // Allow deletion of any downloaded file
                    if ((item != null) && audioCacheService.isAvailable(item.uri)) {
                        menu.add(
                                kMenuGroupDelete,
                                selectedItem,
                                0,
                                R.string.audio_context_menu_delete
                        );
                    }
                }
            }

            // Share is appended last, independent of the cache service, and only when shareEnabled
            // is set.
            if (shareEnabled) {
                menu.add(kMenuGroupShare, selectedItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title comes from the activity title resource, and the analytics type is
        // the literal Podcast.
        return getString(R.string.Podcast12457_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns false for top-level activities; else true
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the static ParentChecker with the material argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 belongs to the write-settings screen opened by
        // requestWriteSettingsThenSet. The result code is not consulted; canWriteSettings reads
        // the grant again. If it is granted and a pair is pending, the flow continues to the
        // storage-permission step; otherwise the pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    requestAndSetRingtone(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play pushes our playlist to the service and sends its play action with the local
            // current index, or 0 without a playlist. Nothing happens before the service connects.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Podcast12457.this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    getPodcastEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast12457");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on our playlist, previous and next go to it as commands.
                // Otherwise only the local current index moves and the rows are redrawn, leaving
                // the service untouched.
                if (isPlayingThisPlaylist()) {
                    Intent pvIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(pvIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nxIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(nxIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle
                Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and is stored only on the local
                // playlist. Any mode other than SEQUENTIAL becomes SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time. Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item ID is the row index set when the menu was built, and -1 goes straight to the
        // superclass. Handled groups return true; unknown groups go to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case kMenuGroupGetInfo:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (null != trackItem) {
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
                case kMenuGroupSetRingtone:
                // Ringtone groups act only when their matching needs flag is set. With
                // write-settings access the storage-permission step runs directly; otherwise the
                // user is first sent to the system settings screen.
                if (needsRingtonePermission) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(kMenuGroupSetRingtone, id);
                    } else {
                        requestWriteSettingsThenSet(kMenuGroupSetRingtone, id);
                    }
                }
                break;
                case kMenuGroupSetNotification:
                if (needsNotificationPermission) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(kMenuGroupSetNotification, id);
                    } else {
                        requestWriteSettingsThenSet(kMenuGroupSetNotification, id);
                    }
                }
                break;
                case kMenuGroupSetAlarm:
                if (needsAlarmPermission) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(kMenuGroupSetAlarm, id);
                    } else {
                        requestWriteSettingsThenSet(kMenuGroupSetAlarm, id);
                    }
                }
                break;
                case kMenuGroupShare:
                if (!shareEnabled) {
                    break;
                }
                intent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (null != trackItem) {
                        // The share text comes from describeTrack, and an empty result is replaced
                        // by listening_to with the app name.
                        String trackDesc = describeTrack(trackItem);
                        if (trackDesc.length() == 0) {
                            trackDesc = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, colorIndex));
                        }
                        // Now fire the intent
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
                case kMenuGroupDownloadAndPlay:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    // Only remote tracks that are not live streams qualify. Each download-and-play
                    // gets a fresh request code, so its play PendingIntent stays distinct from
                    // earlier ones. A bound cache service receives the download directly;
                    // otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the
                    // PendingIntent.
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // Start playing once the download has finished
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent;
                        pendingIntent = createPlayPendingIntent(
                                this, playlist, id, trackItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getPodcastEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast12457");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case kMenuGroupDownload:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    // Plain download without autoplay, for remote tracks that are not live
                    // streams. It calls the service directly when bound, and sends a DOWNLOAD
                    // intent otherwise.
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
                case kMenuGroupCancelDownload:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
                case kMenuGroupStream:
                case kMenuGroupPlay:
                // Stream and Play share one path through playTrackAt, which starts playback
                // through the service and resumes from any saved position.
                playTrackAt(id);
                getPodcastEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast12457");
                break;
                case kMenuGroupPause:
                if (audioService != null && playlist != null) {
                    // Pause and Stop are sent only when this row is the service's current track of
                    // our playlist, after the service is marked active.
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThis) {
                        isPlayingThis = playlist.isCurrentIndex(id);
                        if (isPlayingThis) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    Podcast12457.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case kMenuGroupStop:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThis) {
                        isPlayingThis = playlist.isCurrentIndex(id);
                        if (isPlayingThis) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null,
                                    Podcast12457.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
                case kMenuGroupRewind:
                if (audioService != null && playlist != null) {
                    // For the service's current track, the player seeks to 0 and the saved
                    // progress is zeroed too. For other rows only the saved progress is zeroed,
                    // which needs the cache service. Example: a row not playing with saved
                    // progress 30000 drops to 0, so its next Play sends SEEK_TO 0.
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if ((audioCacheService != null)) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        rewound = true;
                    } else if ((audioCacheService != null)) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case kMenuGroupDelete:
                // Deletes the cached file directly when bound, or through a DELETE intent
                // otherwise. The DELETED broadcast then shows a toast if the uri belongs to this
                // playlist.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(trackItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
                default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and the layout manager are set up before saved state is restored and before
        // refreshAdapter runs, because those steps look up views and scroll the list.
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12457_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Adapter content changes do not alter the RecyclerView's own size, which lets it skip a
        // full layout pass on changes.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AppUtils.getThemeColor(this);
        }

        // restoring is true when a track-info fetch was in flight at save time. Together with
        // showingTrackInfo, it makes the playlist load below pass a maximum age of 0.
        boolean restoring = false;
        if (savedInstanceState != null) {
            // Restore values
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoring = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if any
        Intent intent = getIntent();
        if (null != intent) {
            // Only a fresh start reads AutoPlayTrack, so a rotation does not start the same track
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing is requested; the spinner starts only for expansion. Otherwise an expandable
        // playlist is loaded from its saved JSON, and a fixed one is built synchronously from the
        // resource arrays and shown at once.
        if (Podcast12457_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast12457_track_types, R.array.Podcast12457_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast12457_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast12457_track_types, R.array.Podcast12457_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while track info is shown or being fetched, and one day
                // (86400000 ms) otherwise.
                long maxAgeMillis = showingTrackInfo || restoring ? 0 : 86400000;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast12457/podcast_playlist_42";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Podcast12457_track_files, R.array.Podcast12457_track_titles,
                        R.array.Podcast12457_track_descriptions, R.array.Podcast12457_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.mivorio.dev430593.app476307.Podcast12457_Episode";
                playlist = loaded.build();
                refreshAdapter();
            }
        }

        // Volume controls should control the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into the contentAdLayout container; onDelayedAdLoad loads it again
        // later.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: each id is created once here and refreshed by onPrepareDialog
        // on every show. Id 2 inflates the track-info view and keeps it in trackInfoView for
        // onPrepareDialog. Its OK button and its cancel both clear showingTrackInfo, so the saved
        // state stops asking for it.
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }
            case 3:
            {
                // Id 3 is an indeterminate progress dialog shown while track info is fetched.
                // Cancelling it stops the running task and removes the dialog, so the next request
                // is prepared afresh.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no running task, the cancel does nothing beyond the dismissal
                        // itself.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned as an always-shown action with its icon, or removed, according to
        // showShareAction. The refresh item is kept and remembered in refreshMenuItem only when
        // needRefreshAction is set, and any progress requested earlier is replayed onto it.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (null != shareAction) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareAction) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again when the superclass signals a delayed ad load.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference; unbinding already happens
        // in onStop.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        // goto_current_track opens the episode screen only when the service holds our playlist and
        // a current index exists. Otherwise it shows a toast. The item counts as handled either
        // way.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isPlayingThis && index != -1) {
                        intent = new Intent(this, Podcast12457_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast12457_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can restore it
                // when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getPodcastEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast12457");
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service: its now-playing text, unless it is empty or
                // equals the no_track string, followed by the current item's uri. Now-playing text
                // T and uri u give listening_to(T) u. Without a current track in the service, the
                // local current item is described instead.
                String trackDesc = "";
                if (null != audioService && audioService.hasCurrentTrack()) {
                    // Get optional text to add to listening_to
                    String current = audioService.getNowPlayingText();
                    if (null != current && current.length() > 0
                            && !current.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, current);
                    }
                    // Add URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackDesc = describeTrack(playlist.getCurrentItem());
                    }
                }
                // If we still have no track description, use a generic phrase
                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to,
                            AppUtils.getAppName(this, colorIndex));
                }
                // Now fire the intent
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                // Menu shuffle choices set only the local playlist, and they count as handled only
                // when a playlist exists.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat choices go through setRepeatMode without a toast.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop sends the service's stop action when connected, and counts as handled
                // regardless.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the scroll position, playback state and current index for the next
        // visit.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2 the title falls back to track_has_no_title. Each optional section (artist,
        // album, year, stream info, description) shows its heading, rule and text only when the
        // text is non-empty. Otherwise all three become GONE, so the dialog collapses around the
        // sections that have content.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != tv) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View hrule = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    hrule = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    hrule = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hrule = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    hrule = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.VISIBLE);
                        }
                        if (null != tv) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore the scroll position once the view has been laid out.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != hrule) {
                            hrule.setVisibility(View.GONE);
                        }
                        if (null != tv) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case 3:
            {
                // Id 3 starts the fetch for pendingItem. Live streams use StreamInfoTask unless
                // isNewBadHtml returns false, in which case the dialog shows at once with the
                // empty info. Assets use AssetInfoTask on a file descriptor, and other tracks use
                // RemoteInfoTask with the uri.
                final AudioItem item = pendingItem;
                final Handler ourHandler = handler;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        TrackInfoTask.Listener listener
                                = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // pendingItem is set again, so onSaveInstanceState parcels it if the
                        // activity is recreated during the fetch.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            currentTask = new StreamInfoTask(listener);
                            currentTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener
                                = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final StreamInfo info) {
                                // show track info on the UI thread
                                if (null != ourHandler) {
                                    ourHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // A non-empty fetched song title takes precedence.
                                            // Artist, album, year and description come from the
                                            // item itself, and the stream section stays empty.
                                            String songTitle = info != null ? info.getSongTitle() : null;
                                            trackInfoTitle = songTitle != null && songTitle.length() > 0
                                                    ? songTitle
                                                    : item.title;
                                            trackInfoArtist = item.artist;
                                            trackInfoAlbum = item.album;
                                            trackInfoYear = item.date;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                                // Task state is cleared as soon as the callback runs, before the
                                // posted UI work executes.
                                currentTask = null;
                                pendingItem = null;
                            }
                        };
                        if (item.isAsset()) {
                            currentTask = new AssetInfoTask(listener);
                            try {
                                AssetFileDescriptor assetFD;
                                String audioPath = item.uri;
                                // The asset path joins the playlist folder to the uri, falling
                                // back to Podcast12457 without a playlist. Folder Podcast12457 and
                                // uri ep1.mp3 open Podcast12457/ep1.mp3, while an empty or null
                                // folder leaves the uri unchanged.
                                String audioFolder = playlist != null ? playlist.folder : "Podcast12457";
                                if ((null != audioFolder) && !"".equals(audioFolder)) {
                                    audioPath = audioFolder + "/" + audioPath;
                                }
                                assetFD = getAssets().openFd(audioPath);
                                currentTask.execute(new AssetFileDescriptor[]{assetFD});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog shows the item's own
                                // fields without a fetch.
                                e.printStackTrace();
                                // unable to access file, show track info immediately
                                currentTask = null;
                                pendingItem = null;
                                if (null != ourHandler) {
                                    ourHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = item.artist;
                                            trackInfoAlbum = item.album;
                                            trackInfoYear = item.date;
                                            trackInfoScrollY = 0;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            currentTask = new RemoteInfoTask(listener);
                            currentTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed again on the next turn
                    // of the main loop.
                    if (null != ourHandler) {
                        ourHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            } break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds our playlist and a current
        // index exists. The supportInvalidateOptionsMenu calls after connecting and after a
        // playlist load bring this up to date.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = isPlayingThis && index != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm. Only the first result is
        // checked, since one permission was requested, and a denial does nothing further. The
        // pending pair is cleared afterward for every code, including ones passed to the
        // superclass.
        switch (requestCode) {
            case kMenuGroupSetRingtone: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case kMenuGroupSetNotification: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case kMenuGroupSetAlarm: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. The manager's stored status picks
        // the step: EXPANDED expands again from resources, SAVED reloads the saved JSON with a
        // one-day maximum age, and any other status does nothing.
        if (!playlistExpandable) {
            return;
        }

        AdLoader.reset();

        PlaylistStatus status = Podcast12457_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state so activity can survive rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here must match those read in onCreate. The scroll offset is read live from the
        // open dialog's scroll view, so the description returns to the same place after rotation.
        if (pendingItem != null) {
             outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    public void onStart() {
        super.onStart();

        // Reads the play mode preference into playerType.
        playerType = PodcastPreferences.getPlayMode(this);

        // AudioService is bound but not started here, and BIND_AUTO_CREATE creates it if needed.
        // The two flags prevent a duplicate bind while one is pending.
        if (!audioServiceBound && !this.audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app476307.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds,
        // and BIND_IMPORTANT raises its importance to match this client while bound. If it is
        // already bound, the cache files are loaded again right away.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            // Start and bind to the downloader
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
            // Cache data gets loaded after service connection is established
        } else if (cacheBound && audioCacheService != null) {
            // Already bound, so just load the cache data
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12457_cache.dat");
        }

        // The cache receiver listens for download, status, delete, load, cancel and error
        // broadcasts from AudioCacheService.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            // Playback broadcasts: state, now-playing text, position, track and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone receiver is registered for the set and error results, and it ignores both.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }


    /**
     * Teardown order: save the playlist, cancel the reconciliation task and unbind playback. Then
     * detach the adapter's cache source and request a cache save while the reference still exists.
     * Finally unbind the cache service and unregister all four receivers.
     */
    @Override
    public void onStop() {
        // Make sure the playlist is saved if it is expandable.
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist to disk, unless we are expanding it, in which case
            // it will be saved as soon as the expand function completes.
            if (!Podcast12457_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            // Clearing audioBindRequested lets the next onStart bind again.
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            adapter.setCacheSource(null);
        }

        // The cache save is requested before audioCacheService is set to null below.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Clearing cacheStarted makes the next onStart start and bind the cache service again.
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached view references are dropped so later calls look the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
        // A swatch of -1 keeps the previous toolbar color.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    /**
     * This method should set contentView to a layout that incorporates the Toolbar
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Handles broadcasts from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds our playlist. STATE_CHANGED redraws
            // the rows, and POSITION_CHANGED moves the seek bar and time label when the seek bar
            // exists. ERROR shows its message as status text; the other actions change nothing.
            String action = intent.getAction();

            // Update UI only if this is our playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(newPosition));
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. It returns a Boolean
     * telling onPostExecute whether the rows need redrawing.
     */
    final class CacheStateTask
            extends AsyncTask
    {
        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object... params) {
            // The cache service is copied to a local once, so a later change to the field does not
            // affect this pass.
            AudioCacheService audioCacheService = Podcast12457.this.audioCacheService;
            boolean needRefresh = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean externalStorageOK = StorageUtils.isExternalStorageAvailable();
                // This local shadows the static downloadEnabled field, and its value comes from
                // StorageUtils.isDownloadAllowed.
                boolean downloadEnabled =
                        StorageUtils.isDownloadAllowed();
                if ((null != audioService)) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = isPlayingThis
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Items are checked one by one, stopping early if the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrentTrack = item.isSameAs(current);
                            if (audioCacheService.hasItem(filePath)) {
                                CacheItem cacheItem = audioCacheService.getItem(filePath);
                                // A kept entry whose file no longer exists loses its keep flag. A
                                // DOWNLOADED file that exists becomes kept, and one that is
                                // missing drops back to NONE. Unavailable external storage counts
                                // as missing.
                                if (cacheItem.keep) {
                                    // file is persistently cached
                                    // verify that the file actually exists
                                    boolean exists = false;
                                    if (externalStorageOK && (null != audioCacheService)) {
                                        if ((null != cacheItem.fileName)
                                                && cacheItem.fileName.length() > 0) {
                                            String path = audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        audioCacheService.setKeep(filePath, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // file has finished downloading to temporary cache
                                    boolean exists = false;
                                    if (externalStorageOK && (null != audioCacheService)) {
                                        if ((null != cacheItem.fileName)
                                                && cacheItem.fileName.length() > 0) {
                                            String path = audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists) {
                                        audioCacheService.setKeep(filePath, true);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheStatus.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED download of a remote, non-live item is restarted when
                                // downloads are allowed. A PLAYING or STREAMING mark on a row that
                                // is not the service's current track becomes STOPPED.
                                if (downloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // restart interrupted download
                                        audioCacheService.download(item.uri, false);
                                    }
                                // reset the status if the cached file is no longer playing
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!isPlayingThis || !isCurrentTrack) {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheStatus.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // The service's current track is then marked from live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. Other
                            // states leave the cache status as set above. A current row that is
                            // playing and streaming becomes STREAMING.
                            if (isPlayingThis && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(filePath, CacheItem.CacheStatus.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // The AudioService is not connected; only verify the cached files.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (audioCacheService.hasItem(filePath)) {
                                CacheItem cacheItem = audioCacheService.getItem(filePath);
                                if (cacheItem.keep) {
                                    boolean exists = false;
                                    if (externalStorageOK && (null != audioCacheService)) {
                                        if ((null != cacheItem.fileName) && cacheItem.fileName.length() > 0) {
                                            String path = audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            exists = file.exists();
                                        }
                                    }
                                    if (!exists) {
                                        // file should be persistently cached but appears to be missing
                                        audioCacheService.setKeep(filePath, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // file has finished downloading to the local file cache
                                    boolean exists = false;
                                    if (externalStorageOK && (null != audioCacheService)) {
                                        if ((null != cacheItem.fileName) && cacheItem.fileName.length() > 0) {
                                            String path = audioCacheService
                                                    .getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            exists = file.exists();
                                        }
                                    }
                                    if (exists) {
                                        audioCacheService.setKeep(filePath, true);
                                    } else {
                                        audioCacheService.setStatus(filePath, CacheItem.CacheStatus.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread, and redraws the rows only if the task was not cancelled and
            // something changed.
            Boolean needRefresh = (Boolean) result;
            // Update adapter if there was a change in status
            if (!isCancelled() && needRefresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows, and DELETED shows a toast only when the uri belongs to our
     * playlist. LOADED for either cache file opened by this screen starts a new reconciliation and
     * redraws. ERROR shows a non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(filePath);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (filePath != null && filePath.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(filePath);
                        if (index != -1) {
                            Toast.makeText(Podcast12457.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache file names set in cacheConnection and onStart trigger the
                    // reconciliation.
                    if ((fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast12457_cache.dat"))) {
                        cacheTask = new CacheStateTask();
                        if (cacheTask != null) {
                            cacheTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            // show changes in cached state
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast12457.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A BroadcastReceiver to get broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's list from its static slot, force repeat OFF and keep
     * the shuffle mode. They then reconcile with the service through applyLoaded and rebind the
     * adapter; LOADED also saves the list. NOT_LOADED falls back to expanding from resources, and
     * an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one.
                boolean isPlayingThis = audioService != null &&
                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // getShuffleMode runs before the swap, so the old playlist's mode carries over to
                // the loaded one.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Podcast12457_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // Apply our local settings to the received copy.
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyLoaded(playlist);
                    refreshAdapter();
                    savePlaylist();

                    // If the service was on this playlist or had none, it receives the new
                    // instance here, after applyLoaded.
                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist temp = Podcast12457_PlaylistManager.getLoadedPlaylist();
                if (temp != null) {
                    // Apply our local settings to the received copy.
                    playlist = temp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyLoaded(playlist);
                    refreshAdapter();

                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a list was delivered.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev430593.app476307.Podcast12457.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                // valueOf needs the exact constant name and throws IllegalArgumentException
                // otherwise. A missing extra gives null, and nothing happens.
                PlaylistStatus status = statusText != null ? PlaylistStatus.valueOf(statusText) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

}
