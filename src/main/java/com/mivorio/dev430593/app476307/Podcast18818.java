/*
 * Shows a podcast track list in a RecyclerView and drives playback, download caching and ringtone
 * setting for its tracks through started services. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, whose handlers redraw the list
 * and swap in new playlists as state changes; onStop saves, cancels the sync task, unbinds and
 * unregisters, so each start is paired with a stop. The playlist is built straight from resource
 * arrays, or it is loaded, expanded and saved as Podcast18818_playlist.json by
 * Podcast18818_PlaylistManager, which answers by broadcast. Track info dialogs, permission prompts
 * and context menu actions keep a track index or item in pending fields between their asynchronous
 * steps.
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
import android.graphics.Color;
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
 * Acts as the click listener for the player buttons and as PlaylistAdapter's row-click and
 * context-menu listener; refreshAdapter passes the activity to the adapter in all three roles.
 */
public class Podcast18818 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the storage permission prompt; requestStoragePermission and
     * onRequestPermissionsResult each map these back to a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SAVE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SAVE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SAVE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then goes
     * on to the storage step.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed showDialog/onCreateDialog dialogs; the progress dialog is removed and
     * replaced by the info dialog once a lookup finishes.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids; the item id of each entry carries the track index
    private static final int MENU_ITEM_RINGTONE = 1;
    /**
     * Only these constants are matched in onContextItemSelected; any other group id falls through
     * to the superclass.
     */
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_INFO = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Checked by onCreateItemContextMenu before offering download entries; being static, it is
     * shared by every instance of this activity.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Builds the explicit AudioService PLAY intent for one track, carrying the track index, player
     * type 2, the playlist id when a playlist is given, the manager's preference key prefix and an
     * optional title. It also nests a PendingIntent that starts the manager's load of
     * Podcast18818_playlist.json, so the service that receives this intent has a way to load the
     * saved playlist on its own.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        // A null playlist just leaves out the id extra; the track index and the nested load intent
        // are still sent.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast18818_PlaylistManager.getPrefKeyPrefix());
        // Empty titles are left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }

        Intent loadIntent = Podcast18818_PlaylistManager.createLoadIntent(context, "Podcast18818_playlist.json");
        // PendingIntents with flags 0 that match by request code and intent are reused, so a fresh
        // code from RequestCodes.next() keeps each nested load intent distinct.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent under the caller's request code; the
     * download-and-play menu action passes a new code and hands the result to the cache service as
     * its autoplay action.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The list the adapter shows; replaced wholesale when the manager broadcasts a loaded or
     * expanded playlist, and swapped for the service's own instance when onServiceConnected finds
     * both are the same playlist.
     */
    private Playlist playlist;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null checks there keep any one of them from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate, which always runs before onStart and onStop, the two places that register
     * and unregister through it.
     */
    private LocalBroadcastManager broadcastManager;

    private CacheSource cacheSource;

    /**
     * Set up in onCreate; many methods call recyclerView.getAdapter() without checking
     * recyclerView, relying on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setCurrentTimeText and by the blink runnable's first use after that.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; binding completes
     * asynchronously after onStart, so most callers check it for null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop after unbinding; refreshAdapter
     * and the cache connection pass it to the adapter as its cache source.
     */
    private AudioCacheService cacheService;

    /**
     * The latest sync task; a new trigger replaces the reference, and onStop cancels the task held
     * here.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * serviceBound holds between onServiceConnected and onStop; serviceStarting keeps onStart and
     * playTrack from issuing a second bind while one is already in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * The last status or error text; saved in onSaveInstanceState and reapplied through
     * setStatusText in onCreate.
     */
    private String statusText;

    /**
     * Set when the superclass retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * The request code and track index of a ringtone-type action waiting for a permission answer,
     * -1 in both meaning none. They carry the request across the permission prompt or the settings
     * screen and are reset to -1 when that flow ends, whether granted or not.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * refreshMenuItem is the toolbar refresh entry whose action view shows progress;
     * progressOnReady remembers a request to show progress made before the menu existed,
     * refreshNeeded decides whether that entry is kept at all, and playlistExpandable records that
     * the list comes from the manager rather than straight from resources.
     */
    private MenuItem refreshMenuItem;
    private boolean progressOnReady;
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    /**
     * Reused by setRepeatMode, so a new repeat message replaces the text of the toast already on
     * screen rather than creating another.
     */
    private Toast toast = null;

    /**
     * Builds share text for an item: the title, then a parenthesised list of artist, album and
     * short date joined by commas, then the uri, all wrapped in the listening_to string. Example:
     * title Ep 1, album Show and a date but no artist give "Ep 1 (Show, <date>) <uri>". Without a
     * title the uri alone is used; a null item, or one with neither title nor uri, gives an empty
     * description inside the wrapper.
     */
    private String describeTrack(AudioItem currentItem) {
        String description = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                description = title;

                String artist = currentItem.artist;
                String album = currentItem.album;
                String dateString = currentItem.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = dateString != null && dateString.length() > 0;

                // The parenthesis appears only when at least one detail exists, so a bare title
                // becomes "title uri".
                if (hasArtist || hasAlbum || hasDate) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasDate) {
                            // DateParser.parse must return a non-null Date for any non-empty date
                            // string, because getTime() is called on the result directly.
                            Date date = DateParser.parse(dateString);

                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_MONTH gives a localised short
                            // date with no time of day.
                            description += ", " +
                                    DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;

                            if (hasDate) {
                                Date date = DateParser.parse(dateString);

                                description += ", " +
                                        DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        } else {
                            if (hasDate) {
                                Date date = DateParser.parse(dateString);

                                description += DateUtils.formatDateTime(this,
                                        date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    }
                    description += ")";
                }

                // The title is non-empty at this point, so a space always separates it from the
                // uri.
                if (description.length() > 0) {
                    description += " ";
                }
                description += currentItem.uri;
            } else {
                // With no title, a null or empty uri leaves the description empty.
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request and track, then acts at once when WRITE_EXTERNAL_STORAGE is already
     * granted, or asks for it: through an explanatory dialog when the platform says a rationale
     * should be shown, directly otherwise. The answer to the system prompt arrives in
     * onRequestPermissionsResult, which takes the track from pendingTrackIndex.
     */
    private void requestStoragePermission(int requestCode, final int trackIndex) {
        // Stored before any branch, because the dialog callbacks and onRequestPermissionsResult
        // run later and have only these fields to go on.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // shouldShowRequestPermissionRationale is true after the user declined once without
            // asking not to be asked again; only OK in the dialog leads on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // Only the positive button returns early and keeps the pending
                                // fields for onRequestPermissionsResult; every other button falls
                                // through to clearing them.
                                switch (button) {
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, stored at the start, so that
                                        // code is the one that comes back in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast18818.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        break;
                                }

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or a tap outside closes the dialog without any button, so the
                            // pending request is dropped here as well.
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Already granted: the ringtone type follows from the request code, and the
                // pending fields are cleared right after since no asynchronous answer will come.
                case PERMISSION_REQUEST_SAVE_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SAVE_NOTIFICATION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SAVE_ALARM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23 writing system sound settings needs WRITE_SETTINGS, which is granted on a system
     * settings screen rather than by a runtime prompt. After the user agrees in the dialog that
     * screen is opened for this package; its return is handled by onActivityResult under
     * PERMISSION_REQUEST_WRITE_SETTINGS, which continues with requestStoragePermission using the
     * stored code and track.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: uri opens the settings screen directly on this app's
                            // own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            return;
                        }

                        // The negative button forgets the request and nothing else happens.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * dismissal by back or outside tap is reported to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager service to load Podcast18818_playlist.json, passing maxAge as its
     * MAX_AGE_MILLISECS extra; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.action.LOAD", null,
                this, Podcast18818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18818_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    //  Track information dialog

    int trackInfoScrollY;
    /**
     * Texts the info dialog shows, read by onPrepareDialog; showTrackInfo or the tag listener
     * fills them, and onSaveInstanceState saves them so the dialog can be rebuilt after
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
     * the scroll view and text fields.
     */
    private View trackInfoView;

    /**
     * Restored from saved state and compared with a live stream's uri to decide whether the stream
     * must be queried again.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog is up or should return after recreation; its OK and cancel
     * listeners clear it, and onPrepareDialog leaves the view alone while it is false.
     */
    boolean showingTrackInfo;

    /**
     * pendingTask is the running lookup, cancelled when the progress dialog is cancelled or the
     * activity is destroyed; pendingTrack is the item being looked up and is saved so a restored
     * activity knows a lookup was under way.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingTrack;

    /**
     * Fills the dialog fields for a live stream item with optional stream metadata and shows the
     * info dialog. Everything runs in a Runnable posted to the main-thread handler, which first
     * removes the progress dialog. With metadata other than StreamInfo.empty(), the current song
     * title is appended after a blank line and a block of status, listener counts and bitrate
     * fills the stream section; otherwise only the item title is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Cleared before posting, so onSaveInstanceState no longer records a lookup in progress.
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // empty() is compared by reference, so only that exact instance counts as
                    // having no metadata.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        String title = item.title;
                        String streamTitle = streamInfo.getSongTitle();

                        // getSongTitle must not return null here; an empty one leaves the item
                        // title unchanged.
                        if (streamTitle.length() > 0) {
                            title = item.title + newline + newline + streamTitle;
                        }
                        trackTitle = title;

                        String status;
                        // Any non-zero status counts as online.
                        if (streamInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }

                        shoutcast = status + newline +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    // Stream lookups carry no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new dialog always starts scrolled to the top; only a restored one uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the shown playlist, stores its enum name under
     * REPEAT_MODE in a separate preferences file, and shows the message, if there is one, in the
     * shared toast. Null or empty messages, which the options menu passes, change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference before returning, so a read right after sees the
                // new name.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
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
     * True only for a non-null uri that differs from lastHtml; a null uri never counts as
     * different, so a live stream item with a null uri is shown with empty metadata.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * On connection takes the service from the binder and reconciles playlists: a service with no
     * list gets this activity's list; a service already holding the same playlist wins, and its
     * instance replaces ours in the activity and adapter so both share index and state. A service
     * playing a different playlist is left alone. A cache sync and any pending autoplay follow.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the result of serviceReference.get()
            // is checked for null below before use.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();

            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // Adopting the service's list keeps the index and state it is already playing
                    // visible in the rows.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // The AutoPlayTrack index from the launching intent takes priority over
                // autoPlayPending; both are cleared after this one try, so a later reconnection
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can now judge goto_current_track against
            // the bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * cacheStarted does for the cache service what serviceStarting does for audio: set when
     * onStart starts and binds, cleared with cacheBound in onStop.
     */
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * On connection points the cache service at the shared cache file, preloads this screen's own
     * file, gives the adapter the service as its cache source and runs a sync; the audio service
     * is marked active again if it plays this playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();

            cacheBound = true;
            // The same two calls run in onStart when the service is still bound, so every start
            // reselects these files.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast18818_cache.dat");

            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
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
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Flags checked before each action is offered or run; ringtone, notification and alarm start
     * false, share starts true, and shareVisible decides whether share is pinned in the toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Selects a track in the shown playlist and asks AudioService to play it, resuming from the
     * position the cache service saved for its uri when there is one. Nothing is sent unless the
     * adapter has an item at that index and audioService is set. If the service is not bound, the
     * play intent is also used to bind, so onServiceConnected runs again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Set before the lookup, so the list shows the choice even when playback cannot start.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // Only a non-negative saved position is passed as SEEK_TO; a negative value means
                // there is none.
                int progress = cacheService.getProgress(audioItem.uri);
                if (progress >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                }
            }
            startService(playIntent);
            // Dropping the cached view makes setStatusText look up the title view again on its
            // next call.
            titleView = null;

            // audioService can still be set while unbound after a disconnect, so this rebinds.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, an item
     * that is not a live stream and, for the phone ringtone type only, a telephony radio. Each
     * failure shows a toast and returns; otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and replies by broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without a phone radio; only TYPE_RINGTONE
        // needs one.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Handles AudioService broadcasts only while the service plays the same playlist as this
     * screen; others are dropped before the action is examined. State changes redraw the whole
     * list, position updates move the seek bar and time text, and errors are shown in the title
     * view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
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
                // Position updates are applied only while a seek bar is attached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignore
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Toggles the current time view between visible and invisible
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run applies blinkOn and then flips it; since blinkOn starts false, the first
            // run hides the time and the next shows it again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Remembers the text for onSaveInstanceState and shows it in the track_title view, which is
     * found once and cached in titleView; playTrack and onStop clear that cache so the next call
     * looks the view up again.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * The same lazy lookup for the time_current view, which is kept until the activity goes away.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, a deletion of a uri that
     * belongs to this playlist is announced with a toast, and a reload of either cache file starts
     * a new sync and redraws. Errors with text are toasted.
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
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // indexOfUri gives -1 for uris outside this playlist, so deletions made
                        // for other screens stay silent.
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast18818.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the shared audio_cache.dat and this screen's Podcast18818_cache.dat matter;
                // loads of any other file are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast18818_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast18818.this, errorMessage, Toast.LENGTH_LONG).show();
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
     * Applies playlist manager results. On PLAYLIST_LOADED or PLAYLIST_EXPANDED the manager's
     * loaded playlist replaces ours, with repeat reset to OFF and the current shuffle mode carried
     * over, and is handed to the service, shown and, after a plain load, saved.
     * PLAYLIST_NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares against the old list; a
                // service with no playlist also counts.
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old playlist here, so its shuffle choice carries
                // over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Podcast18818_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Only the load branch saves here; the expand request already asked the
                    // manager to save once expansion ends.
                    savePlaylist();

                    // Covers the case where syncServicePlaylist returned early: the service still
                    // gets the new list if it had none or was playing the old one.
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylistFromResources();
            } else if ("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Podcast18818_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    if (wasPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Expansion is over, so the toolbar progress stops whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // Hands a newly loaded playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newList) {
        // When the service holds another instance that isSamePlaylist says is this list, the
        // current index is carried over: kept if the new list has the playing item there,
        // otherwise found by item and then by uri. A service list that is not the same playlist
        // makes the method return without touching the service. Callers assign playlist = newList
        // first, so the isEqualTo test compares the service list with the new one.
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();

                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    int currentIndex = current.getCurrentIndex();
                    // Example: the service plays index 3 and the new list has the same item at 3,
                    // so 3 is kept; if one track was inserted before it, the lookup by item or uri
                    // finds 4 instead.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(newList.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newList.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's own current index in
                    // place.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so rows and the context menu
                // show it as playing, paused or stopped.
                newList.state = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the list adapter on the first call and afterwards gives the existing one the current
     * playlist and cache service, then scrolls to the saved position. It also runs autoplay
     * requested by the launching intent once both a list and a bound service exist; if the service
     * is not bound yet, the request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // cacheService may still be null here; the cache connection supplies it to the adapter
            // later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast18818));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts only if the service is stopped, or is paused on a different playlist.
                // This keeps an autoplay from cutting into playback the user started.
                boolean ready = audioService.isStopped() ||
                        ((audioService.isPaused() && !playingPlaylist));
                if (ready) {
                    playTrack(autoPlayTrack);
                }
                // The index request is dropped after one check even when playback did not start,
                // so later refreshes never replay it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                boolean ready = audioService.isStopped() ||
                        ((audioService.isPaused() && !playingPlaylist));
                if (ready) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Prefers the shown playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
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
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to row
     * 0 the first time.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, using 0 when none is fully visible and the layout
     * manager returns -1, together with the playlist's state name and current index. It runs on
     * pause and before a refresh, so the rebuilt list reopens at the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompleteIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteIndex == -1)
                firstCompleteIndex = 0;

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstCompleteIndex);

                    if (playlist != null) {
                        // playlist.state must not be null here, because name() is called on it.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it plays this playlist, and otherwise only move the
     * selection in the shown list. The shuffle indicator toggles shuffle, and the repeat indicator
     * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first makes sure the service holds this playlist, then starts at its
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                startService(playIntent);

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast18818");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Without the service on this list, previous and next change only the highlighted
                // row; nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            Playlist.ShuffleMode shuffleMode;
            // The toggle compares with SEQUENTIAL, so any other current mode turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
            }
            // With no playlist the toast still appears but no mode is stored.
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
        } else if (id == R.id.indicator_repeat) {
            // A null playlist or repeat mode counts as OFF, so the first tap then selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Toolbar menu. Any item not handled here goes on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that need a playlist clear handled when there is none, so the superclass also sees
        // those items.
        boolean handled = true;

        switch(item.getItemId()) {
            case R.id.refresh: {
                // The position is saved first, because the expanded list arrives later and
                // refreshAdapter scrolls back to the saved row.
                saveListPosition();
                reloadPlaylistFromResources();

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18818");
                break;
            }
            case R.id.share: {
                String subject = "";
                // Share text comes from the service's now-playing text plus the current uri when
                // it has a track; otherwise from the shown list's current item through
                // describeTrack; when still empty, it names the app.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    subject = describeTrack(audioItem);
                }
                if (subject.length() == 0) {
                    String appName = AppUtils.getAppName(this, themeColor);
                    subject = getString(R.string.listening_to, appName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(share);
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.goto_current_track: {
                boolean isCurrentItem = false;
                if (playlist != null && audioService != null) {
                    isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // The episode screen opens only for this playlist's current track; the list
                    // itself travels through the manager's static slot and only the index goes in
                    // the intent.
                    if (isCurrentItem && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast18818_Episode.class);
                        // FLAG_ACTIVITY_CLEAR_TOP brings back an episode screen already in the
                        // task instead of stacking a second one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast18818_PlaylistManager.setLoadedPlaylist(playlist);

                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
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
            default: {
                handled = false;
            }
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, playback state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Finishes a storage request made by requestStoragePermission: on grant the ringtone type
     * follows from the request code and the track from pendingTrackIndex. A denial, or a cancelled
     * prompt that gives empty results, does nothing, and the pending fields are cleared for every
     * code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SAVE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SAVE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the manager owns the list, returning to the screen refreshes it: an EXPANDED status
     * starts a new expansion from resources, and a SAVED status starts a load with a maximum age
     * of 86,400,000 ms, one day. AdLoader.reset runs first under the same condition.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast18818_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the superclass is retaining an instance across a configuration change; onPause
     * clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what recreation needs: the item being looked up, lastHtml, whether the info dialog was
     * showing and its scroll offset, the dialog texts, the refresh flags and the status text.
     * onCreate reads the same keys and, when a lookup or dialog was pending, loads the playlist
     * with maxAge 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view only while the dialog shows; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent and starts and binds AudioCacheService, each at most
     * once thanks to the bound and starting flags, then registers the four local receivers. A
     * cache service that is still bound only reselects its cache files. onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is reread on every start, so a change made in the preferences
        // screen applies on return.
        playerMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound) {
            if (!serviceStarting) {
                serviceStarting = true;

                Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
                        this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                // The audio service is only bound here, not started; playTrack and the play button
                // start it when there is something to play.
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheStarted) {
                cacheStarted = true;

                Intent startIntent =
                        new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",
                                null, getApplicationContext(), AudioCacheService.class);
                // Started as well as bound, so the cache service keeps running after onStop
                // unbinds it; BIND_IMPORTANT raises its priority while bound.
                startService(startIntent);
                bindService(startIntent, cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast18818_cache.dat");
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");

            // A filter accepts an intent only if all of the intent's categories are in the filter,
            // so adding CATEGORY_DEFAULT still lets broadcasts sent without categories through.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Reverses onStart. A manager-owned playlist is saved unless the manager is already saving or
     * expanding, the sync task is cancelled, the audio service is unbound, and the adapter is
     * detached from the cache before the cache is asked to save and its service is unbound. Then
     * the receivers are unregistered, cached views dropped and refresh progress hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean expanding = Podcast18818_PlaylistManager.isSavingOrExpanding(this);
            if (!expanding) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // Detaching first keeps the adapter from reading the cache service after it is
            // unbound.
            adapter.setCacheSource((CacheSource) null);
        }
        // Runs before the unbind below sets cacheService to null.
        AudioCacheService.requestCacheSave(this, cacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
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

        hideRefreshAction();
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with the shown one; the
     * audio receiver and the previous and next buttons use it to decide whether commands go to the
     * service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 WRITE_SETTINGS is an ordinary manifest permission, so the answer is true; from
     * API 23 the system's per-app switch decides.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no phone radio, which setAsRingtone uses to refuse
     * phone ringtones.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null) {
            hasPhoneService = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhoneService = true; // assume it does
        }

        return hasPhoneService;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. When the menu is not built yet, the
     * request stays in progressOnReady and onCreateOptionsMenu calls back here once the item
     * exists.
     */
    private void showRefreshAction() {
        progressOnReady = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressOnReady = false;
        }
    }

    /**
     * Collapses the progress view and drops any remembered request, so a later menu build does not
     * show it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressOnReady = false;
    }

    /**
     * Starts an expansion of the resource track arrays in the playlist manager service. Before
     * sending, a playlist built by the expander with the same name, modes and episode item class
     * is placed in the manager's static slot. The request asks the manager to save to the JSON
     * file after expanding; the result comes back as PLAYLIST_EXPANDED, and the refresh progress
     * shows until that broadcast or an error.
     */
    private void reloadPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast18818_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast18818/podcast_playlist_44";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // Repeat is OFF for a fresh list, the same reset PlaylistManagerReceiver applies.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18818_Episode";
        Podcast18818_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast18818_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast18818_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast18818_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast18818_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18818_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Places the shown playlist in the manager's static slot and asks its service to write it to
     * Podcast18818_playlist.json; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18818.PlaylistManager.action.SAVE", null,
                this, Podcast18818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18818_playlist.json");

        Podcast18818_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings cache records in line with the files on storage and with what the service is playing.
     * It runs off the main thread, reads playlist and audioService directly and takes cacheService
     * once at the start. The loop checks isCancelled so that the cancel in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Object, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... settings) {
            final AudioCacheService cacheService = Podcast18818.this.cacheService;
            boolean dataChanged = false;
            if (playlist != null && cacheService != null) {
                // Storage and download availability are read once for the whole pass.
                boolean canSave = StorageUtils.isStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean currentTrack = audioItem.isSameAs(currentItem);

                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // A kept entry whose file is missing, or whose storage is unavailable,
                            // loses keep; a DOWNLOADED entry not yet kept becomes kept when its
                            // file exists and is reset to NONE when it does not.
                            if (cacheItem.keep) {
                                boolean fileOk = canSave && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileOk) {
                                    cacheService.setKeep(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean fileOk = canSave && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileOk) {
                                    cacheService.setKeep(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                // Both outcomes change the entry, so the list will be redrawn.
                                dataChanged = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // QUEUED entries are handed to the downloader when downloading is
                            // allowed, skipping local items and live streams.
                            if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    cacheService.download(audioItem.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                // When the service plays another list, stop is true for every
                                // entry whatever currentTrack says, so each PLAYING or STREAMING
                                // entry of this list becomes STOPPED.
                                boolean stop = !playingPlaylist || !currentTrack;
                                if (stop) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }
                        }

                        // The service's own state wins for the current track: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves the status
                        // set above.
                        if (playingPlaylist && currentTrack) {
                            if (audioService.isPlaying()) {
                                cacheService.setStatus(uri,
                                        audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING :
                                        CacheItem.CacheStatus.PLAYING);
                                dataChanged = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run: kept entries with a
                    // missing file lose keep, and DOWNLOADED entries become kept or NONE; entries
                    // needing no change skip the dataChanged flag through continue.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (cacheService.hasItem(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.keep) {
                                boolean fileOk = canSave && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileOk) {
                                    continue;
                                }
                                cacheService.setKeep(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }

                                boolean fileOk = canSave && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileOk) {
                                    cacheService.setKeep(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // A cancelled task leaves the views alone; otherwise the whole list is redrawn only
            // when some entry changed.
            if (!isCancelled()) {
                if (dataChanged && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so Runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    private int defaultTint = 0xdfffffff;
    private int defaultTextColor = 0xdfffffff;

    /**
     * -1 means not read yet; onCreate fills it from AppUtils.getThemeColor, and the share paths
     * pass it to AppUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * Copies the service position into the seek bar and time text and reposts itself every second
     * while the service is playing, stopping once playback stops or no seek bar is attached. A
     * position of -1 shows the text 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seek = audioService.getPosition();
                if (seek != -1) {
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormatter.formatTime(seek));
                } else {
                    seekBar.setProgress(seek);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * autoPlayTrack holds the index from the launching intent's AutoPlayTrack extra, -1 for none,
     * and autoPlayPending asks for track 0; whichever of refreshAdapter or onServiceConnected
     * finds both list and service ready consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private TextView titleView;
    private int displayRotation = -1;

    /**
     * The latest toolbar swatch colour; a white swatch is ignored and the previous value kept.
     */
    private int toolbarColor;

    /**
     * Replaced in onStart from PodcastPreferences.getPlayMode.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that may act as this one's parent, read from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18818_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
        if (color != Color.WHITE) {
            toolbarColor = color;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Continues a ringtone-type action after the write-settings screen: if the permission is now
     * granted and a request is pending, it moves on to the storage permission step with the stored
     * code and track; otherwise the request is dropped. The permission is checked directly, not
     * through resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a row's long-press menu, with the track index as each entry's item id and the action
     * as its group id. Remote items not yet cached get download, cancel and stream entries by
     * cache status; local or cached items get play, pause, stop and delete by playback state. Both
     * kinds get rewind when a position exists. With the cache service unbound only the header and
     * share are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                String uri;
                CacheItem.CacheStatus status;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                        && !cacheService.isAvailable(audioItem.uri)) {
                    if (downloadEnabled) {
                        uri = audioItem.uri;
                        // Example: a NONE or STOPPED status allows download, while QUEUED,
                        // DOWNLOADING, DOWNLOADED and PLAYING do not; download-and-play is further
                        // hidden while the uri is STREAMING.
                        boolean canDownload = cacheService != null &&
                                (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_ITEM_DOWNLOAD, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    uri = audioItem.uri;
                    boolean cancelDownload = cacheService != null &&
                            cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (cancelDownload) {
                        menu.add(MENU_ITEM_CANCEL_DOWNLOAD, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    uri = audioItem.uri;
                    // Stream is offered unless the uri is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null &&
                            (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(MENU_ITEM_STREAM, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    boolean sameFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = sameFile && playlist.isCurrentIndex(trackIndex);

                    // For remote items the service's live state decides pause and stop; the cached
                    // or local branch below uses the playlist's stored state instead.
                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(MENU_ITEM_PAUSE, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_ITEM_STOP, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                        // Rewind appears for the current track when the service is past position
                        // 0, and for any other track when the cache holds a positive saved
                        // position for it.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_ITEM_REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_ITEM_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean sameFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = sameFile && playlist.isCurrentIndex(trackIndex);
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this row is the current track and the list's state is
                    // Playing, so a paused or stopped current track offers play again.
                    if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_ITEM_PLAY, trackIndex, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (currentTrack) {
                        // Preparing counts as playing here, so a track that is still loading can
                        // already be paused.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_ITEM_PAUSE, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_ITEM_STOP, trackIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_ITEM_REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(MENU_ITEM_REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    if (audioItem != null && cacheService.isAvailable(audioItem.uri)) {
                        menu.add(MENU_ITEM_DELETE, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(MENU_ITEM_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates the two managed dialogs. Cancelling the progress dialog cancels the lookup in
     * pendingTask and removes the dialog so it is rebuilt next time. The info dialog inflates
     * trackInfoView once here; onPrepareDialog fills it on every show, and both its OK button and
     * cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);
                gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

                            // removeDialog, unlike dismiss, drops the managed dialog, so the next
                            // showDialog calls onCreateDialog again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gettingTrackInfo;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                Dialog trackInfoAlert = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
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

                return trackInfoAlert;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs the action picked in the row menu: the group id names the action and the item id is the
     * track index. Items with id -1 come from elsewhere and go straight to the superclass, as do
     * unknown group ids.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_ITEM_RINGTONE: {
                // Ringtone-type actions first need WRITE_SETTINGS from API 23, then storage
                // permission, and only then setAsRingtone; the pending fields carry the track
                // through both steps.
                if (ringtoneEnabled) {
                    boolean writeSettings = canWriteSettings();
                    if (writeSettings) {
                        requestStoragePermission(PERMISSION_REQUEST_SAVE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SAVE_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case MENU_ITEM_NOTIFICATION: {
                if (notificationEnabled) {
                    boolean writeSettings = canWriteSettings();
                    if (writeSettings) {
                        requestStoragePermission(PERMISSION_REQUEST_SAVE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SAVE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }
            case MENU_ITEM_ALARM: {
                if (alarmEnabled) {
                    boolean writeSettings = canWriteSettings();
                    if (writeSettings) {
                        requestStoragePermission(PERMISSION_REQUEST_SAVE_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SAVE_ALARM, trackIndex);
                    }
                }
                break;
            }
            case MENU_ITEM_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to choose and start the lookup.
                        pendingTrack = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_ITEM_SHARE: {
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String subject = describeTrack(audioItem);
                        if (subject.length() == 0) {
                            String appName = AppUtils.getAppName(this, themeColor);
                            subject = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, subject);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case MENU_ITEM_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A new request code for each tap keeps earlier autoplay PendingIntents
                        // from being matched and reused with stale extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // When bound, the cache service is called directly; otherwise the same
                        // request is sent as a DOWNLOAD intent that carries the play PendingIntent
                        // as AUTOPLAY_INTENT.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast18818");
                    }
                }
                break;
            }
            case MENU_ITEM_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case MENU_ITEM_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_ITEM_STREAM:
            case MENU_ITEM_PLAY: {
                // Stream and play share one path, and playTrack resumes from the saved cache
                // position when there is one.
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast18818");
                break;
            }
            case MENU_ITEM_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // Pause and stop act only on this playlist's current track, so a menu opened
                    // on another row does nothing here.
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case MENU_ITEM_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case MENU_ITEM_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean changeView = false;
                    // For the current track the service seeks to 0 and the saved cache position is
                    // reset; for any other track only the saved position is reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changeView = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changeView = true;
                    }
                    if (changeView) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_ITEM_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Delete goes straight to the bound cache service, or as a DELETE
                            // intent that starts it when unbound.
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        if (handled) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Fills the info dialog on every show: the title, falling back to track_has_no_title, then for
     * artist, album, year, stream details and description a heading, line and text that are
     * visible only when the text is non-empty. For the progress dialog it starts the lookup for
     * pendingTrack: stream metadata for live streams, tags from the asset file for bundled items,
     * and a remote tag read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // A false flag means the user already closed the dialog, so the view is left as it
                // is.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }

                TextView textView;
                View divider;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                divider = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                TextView textViewDetail = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textViewDetail != null) {
                        textViewDetail.setText(trackArtist);
                        textViewDetail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textViewDetail != null)
                        textViewDetail.setVisibility(View.GONE);
                }

                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textViewDetail = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textViewDetail != null) {
                        textViewDetail.setText(trackAlbum);
                        textViewDetail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textViewDetail != null)
                        textViewDetail.setVisibility(View.GONE);
                }

                divider = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textViewDetail = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textViewDetail != null) {
                        textViewDetail.setText(trackYear);
                        textViewDetail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textViewDetail != null)
                        textViewDetail.setVisibility(View.GONE);
                }

                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textViewDetail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textViewDetail != null) {
                        textViewDetail.setText(trackShoutcast);
                        textViewDetail.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textViewDetail != null)
                        textViewDetail.setVisibility(View.GONE);
                }

                divider = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textViewDetail = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (divider != null)
                        divider.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textViewDetail != null) {
                        textViewDetail.setText(trackDescription);
                        textViewDetail.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new text;
                        // scrolling at once could be clamped to the old content height.
                        final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (v != null) {
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null)
                        divider.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textViewDetail != null)
                        textViewDetail.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrack;
                // With no item to look up, the progress dialog is removed in a posted Runnable
                // after this prepare call has returned.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }

                if (audioItem.type.isLiveStream()) {
                    boolean different = isDifferentFromLastHtml(audioItem.uri);
                    // A uri equal to lastHtml is shown at once with empty metadata instead of
                    // querying the stream again.
                    if (!different) {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    } else {
                        pendingTrack = audioItem;
                        final TrackInfoTask.Listener provider = new TrackInfoTask.Listener() {
                            // A failed lookup gives StreamInfo.empty(), which shows the item alone.
                            @Override
                            public void onTrackInfo(StreamInfo data) {
                                showTrackInfo(audioItem, data);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(provider);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }

                } else {
                    pendingTrack = audioItem;
                    final TrackInfoListener provider = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo data) {
                            // The task gives null when the tags could not be read.
                            if (data == null) {
                                infoFailed();
                                return;
                            }
                            // Clearing the pending fields marks the lookup finished, so
                            // onSaveInstanceState stops saving it.
                            pendingTask = null;
                            pendingTrack = null;

                            String title = data.title;
                            // An empty tag title falls back to the playlist's title for the item.
                            if (title == null || title.length() == 0) {
                                title = audioItem.title;
                            }

                            trackTitle = title;
                            trackAlbum = data.album;
                            trackArtist = data.artist;
                            trackYear = data.year;
                            trackShoutcast = "";
                            trackDescription = audioItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // As in showTrackInfo, the swap from the progress dialog to the info
                            // dialog is posted to the main-thread handler.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        private void infoFailed() {
                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Podcast18818.this,
                                                R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    boolean fromProgram = audioItem.isAsset();
                    if (fromProgram) {
                        AssetInfoTask infoTask = new AssetInfoTask(provider);
                        pendingTask = infoTask;
                        try {
                            String assetPath = audioItem.uri;
                            // The asset path is the item uri prefixed with the playlist folder, or
                            // with Podcast18818 when there is no playlist; an empty folder leaves
                            // the uri unchanged. Example: folder Podcast18818 and uri ep1.mp3 give
                            // Podcast18818/ep1.mp3.
                            String folder = playlist != null ? playlist.folder : "Podcast18818";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws for a missing or compressed asset; the catch then
                            // reports failure the same way a null tag result does.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            infoTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Podcast18818.this,
                                                R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(provider);
                        pendingTask = infoTask;

                        infoTask.execute(audioItem.uri);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns "podcast_event": the lowercased activity type with "_event" appended.
     */
    private static String getEventPrefix() {
        String activity = "Podcast";
        String prefix = activity.toLowerCase() + "_event";

        return prefix;
    }

    /**
     * Loads the banner into contentAdLayout when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, and obtains a playlist. If the
     * manager is not already loading, an expandable playlist is loaded from the saved file with a
     * one-day maximum age, or maxAge 0 when track info must be restored, while a plain one is
     * built at once from the resource arrays. If the manager is busy, only the flags and refresh
     * progress are set, and the result arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18818_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the list skip a full relayout when only item contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        boolean pendingRestore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                pendingRestore = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start; after recreation it is -1, so rotating
            // the screen does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // A load already in progress will broadcast its result, so no second load is started.
        boolean loading = Podcast18818_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast18818_track_types,
                    R.array.Podcast18818_track_files
            );
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxAge = 86400000L;
                // Example: a dialog showing or a lookup under way before recreation makes maxAge 0
                // instead of 86,400,000.
                if (showingTrackInfo || pendingRestore) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast18818/podcast_playlist_44";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast18818_track_files,
                        R.array.Podcast18818_track_titles,
                        R.array.Podcast18818_track_descriptions,
                        R.array.Podcast18818_track_types);

                resourceExpander.source = Playlist.PlaylistSource.MANUAL;

                resourceExpander.shuffleMode = getShuffleMode();

                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;

                resourceExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18818_Episode";
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // After recreation the restored flags already hold, so they are computed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast18818_track_types,
                        R.array.Podcast18818_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            boolean expanding = Podcast18818_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm =  (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Inflates the toolbar menu, pins share as an always-visible icon or removes it, and keeps
     * refresh only when refreshNeeded, storing it in refreshMenuItem. A progress request made
     * before the menu existed is replayed here through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and the list has a
     * current index, the same test onOptionsItemSelected applies before opening the episode
     * screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentItem = menu.findItem(R.id.goto_current_track);
        boolean hasCurrentItem = false;
        if (currentItem != null) {
            boolean isCurrentItem = false;
            if (playlist != null && audioService != null) {
                isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isCurrentItem && currentIndex != -1) {
                    hasCurrentItem = true;
                }
            }
            currentItem.setVisible(hasCurrentItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels an unfinished lookup and drops the pending item and the service reference; unbinding
     * has already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Opens the episode screen for the tapped row through an interstitial ad; the playlist travels
     * through the manager's static slot and the index through the TRACK_INDEX extra. Negative
     * positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast18818_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast18818_PlaylistManager.setLoadedPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }
}
