/*
 * Runs a podcast episode list screen that shows a playlist in a RecyclerView and drives an audio
 * playback service and an audio cache service through start-service intents and bound references.
 * The playlist either comes from a playlist manager service, which loads a saved JSON file or
 * expands resource arrays and reports back by local broadcast, or it is built directly from
 * resource arrays when no expansion is needed. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves state, unbinds and unregisters them. Because the
 * services connect asynchronously, playlist hand-off, autoplay and cache sync are attempted both
 * in the connection callbacks and when a playlist arrives. A background CacheSyncTask reconciles
 * cache entries with files on disk and with playback. Row context menus offer download, stream,
 * play, pause, stop, rewind, delete, share and ringtone actions, and a dialog shows track details
 * fetched by background tasks.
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
 * Acts as its own click listener for the player buttons and as the item-click and context-menu
 * listener passed to PlaylistAdapter, so the adapter reports row taps and long-presses back here
 * by row index.
 */
public class Podcast20736 extends
		MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Action of the play intent built by buildPlayIntent, which a finished download can fire
	 * through a PendingIntent to start playback of one track.
	 */
	private static final String ACTION_PLAY = "com.mivorio.dev430593.app476307.audio.action.PLAY";
	/**
	 * The track index extra is put by onClick, playTrackAt and buildPlayIntent, so the audio
	 * service receives the row to play in the same key from every path.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev430593.app476307.extra.TRACK_INDEX";
    private static final String EXTRA_TITLE = "com.mivorio.dev430593.app476307.extra.TITLE";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.extra.PLAYLIST_ID";
	/**
	 * Together with the playlist id and the nested load intent, this prefix lets the play intent
	 * describe where the playlist comes from, since a Playlist object is not put into the intent.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT";
	/**
	 * Written by saveListPosition into the activity's private preferences rather than into the
	 * saved-state bundle.
	 */
	private static final String SAVE_STATE_TRACK_INDEX = "currentTrack";
	private static final String SAVE_STATE_PLAYER_STATE = "playerState";
	/**
	 * Keys from here to STATUS_TEXT pair up between onSaveInstanceState, which writes them, and
	 * onCreate, which reads them back when the activity is recreated.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXPANDABLE = "PlaylistIsExpandable";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Ids for the managed dialogs: showDialog creates them through onCreateDialog and refills them
	 * through onPrepareDialog each time they are shown.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes; also the context menu groups that trigger them
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Activity-result code for the system write-settings screen, kept apart from the
	 * runtime-permission codes 1 to 3; onActivityResult looks for it.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids: onContextItemSelected switches on the group id, while the item id
	 * carries the row index. Groups 1 to 3 are the REQUEST_ codes above.
	 */
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Static, so one helper serves every instance; isParentReachable asks it with the tag
	 * "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Kept in a field so the last status message survives recreation through the STATUS_TEXT key;
     * setStatusText updates field and view together.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its sections and onSaveInstanceState reads
     * the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved and restored across recreation and
     * rendered by onPrepareDialog, where an empty or null value hides its section.
     */
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Set before the progress dialog opens, parcelled on
     * save so a fetch restarts after recreation, and cleared when details are shown or the fetch
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri in hasNewHtml; when equal, no stream-info fetch runs and
     * an empty StreamInfo is shown instead. It is saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up; OK and cancel clear it. On recreation it also makes
     * onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Many methods call recyclerView.getAdapter() without a null check, so onCreate must assign
     * this before any service connection or receiver can fire.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Menu item whose action view shows refresh progress; null until onCreateOptionsMenu runs or
     * when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Reset to false in onCreate and after use; when true, the service connection or updateAdapter
     * starts track 0.
     */
    private boolean startPlaybackOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean activityRetained;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it selects the
     * load, save and refresh paths in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a progress request made before the menu exists, so onCreateOptionsMenu can replay
     * it; also saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean refreshActionNeeded;

    /**
     * Local broadcasts stay inside the app process; created in onCreate, before onStart registers
     * the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The list shown in the rows. It may be replaced by manager broadcasts, or by the service's
     * own instance when both describe the same playlist, and it stays null until a list is built
     * or loaded.
     */
    private Playlist playlist;
    /**
     * Set when the audio service connects and cleared only in onDestroy; a disconnect clears
     * audioBound but keeps this reference.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * cacheBinding blocks a second bindService while a bind is in flight; both flags are reset in
     * onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * At most one sync runs at a time: each start site cancels the previous task before creating a
     * new one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means unset; onCreate fills it from AppUtils.getThemeColor and share passes it to
     * AppUtils.getAppName when no other text is found.
     */
    int fallbackTitleRes = -1;
    /**
     * Row index from the "AutoPlayTrack" intent extra, read only on first creation; -1 means none.
     * The connection or updateAdapter consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means no ringtone request waits for a permission; set together with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Read back by onActivityResult and onRequestPermissionsResult once the user answers.
     */
    private int pendingTrackIndex = -1;
    /**
     * Gates for the ringtone, notification, alarm and share actions; while a flag is false,
     * onContextItemSelected ignores that group and onCreateItemContextMenu adds no share entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays and is pinned to the toolbar.
     */
    private boolean shareMenuEnabled = false;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so quick repeat-mode changes replace its text rather than queueing a
     * series of toasts.
     */
    private Toast toast = null;

    private int fullscreenFlagsA = -536870913;

    private int fullscreenFlagsB = -536870913;

    /**
     * onStart binds only when both are false; playTrackAt binds again whenever the service is not
     * bound.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    /**
     * Static, so shared by every instance; false by default, and while false the context menu
     * omits the download entries.
     */
    private static boolean showDownloadOptions;

    /**
     * Created on the activity's thread, so posted runnables run there; used to move dialog work
     * off task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * On connect, gives the service this playlist when it has none, or adopts the service's
     * instance when it holds the same playlist, so both share one object and one current index;
     * then restarts cache sync and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference.get() may return null, which the check below tolerates. The activity then
            // shows its list but plays nothing on bind.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            // Nothing happens until both the list and the service exist; when the list arrives
            // later, the manager receiver and updateAdapter do the hand-off instead.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An idle service with no or an empty list simply takes ours and is marked active.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // Same playlist already in the service: the activity and adapter switch to the
                    // service's instance so rows show its live index and state. A different
                    // playlist in the service is left alone.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // The previous scan is cancelled so its result, computed against the older state,
                // skips the refresh in onPostExecute.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit autoplay index wins over startPlaybackOnLoad; both are cleared so a
                // later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrackAt(0);
                    startPlaybackOnLoad = false;
                }
            }
            // Rebuilds the options menu because the visibility of goto_current_track depends on
            // audioService.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the last instance.
            audioBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file and this screen's own file,
     * gives the adapter the cache so rows can show download state, and restarts cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // onStart repeats these two calls when the service is already bound, so the cache is
            // pointed at the same files on every start.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast20736_cache.dat");
            // Marks the audio service active again when it is already playing this screen's
            // playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            // The adapter loses its cache source so rows stop reading from a service that is gone.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    private CacheSource cacheSource;
    private boolean titleBlinkOn = false;
    /**
     * Each run flips the time label between visible and invisible, so repeated runs make it blink;
     * titleBlinkOn flips after each run.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time label, then posts itself again after
     * 1000 ms while the service plays; it stops on its own once playback stops, the service is
     * missing or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int time = audioService.getPosition();
            // A position of -1 means there is none; the label shows "0:00" and the seek bar, which
            // clamps to its range, shows the start.
            if (time == -1) {
                seekBar.setProgress(time);
                if (currentTimeView == null) {
                    // The label is looked up lazily, so it is found again after the view reference
                    // is dropped.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            } else {
                seekBar.setProgress(time);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatTime(time));
                }
            }
            // Rescheduling only while playing keeps a paused or stopped player from being polled
            // every second.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Rotation of the default display at creation; stays -1 when no display is returned.
     */
    private int initialRotation = -1;

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh req because
     * PendingIntents with the same request code and an equal intent are matched and reused, and
     * extras do not count in that match, so two tracks could otherwise share one intent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int req) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, req, intent, 0);
    }

    /**
     * Packs everything the audio service needs to play one track into the intent: index, player
     * type 2, playlist id, manager prefix, optional title and a nested intent that loads the saved
     * playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
        // The playlist id is left out when there is no playlist; the rest of the intent is still
        // built.
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast20736_PlaylistManager.getActionPrefix());
        // A null or empty title adds no extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        Intent serviceIntent = Podcast20736_PlaylistManager
        		.createLoadIntent(context, "Podcast20736_playlist.json");
        // The nested load intent gets its own request code from RequestCodes.next() for the same
        // reason as in createPlayPendingIntent.
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, RequestCodes.next(), serviceIntent, 0));
        return intent;
    }

    /**
     * Builds "title (album, artist, date) uri" from the fields present and wraps it in the
     * listening_to string. Example: title "Ep 1" with only an artist "Host" gives "Ep 1 (Host) "
     * plus the uri; with only a date, the date follows "(" with no comma.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                text = title;
                // The parentheses appear only when at least one of album, artist and date is
                // present.
                if (haveAlbum || haveArtist || haveDate) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }
                        if (haveDate) {
                            // The date string is parsed and shown as an abbreviated date in the
                            // device's locale.
                            Date utilDate = DateParser.parse(date);
                            text = text + ", " + DateUtils.formatDateTime(this, utilDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        text += artist;
                        if (haveDate) {
                            Date utilDate = DateParser.parse(date);
                            text = text + ", " + DateUtils.formatDateTime(this, utilDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date utilDate = DateParser.parse(date);
                        text = text + DateUtils.formatDateTime(this, utilDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text += ")";
                }
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            } else {
                // Without a title only the uri is used; with neither, the text stays empty.
                String audioUri = item.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path goes through the listening_to format, including an empty text.
        return getString(R.string.listening_to, text);
    }

    /**
     * From Android 6.0 on, writing system settings is a special permission granted in a system
     * screen; before that it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending action, then explains the need; OK opens the system write-settings
     * screen for this app with REQUEST_WRITE_SETTINGS, and onActivityResult resumes from there.
     * Cancel, the negative button or dismissing clears the pending action.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri must name this app's package so the screen
                                // opens on this app's own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }};
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, clickListener, cancelListener);
    }

    /**
     * Second step of setting a ringtone: needs storage write permission. The pending action is
     * stored first, because a permission answer comes back later to onRequestPermissionsResult,
     * which uses the request code, equal to type, to pick the ringtone kind.
     */
    private void applyRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If a rationale is due, the request is made only after the user taps OK; otherwise
            // the system prompt opens at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingPermissionRequest as request
                                        // code, which is the type set at the top of this method.
                                        ActivityCompat.requestPermissions(Podcast20736.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }};
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Returns with the pending action still set, so the permission callback can finish it.
            return;
        }
        // Permission already granted: maps the request code to the RingtoneManager type and
        // applies at once; unknown codes do nothing.
        switch (type) {
            case REQUEST_RINGTONE:
                setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the direct path, so later callbacks find nothing pending.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one click listener that switches on which button was pressed; back or
     * tapping outside goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20736_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static helper whether the parent screen can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Publishes the playlist through the manager's static setCurrentPlaylist rather than inside
     * the intent, then asks the manager service to save it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.action.SAVE",
                null, this, Podcast20736_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20736_playlist.json");
        Podcast20736_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the service holds a list that isSamePlaylist matches with this screen's list; most
     * playback controls and receivers check this first.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the JSON file, passing maxAge in milliseconds; callers pass
     * 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver call refreshPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.action.LOAD",
                null, this, Podcast20736_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20736_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes an empty playlist carrying name, source, shuffle, repeat OFF and item class, then
     * asks the manager to expand it from the four resource arrays and save it; progress shows
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20736_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same name as the list built directly in onCreate.
        expander.name = "Podcast20736" + "/podcast_playlist_14";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // The current shuffle setting carries over into the rebuilt list.
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20736_Episode";

        Podcast20736_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20736_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20736_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20736_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20736_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20736_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu does not exist yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * The pending flag is cleared in both cases, so a later menu build does not restart the
     * progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshProgressPending = false;
    }

    /**
     * Tears down in order: save the list, cancel sync, unbind audio, detach the cache from the
     * adapter before unbinding it, ask for a cache save while cacheService is still set, unbind,
     * unregister every receiver, then drop view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save is skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Podcast20736_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        
        // Called before cacheService is nulled below; the reference may already be null if the
        // cache never connected.
        AudioCacheService.requestCacheSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
      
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these makes setStatusText look the view up again, and progressUpdater stops at
        // its seekBar null check.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress so none is pending when the activity comes back.
        stopRefreshProgress();
    }

    private static String getAnalyticsEvent() {
        // Produces "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    
    /**
     * True when the uri is non-null and differs from the last bad one; a null uri gives false, so
     * such an item shows empty stream info.
     */
    private boolean hasNewHtml(String htmlUriString) {
        return htmlUriString != null && !htmlUriString.equals(lastBadHtml);
    }

    /**
     * Routes the player buttons; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Hands the service this list first, so play starts from this list's current
                    // index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
					audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20736");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // When the service plays this list, the service moves and plays; otherwise only
                // this list's cursor moves and the rows redraw, with no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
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
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE based on getPlayOrder; only this list is
            // changed, not the service, and the toast shows even when there is no list.
            case R.id.indicator_shuffle: {
                String toastText;
                Playlist.ShuffleMode shuffleMode;
                if (getPlayOrder() ==  Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.indicator_repeat: {
                // Each tap moves to the next mode after the playlist's current one: OFF
                // to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF.
                switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the service and the list and stores its name under REPEAT_MODE; commit
     * writes synchronously. A null or empty toastText shows nothing, which is how the menu paths
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Stored in a preferences file named after another activity class, not in this activity's
        // own getPreferences file.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // The one Toast is created on first use and reused afterwards.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * The playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;
        // order is always null here, so the fallback chain below always runs.
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Creates the adapter on first call, with this activity as all three listeners, or swaps in
     * the current list and cache; restores the saved scroll position; then runs any pending
     * autoplay once the service is bound.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, cacheService, R.layout.podcast_list_row_podcast20736));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not pushed, so an adapter that has a cache source keeps it.
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on a different list,
                // so it does not interrupt this list. Example: paused on this same list gives no
                // autoplay; paused on another list starts the track.
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when nothing played, so the autoplay index is tried once.
                autoPlayTrack = -1;
            } else if (startPlaybackOnLoad) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            startPlaybackOnLoad = false;
        }
    }
    
    // Hands the playlist to the audio service, keeping the current track if the service already plays it
    private void setCurrentPlaylistInline(Playlist playlist) {
        // Needs both the service and a list; with either missing nothing is handed over.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list equals this screen's current list, its index is kept as
                // is. Otherwise the service's current item is located in the new list: first at
                // the service's index, then by indexOf, then by uri. Example: service at 3, new
                // list has one episode added at the top, row 3 differs, indexOf finds it at 4.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A different playlist in the service is left untouched and is not handed
                        // this list.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so list rows and context menus, which read
                // playlist.state, match what is really playing.
                playlist.state = audioService.getState();
            }
            // Also reached when the service has no list at all, so an idle service receives this
            // one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets the list's current index, finds the item through the adapter, and sends a play intent
     * that may carry a resume position from the cache; then binds if not bound. Example: saved
     * progress 0 adds SEEK_TO 0, while -1 adds nothing.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index changes even when the method returns early below for a missing item or
            // service.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is read from the adapter, so nothing plays before updateAdapter has created
        // one.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent =
                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        if (cacheService != null) {
            String uriString = item.uri;
            int seekTo = cacheService.getProgress(uriString);
            if (seekTo >= 0) {
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
            }
        }
        startService(intent);
        // Forces setStatusText to look the title view up again.
        trackTitleView = null;
        // Binds with the same play intent when the connection is down, so the service reference
        // comes back.
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Writes the text to both field and view; the field survives recreation even when the view is
     * not found.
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only phone type NONE blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks that storage is mounted, the row is valid, the item is not a live stream and, for
     * ringtones, that the device has telephony; then hands item, folder and type to
     * SetRingtoneService. Each failed check shows its own toast and stops.
     */
    private void setAudioAs(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything but alarm, notification or ringtone; setAudioAs
     * passes only those three.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * With stream info, the title gets a blank line and the current song, and a five-line status
     * block is built: online or offline, current and unique listeners, peak, max, bitrate.
     * Example: item "Live" and song "Song" give "Live", two line breaks, "Song". Artist, album and
     * year are cleared, so those sections hide.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Compared by reference with the object StreamInfo.empty() returns.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from task listeners, so the dialog work is posted to the handler; task and
     * pending item are cleared at once, so a cancel after this does nothing.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    // Each new dialog starts scrolled to the top; only a recreated one restores an
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Opens the episode screen for the row, publishing this list through setCurrentPlaylist so it
     * can read it; CLEAR_TOP reuses an episode screen already in the stack, and the start goes
     * through AdLoader.showInterstitial. Negative rows are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast20736_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast20736_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Rows outside the list get no menu at all, not even share.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service only share can be offered.
        if (cacheService != null) {
            // Splits rows into remote items not in the cache, handled first, and local or already
            // cached items, handled in the else branch.
            boolean download = item != null
                    && item.isRemote() && !item.isLocal()
                    && !cacheService.isAvailable(item.uri);
            if (download) {
                // Download entries need showDownloadOptions and a status that is not queued,
                // downloading, downloaded or playing; download-and-play is hidden also while
                // streaming.
                if (showDownloadOptions) {
                    String uriString = item.uri;
                    CacheItem.CacheStatus status = cacheService != null
                            ? cacheService.getStatus(uriString) : null;
                    download = cacheService != null &&
                            status != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                    if (download) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                String uriString = item.uri;
                boolean downloading = cacheService != null
                        && cacheService.getStatus(uriString) == CacheItem.CacheStatus.DOWNLOADING;
                // Cancel appears only while the file is downloading.
                if (downloading) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status = cacheService != null
                        ? cacheService.getStatus(uriString) : null;
                // Stream is offered unless the item is streaming, downloading, downloaded or
                // playing; a queued item can still be streamed.
                download = cacheService != null &&
                        status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING;
                if (download) {
                    menu.add(GROUP_STREAM, index, 0,
                            R.string.audio_context_menu_stream);
                }
                // A row counts as playing when the service holds this list and the row is its
                // current index; pause needs actual playback, stop and rewind also accept paused.
                boolean playing = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (playing && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, index, 0,
                            R.string.audio_context_menu_pause);
                }
                if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, index, 0,
                            R.string.audio_context_menu_stop);
                    // Rewind appears only past position 0.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For rows that are not playing, rewind depends on the saved progress in the
                    // cache.
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        menu.add(GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Cached or local rows read playlist.state, which setCurrentPlaylistInline copies
                // from the service, instead of asking the service.
                boolean playing = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                AudioService.PlaybackState audioStatus = playlist.state;
                // Play is offered unless this row is current and Playing.
                if (!playing || audioStatus != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if (playing) {
                    // Pause appears while Playing or Preparing, stop unless Stopped.
                    if (audioStatus == AudioService.PlaybackState.Playing ||
                            audioStatus == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (audioStatus != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        menu.add(GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only when the cache holds the file.
                if (item != null && cacheService.isAvailable(item.uri)) {
                    menu.add(GROUP_DELETE, index, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row index and the group id the action; an id of -1 goes to the base
     * class. Track info sets pendingItem and opens the progress dialog, whose onPrepareDialog
     * starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Each ringtone-type group checks its enable flag, then the write-settings permission,
        // then storage permission inside applyRingtoneWithPermission.
        switch (groupId) {
            case REQUEST_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            }
            case REQUEST_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;
            }
            case GROUP_SHARE: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // Falls back to the app name when the description came back empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Only remote, non-live items; a play PendingIntent with a fresh request code goes
            // along so playback can start when the download finishes.
            case GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (playIntent != null) {
                            // With a bound cache the download starts directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same uri and
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast20736");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download uses the same split: direct call when bound, DOWNLOAD intent without
            // autoplay when not.
            case GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            case GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Stream and play share one path through playTrackAt.
            case GROUP_STREAM:
            case GROUP_PLAY: {
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast20736");
                break;
            }
            case GROUP_PAUSE: {
                // Pause and stop act only when the row is the service's current track of this
                // list; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Current track: seek to 0 and reset saved progress. Other rows: reset saved progress
            // only, which needs the cache. Rows redraw when either applied.
            case GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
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
            }
            // Delete goes to the bound cache, or by DELETE intent when the cache is not bound.
            case GROUP_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * resultCode is not consulted; the permission is re-read instead. If granted and an action is
     * pending, it moves on to the storage-permission step, else the pending action is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the ringtone kind; a grant applies it to pendingTrackIndex. Pending
     * state is cleared in every case, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // An empty result array, as for an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets up the list view, restores saved state, reads the autoplay extra only on first
     * creation, then either asks the manager to load, builds the list directly, or waits for a
     * manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers any receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20736_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppUtils.getThemeColor(this);
        }

        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch that was still pending counts as showing track info, which forces maxAge 0
            // below.
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The restored text is pushed to the view as well as the field.
            if (statusText != null) {
                setStatusText(statusText);
            }
            
            refreshProgressPending = savedInstanceState.getBoolean(START_PROGRESS);
            refreshActionNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on first creation, so recreation does not start the same track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnLoad = false;
        // Manager idle: decide here between loading through the manager and building directly.
        if (!Podcast20736_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20736_track_types, R.array.Podcast20736_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // 0 when track info was up, otherwise one day, 86400000 ms.
                long maxAge = showingTrackInfo || savedShowingTrackInfo ?
                        0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // Not expandable: built synchronously from the four arrays and shown at once, with
                // the default repeat mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast20736" + "/podcast_playlist_14";
                expander = expander.addTracks(this,
                        R.array.Podcast20736_track_files,
                        R.array.Podcast20736_track_titles,
                        R.array.Podcast20736_track_descriptions,
                        R.array.Podcast20736_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = getDefaultRepeatMode();
                expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20736_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // Manager busy: a fresh start computes the flags, a recreation keeps the ones from the
            // bundle; progress shows while expanding, and the list comes from the manager's
            // broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20736_track_types, R.array.Podcast20736_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Podcast20736_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Ignores every broadcast unless the service plays this list. STATE_CHANGED redraws rows,
     * POSITION_CHANGED moves the seek bar and time label, ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playing = Podcast20736.this.isPlayingPlaylist();
            if (!playing) {
                return;
            }
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast20736.this.seekBar == null) {
                    return;
                }
                // Defaults to position 0 when the extra is missing.
                int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                Podcast20736.this.seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's current playlist, apply repeat and shuffle, sync it
     * with the service and redraw; LOADED also saves it back. NOT_LOADED starts an expansion, and
     * ERROR_EXPANDING stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying must be read before playlist is replaced. Afterwards isSamePlaylist would
                // compare against the new list. A service with no playlist also counts as playing,
                // so it is handed the loaded list.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat resets to the default, while shuffle is read from the old list before
                // playlist is replaced below.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode order = getPlayOrder();
                // A null list leaves everything unchanged.
                Playlist firstPlaylist =  Podcast20736_PlaylistManager.getCurrentPlaylist();
                if (firstPlaylist != null) {
                    playlist = firstPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    setCurrentPlaylistInline(playlist);
                    updateAdapter();
                    savePlaylist();
                    // Example: a service with no list gives wasPlaying true, so it receives the
                    // new list even if setCurrentPlaylistInline already handed it over.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode order = getPlayOrder();
                Playlist firstPlaylist =  Podcast20736_PlaylistManager.getCurrentPlaylist();
                if (firstPlaylist != null) {
                    playlist = firstPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;
                    setCurrentPlaylistInline(playlist);
                    updateAdapter();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress stops even when no list came back.
                stopRefreshProgress();
            } else if ("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cases that need a playlist report unhandled when it is null, so the base class gets the
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll row first, so updateAdapter's restore returns there once the
                // expanded list arrives.
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20736");
                break;
            }
            // The shuffle items change only this list, not the service.
            case R.id.shuffle_mode_on: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                if (playlist != null) {
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    // A null text means no toast from the menu.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Uses the same check as onPrepareOptionsMenu: the service must play this list.
            case R.id.goto_current_track: {
                int index = -1;
                if (playlist != null && audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        index = playlist.getCurrentIndex();
                    }
                }
                if (playlist != null && index != -1) {
                    Intent intent = new Intent(this, Podcast20736_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast20736_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.preferences: {
                Intent prefIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Prefers the service's now-playing text, unless it is empty or equals no_track,
            // followed by the current uri; otherwise describes this list's current item; the app
            // name is the last fallback.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, status);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = describeItem(audioItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            }
            default: {
                handled = false;
            }
        }
        // The base class is called only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means no colour was found; the old colour is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    private int toolbarColor;

    /**
     * The scroll offset is saved only while the info dialog is up and its view exists; otherwise
     * onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS, refreshProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four receivers; the bound and binding flags stop double binds.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            // The audio service is only bound here, not started.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service stays running after onStop unbinds
            // it; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // Already bound: the cache is pointed at the same two files again.
            if (cacheBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast20736_cache.dat");
            }
        }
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
            if (cacheServiceReceiver != null) {
                // Each receiver listens only to the actions added to its filter.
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20736.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        saveListPosition();
        activityRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * goto_current_track shows only when the service plays this list and has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            int index = -1;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    index = playlist.getCurrentIndex();
                }
            }
            item.setVisible(playlist != null && index != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is kept and pinned to the toolbar only when shareMenuEnabled; otherwise it is
        // removed.
        if (shareMenuEnabled) {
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
        // refreshItem is captured so a progress request made earlier can be replayed; without a
        // refresh action it is nulled and removed.
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION, which is -1 when no row is fully visible, is stored as 0.
        // playlist.state must be non-null here, since its name is stored.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // Stored under "listIndex" in the activity's own preferences file, which getPreferences
        // names after this class.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString(SAVE_STATE_PLAYER_STATE, playlist.state.name());
                    editor.putInt(SAVE_STATE_TRACK_INDEX, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: EXPANDED rebuilds, SAVED reloads with a one-day maximum
        // age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast20736_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops references before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The info dialog inflates trackInfoView, which onPrepareDialog and onSaveInstanceState use;
     * OK and cancel clear showingTrackInfo. The progress dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The field is copied first so the cancel and clear act on the same task.
                        TrackInfoTask task = trackInfoTask;
                        if (task != null) {
                            task.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a new one through onCreateDialog.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * Runs on every showDialog: the info dialog fills or hides its sections, and the progress
     * dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // When not showing, the view is left as it was.
                if (!showingTrackInfo) {
                    break;
                }
                View view = trackInfoView;
                if (view == null) {
                    break;
                }
                TextView textView = (TextView)view.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = view.findViewById(R.id.artist_heading);
                View artistLine = view.findViewById(R.id.artist_line);
                textView = (TextView)view.findViewById(R.id.artist_text);
                // Each section shows heading, divider and text together, or hides all three with
                // GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = view.findViewById(R.id.album_heading);
                View albumLine = view.findViewById(R.id.album_line);
                textView = (TextView)view.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = view.findViewById(R.id.year_heading);
                View yearLine = view.findViewById(R.id.year_line);
                textView = (TextView)view.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                textView = (TextView)view.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = view.findViewById(R.id.description_heading);
                View descriptionLine = view.findViewById(R.id.description_line);
                textView = (TextView)view.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new text is laid out; scrolling now
                            // would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                        // Leaves the case early with the same effect as the break at its end.
                        break;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Picks the fetch by item kind: live streams use StreamInfoTask unless the uri was
                // marked bad, assets use AssetInfoTask on an opened descriptor, anything else uses
                // RemoteInfoTask on the uri.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(new Podcast20736_StreamInfoListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // A known bad stream uri shows empty stream info at once.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Podcast20736_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            String uriString;
                            try {
                                uriString = item.uri;

                                // Asset paths are relative to the playlist folder. Example: folder
                                // "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; an empty or null
                                // folder leaves the uri as is. While the playlist is loading, this
                                // screen's folder is used.
                                String subDirectory = playlist != null ? playlist.folder : "Podcast20736";
                                if(subDirectory != null && !"".equals(subDirectory)) {
                                    uriString = subDirectory + "/" + uriString;
                                }

                                // openFd throws for a missing asset and also for one stored
                                // compressed; either way the catch below shows the item without
                                // fetched details.
                                AssetFileDescriptor fd = getAssets().openFd(uriString);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Cleared so that cancelling the progress dialog has nothing to
                                // cancel.
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast20736_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item: the error runnable runs on the handler.
                    if (handler != null) {
                        handler.post(new Podcast20736_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Background scan that brings cache entries in line with files on disk and with current
     * playback; returns whether any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        
        public CacheSyncTask() {
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // A local copy, so a cacheService set to null by onStop during the scan does not
            // change this loop's reference.
            final AudioCacheService cacheService = Podcast20736.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean mounted = StorageUtils.isStorageAvailable();
                boolean allowDownload = StorageUtils.isDownloadAllowed();
                
                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this list is not playing, each row is compared with AudioItem.empty()
                    // by isSameAs.
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on every row, so a cancel stops the scan early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;
                        boolean sameTrack = audioItem.isSameAs(currentItem);
                        if (cacheService.hasItem(uriString)) {
                            CacheItem cacheItem = cacheService.getItem(uriString);
                            // A kept entry whose file is gone, or whose storage is unmounted,
                            // loses keep; a downloaded entry that is not kept gains keep if its
                            // file exists, else falls back to NONE.
                            if (cacheItem.keep) {
                                boolean haveFile = mounted && cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!haveFile) {
                                    cacheService.setKeep(uriString, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean haveFile = mounted && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (haveFile) {
                                        cacheService.setKeep(uriString, true);
                                    } else {
                                        cacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued remote, non-live items resume downloading when downloads are
                            // allowed.
                            if (allowDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    !(playing && sameTrack)) {
                                cacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track takes STREAMING, PLAYING or PAUSED from the service,
                        // even when it has no cache entry yet.
                        if (playing && sameTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uriString, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cacheService.setStatus(uriString, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uriString, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            if (cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = cacheService.getItem(uriString);
                                if (cacheItem.keep) {
                                    boolean haveFile = mounted && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!haveFile) {
                                        cacheService.setKeep(uriString, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean haveFile = mounted && cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (haveFile) {
                                            cacheService.setKeep(uriString, true);
                                        } else {
                                            cacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = Podcast20736.this.cacheService;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * STATUS_CHANGE redraws rows, DELETED warns when the uri is in this list, LOADED of either
     * cache file restarts sync and redraws, and ERROR shows a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast20736.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (Podcast20736.this.playlist != null) {
                        Podcast20736.this.playlist.indexOfUri(uriString);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (Podcast20736.this.playlist != null &&
                            Podcast20736.this.playlist.indexOfUri(uriString) != -1) {
                        Toast.makeText(Podcast20736.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename != null) {
                    // The same two names this activity passes to setCurrentFile and preloadFile.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast20736_cache.dat")) {
                        // Restarts sync so rows reflect the newly loaded cache.
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = Podcast20736.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                // An empty or missing message shows nothing.
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast20736.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
