/*
 * Shows an episode playlist in a RecyclerView and connects it to two bound services: an audio
 * playback service and a download cache service. Each button, menu and context-menu choice becomes
 * either an intent sent to one of those services or a change to the local Playlist. An expandable
 * playlist comes from a playlist manager service, which loads, expands and saves it and answers
 * through local broadcasts to the inner receivers; any other playlist is built at once from
 * resource arrays. onStart binds the services and registers four receivers, and onStop saves,
 * cancels the cache sync, unbinds and unregisters. The service connections, receivers, background
 * sync and track info dialogs share the playlist and service fields, and those fields can be null
 * between connection events.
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
 * Implements the adapter's click and context-menu listener interfaces so that each row sends taps
 * to onItemClick and long presses to onCreateItemContextMenu, both of which index into the same
 * playlist the adapter shows.
 */
public class Podcast20733 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO shows an indeterminate progress
     * dialog while a task fetches metadata, and the task's callback then removes it and opens
     * DIALOG_TRACK_INFO with the fetched fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The two places must
     * use the same key for each field, or the value is lost when the activity is recreated.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * These keys live in the activity's own preferences from getPreferences(Context.MODE_PRIVATE).
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * Written together with the list index by saveListPosition, so the stored scroll row, playback
     * state name and current track index always come from the same moment.
     */
    private static final String PREFS_PLAYBACK_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Used as a named shared-preferences file in setRepeatMode. This file is separate from the
     * getPreferences file that holds the list position keys above.
     */
    private static final String PREFS_ACTIVITY_NAME = "com.mivorio.dev430593.app476307.SoundBoardActivity";

    /**
     * Extras and the action of the play intent built by createPlayIntent, which lets the audio
     * service start a track and reload this playlist without the activity running.
     */
    private static final String EXTRA_TITLE = "com.mivorio.dev430593.app476307.extra.TITLE";
    private static final String ACTION_PLAY = "com.mivorio.dev430593.app476307.audio.action.PLAY";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX";

    /**
     * Request codes 1 to 3 also serve as the pending permission type. onRequestPermissionsResult
     * and setRingtoneWithPermission map each one to a RingtoneManager type (ringtone,
     * notification, alarm). REQUEST_SETTINGS identifies the return from the system write-settings
     * screen in onActivityResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_SETTINGS = 50;

    /**
     * Static, so every instance shares it. The download and download-and-play entries of the
     * context menu are added only while it is true.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Static checker shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * audioService is filled in onServiceConnected. serviceBound is true only between a connection
     * and onStop or a disconnect. serviceBindRequested stops onStart from binding a second time
     * while a bind is still pending.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Same bound and requested pair as for the audio service, but for the cache service.
     * audioCacheService is also cleared in onStop after unbinding.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the latest sync task so that onStop can cancel it; startCacheSync stores a new task
     * here on each call.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Metadata shown in the track info dialog. It is kept in fields and saved to the bundle so
     * that an open dialog shows the same text after recreation, and trackInfoScrollY restores its
     * scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null only while DIALOG_GETTING_TRACK_INFO is
     * pending; when a saved bundle contains it, onCreate treats a fetch as still in progress.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * URL that isNewBadHtml compares against. A live-stream item whose uri equals it gets empty
     * stream info instead of a new fetch. The value is saved and restored through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable chooses the manager-backed path in onCreate, onStop and onRestart.
     * refreshNeeded keeps the refresh menu item. progressWhenReady records a spinner request made
     * before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSource cacheSource;
    private TextView trackTitleView;
    /**
     * -1 means the theme colour has not been read yet; onCreate fills it once.
     */
    int themeColor = -1;
    /**
     * Created once by setRepeatMode and reused, so that repeated indicator taps replace the text
     * shown instead of queuing new toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    private String statusText;

    private int sentinelA = -536870913;
    private int sentinelB = -536870913;

    /**
     * Track position and permission type waiting for a permission or settings answer. -1 means
     * nothing is pending. They are set before asking and cleared on grant, denial or cancel.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private int toolbarColor;
    private boolean showShareAction = false;

    /**
     * Flipped on each blinkTask run, so consecutive runs alternate between showing and hiding the
     * time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. The info-task callbacks rely on it for their UI work.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is read only on first
     * creation and is played once, by onServiceConnected or refreshList, whichever finds both a
     * playlist and a service; it is then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the audio service. When it connects, it reconciles this screen's playlist
     * with the one the service already holds and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceReference, which can yield null;
            // that is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // If the playlist has not arrived yet, nothing is reconciled here and auto-play is
            // left to refreshList once the playlist loads.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty copy of the same playlist, the
                // activity adopts that instance so its current index and state match what is
                // playing. When the service holds a different list, both are left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // When the service holds no playlist or an empty one, this playlist is handed
                    // over so the service controls it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cache statuses depend on what the service is playing, so they are synced again
                // now that the service is known.
                startCacheSync();
                // An explicit auto-play track wins over the generic pending flag, which plays
                // track 0. Each is cleared after use so it fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The menu is rebuilt because the visibility of the go-to-current-track item depends
            // on the service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the download cache service. Once connected, it selects the cache files, gives
     * the adapter access to download status and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The same two calls run in onStart when the service is already bound, so the cache
            // files are selected on each start either way.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20733_cache.dat");
            // Reactivates the audio service only when it is playing this screen's playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter reads per-row download status from the cache service, so it needs the
            // new reference before the rows are redrawn.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The adapter loses its cache source so that rows stop querying a service that is
            // gone.
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each run toggles blinkingView between visible and invisible. Nothing happens while the time
     * view has not yet been looked up.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        public void run() {
            if (blinkingView != null) {
                blinkingView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;
    private TextView blinkingView;

    /**
     * Moves the seek bar and time text to the service's current position. A position of -1 shows
     * "0:00". The runnable posts itself again after 1000 ms only while the service is playing, so
     * updates stop on their own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Android treats two pending intents with
     * equal intents and equal request codes as the same one, so callers pass a fresh requestId to
     * keep one intent per track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestId) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestId, intent, 0);
    }

    /**
     * Builds an ACTION_PLAY intent for AudioService. It carries the track index, the player type,
     * the playlist id when there is a playlist, the manager's action prefix, a title only when the
     * title is non-empty, and a nested PendingIntent that loads the playlist JSON file, so the
     * service can play the track even when this screen is gone.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast20733_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        Intent loadIntent = Podcast20733_PlaylistManager.createLoadIntent(context, "Podcast20733_playlist.json");
        // The load PendingIntent gets its own request code from RequestCodes.next() so that it
        // does not merge with other pending intents built from equal load intents.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text for an item: title, then an optional parenthesised album, artist and
     * date, then the uri, placed into the listening_to format string. Example: title "Ep 1",
     * artist "Ann", no album or date, uri "ep1.mp3" gives "Ep 1 (Ann) ep1.mp3". With no title only
     * the uri is used. With no item, or neither title nor uri, an empty string is substituted.
     */
    private String buildTrackDescription(AudioItem item) {
        String result = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String description = "";
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String date = item.date;
                boolean hasDate = date != null && date.length() > 0;
                // The parenthesised part appears only when at least one of album, artist or date
                // is non-empty. Present parts keep the order album, artist, date and are joined
                // with ", ".
                if (hasAlbum || hasArtist || hasDate) {
                    String prefix = text + " (";
                    if (hasAlbum) {
                        description = prefix + album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted for the device
                            // locale with the date and an abbreviated month.
                            Date parsedDate = DateParser.parse(date);
                            String formatted = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            description += ", " + formatted;
                        }
                    } else if (hasArtist) {
                        description = prefix + artist;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            String formatted = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            description += ", " + formatted;
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        String formatted = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        description = prefix + formatted;
                    } else {
                        description = prefix;
                    }
                    description += ")";
                } else {
                    description = text;
                }
                // A single space separates the descriptive text from the uri that follows it.
                if (description.length() > 0) {
                    description += " ";
                }
                result = description + item.uri;
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the type and position first so that the permission callbacks can finish the job
     * later. Without storage write permission, it either shows a rationale dialog that requests
     * the permission on OK, or requests it directly. The request code is the type, so
     * onRequestPermissionsResult can tell which sound to set. With permission already granted, it
     * sets the sound at once and clears the pending values.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still equals type here, because the dialog
                                // callbacks are the only code in this flow that changes it before
                                // a request.
                                ActivityCompat.requestPermissions(Podcast20733.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }},
                    new DialogInterface.OnCancelListener(){
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackPosition = -1;
                        }
                    });
                // Returns so that the direct request below is not made as well while the rationale
                // dialog is open.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        } else {
            switch (type) {
                case REQUEST_ALARM_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * versions need Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Explains why settings access is needed; OK opens the system write-settings screen for this
     * package with REQUEST_SETTINGS. The OK branch returns and keeps the pending type and position
     * for onActivityResult, while any other button or a cancel clears them.
     */
    private void requestWriteSettingsThenSet(final int type, final int position) {
        pendingPermissionType = type;
        pendingTrackPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                            startActivityForResult(intent, REQUEST_SETTINGS);
                            return;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackPosition = -1;
                            break;
                    }
                }},
            new DialogInterface.OnCancelListener(){
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, a granted write permission resumes the flow at the
        // storage-permission step with the stored type and position. Without the grant, the
        // pending values are dropped.
        if (requestCode == REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the current index on the local playlist, then, only when both an adapter item and the
     * service exist, hands the playlist to the service and starts the play action. A saved cache
     * position of zero or more is sent as SEEK_TO so playback resumes where it stopped. If the
     * service is not bound yet, it is also bound with the same intent.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int lastPosition = audioCacheService.getProgress(item.uri);
                if (lastPosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", lastPosition);
                }
            }
            startService(intent);
            // Cleared so that the next setStatusText looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, item not a live
     * stream, and telephony available when the type is ringtone. Each failure shows its own toast.
     * On success it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type, and the result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than alarm, notification or
     * ringtone throws IllegalArgumentException; the calls in this class pass only those three.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Asks the playlist manager to load the playlist JSON file, passing maxAge as its max-age
     * extra in milliseconds. The calls here pass 0 or 86,400,000, which is 24 hours.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent service = new Intent("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.action.LOAD", null,
                this, Podcast20733_PlaylistManager.class);
        service.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20733_playlist.json");
        service.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(service);
    }

    /**
     * Applies the mode to the service and the local playlist, then writes its enum name with
     * commit, which stores it synchronously. A toast appears only for non-empty text, so menu
     * choices, which pass null, change the mode silently, while indicator taps announce it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_ACTIVITY_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false
     * and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * MEDIA_MOUNTED means mounted read-write, so a read-only mount also counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always returns "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist with this list's name, manual source, the current shuffle mode,
     * repeat off and the episode item class, and stores it as the manager's current playlist
     * before the EXPAND request. The request names the resource arrays, the JSON file and asks the
     * manager to save afterwards. The spinner started here is hidden by an EXPANDED or
     * ERROR_EXPANDING broadcast, or by onStop.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast20733_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast20733/podcast_playlist_13";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // The shuffle mode is read here, before the manager's result replaces the playlist, so the
        // expanded list keeps the user's choice.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast20733_Episode";
        Podcast20733_PlaylistManager.setCurrentPlaylist(builder.build());
        service.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20733_track_files);
        service.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20733_track_titles);
        service.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20733_track_descriptions);
        service.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20733_track_types);
        service.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20733_playlist.json");
        service.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        showRefreshAction();
    }

    /**
     * The playlist is registered with the manager before the SAVE request so the manager has the
     * list to write when it handles the intent.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.action.SAVE", null,
                 this, Podcast20733_PlaylistManager.class);
        service.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20733_playlist.json");
        Podcast20733_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Precedence: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use, with the cache service that may still be null, or else
     * gives the existing adapter the new playlist and cache. It then restores the scroll row and
     * runs pending auto-play. Auto-play fires only when the service is stopped, or paused on a
     * different playlist. Example: the service is paused on this same list, so nothing plays, but
     * autoPlayTrack is still reset.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast20733));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // With no playlist or no service, the auto-play values stay set for onServiceConnected to
        // use.
        if (playlist != null && audioService != null) {
            boolean playAll = false;
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                playAll = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                if (playAll) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                playAll = audioService.isStopped() || (audioService.isPaused() && !isCurrent);
                if (playAll) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so the auto-play flags need no reset.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first row recorded by saveListPosition, or to row 0 if nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, when no row is fully visible, is stored as
     * 0. The playlist's playback state name and current index are stored with it. onPause and the
     * refresh menu item call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYBACK_STATE, playlist.state.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each call makes a new task. execute queues it on AsyncTask's default executor, which runs
     * tasks one after another.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Rejects a null service and a null or empty file name before touching the file system, then
     * checks whether the cached file exists at the service's path.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks up the current-time view on first use. blinkTask toggles this same view, so both share
     * the reference.
     */
    private void setCurrentTimeText(String text) {
        if (blinkingView == null) {
            blinkingView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkingView != null) {
            blinkingView.setText(text);
        }
    }

    // Hands the given playlist to the audio service, keeping the current track if the service plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with both a service and a new playlist. If the service has no playlist, the
        // new one is handed over without copying any state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list is not equal to the old local playlist, it must at least
                // be the same playlist as the new one, or the method returns and leaves the
                // service alone. In that case the service's current track is located in the new
                // list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index when the new list has the same item there;
                    // otherwise searches by item, then by uri. Example: the service is on index 3,
                    // and the new list added an episode at the top, so that item is now at 4;
                    // getItem(3) differs, indexOf returns 4, and the new list's current index
                    // becomes 4.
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
                    // An index of -1 or one out of range is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so that the adapter and the context menu,
                // which read playlist.state, reflect what is playing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20733_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {return "Podcast";}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
     * send actions only when the service exists.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts from the local playlist's current index, or from 0 when there is
                    // no playlist.
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", startIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20733");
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
                // Previous and next go through the service when it is playing this list. Otherwise
                // only the local current index moves, and the list is redrawn to show the new
                // selection.
                if (isPlayingThisPlaylist()) {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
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
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL. Only the local playlist changes; unlike repeat, nothing is
                // written to preferences or sent to the service.
                Playlist.ShuffleMode shuffleMode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
            } else if (id == R.id.indicator_repeat) {
                String text;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        break;
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        break;
                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The request code is the pending permission type, and the first grant result decides. The
     * position comes from pendingTrackPosition. A denial sets nothing. The pending values are
     * cleared afterwards for every code, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int position = pendingTrackPosition;
        switch(requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Opens the episode screen for the tapped row. CLEAR_TOP returns to an existing instance of
     * that screen on the back stack. The playlist reaches the screen through the manager's static
     * current playlist, and the launch goes through AdLoader.showInterstitial. Negative positions
     * are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast20733_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast20733_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for a row. The group id selects the action in
     * onContextItemSelected and the item id carries the row position. Remote items that are not
     * local and not cached get download and stream entries; the rest get play, pause, stop, rewind
     * and delete entries. Without a bound cache service, only the share entry can appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Example: status NONE offers both download entries; STREAMING offers
                        // download but not download-and-play; QUEUED, DOWNLOADING, DOWNLOADED or
                        // PLAYING offer neither.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the download is running.
                    boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row is the current track only when the service holds this playlist and
                    // the row is its current index.
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind needs a playback position above 0 for the current track, or a
                        // saved cache progress above 0 for any other row.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // Uses playlist.state, which syncServicePlaylist copies from the service,
                    // rather than asking the service directly.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        // Play is offered for every row except the current track while it is
                        // Playing.
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache reports the file as available.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share does not depend on the cache service and is offered for any valid row.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the row position; -1 goes straight to the superclass. A known group
     * returns true even when its inner checks stop the action, and an unknown group is passed to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog then
                // starts the matching info task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Groups 1 to 3 set the ringtone, notification sound or alarm, each only when its
                // flag is enabled. The write-settings grant is requested first when needed, then
                // the storage-permission step runs with the same type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_RINGTONE_PERMISSION, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_NOTIFICATION_PERMISSION, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, index);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_ALARM_PERMISSION, index);
                        }
                    }
                    break;
                // Shares plain text through ACTION_SEND. buildTrackDescription supplies the text,
                // and an empty result is replaced by listening_to with the app name.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildTrackDescription(audioItem);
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
                // Download and play: the cache service gets a play PendingIntent with a fresh
                // request code to fire after the download. Without a bound service, the same
                // request goes through a DOWNLOAD intent that carries the autoplay flag and the
                // PendingIntent. Live streams and non-remote items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestId = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestId);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast20733");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, through the bound service or, without one, through a DOWNLOAD
                // intent with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancel works only while the cache service is bound; there is no intent fallback
                // as for download and delete.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playTrack for the selected row.
                case 14:
                case 15:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20733");
                    break;
                // Pause and stop act only when the selected row is the current track of the
                // service's playlist, so these entries cannot control a different list.
                case 16:
                    if (audioService != null) {
                        boolean isCurrentOrPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentOrPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isCurrentOrPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentOrPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewind for the current track seeks the player to 0 and clears the saved cache
                // progress; any other row only has its saved progress reset. The list is redrawn
                // only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentOrPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean existsAlready = false;
                        if (isCurrentOrPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            existsAlready = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            existsAlready = true;
                        }
                        if (existsAlready) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached download through the bound service or, without one, through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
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

    /**
     * Sets up the views first, restores the dialog and refresh state from the bundle, takes
     * auto-play from the intent, and then decides where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20733_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme colour is read only once; recreation gets a new instance, so it is read again.
        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean startProgressWhenReady = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A saved fetch item means the progress dialog was open, so the playlist load below
            // uses max age 0.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                startProgressWhenReady = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads the auto-play extra, so a rotation does not start the track
            // again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is requested from the manager and the
        // refresh item is enabled. Any other list is built synchronously from the resource arrays
        // and shown at once.
        if (!Podcast20733_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20733_track_types, R.array.Podcast20733_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age 0 when the track info dialog or its fetch must be restored; otherwise
                // 86,400,000 ms, which is 24 hours.
                boolean useCache = showingTrackInfo || startProgressWhenReady;
                requestPlaylistLoad(useCache ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast20733/podcast_playlist_13";
                Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Podcast20733_track_files, R.array.Podcast20733_track_titles, R.array.Podcast20733_track_descriptions, R.array.Podcast20733_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.mivorio.dev430593.app476307.Podcast20733_Episode";
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // When the manager is already busy, no second load is requested. The expandable flag
            // is recomputed only on a fresh start, because a recreated activity restored it from
            // the bundle, and a running expansion gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20733_track_types, R.array.Podcast20733_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast20733_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read from the default display.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * DIALOG_TRACK_INFO inflates its layout once and keeps it in trackInfoView for
     * onPrepareDialog. OK and cancel clear showingTrackInfo so that the dialog is not restored
     * after recreation. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel
     * stops the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progName = new ProgressDialog(this);
                dialog = progName;
                progName.setMessage(getString(R.string.getting_track_info));
                progName.setIndeterminate(true);
                progName.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling interrupts the task, clears the pending item so it is not
                        // saved, and removes the dialog so that the next showDialog builds it
                        // again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu and fits it to the current state: share is pinned as an action
     * when showShareAction is set and removed otherwise; refresh is kept only when refreshNeeded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // The refresh item is kept so that showRefreshAction and hideRefreshAction can expand
            // and collapse its action view. A spinner requested before the menu existed starts
            // here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends in the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and its
     * current index is set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean canGoToOurTrack = false;
        MenuItem next = menu.findItem(R.id.goto_current_track);
        if (next != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isCurrent && index != -1) {
                    canGoToOurTrack = true;
                }
            }
            next.setVisible(canGoToOurTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent prefs = new Intent(this, PodcastPreferences.class);
                startActivity(prefs);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding, so refreshList can scroll back to it
                // when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20733");
                handled = true;
                break;
            // The shuffle and repeat options count as handled only with a playlist; without one
            // the superclass gets them.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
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
            // Opens the episode screen at the current index when the service holds this list;
            // otherwise shows a toast. Either way the item counts as handled.
            case R.id.goto_current_track: {
                boolean isPlaying = false;
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrent && index != -1) {
                        isPlaying = true;
                        Intent intent = new Intent(this, Podcast20733_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast20733_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!isPlaying) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent workIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(workIntent);
                }
                handled = true;
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, followed
            // by the current uri. Example: title "Ep 2" and uri "ep2.mp3" give listening_to("Ep
            // 2") + " ep2.mp3". With no service track, the local current item is described
            // instead. The app name fills in when the text is empty.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildTrackDescription(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state each time the screen pauses, and resets the
     * retaining flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * cancel(true) interrupts a running info task; the pending item and service reference are
     * dropped before the superclass finishes teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * With a menu item present, the spinner starts at once. Otherwise progressWhenReady is set so
     * onCreateOptionsMenu can start it once the menu exists.
     */
    private void showRefreshAction() {
        boolean startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        } else {
            startProgressWhenReady = true;
        }
        progressWhenReady = startProgressWhenReady;
    }

    /**
     * Stops the spinner and clears any deferred start request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Fills the track info dialog. Each of artist, album, year, stream info and description shows
     * its heading, divider and text only when the value is non-empty and hides all three
     * otherwise. Missing views are skipped.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                            // The scroll is posted so that it runs after the description has been
                            // laid out; scrolling at once could find no height to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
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
                break;
            // Starts the fetch for gettingTrackInfoItem. With no item, the dialog is removed
            // through a posted runnable. A live stream fetches stream info unless its uri matches
            // lastBadHtml, in which case empty info is shown at once. Any other item reads tags
            // from an asset file or a remote uri.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackInfoItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                // Results reach the UI through the handler, so the dialog switch
                                // and field updates run on the main thread.
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Fetched tags are used unless the result is null or the
                                        // shared empty instance; then the item's own title is used
                                        // with blank tag fields. The description always comes from
                                        // the item.
                                        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoDescription = item.description;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        isNewBadHtml(item.uri);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetFile = item.uri;
                            String folder = playlist != null ? playlist.folder : "Podcast20733";
                            // Example: folder "Podcast20733" and uri "ep1.mp3" open
                            // "Podcast20733/ep1.mp3". A null or empty folder opens the uri alone,
                            // and without a playlist the folder "Podcast20733" is used.
                            String fileName = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            break;
        }
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds the audio service, detaches the cache from the adapter, asks the cache to save,
     * unbinds the cache and unregisters all four receivers. It then drops the cached views and
     * hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast20733_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // The cache save is requested while audioCacheService is still set; the unbind below sets
        // it to null.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * For an expandable playlist, resets the ad loader and picks up what the manager last did: an
     * EXPANDED status expands again, and a SAVED status reloads with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast20733_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service without starting it. The cache service is started and then bound, so
     * it keeps running after onStop unbinds. If the cache is already bound, its files are selected
     * again. Each receiver is registered only when null, matching the unregister-and-null in
     * onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20733_cache.dat");
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The fetch item is saved only while a fetch is pending. The dialog scroll offset is read from
     * the live view only while the dialog is showing; otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {return false;}

    @Override
    protected boolean isToolbarEnabled() {return true;}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * A swatch of -1 leaves the stored toolbar colour unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchDark) {
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    /**
     * Handles the playlist manager's replies: adopts loaded or expanded playlists, expands when no
     * saved playlist loaded, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service takes the new list
                // afterwards only if it had no list or held the old one.
                boolean isCurrentOrPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read from the outgoing playlist so that the loaded one keeps
                // it; repeat is reset to OFF instead of read from preferences.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast20733_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saves the adopted playlist to the JSON file after it is shown.
                    savePlaylist();
                    if (isCurrentOrPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentOrPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast20733_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save follows here, because expandPlaylist already asked the manager to
                    // save after expanding.
                    refreshList();
                    if (isCurrentOrPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast20733.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant; only ERROR_EXPANDING stops the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's broadcasts, but only while the service is playing this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                // A state change redraws the rows so that their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time text move only once the seek bar reference is set.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // A playback error becomes the status text, which is saved in the bundle and shown
                // again after recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, which is
     * looked up on first use.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Receives SetRingtoneService's result and error broadcasts. It is registered in onStart and
     * unregistered in onStop.
     */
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
     * True only for a non-null url that differs from lastBadHtml; a null url returns false, so a
     * live stream without a uri shows empty info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * May be called from the info task's listener. It clears the task references at once and posts
     * the UI work to the handler. The title gets the current song on a new paragraph: item "Radio"
     * and song "Tune" give "Radio", two line separators, then "Tune". A stream status of 0 reads
     * as offline, and listener counts and bitrate follow on separate lines.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String metadata;
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title = streamInfo.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String online = streamInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        metadata = online + newline +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadata = "";
                    }
                    // Stream info replaces the tag fields, which are blanked, and the scroll
                    // offset starts at the top.
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Handles the cache service's broadcasts by redrawing rows or showing toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast20733.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // When either of the two cache files chosen in onStart or onServiceConnected
                // finishes loading, statuses are synced again and the rows redrawn.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast20733_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown to the user.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast20733.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] array) {
            // Reads the playlist and cache service fields on the worker thread. It returns true
            // when any cache entry changed, so onPostExecute knows whether to redraw.
            Playlist currentPlaylist = playlist;
            AudioCacheService audioCacheService = Podcast20733.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // isMounted decides whether cached files can be trusted to exist; canWrite decides
                // whether queued downloads may start.
                boolean isMounted = StorageUtils.isStorageAvailable();
                boolean canWrite = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Reconciles the keep flag with storage. A kept entry whose file
                                // or storage is gone loses keep. A DOWNLOADED entry without keep
                                // gains it when its file exists, or drops back to NONE. Example: a
                                // DOWNLOADED entry whose file was deleted becomes NONE and changed
                                // is set.
                                if (cacheItem.keep) {
                                    if (!(isMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries resume downloading only when downloads are
                                // allowed and the item is remote and not a live stream.
                                if (canWrite && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change otherwise.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the keep and downloaded reconciliation runs;
                    // continue skips entries that need no change, so they do not set changed.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (isMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The boolean from doInBackground arrives boxed as a Boolean. A cancelled or unchanged
            // run does not redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or not); the cancel listener covers the back key and taps outside the
     * dialog.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
}
