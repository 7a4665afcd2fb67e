/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, cancels, unbinds and unregisters them again. The
 * playlist is either built at once from resource arrays in onCreate, or loaded or expanded by
 * Podcast20743_PlaylistManager, whose broadcasts replace the playlist field, sync it into the
 * audio service and redraw the list. Context menu entries carry the row position as their item id
 * and the action as their group id. Permission flows park the requested action in
 * pendingRequestCode and pendingTrackIndex until a result arrives.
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

public class Podcast20743 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for row context menu entries; onContextItemSelected switches on them, while each
     * entry's item id holds the row position. The values only need to differ from one another.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    /**
     * Request codes for the ringtone, notification and alarm flows, passed to requestPermissions
     * and matched again in onRequestPermissionsResult and in checkStoragePermissionAndSave's
     * switch.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen and matched in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_NEED_SETTINGS_PERMISSION = 50; /* must be unique w/in this class */
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * showDialog and removeDialog refer to them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    /**
     * Gates the Download and Download-and-play entries in onCreateItemContextMenu. It is private
     * and static, so its value is shared by every instance of this activity.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    int analyticsId = -1;
    private CacheSource adapterLoadTask;
    /**
     * On connect it takes the cache service from the binder, marks it bound, selects the cache
     * files, reactivates the audio service when it already plays this playlist, hands the cache to
     * the list adapter and runs a CacheStatusTask to reconcile cache entries with files and
     * playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            /* Cast and assign background service's onBind method returns. */
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The same two files are selected again in onStart when the service is still bound,
            // and a LOADED broadcast for either name makes AudioCacheServiceReceiver rerun the
            // status task.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20743_cache.dat");
            // The two service connections can complete in either order, so the audio service or
            // the playlist may still be missing here.
            if ((audioService != null) && (playlist != null)) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isCurrent) {
                    audioService.setActive(true);
                }
            }
            // recyclerView is set in onCreate before onStart binds. The adapter may not exist yet;
            // refreshList then builds it with the cache service directly.
            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.setCacheSource(audioCacheService);
            }
            // Runs the reconciliation now that the cache is reachable; doInBackground changes
            // nothing while the playlist is still null.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Rows stop querying the cache once the adapter's cache source is cleared.
            cacheServiceBound = false;
            adapterLoadTask = null;
            PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerViewAdapter != null) {
                recyclerViewAdapter.setCacheSource(null);
            }
        }
    };
    private Playlist playlist;
    /**
     * On connect it stores the audio service and then either hands our playlist to it or adopts
     * the service's own instance when it holds the same playlist, before starting any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            /* Cast and assign background service's onBind method returns. */
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes ours and is made active.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    /* AudioService doesn't have a playlist yet */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    /* AudioService already has a playlist from this app */
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        /* it is similar to ours */
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // Reconciles cache statuses now that the service's current track can be compared
                // with the rows.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }
                // The launch intent's auto-play track wins over startPlaybackPending; both are
                // cleared so refreshList cannot start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false; /* don't let them both happen */
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // onPrepareOptionsMenu shows goto_current_track only when the service plays this
            // playlist, so the menu is rebuilt once the service is known.
            supportInvalidateOptionsMenu(); /* update dynamic menu */
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStop unbinds only while serviceBound is true.
            serviceBound = false;
        }
    };
    private AudioService audioService;
    private boolean serviceBinding; /* not volatile; only accessed from UI thread */
    private boolean serviceBound; /* not volatile; only accessed from UI thread */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceStarted = false; /* have we called startService for the audio cache service; only accessed from UI thread */
    private boolean cacheServiceBound; /* are we bound to it; only accessed from UI thread */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheStatusTask cacheStatusTask;
    /**
     * Together with pendingTrackIndex, holds the action waiting for a permission or settings
     * result; -1 means none. Every ending path of the dialogs and the result callbacks resets both
     * to -1.
     */
    private int pendingRequestCode = -1; /* not volatile; only accessed from UI thread */
    private int pendingTrackIndex = -1; /* not volatile; only accessed from UI thread */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; onSaveInstanceState saves it, and a restored
     * DIALOG_PROGRESS starts the fetch again for it.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Value last passed to a StreamInfoTask error. isNewBadHtml returns false for a uri equal to
     * it, so DIALOG_PROGRESS shows empty stream info instead of querying again. Saved under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Replaced in onStart by PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the resource arrays describe an expandable playlist; the list then comes from the
     * playlist manager, is saved in onStop and is reloaded or expanded in onRestart.
     */
    private boolean playlistIsExpandable;
    private boolean startPlaybackPending; /* not volatile; only accessed from UI thread */
    private boolean configChanging; /* not volatile; only accessed from UI thread */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress while refreshMenuItem does not exist yet;
     * onCreateOptionsMenu replays it. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshProgressShown;
    private Toast toast = null;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu.
     */
    private boolean refreshNeeded;
    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Created on the thread that builds the activity, so posted runnables run on the UI thread;
     * showTrackInfo and the asset error path post through it.
     */
    private final Handler mainHandler = new Handler();
    private String statusText;
    private int toolbarColor;
    boolean showingTrackInfo; /* true while dialog is up or needs to be restored */
    private int displayRotation = -1;
    /**
     * Row to start once both playlist and service exist; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Each run shows or hides the current time view and then flips blinkVisible, so successive
     * runs alternate between visible and invisible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Copies the service's position into the seek bar and time text, then reschedules itself 1000
     * ms later only while the service is playing, so it stops on its own after pause or stop. A
     * position of -1 sets progress to -1 and the text to 0:00.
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * With flags 0, PendingIntent.getService returns an existing PendingIntent when the request
     * code and intent match, keeping its old extras, so callers pass a fresh request code to get
     * one with this track's extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, episodeTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an AudioService PLAY intent with the track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix and the title when it is not empty. It also
     * carries a PendingIntent that starts the playlist manager's load of
     * Podcast20743_playlist.json when sent.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle) {
        Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast20743_PlaylistManager.getActionPrefix());
        if ((episodeTitle != null) && (!episodeTitle.isEmpty())) {
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", episodeTitle);
        }
        Intent loadPlaylistServiceIntent = Podcast20743_PlaylistManager.createLoadIntent(context, "Podcast20743_playlist.json");
        // A fresh request code keeps each nested load PendingIntent distinct for the same reason
        // as in buildPlayPendingIntent.
        PendingIntent loadIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistServiceIntent, 0);
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadIntent);

        return serviceIntent;
    }

    /**
     * Builds the share text: just the uri when the title is empty, otherwise the title, then
     * album, artist and date in parentheses where present, then the uri. For title T, artist A, no
     * album or date and uri u, status is "T (A) u" before getString wraps it in listening_to. A
     * null item wraps an empty status.
     */
    private String describeTrack(AudioItem selectedItem) {
        String status = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if ((title == null) || (title.length() == 0)) {
                String uri = selectedItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    status = selectedItem.uri;
                }
            } else {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.date;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                status = title;
                if (hasAlbum || hasArtist || hasYear) {
                    status += " (";
                    if (hasAlbum) {
                        status += album;
                        if (hasArtist) {
                            status += ", " + artist;
                        }
                        if (hasYear) {
                            Date yearAsDate = DateParser.parse(year);
                            // The date is formatted for the user's locale with the date shown and
                            // all fields abbreviated; the other two branches do the same.
                            status += ", " + DateUtils.formatDateTime(this, yearAsDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        status += artist;
                        if (hasYear) {
                            Date yearAsDate = DateParser.parse(year);
                            status += ", " + DateUtils.formatDateTime(this, yearAsDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date yearAsDate = DateParser.parse(year);
                        status += DateUtils.formatDateTime(this, yearAsDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    status += ")";
                }
                if (status.length() > 0) {
                    status += " ";
                }
                status += selectedItem.uri;
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Parks the request, then either acts at once when WRITE_EXTERNAL_STORAGE is granted, or asks
     * for it, first showing a rationale dialog when the system says one is due. A granted request
     * comes back in onRequestPermissionsResult, which uses pendingTrackIndex.
     */
    private void checkStoragePermissionAndSave(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked request code is sent so onRequestPermissionsResult
                                // picks the matching ringtone type.
                                ActivityCompat.requestPermissions(Podcast20743.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the parked request, so a later
                                // result cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // A request code outside the three ringtone codes does nothing, and the pending fields
            // are still cleared below.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_SET_ALARM_SOUND: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON, passing maxAgeInMillisecs as the max-age
     * extra. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.action.LOAD", null,
                this, Podcast20743_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20743_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(serviceIntent);
    }

    /**
     * Called from the info task listeners. It clears the pending task and item first, so a later
     * rotation does not restart the fetch, then posts the UI work: remove the progress dialog,
     * build title and stream text, reset artist, album and year, and show the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {

        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {

                    removeDialog(DIALOG_PROGRESS);

                    String infoStr = "";
                    // Without stream info, only the item title is used and the stream text stays
                    // empty, so onPrepareDialog hides that section.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");

                        // A song title from the stream is appended after two line separators; with
                        // none the item title stands alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + newline + newline + info.getSongTitle()) : item.title;

                        // A nonzero status selects the online string; the listener, peak, max and
                        // bitrate lines follow on separate lines.
                        infoStr += getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        infoStr += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        infoStr += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        infoStr += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        infoStr += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = infoStr;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // Starts the new dialog at the top; onSaveInstanceState captures the live
                    // scroll for a rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
     * the SoundBoardActivity preferences, and shows the message if there is one. One Toast is
     * reused, so quick taps replace its text instead of queuing toasts. The options menu passes
     * null, so no toast appears there.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before the toast is shown.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if ((toastMessage != null) && (toastMessage.length() > 0)) {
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
     * OK and Cancel share one listener that tells them apart by the which argument; the cancel
     * listener covers back or a tap outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {

        final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * True only with a cache service, a non-empty name and an existing file at the service's path
     * for that name.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String newHtml) {

        return (newHtml != null) && (!newHtml.equals(lastBadHtml));
    }

    /**
     * Stores the message so it survives in instance state, and looks up track_title lazily because
     * playTrack and onStop drop the cached view.
     */
    private void showStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Parks the request and explains the need; OK opens the system write-settings screen for this
     * package, and onActivityResult continues with the storage check once writing is allowed.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, REQUEST_CODE_NEED_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /* Adopts the audio service's current track and state for a freshly loaded playlist and hands it to the service */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; when the service has no playlist, the new one
        // is handed over without index or state.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                // At both call sites the field already holds newPlaylist, so this compares the
                // service's list with the new one; when equal, only the state is copied below.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left untouched.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only while the new list's item there is
                    // still the service's current item. Otherwise the item is searched for in the
                    // new list, first as an item and then by uri. With no current item at all, the
                    // index becomes -1.
                    if ((index == -1) || (!AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's current index as it was
                    // built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has any playlist, including the isEqualTo case, so the
                // list rows show the real state.
                newPlaylist.state = audioService.getState();
            }
            // Whenever both are present, the service ends up holding the new list with player type
            // 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Marks the row current, takes the item from the adapter, pushes the playlist to the service
     * and starts a PLAY intent with the track index and any saved seek position. Without an
     * adapter item or a service only the local index changes.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resume point stored by the cache for this uri; a negative value means none, and
                // no SEEK_TO is sent.
                int seekTo = audioCacheService.getProgress(selectedItem.uri);
                if (seekTo >= 0) {
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                }
            }
            startService(serviceIntent);
            // showStatusText looks the view up again after this.
            trackTitleView = null;

            // Binds with the play intent when not yet bound; serviceBinding stops onStart from
            // binding a second time meanwhile.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, and that ringtone type is not used on a device without
     * telephony. Only then it starts SetRingtoneService with the item, the playlist folder and the
     * type. Each failed check shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {

        int messageId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                messageId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                messageId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                messageId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(messageId);
    }

    /**
     * Returns podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist skeleton with this name, shuffle mode, repeat off and the episode
     * item class, publishes it as the manager's current playlist and asks the manager to fill it
     * from the resource arrays and save it. Completion arrives as PLAYLIST_EXPANDED; the refresh
     * item shows progress until then.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast20743_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast20743/podcast_playlist_43";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20743_Episode";

        Playlist newPlaylist = expander.build();
        Podcast20743_PlaylistManager.setCurrentPlaylist(newPlaylist);

        serviceIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20743_track_files);
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20743_track_titles);
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20743_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20743_track_types);
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20743_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist and cache,
     * restores the saved scroll position and then handles pending auto-play. Without a service any
     * pending track stays for serviceConnection to start.
     */
    private void refreshList() {

        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast20743));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if ((null != playlist) && (null != audioService)) {

            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // it does not interrupt this list's own playback. The index is cleared either way.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playlistIsCurrent))) {
                    /* Start playing the pending track */
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (startPlaybackPending) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!playlistIsCurrent))) {
                    /* Start playing the first track */
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Prefers the playlist's mode, then the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls the list to the saved position
     */
    private void restoreListPosition() {

        // Reads the row saved by saveListPosition from this activity's own preferences, defaulting
        // to 0, the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {

            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with the player state and current index when a playlist
     * exists.
     */
    private void saveListPosition() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list; it is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {

        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {

        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Assumes telephony unless the manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {

        boolean result = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((telManager != null) && (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED passes; storage mounted read-only reports a different state and fails.
     */
    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the menu item present the action view expands now and the flag is cleared; otherwise
     * the flag stays true so onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {

        refreshProgressShown = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshProgressShown = false;
        }
    }

    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void hideRefreshProgress() {

        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshProgressShown = false;
    }

    /**
     * The playlist is handed to the manager through its static holder before the SAVE intent
     * starts, so the manager saves this instance.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.action.SAVE", null,
                this, Podcast20743_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20743_playlist.json");
        Podcast20743_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Looks up time_current lazily and keeps it for later updates.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int position) {

        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast20743_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast20743_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.showInterstitial(this, launcher);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {

                if ((item != null) && (item.isRemote()) && (!item.isLocal()) && (!audioCacheService.isAvailable(item.uri))) {

                    if (downloadsEnabled) {

                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Downloadable unless queued, downloading, downloaded or playing;
                        // Download-and-play is also hidden while streaming.
                        boolean isDownloadable = (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
                        if (isDownloadable) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (streamStatus != CacheItem.CacheStatus.STREAMING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADED) && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isPlaying here means this row is the service's current track of this
                    // playlist; actual playback is checked separately.
                    boolean isPlaying = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track playing or paused, and rewind within it needs a
                    // position above 0; otherwise rewind is offered from the cached resume point.
                    boolean canReset = (isPlaying && (audioService.isPlaying() || audioService.isPaused()));
                    if (canReset) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        boolean hasRewind = (audioService != null) && (audioService.getPosition() > 0);
                        if (hasRewind) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(item.uri);
                        boolean hasRewind = (progress > 0);
                        if (hasRewind) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isPlaying = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this row is current and the playlist state is
                    // Playing; syncServicePlaylist copies that state from the service.
                    if (!isPlaying || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {

                        // Pause appears while Playing or Preparing, and stop in any state but
                        // Stopped.
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        boolean hasRewind = (audioService != null) && (audioService.getPosition() > 0);
                        if (hasRewind) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(item.uri);
                        boolean hasRewind = (progress > 0);
                        if (hasRewind) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache holds this item.
                    if ((item != null) && (audioCacheService.isAvailable(item.uri))) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20743_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings request is handled here. If writing is allowed after the user returns,
        // the parked request goes on to the storage check; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_NEED_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermissionAndSave(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20743");
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (itemId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    /* Playlist is playing, do it in the service */
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    /* We don't have this playlist loaded -- just tell the playlist */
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
            } else if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    /* Playlist is playing, do it in the service */
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    /* We don't have this playlist loaded -- just tell the playlist */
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
            } else if (itemId == R.id.indicator_shuffle) {
                /* Toggle the shuffle mode */
                String toast;
                // Flips between SEQUENTIAL and SHUFFLE; the new mode is stored on the playlist
                // only, and without a playlist only the toast shows.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
            } else if (itemId == R.id.indicator_repeat) {
                /* Toggle the repeat mode */
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = true;
        // The menu item id carries the playlist position set in onCreateItemContextMenu. The group id
        // selects the action.
        int position = item.getItemId();
        // An item id of -1 is not treated as a row and goes to the superclass.
        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareEnabled) {

                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String message = describeTrack(selectedItem);
                                // Falls back to the app name inside the same listening_to text
                                // when the description is empty.
                                if (message.length() == 0) {
                                    message = AppUtils.getAppName(this, analyticsId);
                                    message = getString(R.string.listening_to, message);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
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
                case CONTEXT_MENU_GROUP_SET_RINGTONE: {
                    // Each ringtone flow is gated by its allowed flag, then needs write-settings
                    // access, then storage permission, before setAsRingtone runs.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSave(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSave(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_SET_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSave(REQUEST_CODE_SET_ALARM_SOUND, position);
                        } else {
                            requestSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // onPrepareDialog for DIALOG_PROGRESS starts the fetch for
                            // pendingItem.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        // Only remote items that are not live streams can be downloaded.
                        if ((selectedItem != null) && (selectedItem.isRemote()) && (!selectedItem.type.isLiveStream())) {

                            // A fresh request code keeps this download's play PendingIntent
                            // distinct from earlier ones.
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent = buildPlayPendingIntent(this, playlist, position, selectedItem.title, requestCode);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent carries the uri, the autoplay flag and the
                                    // play PendingIntent.
                                    audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast20743");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && (selectedItem.isRemote()) && (!selectedItem.type.isLiveStream())) {

                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_STREAM: {
                    // Play and stream both go through playTrack; only the menu label differs.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20743");
                    break;
                }
                case CONTEXT_MENU_GROUP_PAUSE: {
                    // Pause and stop act only when the row is the service's current track of this
                    // playlist, so a menu opened before playback changed does nothing.
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_STOP: {
                    if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_REWIND: {
                    // The current track is rewound in the service and its cached resume point
                    // reset; any other row only has its resume point reset, so the next playTrack
                    // sends no positive SEEK_TO for it.
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;

                        boolean isPlaying = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)));
                        if (isPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Without a bound cache the DELETE intent is sent to the service; the
                            // later DELETED broadcast shows a toast when the uri is in this
                            // playlist.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores dialog and menu state, reads auto-play from the launch
        // intent, then picks the playlist source before loading the banner ad.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20743_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* Restore instance state if we have it */
        boolean statePendingOrLive = false;
        // Restores the track info dialog fields; a saved pendingItem means a fetch was in
        // progress.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                statePendingOrLive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {

            // Auto-play is read only on a fresh start, so a rotation does not start the track
            // again.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // While the manager is busy no new load starts; expandability is worked out on a fresh
        // start, and progress shows only while it is expanding.
        if (Podcast20743_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this, R.array.Podcast20743_track_types, R.array.Podcast20743_track_files);
                playlistIsExpandable = refreshNeeded;
            }
            if (Podcast20743_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }

        } else {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast20743_track_types, R.array.Podcast20743_track_files);
            if (playlistIsExpandable) {
                refreshNeeded = true;
                // The max age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, on a normal start,
                // and 0 while a dialog or fetch is being restored.
                loadPlaylist(((!showingTrackInfo) && (!statePendingOrLive)) ? 1000L * 60 * 60 * 24 : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast20743/podcast_playlist_43";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Podcast20743_track_files,
                        R.array.Podcast20743_track_titles,
                        R.array.Podcast20743_track_descriptions,
                        R.array.Podcast20743_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20743_Episode";

                playlist = trackExpander.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the content ad layout.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.share: {
                String message = "";
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    // The text is used only when it is not empty and not the no_track placeholder.
                    // For text X and uri u the message becomes listening_to(X) followed by a space
                    // and u.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    message = describeTrack(selectedItem);
                }
                if (message.length() == 0) {
                    message = AppUtils.getAppName(this, analyticsId);
                    message = getString(R.string.listening_to, message);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so refreshList can restore it after
                // PLAYLIST_EXPANDED.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20743");
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // Without a playlist the shuffle and repeat items go to the superclass.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.goto_current_track: {
                // Uses the same test as the item's visibility in onPrepareOptionsMenu; failing it
                // shows a toast.
                boolean gotIt = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if ((playlistIsCurrent) && (trackIndex != -1)) {
                        gotIt = true;
                    }
                    if (gotIt) {
                        intent = new Intent(this, Podcast20743_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast20743_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!gotIt) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void onPause() {
        // Saves the scroll position each time the activity leaves the foreground.
        super.onPause();

        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        {
                            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                            if (titleTextView != null) {
                                // A missing or empty title shows the track_has_no_title string.
                                titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                            }
                        }
                        View line;
                        View heading;
                        TextView textView;
                        {
                            heading = trackInfoView.findViewById(R.id.artist_heading);
                            line = trackInfoView.findViewById(R.id.artist_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoArtist);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            heading = trackInfoView.findViewById(R.id.album_heading);
                            line = trackInfoView.findViewById(R.id.album_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoAlbum);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            heading = trackInfoView.findViewById(R.id.year_heading);
                            line = trackInfoView.findViewById(R.id.year_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoYear);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                            line = trackInfoView.findViewById(R.id.shoutcast_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoShoutcast);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }
                        {
                            heading = trackInfoView.findViewById(R.id.description_heading);
                            line = trackInfoView.findViewById(R.id.description_line);
                            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoDescription);
                                    textView.setVisibility(View.VISIBLE);
                                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        // Posting delays the scroll until after layout, when the
                                        // description's height is known.
                                        scrollView.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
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
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Live streams are queried with StreamInfoTask unless this uri failed last time;
                // assets are read through AssetInfoTask from a file descriptor; other items use
                // RemoteInfoTask. Each listener ends in showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(final StreamInfo info) {
                                    // Real info clears the remembered failure.
                                    if ((info != null) && (info != StreamInfo.empty())) {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(item, info);
                                }

                                // The empty info follows through onStreamInfo.
                                @Override
                                public void onError(final String html, final int code) {
                                    // isNewBadHtml skips the next query for a uri equal to this
                                    // value.
                                    lastBadHtml = html;
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String fileName = item.uri;
                                // The asset path is the folder, or Podcast20743 without a
                                // playlist, followed by a slash and the item name; an empty folder
                                // leaves the plain name.
                                String tag = playlist != null ? playlist.folder : "Podcast20743";
                                if ((tag != null) && (!"".equals(tag))) {
                                    fileName = tag + "/" + fileName;
                                }

                                // openFd throws for a missing asset and for an asset stored
                                // compressed.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the pending state is dropped and the info dialog is
                                // shown with only the title; showingTrackInfo is false, so
                                // onPrepareDialog skips its field updates for this showing.
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showingTrackInfo = false;
                                            trackInfoTitle = item.title;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed in a posted task, which
                    // runs after this prepare call returns.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enable = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if ((playlistIsCurrent) && (trackIndex != -1)) {
                    enable = true;
                }
            }
            menuItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast20743_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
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
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int iconColor, int swatchColor) {
        if (iconColor != -1) {
            toolbarColor = iconColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {

            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The live scroll offset is read only while the dialog is showing; otherwise the
                // last stored value is saved.
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // serviceBinding stays true until onStop clears it along with serviceBound, so a second
        // onStart does not bind twice.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, Podcast20743.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            // A started service keeps running after onStop unbinds it, unlike one only bound with
            // BIND_AUTO_CREATE.
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20743_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so an onStart after onStop registers it afresh.
        if (audioCacheServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        /* Save the expanded playlist when stopping */
        if (playlistIsExpandable && (!Podcast20743_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops the cache before it is unbound, so rows stop querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        // The cache save is requested while the reference is still set; it is cleared just below.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Clearing cacheServiceStarted makes the next onStart start and bind the cache again.
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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
        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache entries with the files on disk and with playback on a background thread,
     * then redraws the list on the UI thread when anything changed.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
            super();
        }

        /**
         * Runs on a background thread and reads playlist and audioService directly, and
         * audioCacheService once at the start. The isCancelled checks let onStop's cancel(true)
         * end the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            final AudioCacheService audioCacheService = Podcast20743.this.audioCacheService;

            if ((playlist == null) || (audioCacheService == null)) {

                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            } else {
                // Storage availability and the auto-download setting are read once per run.
                boolean keepCache = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // When the service plays another playlist, an empty item is used, so no row
                    // counts as current.
                    boolean text = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem item = text ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String audioFileName = trackItem.uri;
                            boolean isCurrentTrack = trackItem.isSameAs(item);
                            boolean isInCache = audioCacheService.hasItem(audioFileName);
                            if (isInCache) {
                                CacheItem cacheItem = audioCacheService.getItem(audioFileName);
                                // A kept entry loses its keep flag when storage is unavailable or
                                // its file is gone.
                                if (cacheItem.keep) {
                                    boolean fileAvailable = keepCache && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (!fileAvailable) {
                                        audioCacheService.setKeep(audioFileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileAvailable = keepCache && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (fileAvailable) {
                                        audioCacheService.setKeep(audioFileName, true);
                                    } else {
                                        audioCacheService.setStatus(audioFileName, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus autoUpdateWatchedPlaylist = cacheItem.status;
                                // Queued remote, non-live items start downloading when
                                // auto-download is allowed.
                                if (autoDownload && (autoUpdateWatchedPlaylist == CacheItem.CacheStatus.QUEUED)) {
                                    if ((trackItem.isRemote()) && (!trackItem.type.isLiveStream())) {
                                        audioCacheService.download(trackItem.uri, false);
                                    }
                                } else if (((autoUpdateWatchedPlaylist == CacheItem.CacheStatus.PLAYING) || (autoUpdateWatchedPlaylist == CacheItem.CacheStatus.STREAMING)) && ((!text) || (!isCurrentTrack))) {
                                    autoUpdateWatchedPlaylist = CacheItem.CacheStatus.STOPPED;
                                    audioCacheService.setStatus(audioFileName, autoUpdateWatchedPlaylist);
                                    changed = true;
                                }
                            }

                            /* Update the cache status of the current track */
                            if ((text) && (isCurrentTrack)) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioFileName, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(audioFileName, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioFileName, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the keep and downloaded checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String audioFileName = trackItem.uri;
                            boolean text = audioCacheService.hasItem(audioFileName);
                            if (text) {
                                CacheItem cacheItem = audioCacheService.getItem(audioFileName);
                                if (cacheItem.keep) {
                                    boolean fileAvailable = keepCache && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (!fileAvailable) {
                                        audioCacheService.setKeep(audioFileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileAvailable = keepCache && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (fileAvailable) {
                                        audioCacheService.setKeep(audioFileName, true);
                                    } else {
                                        audioCacheService.setStatus(audioFileName, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Redraws on status changes, warns when a downloaded file of this playlist is deleted, reruns
     * the status task when one of this screen's cache files finishes loading, and toasts non-empty
     * error messages.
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
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if ((deletedUri != null) && (deletedUri.length() > 0) && (playlist != null) && (playlist.indexOfUri(deletedUri) != -1)) {
                    Toast.makeText(Podcast20743.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the two files selected in onStart and cacheServiceConnection trigger a new
                // status run.
                if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast20743_cache.dat")))) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }

                    /* In case we were already bound */
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast20743.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes redraw the
     * list, position changes move the seek bar and time text when a seek bar exists, and errors go
     * to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                /* Ignore broadcasts for other playlists */
                return;
            }
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; registered in onStart and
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
     * LOADED and EXPANDED adopt the manager's current playlist with repeat OFF and the previous
     * shuffle mode, sync it with the service, redraw and rebuild the menu. NOT_LOADED starts an
     * expansion, and an ERROR_EXPANDING status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the previous one; a service with no playlist also gets the new one.
                boolean audioServiceChanged = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before replacement so the shuffle mode carries over from the previous
                // playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast20743_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is handed back to the manager for saving.
                    savePlaylist();
                    if (audioServiceChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable to load, so the list is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceChanged = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast20743_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (audioServiceChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress hides whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app476307.Podcast20743.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

}
