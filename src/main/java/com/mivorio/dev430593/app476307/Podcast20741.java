/*
 * Shows a podcast episode list in a RecyclerView and controls playback by binding to AudioService
 * and AudioCacheService and sending them intents. The playlist is either built directly from
 * resource arrays or loaded and expanded by the Podcast20741_PlaylistManager service, which
 * replies through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers four receivers, and onStop undoes all of it and may save the playlist. The two
 * connection callbacks hand the playlist to the audio service and start a CacheSyncTask, which
 * checks each track's cache entry against storage and the service's playback state. The track info
 * dialog keeps its text in fields that are written to and read back from the saved instance
 * bundle, so an open dialog or a running lookup survives recreation.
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
 * Implements the PlaylistAdapter listeners, so a tap on a row opens the episode screen and a long
 * press builds that row's context menu through onCreateItemContextMenu.
 */
public class Podcast20741
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    
    /**
     * Id for the track info dialog, which uses the deprecated managed-dialog API: onCreateDialog
     * builds it once, and onPrepareDialog fills it in again on every showDialog call.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Id for the wait dialog. Showing it makes onPrepareDialog start a lookup for pendingItem, and
     * showTrackInfo removes it again when the result arrives.
     */
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    
    private int unsetValue1 = -536870913;
    private int unsetValue2 = -536870913;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained in onCreate. Every receiver here registers with it, so they only receive broadcasts
     * sent through LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set from the binder when the connection arrives and cleared in onDestroy. Binding is
     * asynchronous, so every handler checks it for null before use.
     */
    private AudioService audioService;
    /**
     * audioBound becomes true on connection. audioBinding stops onStart from issuing a second
     * bindService while one is still pending. onStop resets both flags.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * The playlist shown by the adapter. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, or by the service's own instance when the two are the same playlist at
     * connection time.
     */
    private Playlist playlist;
    
    private AudioCacheService audioCacheService;
    /**
     * cacheStarted keeps onStart from starting and binding the cache service twice before its
     * connection callback arrives. onStop clears it together with cacheBound.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private CacheSource itemDataSource;
    
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Holds the most recent sync run. Each new run overwrites it, and onStop cancels only the run
     * this field still holds.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The info loader started from onPrepareDialog. It is cancelled when the wait dialog is
     * cancelled or the activity is destroyed.
     */
    private TrackInfoTask loadTask;
    
    /**
     * These flags gate context menu groups 1 to 4 in onContextItemSelected. With the values set
     * here, groups 1 to 3 do nothing and group 4 (share) is handled.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Filled in onCreate from AppUtils.getThemeColor while it is still -1. It is then passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    private int fallbackTitleRes = -1;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the progress once the menu is built. It is kept across
     * recreation in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * Computed from the track type and file arrays. It decides whether the playlist comes from the
     * manager or is built locally, and whether onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill the sections, and by
     * onSaveInstanceState to read the description scroll offset.
     */
    private View infoView;    
    /**
     * The track info dialog text. showTrackInfo fills it, onCreate restores it from the bundle,
     * and onPrepareDialog renders it. A null or empty value hides the whole section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onCreate uses it to
     * decide whether the playlist load must ignore the saved file's age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so recreation restarts the
     * lookup, and cleared when a result arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and the track index, carried across
     * the permission dialog and system screens. Both are -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    
    /**
     * Static, so one checker is shared by every instance. isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    /**
     * Gates the download entries, groups 11 and 12, in the context menu. As a static boolean it
     * starts out false.
     */
    private static boolean showDownloadOptions;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar as an icon. Otherwise the
     * item is removed.
     */
    private boolean showShareAction = true;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    
    /**
     * A single toast reused by setRepeatMode, so quick repeated taps replace the message instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Looked up lazily by setStatusText. playTrack and onStop clear it so the next use finds the
     * view again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar progressBar;
    private int toolbarColor;
    /**
     * When true, the service connection or updateList plays track 0. onCreate resets it to false,
     * and both consumers clear it after use.
     */
    private boolean playFirstOnConnect;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configRetained;
    /**
     * Toggled by the blinker on each run, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so posted runnables, including those from loader callbacks, run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh item.
     * showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * The last text shown in the title view. It is saved in the bundle so an error message
     * survives recreation.
     */
    private String statusText;
    
    /**
     * isNewHtml compares an item's uri with this value. A live stream whose uri equals it skips
     * the network lookup and shows empty info.
     */
    volatile String lastBadHtml;
    
    /**
     * Read from the default display in onCreate, and -1 until then.
     */
    private int displayRotation = -1;
    /**
     * A track index from the AutoPlayTrack extra, read on a fresh start only. It is played once
     * the service connects or the list is updated, then reset to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * The connection to AudioService. It decides which of the two playlist instances both sides
     * use, then runs a cache sync and any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioBound = true;
            // Three cases. If the service has no playlist or an empty one, it adopts this one. If
            // it already holds the same playlist, this screen adopts the service's instance and
            // points the adapter at it, so the current index and state are shared. If it holds a
            // different playlist, that playlist is left alone and only the sync and autoplay below
            // run.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is set wherever this screen hands the service a playlist. It
                    // matches the PLAYER_TYPE extra put into the intents built here.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                } 
                // A fresh sync now that audioService is known, so the current track's cache status
                // can be updated.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
                // An explicit autoplay track takes priority over playFirstOnConnect. Both flags
                // are cleared so a later reconnect does not play again. Example: AutoPlayTrack 3
                // plays track 3 and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // The menu is rebuilt because the "go to current track" item's visibility depends on
            // the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. audioService and audioBinding keep their
            // values.
            audioBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the cache service through serviceReference.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // Points the service at the shared cache index and this screen's own index. When
            // either file is reported as LOADED, AudioCacheServiceReceiver starts another sync.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20741_cache.dat");
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // The adapter may still be null if the playlist has not arrived yet. In that case
            // updateList passes the cache later, when it creates the adapter.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The data source is dropped and the adapter detached, so the rows stop reading from a
            // cache service that is gone.
            itemDataSource = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheSource(null);
            }
        }
    };
    
    /**
     * Each run flips the current-time view between visible and invisible. It does nothing until
     * currentTimeView has been looked up.
     */
    private Blinker blinkTask = new Blinker(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    
    /**
     * Reads the position from the service and shows it in the seek bar and the time label. It
     * reschedules itself every 1000 ms only while the service is playing, so it stops on its own
     * after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seek = audioService.getPosition();
                    // -1 means there is no position. The bar is still set to -1, and the label
                    // shows 0:00 instead of a formatted time.
                    if (seek != -1) {
                        progressBar.setProgress(seek);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seek));
                        }
                    } else {
                        progressBar.setProgress(seek);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Callers pass a fresh RequestCodes.next() value because PendingIntents that match on intent
     * and request code share one instance, and with flags 0 the first one's extras would be kept.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }
    
    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist exists, the manager's prefs name, an optional title, and a PendingIntent
     * that asks the manager to load the playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20741_PlaylistManager.getPrefsName());
        // The title extra is left out when the title is null or empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }
        Intent loadIntent = Podcast20741_PlaylistManager.createLoadIntent(context, "Podcast20741_playlist.json");
        // Every call takes its own request code, so load PendingIntents from separate calls stay
        // distinct.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }
    
    /**
     * Builds the share text for one item. Example: title "Ep 1", album "S1", no artist or date
     * gives "Ep 1 (S1) " plus the uri. With no title the text is the uri alone, and with neither
     * it is empty. Every case is then wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            String album;
            String artist;
            String year;
            boolean hasAlbum;
            boolean hasArtist;
            boolean hasYear;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.date;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Details go in parentheses in the order album, artist, date, separated by commas.
                // A date is parsed by DateParser and formatted as an abbreviated date in the
                // device locale. With only a date there is no leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The title is known to be non-empty here, so a space always separates it from the
                // uri.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                nowPlaying = title;
            } else {
                // Without a title the uri is used only when it is non-empty, otherwise nowPlaying
                // stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when nowPlaying is empty.
        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * Remembers the type and track, then either asks for WRITE_EXTERNAL_STORAGE, with a rationale
     * dialog first when Android suggests one, or sets the sound at once if access is already
     * granted. The type doubles as the permission request code, which onRequestPermissionsResult
     * switches on.
     */
    private void requestStoragePermissionFor(int type, int itemNum) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = itemNum;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system request. The negative
                        // button, and the cancel listener below, clear the pending values so a
                        // later result cannot apply to a stale track.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request the permission
                            ActivityCompat.requestPermissions(Podcast20741.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                // The dialog uses the same listener for both buttons, and the which argument tells
                // them apart.
                showPermissionDialog(msg, listener, cancelListener);
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Access is already granted: 1 sets a ringtone, 2 a notification sound, 3 an alarm
            // sound, and any other value does nothing. The pending values are cleared because no
            // callback will follow.
            switch (type) {
            case 1:
                setAsRingtone(itemNum, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemNum, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemNum, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }
    
    /**
     * Asks the manager service to load the saved playlist JSON. The age limit is sent as the
     * MAX_AGE_MILLISECS extra. Callers pass 86400000, which is 24 × 60 × 60 × 1000 ms (one day),
     * or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.action.LOAD",
                null, this, Podcast20741_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20741_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    /**
     * Called from the loader listeners and from onPrepareDialog. The field resets happen at once,
     * so onSaveInstanceState stops saving the item and the wait dialog's cancel has nothing to
     * stop. The dialog work is posted to the UI handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        loadTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The wait dialog is removed rather than dismissed, so the next lookup builds
                    // a fresh one through onCreateDialog.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Stream details are used only for a real result, not for the shared
                    // StreamInfo.empty() instance, which is compared by identity. Example: song
                    // title "Live set" gives the dialog title item.title, two line breaks, then
                    // "Live set". A status of 0 shows offline, anything else online.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are reset to empty for every item, so onPrepareDialog
                    // hides those three sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // A new result always opens scrolled to the top. Only a restored dialog uses a
                    // saved offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
        
    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the preferences file named after SoundBoardActivity. commit writes it
     * synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // also save the repeat mode
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                // The toast is created once with empty text. Later calls only change its text and
                // show it again.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }
    
    /**
     * Both buttons report to acceptListener. Back or a touch outside the dialog goes to
     * cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener acceptListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, acceptListener).setNegativeButton(android.R.string.cancel, acceptListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Returns true only for a non-null url that differs from lastBadHtml. A null url gives false.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Used when the app may not write system settings. The positive button opens the system
     * write-settings screen. onActivityResult then continues with requestStoragePermissionFor if
     * the permission was granted there.
     */
    private void requestSettingsPermissionFor(int type, int itemNum) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = itemNum;
        // Show an explanation
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Request the permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings page for this app directly, instead of
                    // the list of all apps.
                    intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                    startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog(msg, listener, cancelListener);
    }
    
    /**
     * Stores the text so onSaveInstanceState can keep it, and finds the title view lazily because
     * it may not exist yet or may have been cleared.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    /**
     * Sets the current index, then finds the item through the adapter. Nothing is sent when there
     * is no adapter, no item at that index, or no service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    // A saved resume position from the cache is sent as SEEK_TO. Example: 42000
                    // for this uri adds SEEK_TO 42000, while -1 adds nothing and playback starts
                    // from the beginning.
                    int position = audioCacheService.getProgress(item.uri);
                    if (position >= 0) {
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
                    }
                }
                startService(intent);
                // Cleared so the next setStatusText looks the view up again.
                titleView = null;
                // If the connection was lost while audioService still holds a reference, rebinding
                // with the same intent restores it.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }
    
    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and, for ringtones only, a device with a phone. It then hands the item, its
     * folder and the type to SetRingtoneService. Each failed check shows a long toast.
     */
    private void setAsRingtone(int trackIndex, int mode) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device. Only the
                        // ringtone type needs telephony.
                        if (isPhoneCapable() || mode != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", mode);
                            startService(intent);
                        } else {
                            // Disallow ringtone on devices with no phone (WiFi tablets).
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
        }
    }
       
    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int mode) {
        String type = "";
        switch (mode) {
        case RingtoneManager.TYPE_RINGTONE:
            type = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            type = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            type = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + mode);
        }
        return type;
    }

    /**
     * Handles the return from the system write-settings screen. If writing is now allowed and both
     * pending values are set, the storage permission step follows. Otherwise the request is
     * dropped. Every result also goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionFor(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and plays the current
     * index, or 0 when there is no playlist. Pause and stop just send the matching action.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int playlistTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlistTrackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20741");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // If the service is playing this playlist, it moves to the other track. Otherwise
                // only the local playlist index moves, and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL. Only the local
                // playlist is changed, not the service.
                Playlist.ShuffleMode mode;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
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
                String toastMessage = null;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode counts as
                // OFF. setRepeatMode then persists the new mode and shows its toast.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, toastMessage);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, toastMessage);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, toastMessage);
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Sets up the list, restores the dialog and menu state from the bundle, then picks where the
     * playlist comes from. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast20741_activity_title);
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // The same layout manager is used by restoreScrollPosition and savePlayerState to restore
        // and record the first visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Computed only once per activity instance.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppUtils.getThemeColor(this);
        }
        
        boolean trackInfoPending = false;
        
        // trackInfoPending is true if the info dialog was open or a lookup was still running. It
        // makes the playlist load below pass 0 as its age limit.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = icicle.getString("LastBad7Html");
            
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            infoTitle = icicle.getString("TrackInfoTitle");
            infoAlbum = icicle.getString("TrackInfoAlbum");
            infoArtist = icicle.getString("TrackInfoArtist");
            infoYear = icicle.getString("TrackInfoYear");
            infoShoutcast = icicle.getString("TrackInfoShoutcast");
            infoDescription = icicle.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes the offset only while the info
            // dialog is showing.
            infoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            
            statusText = icicle.getString("StatusText");
            // A restored error or status message is shown again at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay applies only to a fresh start. On recreation it stays -1, so a rotation
            // does not restart playback.
            autoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            
            if (intent.getBooleanExtra("fromNotification", false)) {
                // this activity opened from a notification icon
            }
        }
        
        playFirstOnConnect = false;
        
        // There are three cases. If the manager is neither loading nor expanding, an expandable
        // playlist is loaded from its JSON file and a fixed one is built from the resource arrays.
        // If it is busy and this is a fresh start, the expandable flag is recomputed. If it is busy
        // and the activity is being recreated, the restored flags are kept.
        if (!Podcast20741_PlaylistManager.isLoadingOrExpanding(this)) {                
            // Computed from the type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20741_track_types, R.array.Podcast20741_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch with no dialog passes 86400000, one day. A recreation
                // with the info dialog open passes 0.
                loadPlaylist(trackInfoPending || showingTrackInfo ? 0 : 86400000L);
            } else {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays. In a new instance playlist and audioService are still null here,
                // so getShuffleMode returns SEQUENTIAL.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast20741/podcast_playlist_33";
                expander = expander.addTracks(this, R.array.Podcast20741_track_files,
                        R.array.Podcast20741_track_titles,
                        R.array.Podcast20741_track_descriptions,
                        R.array.Podcast20741_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20741_Episode";
                // updateList creates the adapter at once. The service is not connected yet, so any
                // autoplay waits for the connection callback.
                playlist = expander.build();
                updateList();
            }
        } else if (icicle == null) {
            // On a fresh start while the manager is busy, the flags are recomputed because there
            // is no bundle to restore them from.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20741_track_types, R.array.Podcast20741_track_files);
            needRefreshAction = playlistExpandable;
            if (Podcast20741_PlaylistManager.isExpanding(this)) {
                // the manager is expanding the playlist
                showRefreshAction();
            }
        } else {
            // On recreation the restored flags are kept, and only the progress indicator is shown
            // again if an expansion is running.
            if (Podcast20741_PlaylistManager.isExpanding(this)) {
                // the manager is expanding the playlist
                showRefreshAction();
            }
        }
        
        // The hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // show the ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Determine the current screen rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // One of the Surface rotation constants, 0 to 3.
            displayRotation = display.getRotation();
        }
    }
    
    /**
     * Each dialog is built once per id and cached by the activity until removeDialog. The wait
     * dialog is removed after each lookup, so it is rebuilt every time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_ID_TRACK_INFO:
            // Inflated with no parent because it becomes the dialog's content. It is kept in a
            // field for onPrepareDialog to fill.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // build the dialog
            Dialog infoDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
            .setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                    // OK and cancel both clear the flag, so onSaveInstanceState stops asking for
                    // the dialog to be reopened.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            return infoDialog;
        case DIALOG_ID_GETTING_TRACK_INFO:
            ProgressDialog waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.getting_track_info));
            waitDialog.setIndeterminate(true);
            // Cancelling the wait dialog interrupts the loader and clears pendingItem so it is no
            // longer saved. If no loader is set, nothing is cleared.
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                
            });
            return waitDialog;
        default:
            return super.onCreateDialog(id);
        }
    }
    
    /**
     * The group id encodes the action and the item id is the track index, both set in
     * onCreateItemContextMenu. The groups are: 1 to 3 ringtone types, 4 share, 6 info, 11 download and
     * play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete.
     */
    @Override
    @SuppressWarnings("deprecation") 
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateItemContextMenu, and the group id
        // selects the action.
        final int itemId = item.getItemId();
        // -1 is not a track index, so such items go to the superclass.
        if (itemId == -1) {
            // never handle non-specific options
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 go straight to the storage permission step when system settings
                // are writable. Otherwise they go to the settings screen first, and the flow
                // resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, itemId);
                    } else {
                        requestSettingsPermissionFor(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, itemId);
                    } else {
                        requestSettingsPermissionFor(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, itemId);
                    } else {
                        requestSettingsPermissionFor(3, itemId);
                    }
                }
                break;
            case 4:
                // The share text comes from buildNowPlayingText. An empty result would be replaced
                // by one built from the app name.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String subject = buildNowPlayingText(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only stores the item and shows the wait dialog. onPrepareDialog starts the actual
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Only remote, non-live items are handled. A play PendingIntent with a fresh request
            // code goes with the download, either to the bound cache service or in a DOWNLOAD
            // intent with AUTOPLAY true when the service is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            String streamUrl = audioItem.uri;
                            if (!audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(streamUrl, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", streamUrl);
                                        cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast20741");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Plain download without autoplay, through the bound service or a DOWNLOAD intent.
            // Live streams and local items are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String streamUrl = audioItem.uri;
                        if (audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", streamUrl);
                                    cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    audioCacheService.download(streamUrl, false);
                                }
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service, because no intent path exists for it
                // here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes the cached file for the item, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Stream (14) and play (15) both start the track through playTrack.
            case 14:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast20741");
                break;
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast20741");
                break;
            case 16:
                // Pause and stop act only if the item is the current track of the playlist the
                // service is playing. Otherwise the selection is consumed without effect.
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track of the playing playlist, the service seeks to 0 and the saved
            // progress is cleared. For any other track, only the saved progress is reset, which
            // needs a bound cache. Either way the list is redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = false;
                    playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Every listed group returns true, even when its checks stopped the action.
            return true;
        }
    }

    /**
     * The share item is either pinned as an icon action or removed. The refresh item is kept only
     * when needRefreshAction is set, and a progress request deferred by showRefreshAction is
     * applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (showShareAction) {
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
        
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // showRefreshAction could not expand the item before the menu existed, so it set this
            // flag, and the progress starts now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    /**
     * The banner is loaded again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load the ad
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Stops a running info lookup and drops the service reference. The service binding itself was
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Items that are unknown, or shuffle and repeat items with no playlist, set handled to false
     * and go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.preferences) {
            Intent prefsIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefsIntent);
        } else if (itemId == R.id.goto_current_track) {
            // The current track opens only when the service is playing this playlist and an index
            // is set. The playlist is published through setLoadedPlaylist before the episode
            // screen starts, and otherwise a toast explains there is no current track.
            boolean opened = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrack != -1) {
                    Intent intent = new Intent(this, Podcast20741_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast20741_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    opened = true;
                }
            }
            if (!opened) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items change only the local playlist. The service's mode is left as is.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = mode;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = mode;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            // refreshing the playlist
            savePlayerState();
            // The list position is saved first, then the manager is asked to expand the playlist
            // again.
            refreshPlaylist();
            // Send analytics
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast20741");
        } else if (itemId == R.id.share) {
            // When the service has a current track, the text is its now-playing text, unless that
            // is empty or equals no_track, followed by the item uri. Otherwise it is built from
            // the playlist's current item. An empty result falls back to the app name.
            String nowPlaying = null;
            if (audioService != null && audioService.hasCurrentTrack()) {
                // First the track title
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                } else {
                    nowPlaying = "";
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                if (playlist != null) {
                    int track = playlist.getCurrentIndex();
                    if (track != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    } else {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = "";
                }
            }
            // Empty text is replaced by listening_to with the app name, so the share intent always
            // has content.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleRes));
            }
            // Show Android "Share" intent
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
        } else {
            handled = false;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    /**
     * Saves the scroll position and playback state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        savePlayerState();
        
        // Cleared so the flag reflects only a retention that happens after this pause.
        configRetained = false;
    }
    
    /**
     * Runs on every showDialog. For the info dialog it fills five sections from the fields,
     * showing or hiding each section's heading, separator and text together. For the wait dialog
     * it starts the matching loader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    tv.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                tv = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                tv = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                tv = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                tv = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(infoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // infoScrollY restores the offset saved before a rotation.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Three loaders: live streams use StreamInfoTask, assets use AssetInfoTask on an asset
            // file descriptor, and everything else uses RemoteInfoTask. Each reports to
            // showTrackInfo through the listener.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the lookup and shows empty
                    // info at once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo status) {
                                showTrackInfo(item, status);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        loadTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        StreamInfo status = StreamInfo.empty();
                        showTrackInfo(item, status);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo status) {
                            showTrackInfo(item, status);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        loadTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Example: folder "Podcast20741" and uri "ep1.mp3" give
                            // "Podcast20741/ep1.mp3". A null or empty folder uses the uri alone.
                            String folder = playlist != null ? playlist.folder : "Podcast20741";
                            // asset files live in the playlist's folder, if it has one
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, for example when it is stored compressed. The catch then
                            // clears the loader and shows empty info.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        loadTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch. The wait dialog is removed in a
                // posted runnable, so the removal happens after showDialog returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }
            
    /**
     * The "go to current track" item is visible under the same condition its handler in
     * onOptionsItemSelected checks.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The request code equals the ringtone type from requestStoragePermissionFor. A grant sets
     * that sound for the remembered track. The pending values are cleared in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }
    
    /**
     * For an expandable playlist, the manager's saved status decides what happens: EXPANDED
     * expands again, SAVED reloads with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast20741_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // re-expand the playlist
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // re-load the playlist
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
        
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Records that a configuration change is retaining state. The superclass value is returned
     * unchanged.
     */
    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    
    /**
     * The keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open. Otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and player type 2, and starts and binds the
     * cache service. Each receiver is registered only while its field is null, and onStop
     * unregisters it and nulls the field, so registrations stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // The play mode is read again every time the screen becomes visible.
        streamMode = PodcastPreferences.getPlayMode(this);
        
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Create an intent to start the audio cache service and bind to it
        if (!cacheBound && !cacheStarted) {
            // startService before bindService keeps the cache service running after onStop
            // unbinds, because a started service lives until it is stopped.
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // The cache is already bound, for example after an onStop that did not reach the
            // unbind. It is pointed at the same two index files again.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20741_cache.dat");
        }
        // register to receive cache notifications
        if (cacheReceiver == null) {
            // The cache receiver gets download, status, delete, load, cancel and error broadcasts
            // from the cache service.
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // The audio receiver gets state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter rintoneFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            rintoneFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            rintoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rintoneFilter);
            }
        }
        
        // The playlist receiver gets the manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * stops the sync, releases both services and all receivers, drops the cached views and
     * collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Podcast20741_PlaylistManager.isSavingOrExpanding(this)) {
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
        // The cache is detached from the adapter before the cache service is unbound below.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSource(null);
        }

        // Called before audioCacheService is set to null below, so it receives the bound instance
        // when there is one.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        
        // The views are dropped so they are looked up again after the next start.
        titleView = null;
        progressBar = null;
        
        hideRefreshAction();
    }
            
    /**
     * A title color of -1 is ignored, so the previous toolbar color stays.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
        
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Delegates to the shared static checker, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
            
    /**
     * Negative positions are ignored. The playlist is published to the manager, and the episode
     * screen opens through the interstitial helper. FLAG_ACTIVITY_CLEAR_TOP reuses an episode
     * screen already in the task and clears any screens above it.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast20741_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast20741_PlaylistManager.setLoadedPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }
    
    /**
     * Each entry's group id names the action and its item id is the track index, which
     * onContextItemSelected decodes. Every cache-dependent entry is skipped while the cache
     * service is unbound, and share is appended last when enabled.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreateItemContextMenu(ContextMenu menu, int itemNum) {
        if (playlist != null && playlist.isValidIndex(itemNum)) {
            AudioItem item = playlist.getItem(itemNum);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote, non-live items not yet available in the cache get download and stream
                // entries driven by the cache status. Local, live or cached items take the else
                // branch, driven by the playlist's playback state.
                if (item != null && item.isRemote() && !item.type.isLiveStream() && !audioCacheService.isAvailable(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Example: status NONE offers download. QUEUED, DOWNLOADING, DOWNLOADED or
                        // PLAYING offer neither download entry, and download-and-play is also
                        // hidden while STREAMING.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            boolean notStreaming = audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING;
                            if (notStreaming) {
                                menu.add(11, itemNum, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemNum, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download is running.
                    boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, itemNum, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream is hidden while the item is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, itemNum, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // An item is the current track only if the service holds this playlist and the
                    // index matches.
                    boolean currentTrack = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        currentTrack =  playlist.isCurrentIndex(itemNum);
                    }
                    // Pause needs the current track to be playing. Stop also appears when it is
                    // paused, and rewind when the position is past 0. Other tracks offer rewind
                    // only when the cache holds saved progress above 0.
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, itemNum, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemNum, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemNum, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, itemNum, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean currentTrack = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        currentTrack =  playlist.isCurrentIndex(itemNum);
                    }
                    // The state comes from the playlist, which syncPlaylistWithService keeps in
                    // step with the service when a playlist is loaded.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this is the current track and it is already playing.
                    if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemNum, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        // Pause appears while playing or preparing, and stop in any state except
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemNum, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemNum, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemNum, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService != null && audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(18, itemNum, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items with a file in the cache.
                    if (item != null && audioCacheService != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(19, itemNum, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, itemNum, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Updates the list, seek bar, time label and status text from AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action, errors included, is dropped unless the service is playing this
            // screen's playlist, so another playlist's playback does not update this screen.
            if (!isPlayingThisPlaylist()) {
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
                if (progressBar != null) {
                    // A missing position extra is treated as 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text and are kept in statusText across
                // recreation.
                String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }    
    }
    
    /**
     * Refreshes the list and cache state from AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to a track in this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast20741.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                // Only a load of the shared index or this screen's index starts a new sync and
                // redraws the list. Other files are ignored.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast20741_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors are shown as long toasts when the message is non-empty.
                String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast20741.this, error, Toast.LENGTH_LONG).show();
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
     * LOADED and EXPANDED adopt the manager's playlist, with repeat reset to OFF and shuffle
     * carried over, sync it with the service and redraw. LOADED also saves it back, and EXPANDED
     * also stops the refresh progress. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes. It is true when the service has no
                // playlist or holds this screen's previous one, so only then does the service
                // receive the new list.
                boolean isSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the previous playlist's shuffle mode
                // carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Podcast20741_PlaylistManager.getLoadedPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    
                    updateList();
                    
                    // The loaded list is saved back to the JSON file through the manager.
                    savePlaylist();

                    if (isSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is built again by expansion.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSet = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist serviceList = Podcast20741_PlaylistManager.getLoadedPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    
                    updateList();
                    
                    if (isSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress stops whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the extra holds a name that is
                    // not a PlaylistStatus constant. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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
    
    // Carries the service's current track and state over to a newly loaded playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service holds a different playlist from both the current and the new one, it
        // returns early and the service keeps its list. A service with no playlist still receives
        // the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service's list equals the current playlist, the index lookup is skipped
                // and only the state is copied.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int track = audioPlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list has the same item there.
                    // Otherwise the item is searched by identity, then by uri. Example: the
                    // service is on index 4, but an inserted episode moved that item to 5, so
                    // indexOf returns 5.
                    if (track == -1 || !AudioItem.areSame(newPlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The playback state is copied so the context menu can read it from the playlist.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    
    /**
     * Returns the lower-cased event type plus a suffix: "Podcast" becomes "podcast_event".
     */
    private static String analyticsEventName() {
        String eventName = "Podcast";
        StringBuilder sb = new StringBuilder(eventName.toLowerCase());
        sb.append("_event");
        return sb.toString();
    }
    
    /**
     * Publishes a playlist shell from the expander (name, source, modes, item class, built without
     * addTracks) as the loaded playlist, then asks the manager to expand the four arrays and save
     * the result to the JSON file. The progress indicator stays until an EXPANDED or
     * ERROR_EXPANDING broadcast.
     */
    private void refreshPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.action.EXPAND",
                null, context, Podcast20741_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast20741/podcast_playlist_33";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20741_Episode";
        Podcast20741_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20741_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20741_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20741_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20741_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20741_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    
    /**
     * The first call creates the adapter with the playlist and the cache, which may still be null.
     * Later calls swap the playlist, and swap the cache only if it is bound. Then it restores the
     * scroll position and handles autoplay.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast20741));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        playlistAdapter.setCacheSource(audioCacheService);
                    }
                }
            }
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so playback starts if the service is stopped, or
                    // paused on another playlist. Example: paused on this playlist does nothing,
                    // and already playing does nothing.
                    if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was played, so an autoplay request runs at most
                    // once.
                    autoPlayTrack = -1;
                } else if (playFirstOnConnect) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                        playTrack(0);
                    }
                }
                // Cleared after any update that had both a playlist and a service.
                playFirstOnConnect = false;
            }
        }
    }
    
    /**
     * The playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Example: in onCreate before binding, playlist and service are both null, so the result
        // is SEQUENTIAL.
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
    
    /**
     * getPreferences uses a file private to this activity. A missing value scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }
    
    private void savePlayerState() {
        // save the current list position
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, when no row is fully visible, is
            // stored as 0.
            int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPosition == RecyclerView.NO_POSITION) {
                scrollPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        // The playback state name and current index are stored only when a
                        // playlist exists.
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    
    /**
     * True only when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Before API 23 (M) writing system settings needed no runtime grant, so older devices always
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    
    /**
     * Only PHONE_TYPE_NONE marks a device without telephony. A missing TelephonyManager counts as
     * capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }
        return capable;
    }

    /**
     * True only when external storage is mounted with read and write access, which the ringtone
     * service needs.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * Expands the refresh item if it exists. Otherwise it sets startProgressWhenReady so
     * onCreateOptionsMenu starts the progress once the item is built.
     */
    private void showRefreshAction() {
        boolean progress = true;
        if (refreshItem != null) {
            refreshItem.expandActionView();
            progress = false;
        }
        startProgressWhenReady = progress;
    }
    
    /**
     * Also clears the deferred request, so a menu built later does not start progress.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Publishes the current playlist through the manager's static setter, then asks the manager to
     * save it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20741.PlaylistManager.action.SAVE",
                null, this, Podcast20741_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20741_playlist.json");
        Podcast20741_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Runs off the UI thread over every track. It clears keep flags whose files are gone, confirms
     * or resets DOWNLOADED entries, downloads queued items when allowed, stops stale PLAYING or
     * STREAMING entries, and gives the current track its live status. It returns whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Read once, so onStop clearing the field cannot affect this run.
            final AudioCacheService audioCacheService = Podcast20741.this.audioCacheService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean cacheMounted = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                // Without a service, only the file checks in the second loop run.
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist playing, AudioItem.empty() stands for the current
                    // item. isCurrentItem is only used together with playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? 
                            audioService.getCurrentItem() :
                                AudioItem.empty();
                    int playlistSize = playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so onStop's cancel ends the loop at
                    // the next track.
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(streamUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(streamUrl);
                                // Example: an entry marked keep whose file was deleted, or any
                                // kept entry while storage is unavailable, loses its keep flag and
                                // marks the list changed.
                                if (cacheItem.keep) {
                                    // drop the cached flag if the file is gone
                                    boolean fileExists = cacheMounted && 
                                            (audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        audioCacheService.setKeep(streamUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // make sure the index and file is valid
                                    boolean fileExists = cacheMounted && 
                                            (audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    // A DOWNLOADED entry whose file exists gets keep set, and one
                                    // whose file is missing drops to NONE. changed is set either
                                    // way, so a redraw follows even when the file was fine.
                                    if (fileExists) {
                                        audioCacheService.setKeep(streamUrl, true);
                                    } else {
                                        audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only when auto-download is
                                // allowed and the item is remote and not a live stream.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentItem)) {
                                    // Example: an entry still marked PLAYING after the service
                                    // moved to another track, or to another playlist, becomes
                                    // STOPPED.
                                    audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track the live service state overrides the statuses
                            // set above: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    // A stopped service leaves the current track's status as the
                                    // earlier checks set it.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int playlistSize = playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String streamUrl = item.uri;
                            if (audioCacheService.hasItem(streamUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(streamUrl);
                                if (cacheItem.keep) {
                                    // drop the cached flag if the file is gone
                                    boolean fileExists = cacheMounted && 
                                                    (audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        audioCacheService.setKeep(streamUrl, false);
                                    } else {
                                        // A kept entry whose file exists needs no change, so
                                        // continue skips setting changed.
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // make sure the index and file is valid
                                    boolean fileExists = cacheMounted && 
                                    (audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        audioCacheService.setKeep(streamUrl, true);
                                    } else {
                                        audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    // Entries that are neither kept nor downloaded are left as
                                    // they are.
                                    continue;
                                }
                                // Reached only when the entry was altered above.
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }
            // False when the playlist or cache is missing, or when no entry was altered before the
            // run ended.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for a run that finished uncancelled and changed something.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
}
