/*
 * Shows a podcast episode list in a RecyclerView and drives playback of it through a bound
 * AudioService, and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded by the Podcast12446_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them, so
 * the two calls must stay paired. Row clicks, context-menu groups and options items turn into
 * intents sent to the services. A managed-dialog pair, a progress dialog followed by an info
 * dialog, fetches and shows track metadata with background tasks.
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
 * PlaylistAdapter is built with this activity as its item-click and context-menu listener, so
 * onItemClick and onCreateItemContextMenu below are called by the adapter for each row.
 */
public class Podcast12446 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Id for the managed track info dialog; showDialog with it runs onCreateDialog once and
     * onPrepareDialog before each show, and the dialog is filled from the info* fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id for the indeterminate progress dialog; preparing it is what starts the metadata fetch for
     * pendingItem, so showing it is the only way a track info lookup begins.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Gates the download entries (groups 11 and 12) in the item context menu; being static, its
     * value is shared by every instance of this activity.
     */
    private static boolean downloadEnabled;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeColor, and it is later
     * passed to AppUtils.getAppName to build the fallback share text.
     */
    int themeIndex = -1;

    /**
     * Ringtone kind of a request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1
     * none. It also serves as the permission request code, which onRequestPermissionsResult maps
     * back to a RingtoneManager type.
     */
    private int permissionGroup = -1;
    /**
     * Playlist position for the waiting ringtone request, or -1; it is cleared together with
     * permissionGroup whenever a request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode, so the STREAM default only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so rapid taps on the repeat control replace its text
     * instead of queuing separate toasts.
     */
    private Toast toast = null;

    private int flagsPrimary = -536870913;
    private int flagsSecondary = -536870913;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack rebinds
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time while the
     * connection is still pending; reset in onStop after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each of these starts false; the ringtone, notification and alarm flags gate context groups 1
     * to 3, canShare adds and handles group 4, and shareActionEnabled decides whether the share
     * item stays in the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean shareActionEnabled = false;

    /**
     * Null until the audio connection delivers the service and again after onDestroy; nearly every
     * caller checks it before use.
     */
    private AudioService audioService;
    /**
     * Runs on each successful bind; it first reconciles the playlist held by the service with this
     * screen's playlist, then consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() is read once here and the
            // result is null-checked below before any playlist work.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            hasPlayerControls();
            // With no playlist yet, only the menu is refreshed; the playlist receivers hand a list
            // to the service later when one is loaded.
            if (playlist != null && audioService != null) {
                final Playlist currentPlaylist = audioService.getPlaylist();
                // A non-empty list in the service that is the same playlist wins: the activity
                // adopts that instance so its current index and state match what is playing, and
                // the adapter is pointed at it.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;

                        // The value 2 is written here and everywhere else this screen gives the
                        // service a playlist, and is also sent as the PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        // isCacheSupported always returns true, so connecting marks the service
                        // active.
                        audioService.setActive(isCacheSupported());
                        isCacheSupported();
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service holds no list or an empty one, so this screen's playlist becomes
                    // the service's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheSupported());
                }
                isCacheSupported();
                // Cache statuses depend on the service's current item, so they are recomputed now
                // that the service is known.
                startCacheStatusTask();
                // An auto-play index from the launch intent is used once; both markers are cleared
                // so a later reconnect does not start playback again. Without one, pendingRefresh
                // starts the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Re-runs onPrepareOptionsMenu so the go-to-current-track item reflects the service
            // that has just connected.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // playTrack sees a service with serviceBound false and rebinds.
            serviceBound = false;
        }
    };

    private AudioCacheService mCacheService;
    /**
     * Binds the download cache; once connected it selects the cache files, hands the service to
     * the adapter so rows can show download state, and re-runs the status task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The same two file names are set again in onStart when the service is already bound,
            // and AudioCacheServiceReceiver reacts to a LOADED broadcast only for these two names.
            mCacheService
                    .setCurrentFile("audio_cache.dat");
            mCacheService
                    .preloadFile("Podcast12446_cache.dat");
            isCacheSupported();
            // If the service is playing this playlist, it is marked active again.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(mCacheService);
            }
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The bound flag and cacheSource are cleared and the adapter loses its cache source,
            // while mCacheService itself is only nulled in onStop.
            cacheBound = false;
            cacheSource = null;
            isCacheSupported();

            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };
    /**
     * cacheBound and cacheBindRequested mirror serviceBound and serviceBindRequested for the cache
     * connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private CacheSource cacheSource;
    /**
     * The cache status task currently running; startCacheStatusTask cancels it before starting
     * another, and onStop cancels and drops it.
     */
    private CacheStatusTask cacheTask;

    /**
     * Obtained in onCreate; all four receivers are registered with it, so they only receive
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;

    /**
     * Reacts to playback broadcasts from the audio service, and only while that service is playing
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts for another playlist are dropped, so playback started from a different
            // screen does not move this list's rows or seek bar.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Any state change redraws all rows, since the adapter derives each row's play
            // indicator from the service.
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {

                final String stateName =
                        intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                final int type =
                        intent.getIntExtra(
                                "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek bar and time label follow the broadcast position; with no seek bar,
                // hasPlayerControls is called instead, and it returns false.
                if (seekBar != null) {
                    final int seekPosition =
                            intent.getIntExtra(
                                    "com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                } else {
                    hasPlayerControls();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                showsNowPlayingText();
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title text, and setStatusText keeps it so
                // it survives recreation.
                String errorMessage =
                        intent.getStringExtra(
                                "com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the two result actions of SetRingtoneService, which
     * setRingtoneFromTrack starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives the playlist manager's results for the load, expand, save and error actions and
     * installs the resulting playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is already on this one, so the service should take the new list too.
                boolean scrollNeeded =
                        (audioService != null && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist)));
                Playlist currentPlaylist;
                // Repeat is reset to OFF on every load, while shuffle is taken from the playlist
                // being replaced, so the user's shuffle choice survives a reload.
                Playlist.RepeatMode repeat = p_repeatDefault();
                Playlist.ShuffleMode shuffle = getPlaybackOrder();

                // The manager exposes the playlist it produced through a static accessor; a null
                // result leaves everything unchanged.
                currentPlaylist =
                        Podcast12446_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // setPlaylist carries the service's current track and playback state over into
                    // the new list before giving it to the service.
                    setPlaylist(playlist);

                    // Rebuilds or rebinds the adapter, which may also start a pending auto-play,
                    // and then writes the loaded list back through the manager.
                    updateRecyclerAdapter();
                    savePlaylist();

                    if (scrollNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // autoPlaysOnLoad returns false; hasPlayerControls and isCacheSupported
                    // likewise return fixed values.
                    autoPlaysOnLoad();
                    hasPlayerControls();
                    isCacheSupported();
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the playlist is rebuilt from the resource
                // arrays by an expand request.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Follows the same path as PLAYLIST_LOADED but does not save from here;
                // refreshPlaylist already asked the manager to save after expanding.
                boolean scrollNeeded =
                        (audioService != null && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist)));
                Playlist currentPlaylist;
                Playlist.RepeatMode repeat = p_repeatDefault();
                Playlist.ShuffleMode shuffle = getPlaybackOrder();

                currentPlaylist =
                        Podcast12446_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setPlaylist(playlist);

                    updateRecyclerAdapter();

                    if (scrollNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheSupported();
                    supportInvalidateOptionsMenu();
                }

                // The refresh spinner is collapsed even when no playlist came back, so it cannot
                // stay expanded.
                collapseRefreshAction();
            } else if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // stops the refresh spinner.
                final String statusText =
                        intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Handles download-cache broadcasts; every broadcast first calls isCacheSupported, which
     * always returns true.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSupported();
            final String action = intent.getAction();

            // A cache status change can affect any row, so the whole list is redrawn.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String fromUri =
                        intent.getStringExtra(
                                "com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                // Warns about a deleted download only when the deleted URI belongs to this
                // playlist, so deletions made for other screens stay silent.
                String path =
                        intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (path != null && path.length() > 0 && playlist != null
                        && playlist.indexOfUri(path) != -1) {
                    Toast
                            .makeText(
                                    Podcast12446.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                // Only the two cache files this screen selected in the cache connection trigger a
                // status recheck and redraw.
                final String filename =
                        intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename
                        .equals("Podcast12446_cache.dat"))) {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                // Non-empty error messages from the cache service are shown as a long toast.
                String message =
                        intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast12446.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The list every part of this screen works on; null until it is built in onCreate or delivered
     * by the playlist manager, and replaced by the service's own instance when the service already
     * holds the same playlist.
     */
    private Playlist playlist;

    /**
     * With flags 0, PendingIntent.getService returns an existing matching PendingIntent unchanged,
     * since extras do not take part in the match, so callers pass a fresh code from
     * RequestCodes.next to get one that carries this item's extras.
     */
    static PendingIntent getPlayPendingIntent(Context context,
                                              Playlist playlist, int itemIndex, String title,
                                              int requestCode) {

        Intent intent =
                buildPlayIntent(context, playlist, itemIndex, title);

        PendingIntent result =
                PendingIntent.getService(context,
                        requestCode, intent, 0);

        return result;
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id when there is a playlist, the manager's preference prefix, an optional title,
     * and a nested PendingIntent that starts the manager's load of the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist, int itemIndex, String title) {
        Intent intent =
                new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context,
                        AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID",
                    playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12446_PlaylistManager.getPreferencePrefix());
        // An empty or null title adds no TITLE extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }

        Intent loadIntent =
                Podcast12446_PlaylistManager
                        .newLoadIntent(context, "Podcast12446_playlist.json");
        // A new request code per call gives each play intent its own load PendingIntent instead of
        // reusing one from an earlier call.
        PendingIntent loadPendingIntent =
                PendingIntent.getService(context,
                        RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

        return intent;
    }

    /**
     * Builds share text for one item: the title with any album, artist and formatted date in
     * parentheses, then a space and the item's uri, all wrapped by R.string.listening_to. For
     * example, title "Ep 1", album "Show", no artist and no date gives "Ep 1 (Show) " followed by
     * the uri.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                final boolean hasAlbum =
                        album != null && album.length() > 0;
                final boolean hasArtist =
                        artist != null && artist.length() > 0;
                final boolean hasDate =
                        date != null && date.length() > 0;
                // The parentheses are added only when at least one of album, artist and date is
                // non-empty; otherwise the bare title is used.
                if (hasAlbum || hasArtist || hasDate) {
                    String details = itemTitle + " (";
                    // Album comes first, then artist and date after commas; without an album the
                    // artist leads, and with neither the date stands alone inside the parentheses.
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date only, with no time of day.
                            Date pubDate = DateParser.parse(date);
                            details +=
                                    ", "
                                            + DateUtils
                                            .formatDateTime(
                                                    this,
                                                    pubDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasDate) {
                            Date pubDate = DateParser.parse(date);
                            details +=
                                    ", "
                                            + DateUtils
                                            .formatDateTime(
                                                    this,
                                                    pubDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasDate) {
                            Date pubDate = DateParser.parse(date);
                            details +=
                                    DateUtils
                                            .formatDateTime(
                                                    this,
                                                    pubDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE
                                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    itemTitle = details + ")";
                }
                // The title is non-empty here, so a space always separates it from the uri.
                info = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
            } else {
                // A title-less item is described by its uri alone; a null item or an empty uri
                // leaves info empty and gives the bare listening_to text.
                final String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    info = item.uri;
                }
            }
        }
        String result =
                getString(R.string.listening_to, info);
        return result;
    }

    /**
     * When true and no auto-play index is pending, the first track starts once the service
     * connects or the adapter is updated; it is cleared after use.
     */
    private boolean pendingRefresh;

    /**
     * Second step of the ringtone flow after write-settings access: with storage permission
     * granted the ringtone is set at once, otherwise the permission is requested with the ringtone
     * kind (1 to 3) as request code, after a rationale dialog when the platform asks for one.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        permissionGroup = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permission =
                android.support.v4.content.ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Maps the kind to a RingtoneManager type; any other kind does nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromTrack(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request finished synchronously, so nothing stays pending for
            // onRequestPermissionsResult.
            permissionGroup = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionGroup was set to ringtoneType on entry, so the
                                    // request code matches cases 1 to 3 of
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(
                                            Podcast12446.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionGroup);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining or dismissing clears the pending request, so a
                                    // later permission result cannot act on a stale track index.
                                    permissionGroup = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    permissionGroup = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionGroup = -1;
                            pendingTrackIndex = -1;
                        }

                    });
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the given maximum age in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 0
     * or 86400000, which is 24 × 60 × 60 × 1000, one day.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent loadIntent =
                new Intent(
                        "com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.LOAD",
                        null, this,
                        Podcast12446_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast12446_playlist.json");
        loadIntent
                .putExtra(
                        "com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        startService(loadIntent);
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only and shared states return false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label and throws for any other type; setRingtoneFromTrack
     * only passes the three types handled here.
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
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return getString(resId);
    }

    // Fills the track info dialog fields from the item and any stream metadata.
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // For stream metadata the title becomes the item title, a blank line and the song title
        // when one is known, and the extra section lists status, listeners, peak, maximum and
        // bitrate on separate lines. The test against StreamInfo.empty() compares references.
        String shoutcastInfo;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");

            infoTitle =
                    (streamInfo.getSongTitle().length() > 0) ? item.title + nl
                            + nl + streamInfo.getSongTitle()
                            : item.title;

            // A non-zero status counts as online and zero as offline.
            int streamStatus =
                    streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
            String statusText = getString(streamStatus);
            String listenerString =
                    getString(
                            R.string.metadata_current_listeners,
                            streamInfo.currentListeners,
                            streamInfo.uniqueListeners);
            String peakListenersString =
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String maxListenersString =
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitrateString =
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);

            shoutcastInfo =
                    statusText + nl + listenerString + nl
                            + peakListenersString + nl
                            + maxListenersString + nl + bitrateString;
        } else {
            infoTitle = item.title;
            shoutcastInfo = "";
        }
        infoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections for a freshly fetched item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * True only for a non-null url that differs from lastFailedUrl; onPrepareDialog uses it to
     * skip the metadata lookup for a live stream whose url matches.
     */
    private boolean isDifferentFromLastFailed(String url) {
        boolean result =
                (url != null && !url
                        .equals(lastFailedUrl));
        return result;
    }

    /**
     * False for a missing service or empty file name; otherwise true when a file exists at the
     * path the cache service gives for the name. CacheStatusTask calls this on its background
     * thread.
     */
    private boolean isCachedFileAvailable(AudioCacheService mCacheService, String fileName) {
        return mCacheService != null && fileName != null && fileName.length() > 0
                && new File(mCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    private static boolean hasPlayerControls() {
        return false;
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Returns a fixed true, so each setActive(isCacheSupported()) call passes true.
     */
    private static boolean isCacheSupported() {
        return true;
    }

    private static boolean autoPlaysOnLoad() {
        return false;
    }

    // Hands the playlist to the audio service, keeping the current track if it is playing.
    private void setPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is kept when it is set and the new list has the same
                    // item there; otherwise the item is searched by identity, then by uri, and -1
                    // results when the service has no current item.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the new list, and the context menu
                // reads it from there.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, stores the mode name under
     * REPEAT_MODE in a private preferences file, and shows the message unless it is null or empty;
     * the options menu passes null, so it changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        setModePrivate(mode, message, audioService, playlist);

        SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev430593.app476307.SoundBoardActivity",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null
                    && message.length() > 0) {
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
     * Static and null-tolerant: either target may be missing, and only the present ones are
     * updated.
     */
    private static void setModePrivate(Playlist.RepeatMode mode, String message,
                                       AudioService audioService, Playlist playlist) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a cancel
     * through back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionRationale(
            final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(
                        this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, onClickListener)
                        .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True while the info dialog is open; saved with the instance state so onCreate can skip the
     * one-day load age, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingInfo;

    /**
     * A live stream whose url equals this value gets an empty info dialog without a new lookup; it
     * is saved and restored with the instance state.
     */
    volatile String lastFailedUrl;

    /**
     * Listener target of the info tasks: it drops the finished task and pending item, then posts
     * to the handler, which was created with the activity on its looper, to swap the progress
     * dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so it is not shown again
                    // when the activity is recreated.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // A new description starts scrolled to the top; onPrepareDialog applies
                    // infoScrollY after layout.
                    infoScrollY = 0;
                    showingInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastFailed(item.uri);
                }
            });
        }
    }

    /**
     * The running metadata task, cancelled by the progress dialog's cancel handler and in
     * onDestroy.
     */
    TrackInfoTask loadTask;
    /**
     * Item whose metadata is being fetched; it is saved as a parcelable so a recreated activity
     * can show the progress dialog and fetch again.
     */
    AudioItem pendingItem;

    /**
     * Keeps the text for instance state and writes it to the title view, looking the view up again
     * when it was cleared, as playTrack and onStop do.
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

    private String statusText;

    /**
     * First step of the ringtone flow when settings are not writable: a rationale dialog whose OK
     * opens the write-settings screen for this app's package URI. onActivityResult then resumes
     * with the saved kind and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionGroup = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev430593.app476307"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionGroup = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionGroup = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionGroup = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * Makes trackIndex current and asks the service to play it. The item is read from the adapter,
     * so the adapter must hold this same playlist, and nothing is sent when the item or the
     * service is missing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                adapter != null ? (AudioItem) adapter.getItem(trackIndex)
                        : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                    trackIndex);
            if (mCacheService != null) {
                int progress =
                        mCacheService.getProgress(item.uri);
                // A saved cache progress of 0 or more is sent as SEEK_TO so playback resumes where
                // it stopped; a negative value sends no seek.
                if (progress >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO",
                            progress);
                }
            }
            this.startService(playIntent);
            // Cleared so the next setStatusText looks the title view up again.
            titleView = null;

            // Reached when the connection dropped while audioService is still set; binding with
            // the play intent restores the connection.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for the ringtone type only, that the device has telephony; each
     * failure shows a long toast. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromTrack(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String errorMessage =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type));
                        Toast toast =
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    } else if (!hasTelephony()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        final String errorMessage =
                                getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast =
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent intent =
                            new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    final String errorMessage =
                            getString(R.string.error_could_not_get_selected_item);
                    Toast toast =
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final String errorMessage =
                        getString(R.string.error_no_playlist);
                Toast toast =
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String errorMessage =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type));
            Toast toast =
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Inflated once in onCreateDialog and kept, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View infoDialogView;
    /**
     * These fields are the info dialog's content: filled by fillTrackInfo or restored in onCreate,
     * read by onPrepareDialog, and saved in onSaveInstanceState.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Managed dialogs are created once per id and then reused until removeDialog, which is why the
     * progress dialog is removed rather than dismissed once a fetch ends.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                infoDialogView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingInfo, so a later save does not
                                // record the dialog as open.
                                showingInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingInfo = false;
                            }
                        }).create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch and removes the dialog, so
                                // the next request builds a fresh dialog and prepares it for its
                                // own item; with no task running, the cancel does nothing extra.
                                if (loadTask != null) {
                                    loadTask.cancel(true);
                                    loadTask = null;

                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }

                        });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every show: the info dialog is filled from the info* fields, and the
        // progress dialog starts the metadata fetch.
        if (id == DIALOG_TRACK_INFO) {
            if (showingInfo && infoDialogView != null) {
                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and all hidden otherwise; the album, year, stream and description
                // sections below repeat this pattern.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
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

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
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

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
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

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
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

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling earlier would not reach infoScrollY.
                        final ScrollView scrollView =
                                (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch is chosen by item type: a live stream uses StreamInfoTask unless its url
            // matches lastFailedUrl, an asset uses AssetInfoTask on an opened file descriptor, and
            // anything else uses RemoteInfoTask. Each listener ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastFailed(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        loadTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    // A stream whose url matches lastFailedUrl is shown at once with empty stream
                    // info.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    loadTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // The asset path is the playlist folder plus the uri, with "Podcast12446"
                        // when there is no playlist; for example "Podcast12446" and "ep1.mp3" give
                        // "Podcast12446/ep1.mp3", and an empty folder leaves the uri alone.
                        String folder = playlist != null ? playlist.folder : "Podcast12446";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                loadTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            // With no pending item, for example after a cancel, the progress dialog is removed
            // through the handler, so the removal runs after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared parentChecker for this
        // activity with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12446_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String result = "Podcast";
        return result;
    }

    /**
     * After the write-settings screen, a granted permission continues a pending ringtone request
     * into the storage-permission step; otherwise the request is dropped. The result code is not
     * consulted, only the current permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                final boolean canWriteSettings =
                        canWriteSettings();
                if (!canWriteSettings) {
                    permissionGroup = -1;
                    pendingTrackIndex = -1;
                } else {
                    if (permissionGroup != -1
                            && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(permissionGroup,
                                pendingTrackIndex);
                    }
                }

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls by view id; play, pause and stop go to the service when it is
     * bound, and previous and next fall back to moving this playlist's selection when the service
     * is playing something else.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service gets this playlist before playing, and the current index (0
                        // without a playlist) chooses the track.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent
                                .putExtra(
                                        "com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                                        playlist != null ? playlist
                                                .getCurrentIndex() : 0);
                        playIntent.putExtra(
                                "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
                                2);
                        startService(playIntent);

                        getEventCategory();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast12446");
                    }
                }
                break;

                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null,
                                        this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }

                }
                break;

                case R.id.prev: {
                    // While the service plays this list the service moves the track; otherwise
                    // only the list's current index changes and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent backIntent =
                                new Intent(audioService.getPreviousAction(), null,
                                        this,
                                        audioService.getClass());
                        startService(backIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent skipIntent =
                                new Intent(audioService.getNextAction(), null,
                                        this,
                                        audioService.getClass());
                        startService(skipIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE, with any mode other than SEQUENTIAL
                    // becoming SEQUENTIAL; only the playlist is updated, not the service.
                    Playlist.ShuffleMode mode = getPlaybackOrder();
                    String message =
                            null;
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        message =
                                getString(
                                        R.string.audio_shuffle_is_on);
                    } else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        message =
                                getString(
                                        R.string.audio_shuffle_is_off);
                    }
                    if (playlist != null) {
                        playlist.shuffleMode = mode;
                    }
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                break;

                case R.id.indicator_repeat: {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                    // is read as OFF, so the first tap sets ONE_TRACK on the service only.
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(
                                            R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(
                                            R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(
                                            R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;

                default: {

                }
                break;
            }
        }
    }

    /**
     * Each run flips the current-time label: blinkVisible starts false, so the first run hides it
     * and the next one shows it again.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });
    private boolean blinkVisible = false;

    /**
     * Created with the activity on its looper; task callbacks use it to change dialogs on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1; consumed once by
     * onServiceConnected or updateRecyclerAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing; it stops once playback stops or there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is still written to the seek bar, but the label reads
                    // "0:00" instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    boolean playback = audioService.isPlaying();
                    if (playback) {
                        seekBar.postDelayed(progressUpdater,
                                1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }

    };

    private TextView titleView;

    private SeekBar seekBar;

    private TextView timeCurrentView;

    /**
     * The label is found lazily and cached; if the layout has no such view, nothing is shown.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Uses the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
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
     * Repeat mode applied to every loaded or expanded playlist, so a reload always starts with
     * repeat OFF.
     */
    private static Playlist.RepeatMode p_repeatDefault() {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist state name
     * and the current track in this activity's preferences; restoreScrollPosition reads listIndex
     * back. Nothing is written before the layout manager exists.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            final int visibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = visibleIndex != -1 ? visibleIndex : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds a row's menu: the group id names the action handled in onContextItemSelected and the
     * item id carries the row position. Remote items that are not local or cached get download and
     * stream actions; others get play, pause, stop and rewind based on the playlist state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mCacheService != null) {
                boolean playing;
                if (item != null && item.isRemote() && !item.isLocal()
                        && !mCacheService.isAvailable(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // A row can be queued only when its cache status is not QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING; "download and play" is also hidden
                        // while it is STREAMING.
                        boolean canBeQueued =
                                mCacheService != null
                                        && (status = mCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                        && status != CacheItem.CacheStatus.DOWNLOADING
                                        && status != CacheItem.CacheStatus.DOWNLOADED
                                        && status != CacheItem.CacheStatus.PLAYING;
                        if (canBeQueued) {
                            if (mCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(
                                        11,
                                        position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    12,
                                    position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading =
                            (mCacheService != null && mCacheService
                                    .getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (downloading) {
                        menu.add(
                                13,
                                position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the row is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream =
                            mCacheService != null
                                    && (streamStatus = mCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                                    && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                                    && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                                    && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(
                                14,
                                position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    boolean isCurrentPlaylist =
                            (audioService != null && playlist
                                    .isSamePlaylist(audioService.getPlaylist()));
                    // A row counts as playing only when the service holds this playlist and the
                    // row is its current index.
                    playing =
                            (isCurrentPlaylist && playlist
                                    .isCurrentIndex(position));
                    // Pause needs active playback, stop needs playing or paused, and rewind needs
                    // a position above 0; a row that is not playing gets rewind when it has saved
                    // cache progress above 0.
                    if (playing && audioService.isPlaying()) {
                        menu.add(
                                16,
                                position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playing
                            && (audioService.isPlaying() || audioService
                            .isPaused())) {
                        menu.add(
                                17,
                                position, 0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(
                                    18,
                                    position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (mCacheService
                            .getProgress(item.uri) > 0) {
                        menu.add(
                                18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentPlaylist =
                            (audioService != null && playlist
                                    .isSamePlaylist(audioService.getPlaylist()));
                    playing =
                            (isCurrentPlaylist && playlist
                                    .isCurrentIndex(position));
                    // The state was copied from the service by setPlaylist, so it can be stale
                    // when the service has since changed state.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered on every row except the current row while its state is
                    // Playing.
                    if (!playing
                            || state != AudioService.PlaybackState.Playing) {
                        menu.add(
                                15,
                                position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (playing) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(
                                    16,
                                    position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(
                                    17,
                                    position, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(
                                    18,
                                    position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (mCacheService.getProgress(item.uri) > 0) {
                        menu.add(
                                18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service reports the item's file as
                    // available.
                    if (item != null
                            && mCacheService.isAvailable(item.uri)) {
                        menu.add(
                                19,
                                position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Sharing is added for any valid row, with or without a cache service.
            if (canShare) {
                menu.add(
                        4,
                        position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the playlist
     * position; id -1 and unknown groups go to the superclass. Starting a download-and-play, a
     * stream or a play logs one analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        boolean trackPlay = false;
        switch (item.getGroupId()) {
            // Starting a lookup means setting pendingItem and showing the progress dialog, whose
            // onPrepareDialog picks and runs the fetch task.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            case 1: {
                // Ringtone groups 1 to 3 check write-settings access first and the storage
                // permission after it, carrying the kind and position through permissionGroup and
                // pendingTrackIndex.
                if (canSetRingtone) {
                    final boolean canWriteSettings =
                            canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
            }
            break;

            case 2: {
                if (canSetNotification) {
                    final boolean canWriteSettings =
                            canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
            }
            break;

            case 3: {
                if (canSetAlarm) {
                    final boolean canWriteSettings =
                            canWriteSettings();
                    if (canWriteSettings) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
            }
            break;

            case 4: {
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(id);
                        if (audioItem != null) {
                            String info = describeItem(audioItem);
                            // describeItem wraps its text in listening_to, so the app-name
                            // fallback applies only if that result is empty.
                            String subject = info.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeIndex)) : info;

                            intent =
                                    new Intent(
                                            Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(id);
                    // Downloads are only for remote items that are not live streams.
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        int requestId =
                                RequestCodes.next();
                        // The play PendingIntent uses a fresh request code so it carries this
                        // item's index and title; it is run once the download is ready.
                        PendingIntent playPendingIntent =
                                getPlayPendingIntent(
                                        this, playlist,
                                        id, audioItem.title,
                                        requestId);
                        if (playPendingIntent != null) {
                            if (mCacheService != null) {
                                mCacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with autoplay set and the PendingIntent
                                // attached.
                                Intent downloadIntent =
                                        new Intent(
                                                "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev430593.app476307.extra.FROM_URI",
                                                audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev430593.app476307.extra.AUTOPLAY",
                                        true);
                                downloadIntent
                                        .putExtra(
                                                "com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);

                                startService(downloadIntent);
                            }
                            trackPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(id);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (mCacheService != null) {
                            mCacheService.download(audioItem.uri,
                                    false);
                        } else {
                            Intent downloadIntent =
                                    new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            downloadIntent
                                    .putExtra(
                                            "com.mivorio.dev430593.app476307.extra.FROM_URI",
                                            audioItem.uri);
                            downloadIntent
                                    .putExtra(
                                            "com.mivorio.dev430593.app476307.extra.AUTOPLAY",
                                            false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            case 13: {
                if (playlist != null
                        && mCacheService != null) {
                    AudioItem audioItem =
                            playlist.getItem(id);
                    if (audioItem != null) {
                        mCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 14:
            case 15: {
                playTrack(id);
                trackPlay = true;
            }
            break;

            case 16: {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    startService(new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
            }
            break;

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
            }
            break;

            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    // For the playing row the service seeks to 0 and the saved progress is reset;
                    // for another row only the saved progress is reset, so a later play starts
                    // from the beginning.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (mCacheService != null) {
                            mCacheService.setProgress(playlist.getUri(id), 0);
                        }

                        needUpdate = true;
                    } else if (mCacheService != null) {
                        mCacheService.setProgress(playlist.getUri(id), 0);

                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(id);
                    if (audioItem != null) {
                        // The bound service deletes directly; otherwise a DELETE intent carries
                        // the uri.
                        if (mCacheService != null) {
                            mCacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            deleteIntent
                                    .putExtra(
                                            "com.mivorio.dev430593.app476307.extra.FROM_URI",
                                            audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        if (trackPlay) {
            getEventCategory();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast12446");
        }
        return true;
    }

    /**
     * Rebuilds the list from resources: an empty playlist with this screen's name, MANUAL source,
     * current shuffle and repeat OFF is published to the manager, then an EXPAND request sends the
     * resource arrays and file name and asks for a save afterwards. The refresh spinner shows
     * until PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void refreshPlaylist() {
        Intent expandIntent =
                new Intent(
                        "com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Podcast12446_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12446/podcast_playlist_34";
        expander.source =
                Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode =
                getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName =
                "com.mivorio.dev430593.app476307.Podcast12446_Episode";

        // The empty playlist is published before the intent is sent, so it is in place when the
        // manager handles EXPAND.
        Podcast12446_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12446_track_files);
        expandIntent
                .putExtra(
                        "com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast12446_track_titles);
        expandIntent
                .putExtra(
                        "com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast12446_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12446_track_types);
        expandIntent
                .putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                        "Podcast12446_playlist.json");
        expandIntent
                .putExtra(
                        "com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(expandIntent);

        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, or gives the
     * existing adapter the new playlist and cache source, then restores the scroll position and
     * handles any pending auto-play.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this,
                            this, playlist,
                            mCacheService,
                            R.layout.podcast_list_row_podcast12446);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (mCacheService != null) {
                    adapter.setCacheSource(mCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean wasPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist; a service paused on this same list is left alone so the user's pause
                // holds.
                if ((audioService.isStopped()) || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    // Without an auto-play index or a pending refresh there is nothing to start.
                    return;
                }
                final boolean wasPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !wasPlaying)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Scrolls to the row saved by savePlayerState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Last toolbar color reported by onToolbarSwatchReady; -1 reports are ignored.
     */
    private int toolbarColor;

    @Override
    public String[] getParentClassNamesArray() {
        String[] result =
                getResources().getStringArray(
                        R.array.activity_000_classes);
        return result;
    }

    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable and kept across recreation.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Whether the resource arrays describe a list that must be expanded by the manager; it decides
     * loading versus direct building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingRefreshUnused;
    /**
     * Set true when a configuration instance is retained and false in onPause.
     */
    private boolean retainingConfig;

    /**
     * startProgress is also cleared, so a menu created later does not expand the spinner again.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgress = false;
    }

    /**
     * When the menu item does not exist yet, startProgress records the request and
     * onCreateOptionsMenu expands it once the item is found.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    private boolean startProgress;

    /**
     * Any running task is cancelled first, so only the newest pass can redraw the list; the new
     * task runs on AsyncTask's background executor.
     */
    private void startCacheStatusTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStatusTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Sets up the list, restores the info dialog fields, and then either requests a load of an
     * expandable playlist or builds the playlist directly from resources, unless the manager is
     * already busy loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12446_activity_title);

        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeColor(this);
        }

        boolean wasShowingTrackInfo;

        if (savedInstanceState != null) {
            final boolean isShowingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = isShowingTrackInfo;
            showingInfo = isShowingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was in progress, which counts as a dialog being
            // open when the load age is chosen below.
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            infoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            infoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            infoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            infoYear =
                    savedInstanceState.getString("TrackInfoYear");
            infoShoutcast =
                    savedInstanceState
                            .getString("TrackInfoShoutcast");
            infoDescription =
                    savedInstanceState
                            .getString("TrackInfoDescription");
            infoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so a rotation does not start the
            // track again.
            autoPlayTrack =
                    savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // While the manager is busy, no new request is sent; the running request's broadcast
        // delivers the playlist.
        if (!Podcast12446_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Podcast12446_track_types,
                            R.array.Podcast12446_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0;
                // An open or pending info dialog passes max age 0; otherwise 86400000 ms, one day.
                if (!showingInfo && !wasShowingTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.name =
                        "Podcast12446/podcast_playlist_34";
                expander = expander.addTracks(this,
                        R.array.Podcast12446_track_files,
                        R.array.Podcast12446_track_titles,
                        R.array.Podcast12446_track_descriptions,
                        R.array.Podcast12446_track_types);
                expander.source =
                        Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode =
                        getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName =
                        "com.mivorio.dev430593.app476307.Podcast12446_Episode";
                playlist = expander.build();

                updateRecyclerAdapter();
            }
        } else {
            // After recreation the expandable and refresh flags came from the saved state, so they
            // are only computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast12446_track_types,
                                R.array.Podcast12446_track_files);

                needRefresh = playlistExpandable;
            }
            if (Podcast12446_PlaylistManager
                    .isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels any metadata fetch and drops the service reference; unbinding has already happened
     * in onStop.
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
     * True only when both the service and this playlist exist and the service holds the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result =
                (audioService != null && playlist != null && playlist
                        .isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * From API 23 writing system settings is a separate grant checked with
     * Settings.System.canWrite; earlier versions have no such check, so true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE returns false,
     * which makes setRingtoneFromTrack refuse the ringtone type.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result =
                telephonyManager == null ||
                        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    /**
     * The share item is pinned to the toolbar with its icon when enabled and removed otherwise;
     * the refresh item is kept only when needRefresh, and a spinner request made earlier is
     * started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.podcast_list_options_menu,
                menu);
        if (shareActionEnabled) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean success;
        Intent intent;
        switch (item.getItemId()) {
            // Opens the episode screen for the playing track when the service is on this playlist
            // with a current index; otherwise a toast explains there is no current track. The
            // playlist is published to the manager first.
            case R.id.goto_current_track: {
                success = true;

                boolean shown = false;
                if (playlist != null && audioService != null) {
                    boolean playingThis =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingThis && currentIndex != -1) {
                        intent =
                                new Intent(this, Podcast12446_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        Podcast12446_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        shown = true;
                    }
                }
                if (!shown) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.preferences: {
                success = true;
                intent = getPrefsIntent();
                startActivity(intent);
            }
            break;

            case R.id.refresh: {
                success = true;

                // The scroll position is saved before refreshing, so the rebuilt list opens at the
                // same row.
                savePlayerState();
                refreshPlaylist();

                getEventCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast12446");
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    success = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    success = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    success = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
            }
            break;

            case R.id.share: {
                success = true;

                String info = "";

                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // followed by the current item's uri; otherwise describes this playlist's current
                // item; with nothing, the app name fills listening_to.
                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title
                            .equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += current.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    info = describeItem(playlist.getCurrentItem());
                }
                String subject = info.length() == 0
                        ? getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeIndex)) : info;

                intent =
                        new Intent(
                                Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
            }
            break;

            case R.id.shuffle_mode_off: {
                // The shuffle items change only the playlist's mode; without a playlist they
                // report failure and fall through to the superclass.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    success = true;
                    playlist.shuffleMode = mode;
                } else {
                    success = false;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    success = true;
                    playlist.shuffleMode = mode;
                } else {
                    success = false;
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }

                success = true;
            }
            break;

            default:
                success = false;
                break;
        }
        // An unhandled item, or a mode change with no playlist, goes to the superclass.
        return success || super.onOptionsItemSelected(item);
    }

    private Intent getPrefsIntent() {
        Intent intent =
                new Intent(this, PodcastPreferences.class);
        return intent;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position and track state each time the screen leaves the foreground.
        savePlayerState();

        retainingConfig = false;
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventCategory() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        Intent intent =
                new Intent(this,
                        Podcast12446_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen reads the playlist from the manager, so it is published before
        // launching; the launch goes through the ad interstitial's launcher.
        Podcast12446_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Request codes 1 to 3 are the ringtone kinds used when asking for storage permission; a grant
     * sets the track saved in pendingTrackIndex. The pending request is cleared afterwards in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        permissionGroup = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: an EXPANDED status triggers another expand, and SAVED reloads the
     * saved file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast12446_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
        // Records that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog state, flags and status text under the same keys onCreate reads; renaming
     * a key on one side alone loses that value on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        // The scroll offset is read only while the info dialog is open, and it is restored after
        // layout in onPrepareDialog.
        if (showingInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and starts and binds the cache service, unless a
     * bind is already done or requested, then registers any receiver not yet registered. onStop
     * undoes each of these and nulls the receivers so the next start registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent bindIntent =
                    new Intent(
                            "com.mivorio.dev430593.app476307.AudioCache.action.START",
                            null, getApplicationContext(),
                            AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's
            // visibility.
            startService(bindIntent);
            bindService(bindIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE
                            | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && mCacheService != null) {
            mCacheService
                    .setCurrentFile("audio_cache.dat");
            mCacheService
                    .preloadFile("Podcast12446_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * status task, unbinds both services, unregisters all four receivers, and forgets cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast12446_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter loses its cache source before the cache service is unbound, so rows do not
        // read from a service that is going away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // The save request is made while mCacheService is still set, before the unbind below
        // clears it.
        AudioCacheService.requestCacheSave(this, mCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            mCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int menuState) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    // Brings the adapter's cache status in line with the cache service and player state.
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        public CacheStatusTask() {
        }

        /**
         * Reconciles each item's cache entry: a kept entry whose file is gone loses keep, and a
         * DOWNLOADED entry becomes kept or goes back to NONE depending on the file. With a
         * service, QUEUED items start downloading when allowed, stale PLAYING or STREAMING entries
         * become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. Returns whether
         * anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            // Reads the field once, so onStop setting mCacheService to null does not change the
            // service used during this pass.
            final AudioCacheService mCacheService = Podcast12446.this.mCacheService;

            if (playlist != null && mCacheService != null) {
                final boolean isMounted = StorageUtils.isStorageAvailable();
                final boolean canDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean isPlayingThePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item, so isSameAs has a non-null argument.
                    final AudioItem currentItem =
                            isPlayingThePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // The loop checks isCancelled on each item, so a newer task or onStop can end
                    // it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (mCacheService.hasItem(uri)) {
                                CacheItem cacheItem = mCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean isDownloaded =
                                            isMounted
                                                    && isCachedFileAvailable(mCacheService, cacheItem.fileName);
                                    if (!isDownloaded) {
                                        mCacheService.setKeep(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isDownloaded =
                                            isMounted
                                                    && isCachedFileAvailable(mCacheService, cacheItem.fileName);
                                    if (isDownloaded) {
                                        mCacheService.setKeep(uri, true);
                                    } else {
                                        mCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads start only when StorageUtils allows
                                // downloading, and only for remote items that are not live
                                // streams.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        mCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingThePlaylist || !isCurrentItem)) {
                                    mCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            if (isPlayingThePlaylist && isCurrentItem) {
                                CacheItem.CacheStatus playStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps
                                    // whatever status it had.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                mCacheService.setStatus(uri, playStatus);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the keep and DOWNLOADED checks run, and no
                    // play statuses are set.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (mCacheService.hasItem(uri)) {
                                CacheItem cacheItem = mCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (isMounted && isCachedFileAvailable(mCacheService, cacheItem.fileName)) {
                                        // A kept entry whose file exists needs no change and does
                                        // not count as an update.
                                        continue;
                                    }
                                    mCacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isMounted && isCachedFileAvailable(mCacheService, cacheItem.fileName)) {
                                        mCacheService.setKeep(uri, true);
                                    } else {
                                        mCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = mCacheService;
            }

            return updated;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled or unchanged pass leaves the list as it is; otherwise every row is
            // redrawn.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service plays this playlist with a
        // current index, the same test onOptionsItemSelected applies.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingThis =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = (playingThis && currentIndex != -1);
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Publishes the playlist to the manager and sends SAVE with the playlist file name; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev430593.app476307.Podcast12446.PlaylistManager.action.SAVE",
                null, this,
                Podcast12446_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast12446_playlist.json");
        Podcast12446_PlaylistManager
                .setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

}
