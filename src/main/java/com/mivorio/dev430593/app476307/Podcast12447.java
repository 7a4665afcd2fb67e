/*
 * Shows one podcast's episode list in a RecyclerView, and lets the user play, download, share,
 * rewind, delete or inspect episodes, or set one as a ringtone. The playlist comes from one of two
 * places: it is built straight from resource arrays, or a playlist manager service loads or
 * expands it and reports back through local broadcasts. The activity binds to an audio service
 * that plays the list and a cache service that downloads files. The `playlist`, `audioService` and
 * `audioCacheService` fields are shared by the service connections, the broadcast receivers, the
 * menus and a background `CacheSyncTask`. `onStart` binds the services and registers the
 * receivers, and `onStop` undoes both. The connection callbacks then hand the playlist to the
 * service and re-check the cached tracks.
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
 * Handles three kinds of input. Taps on the transport buttons arrive through onClick. A row tap
 * opens the episode screen through onItemClick. Per-row context menus are built by
 * onCreateItemContextMenu and dispatched by onContextItemSelected.
 */
public class Podcast12447 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the legacy managed-dialog calls. showDialog with one of these ids leads to
     * onCreateDialog, which builds the dialog, and to onPrepareDialog, which runs on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts a track-info fetch, because onPrepareDialog
     * launches the task for pendingItem.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Kept apart from request codes 1 to 3, which are used for the runtime storage permission, so
     * onActivityResult can tell the return from the system write-settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Static switch that decides whether the download entries (groups 11 and 12) appear in an
     * item's context menu.
     */
    private static boolean downloadEnabled;
    protected RecyclerView recyclerView;
    /**
     * The activity's working playlist. A load or expand broadcast from the playlist manager
     * replaces it, and so does the service's own copy when the service connects holding the same
     * list.
     */
    private Playlist playlist;
    private CacheSource playlistLoadTask;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It may stay set after
     * an unbind, so audioServiceConnected is the flag that says whether the connection is live.
     */
    private AudioService audioService;

    /**
     * The four receivers are created and registered in onStart only while null, and onStop
     * unregisters them and nulls them. This keeps a second onStart from registering twice.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager, obtained first thing in onCreate because onStart and onStop need it
     * to register and unregister the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced each time a cache re-check is needed; onStop cancels whichever task is current.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These three views are looked up lazily where they are used and cleared in onStop, so the
     * next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps change its text instead of
     * stacking new toasts.
     */
    private Toast toast = null;
    private int sentinelA = -536870913;
    private int sentinelB = -536870913;
    // Context menu related:
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate the ringtone, notification, alarm and share actions. A group in
     * onContextItemSelected does nothing while its flag is false.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    // Track Info Dialog related:
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved across recreation and set back
     * to 0 for each new fetch.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the track-info dialog shows. setTrackInfo writes them and they are
     * stored in the saved state, so a recreated dialog can refill without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the time the progress dialog is
     * requested until the result or a cancel clears it, and onSaveInstanceState parcels it while
     * set.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask; // Kept so that onDestroy() can cancel it
    /**
     * Compared against a stream uri by isNewHtml. Being volatile, a write from another thread is
     * seen by the next read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Flipped by blinkController on each run to alternate the time label's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed, so it is bound to the main thread's looper and the
     * runnables posted to it touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True when the playlist is produced by the manager from the track arrays. It selects the load
     * path in onCreate, the save in onStop and the reload check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present. updateAdapter
     * or the service connection clears it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Refresh progress was asked for before refreshMenuItem existed. onCreateOptionsMenu starts
     * the animation when it finds this set, and the flag is saved as StartProgressWhenActionReady.
     */
    private boolean progressAnimating;
    /**
     * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up. It is cleared by the dialog's OK and cancel handlers, and
     * a true value in the saved state forces a fresh load in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start automatically, taken from the AutoPlayTrack extra only on a fresh creation;
     * -1 means none. It is consumed once in updateAdapter or in the service connection.
     */
    private int autoPlayTrack = -1;
    /**
     * Index passed to AppUtils.getAppName when share text falls back to the app name.
     */
    private int appNameIndex = -1;
    /**
     * The started flags mark that a bind has been requested before its callback arrives, so
     * onStart and playTrack do not bind a second time. onStop resets both pairs.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceStarted = false;
    private boolean audioCacheServiceBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    /**
     * Last text shown in the title view, kept so it survives recreation through the StatusText
     * key.
     */
    private String statusText;

    /**
     * On connect, it brings the service's playlist and ours into line, re-checks cached tracks and
     * runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service object comes from the binder's serviceReference. If get() yields null,
            // the block below is skipped and only the menu is refreshed.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            audioServiceConnected = true;
            if (playlist != null && audioService != null) {
                Playlist serializedPlaylist = audioService.getPlaylist();
                // The service has no usable list, so ours becomes its list. The value 2 written to
                // playerType is the same one the play intents carry as PLAYER_TYPE.
                if (serializedPlaylist == null || serializedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(serializedPlaylist)) {
                    playlist = serializedPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // Cause an update:
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Check status of cached tracks:
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track takes priority over autoPlayFirst. Both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can recompute whether "go to
            // current track" is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here. audioService keeps its last reference until onDestroy.
            audioServiceConnected = false;
        }
    };

    /**
     * On connect, it points the cache service at its two data files, gives the adapter the cache
     * so rows can show download state, and starts a re-check.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheServiceBound = true;
            // These two file names are the only ones whose LOADED broadcast
            // AudioCacheServiceReceiver reacts to.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12447_cache.dat");
            // Reactivates the audio service only when it is playing this activity's list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Cause an update:
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            // Check status of cached tracks:
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the load task, and detaches the cache from the adapter so
            // rows stop reading a service that is gone.
            audioCacheServiceBound = false;
            playlistLoadTask = null;
            // Cause PlaylistAdapter to lose reference:
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * True when the audio service currently holds this activity's list, judged by isSamePlaylist.
     * AudioServiceReceiver, prev and next use it to decide whether to route through the service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each run flips the current-time label's visibility. The first run hides it, because
     * blinkVisible starts false.
     */
    private Blinker blinkController =
            new Blinker(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (currentTimeView != null) {
                                boolean visible = blinkVisible;
                                currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !visible;
                            }
                        }
                    }
            );
    /*
    runnable to regularly update the progress bar and current time:
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                String currentString;
                // A position of -1 is shown as "0:00" instead of being formatted.
                if (position != -1) {
                    currentString = TimeFormatter.formatTime(position);
                } else {
                    currentString = "0:00";
                }
                seekBar.setProgress(position);

                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(currentString);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast12447.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh requestCode from
     * RequestCodes.next() because Android treats PendingIntents with an equal intent and the same
     * request code as one, ignoring extras, and would otherwise reuse an older one with stale
     * extras.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist,
                                                 final int trackIndex, final String track, final int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, track);
        PendingIntent pendingIntent =
                PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;

    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager prefix, and the title only when it is
     * non-empty.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist,
                                                  final int trackIndex, final String track) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12447_PlaylistManager.getPrefix());
        if (track != null && !track.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", track);
        }
        // Lets the service reload the playlist when needed:
        Intent loadIntent =
                Podcast12447_PlaylistManager.newLoadIntent(context, "Podcast12447_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the "listening to" share text as title, an optional parenthetical, then the uri. For
     * title "Ep1" with artist "Ann" and no album or date, it gives "Ep1 (Ann) " followed by the
     * uri. An item without a title uses the uri alone, and a null item passes an empty string to
     * the listening_to format.
     */
    private String getListeningToText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                // Use more detailed metadata if available:
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthetical appears only when at least one of album, artist or date is
                // present. Album comes first, then artist, then the date, separated by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The raw date string is parsed by DateParser and shown as an
                            // abbreviated date in the device's locale format.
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
                // Puts one space between the title part and the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                trackText = title + audioItem.uri;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Requires the MEDIA_MOUNTED state, so storage mounted read-only counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Always yields "podcast_event".
     */
    private static String getAnalyticsCategory() {
        StringBuilder builder = new StringBuilder();
        builder.append("Podcast".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. Callers pass 0 or one day (86,400,000 ms).
     * PlaylistManagerReceiver listens for the manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.action.LOAD", null,
                this, Podcast12447_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12447_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the text so onSaveInstanceState can keep it. The view is looked up on first use, and
     * if the layout has no such view only the field is updated.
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
     * True for a non-null uri that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Reacts to audio service broadcasts, but only while the service is playing this activity's
     * list; all other broadcasts are ignored at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            } else if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                // A state change may move the playing marker to another row, so every row is
                // rebound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentString = TimeFormatter.formatTime(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(currentString);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text and are kept in statusText, so they
                // survive recreation.
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache service and reports deletions and errors as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change in the cache may affect download badges, so the whole list is
            // rebound.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                            Toast.makeText(Podcast12447.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two data files set in cacheServiceConnection start a re-check and a
                // redraw; LOADED for any other file is ignored.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast12447_cache.dat") )) {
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
                // Error text is shown only when present and non-empty.
                String extra = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (extra != null && extra.length() > 0) {
                    Toast.makeText(Podcast12447.this, extra, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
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
     * Applies playlist results from the manager service: a loaded or expanded list replaces the
     * current one, a missing saved list triggers an expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. It is true when the service has no list or is on the list
                // being replaced.
                boolean shouldPlayAsFirst = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF. Shuffle comes from getPlaybackOrder, which reads the old
                // list's mode because it runs before the field changes, so the user's shuffle
                // choice survives a reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast12447_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state into the new list before
                    // updateAdapter draws it, as the comment on the next line requires.
                    restorePlaybackFromService(playlist);
                    updateAdapter(); // After we set the playlist in the audioService
                    // Request a save if anything's changed:
                    savePlaylist();
                    if (shouldPlayAsFirst) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // not in updateAdapter because it's also called for new expansions
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the playlist is rebuilt by expansion from the
                // resource arrays.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlayAsFirst = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast12447_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaybackFromService(playlist);
                    updateAdapter(); // After we set the playlist in the audioService
                    if (shouldPlayAsFirst) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // Not in updateAdapter because it's also called for new expansions
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING ends the refresh progress.
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Takes over the current track and state from the playlist held by the audio service:
    private void restorePlaybackFromService(Playlist newPlaylist) {
        // With no service or no new list, nothing happens. If the service has no list, the new
        // list is handed over without taking any state from it.
        if (audioService != null && newPlaylist != null) {
            Playlist serializedPlaylist = audioService.getPlaylist();
            if (serializedPlaylist != null) {
                Playlist.ensureInitialized();
                // In both callers the playlist field already equals newPlaylist. When the
                // service's copy is equal to it, the index search is skipped and only the state is
                // copied.
                if (!serializedPlaylist.isEqualTo(playlist)) {
                    // A different list entirely: return without touching the new list and without
                    // handing it to the service.
                    if (!serializedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serializedPlaylist.getCurrentIndex();
                    // The service's own index is trusted only when the new list's item there matches
                    // the item it is actually playing. Otherwise the item is looked up in the new
                    // list, first as an object and then by uri.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or any index out of range, leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service has a list, even when the
                // index was left alone.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reconciles the cache service's entries with the files on external storage and with the
     * service's player state. It runs on a worker thread and reads the activity's fields directly,
     * keeping its own reference to the cache service for the whole run.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Copied once into a local, so onStop setting the field to null during the run does
            // not change the service this run talks to.
            AudioCacheService audioCacheService = Podcast12447.this.audioCacheService;
            boolean itemStatusChanged = false;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and download permission are read once per run rather than
                // per track.
                boolean externalAvailable = StorageUtils.isExternalStorageAvailable();
                boolean externalWritable = StorageUtils.isDownloadAllowed();
                boolean playingPlaylist;
                AudioItem currentAudioItem;
                // With a service present, the loop also reconciles play states. Without one, only
                // file existence is checked, in the else branch below.
                if (audioService != null) {
                    playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentAudioItem =
                            playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled() on each track, so onStop's cancel stops it
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean currentlyPlaying = audioItem.isSameAs(currentAudioItem);
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A kept entry whose file cannot be confirmed loses its keep flag.
                            // Example: external storage is removed, so externalAvailable is false
                            // and setKeep(uri, false) is called.
                            if (cacheItem.keep) {
                                if (!(externalAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    audioCacheService.setKeep(uri, false);
                                    itemStatusChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (externalAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setKeep(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                itemStatusChanged = true;
                            }

                            // Resume queued downloads and reset items that are no longer playing:
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads resume only when downloading is allowed and the
                            // item is remote and not a live stream.
                            if (externalWritable && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            } else if (status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) {
                                if (!playingPlaylist || !currentlyPlaying) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    itemStatusChanged = true;
                                }
                            }
                        }

                        // The track the service is on gets STREAMING or PLAYING while it plays, or
                        // PAUSED while paused. In any other state its entry is left as is.
                        if (playingPlaylist && currentlyPlaying) {
                            CacheItem.CacheStatus status;
                            if (audioService.isPlaying()) {
                                status = audioService.isStreaming() ?
                                        CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                audioCacheService.setStatus(uri, status);
                                itemStatusChanged = true;
                            } else if (audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                                audioCacheService.setStatus(uri, status);
                                itemStatusChanged = true;
                            }
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.keep) {
                                if (!(externalAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                    audioCacheService.setKeep(uri, false);
                                    itemStatusChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (externalAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    audioCacheService.setKeep(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                itemStatusChanged = true;
                            }
                        }
                    }
                }
            }
            // True when any entry was changed, which tells onPostExecute whether to redraw.
            return itemStatusChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only for a run that was not cancelled, that reported a change, and while the
            // list view still exists.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast12447_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast12447_PlaylistManager.setCurrentPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Applies the mode to the service and to the playlist, whichever exist, and also stores it in
     * preferences. A null or empty toastText shows no toast; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the state in case service isn't started:
        SharedPreferences state = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                editor.putString(key, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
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

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Playback and download entries need the bound cache service. The share entry below
            // does not.
            if (audioCacheService != null) {
                // True only when the service is on this list and this row is its current index.
                boolean playlistIsPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        playlist.isCurrentIndex(position);
                // This branch is for remote items that are not local and not yet cached, which can
                // be downloaded or streamed. Other items take the else branch, which reads
                // playback state from playlist.state.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() &&
                        !audioCacheService.isAvailable(audioItem.uri)) {
                    if (downloadEnabled) {
                        String uri = audioItem.uri;
                        CacheItem.CacheStatus status;
                        // Download is offered only when the cache status is none of QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING.
                        boolean isQueuable =
                                (audioCacheService != null &&
                                        ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED &&
                                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                                status != CacheItem.CacheStatus.PLAYING));
                        if (isQueuable) {
                            // "Download and play" is hidden while the item is streaming, but plain
                            // download stays available.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = audioItem.uri;
                    // A cancel entry appears only while a download is in progress.
                    boolean isDownloading = audioCacheService != null &&
                            audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = audioItem.uri;
                    CacheItem.CacheStatus streamStatus;
                    // The stream entry (group 14) appears when the status is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED or PLAYING.
                    boolean isDeletable = (audioCacheService != null &&
                            ((streamStatus = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING &&
                                    streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                    streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                    streamStatus != CacheItem.CacheStatus.PLAYING));
                    if (isDeletable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // For the current row, pause appears while playing, and stop appears while
                    // playing or paused. Rewind is offered when the service position is past 0.
                    if (playlistIsPlaying && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playlistIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) { // This uses the uri key
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the current one and the list state is
                    // Playing.
                    if (!playlistIsPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (playlistIsPlaying) {
                        // Pause also covers Preparing, so a track that is still loading can be
                        // paused.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) { // This uses the uri key
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache reports a local copy of the uri.
                    if (audioItem != null && audioCacheService.isAvailable(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Hands the playlist to the service first, so the PLAY intent's index refers to this
            // list; the index is 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                startService(intent);
                String category = getAnalyticsCategory();
                String action = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast12447");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop)  {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If the service plays this list, it moves the track. Otherwise only this list's index
            // moves and the rows are redrawn. Without a playlist, a toast is shown.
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
        } else if (id == R.id.next) {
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
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
            // off. Only the playlist's field is changed here.
            Playlist.ShuffleMode shuffle = getPlaybackOrder();
            String text;
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                text = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                text = getString(R.string.audio_shuffle_is_off);
            }
            if (playlist != null) {
                playlist.shuffleMode = shuffle;
            }
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the cycle starts from
            // OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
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
            }
        }
    }

    // The menu item ID holds the track position, the group ID the action:
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 goes to the base class, as does any group not listed. Handled groups
        // return true.
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set the ringtone, notification sound or alarm sound. The group
                // number is also the permission request code that onRequestPermissionsResult maps
                // back to the RingtoneManager type.
                case 1: { // set_ringtone
                    if (ringtoneEnabled) {
                        // On M and later, the system write-settings grant comes first. Without it,
                        // the settings screen is requested, and onActivityResult resumes the flow
                        // with the same code and position.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        // Shares the item's listening_to text as plain text through ACTION_SEND. A
                        // missing item or playlist shows a toast instead.
                        int message = -1;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = getListeningToText(audioItem);

                                // If we haven't been able to get text, use a standard message
                                if (text.length() == 0) {
                                    String appName = AppUtils.getAppName(this, appNameIndex);
                                    text = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = R.string.error_no_playlist;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the info fetch.
                            pendingItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11: { // Play and download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Download-and-play applies only to remote, non-live items. The play
                        // intent is wrapped in a PendingIntent that the cache service receives to
                        // start playback once the file is ready.
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent =
                                    createPlayPendingIntent(this, playlist, position, item.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    // When the cache service is not bound, the same request is
                                    // sent as a DOWNLOAD intent with AUTOPLAY true and the
                                    // PendingIntent attached.
                                    Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                String category = getAnalyticsCategory();
                                String action = getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast12447");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Plain download without autoplay, sent directly when the cache is bound
                        // or else through a DOWNLOAD intent with AUTOPLAY false.
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both go through playTrack, which resumes from any saved
                    // cache position.
                    playTrack(position);
                    String category = getAnalyticsCategory();
                    String action = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast12447");
                    break;
                }
                case 15: { // Play from the beginning
                    playTrack(position);
                    String category = getAnalyticsCategory();
                    String action = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast12447");
                    break;
                }
                case 16: { // pause
                    if (audioService != null) {
                        // Pause and stop act only when the row is the current track of this list
                        // in the service; otherwise the selection is ignored.
                        boolean currentPlaylist =
                                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null) {
                        boolean currentPlaylist =
                                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(position);
                        if (currentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: { // rewind
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        // For the current track, the service seeks to 0 and the saved cache
                        // position is cleared. For other rows, only the saved position is cleared,
                        // which needs the cache service. Rows are redrawn only if something was
                        // reset.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position),
                                        0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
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
                case 19: { // Delete downloaded file
                    // Deletes the cached file directly when bound, otherwise through a DELETE
                    // intent to the cache service.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else, since onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12447_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its rows do not change its own
        // size, so it skips a full relayout on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasLoadedPlaylist;
        // Restores the dialog and refresh state. hasLoadedPlaylist becomes true only when a
        // track-info fetch was pending, and that later forces a maximum age of 0 for the load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasLoadedPlaylist = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasLoadedPlaylist = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honored only on a fresh creation, so recreating the activity
            // after rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is already loading or expanding, no new load is started; its broadcast
        // will deliver the list. The expandable flags are computed only on a fresh creation, since
        // the saved state already holds them.
        if (Podcast12447_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12447_track_types, R.array.Podcast12447_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast12447_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12447_track_types, R.array.Podcast12447_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when the info dialog was showing or a fetch was pending.
                // Otherwise it is one day: 86400 × 1000 = 86,400,000 ms.
                long maxAgeMillis = (showingTrackInfo || hasLoadedPlaylist) ? 0 : (86400 * 1000);
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // Otherwise, the playlist is built directly from the resource arrays:
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast12447" + "/" + "podcast_playlist_37";
                builder = builder.addTracks(this, R.array.Podcast12447_track_files, R.array.Podcast12447_track_titles,
                        R.array.Podcast12447_track_descriptions, R.array.Podcast12447_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12447_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Fills the dialog fields. For stream info other than the StreamInfo.empty() instance, the
     * title gains the song title after a blank line, for example "Live", then an empty line, then
     * "Song A", and a block of status and listener lines is built. Artist, album and year are
     * always cleared, so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        String namesAndValues;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + newLine + newLine + streamInfo.getSongTitle() : audioItem.title;
            // A non-zero streamInfo.status reads as online, and 0 as offline.
            namesAndValues = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            namesAndValues = "";
        }
        trackInfoShoutcast = namesAndValues;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Clears the task and the pending item at once, so a save that happens before the posted
        // runnable runs no longer stores GettingTrackInfo.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, unlike dismiss, discards the progress dialog, so the next
                    // request builds it fresh through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, streamInfo);
                    // Scroll starts at the top for each new result; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and drops the pending
                // item. The dialog is removed only when a task was running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below follows one pattern: heading, divider and text are shown when
                // the text is non-empty and set to GONE otherwise, with each view null-checked.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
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
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // The scroll is posted rather than applied directly, so it runs
                                // after this preparation returns and the new text has been set.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the fetch by item kind. Live streams use StreamInfoTask unless the uri
                // equals lastBadHtml, in which case empty info is shown at once. Assets are opened
                // from the app's assets. Anything else goes to RemoteInfoTask with the uri.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isNetwork = item.type.isLiveStream();
                    if (isNetwork) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Podcast12447_StreamInfoListener ourTrackInfoListener =
                                    new Podcast12447_StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(ourTrackInfoListener);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Podcast12447_TrackInfoListener trackInfoListener = new Podcast12447_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                            currentTask = task;
                            try {
                                String uri = item.uri;
                                // The asset path is the folder plus the uri. With folder
                                // "Podcast12447" and uri "ep1.mp3" it opens
                                // "Podcast12447/ep1.mp3". A null or empty folder leaves the uri
                                // alone, and a null playlist uses "Podcast12447".
                                String folder = playlist != null ? playlist.folder : "Podcast12447";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(afd);
                            } catch (IOException e) {
                                // A missing asset clears the pending fetch. Podcast12447_ShowTrackInfoRunnable is
                                // posted to run after this preparation returns.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast12447_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new ClearPendingRunnable(this));
                }
                break;
        }
    }

    /**
     * Posted to the handler; it clears the fetch fields and removes the progress dialog on the
     * activity it was given.
     */
    static class ClearPendingRunnable implements Runnable {

        Podcast12447 activity;

        ClearPendingRunnable(Podcast12447 context) {
            activity = context;
        }

        @Override
        public void run() {
            activity.currentTask = null;
            activity.pendingItem = null;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the static checker this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // For providing track info without requiring an immediate fetch:
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        savePlayback();
        retainedInstance = false;
    }

    /**
     * Scrolls to the saved listIndex, which is 0 when nothing was saved yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            String key = "listIndex";
            int outOfRange = 0;
            int listIndex = state.getInt(key, outOfRange);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps in the playlist, plus the cache when it is
     * bound. It then restores the scroll and runs any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast12447));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition(); // audioService and audioCacheService may be null, but that's okay.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay happens only when the service is stopped, or paused on another list, so
                // a track the user paused here is not restarted. autoPlayTrack is consumed either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, whether or not playback started.
            autoPlayFirst = false;
        }
    }

    /**
     * Prefers the playlist's shuffle mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // Avoid forcing changing the shuffle mode when reloading the playlist:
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
     * Moves this list's index first. Without an adapter item or a service it returns having
     * changed only the index. The PLAY intent carries any cache position of 0 or more as SEEK_TO,
     * so a track resumes where it stopped.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);

        // Resume from the saved position:
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(item.uri);
            if (seekPosition >= 0) {
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
            }
        }

        startService(intent);

        // Cleared so the next status update looks the title view up again.
        titleView = null;
        // audioServiceStarted is set before bindService, so onStart does not issue a second bind
        // while this one is pending.
        if (!audioServiceConnected) {
            audioServiceStarted = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The ringtone request waiting for a permission result: its code (1 to 3) and row position. -1
     * in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // The context menu passes the track position as the menu item ID:
    private void setRingtoneWithPermission(final int requestCode, final int positionInPlaylist) {
        // Stores the pair first, because the rationale dialog's OK path reads pendingRequestCode
        // to issue the permission request.
        pendingRequestCode = requestCode;
        pendingItemIndex = positionInPlaylist;
        String rationale = null;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // After an earlier denial, a rationale dialog is shown first. OK requests the
            // permission, and Cancel, other buttons or dismissal clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation before requesting the permission again:
                rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast12447.this,
                                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(rationale, okListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1: {
                    setRingtone(positionInPlaylist, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(positionInPlaylist, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(positionInPlaylist, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void setRingtone(final int positionInPlaylist, final int type) {
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and, for the ringtone type only, a phone. Each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedAudioItem = playlist.isValidIndex(positionInPlaylist) ? playlist.getItem(positionInPlaylist) : null;
            if (selectedAudioItem != null) {
                if (selectedAudioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist folder and the ringtone type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M there is no separate write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int positionInPlaylist) {
        // Stores the pair, explains, and on OK opens the system write-settings screen for this
        // package. The return arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
        pendingRequestCode = requestCode;
        pendingItemIndex = positionInPlaylist;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(rationale, okListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the grant was given, the saved pair re-enters setRingtoneWithPermission, which then
        // checks storage permission. If not, the pair is cleared.
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if(canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Saves the list position and the playback state of the playlist:
    private void savePlayback() {
        if (layoutManager != null) {
            // Saves the first fully visible row, using 0 when none is fully visible, together with
            // the playlist's state name and current index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        String key = "playerState";
                        editor.putString(key, playlist.state.name());

                        key = "currentTrack";
                        editor.putInt(key, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayMode(this);

        // Binds the audio service with its START action only when not connected and no bind is
        // pending.
        if (!audioServiceConnected && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is also started, so it keeps running after onStop unbinds. When it is
        // already bound, its data files are re-set instead.
        if (!audioCacheServiceBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent audioCacheServiceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);
        } else {
            if (audioCacheServiceBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast12447_cache.dat");
            }
        }

        // Registers the receivers under CATEGORY_DEFAULT with the actions each onReceive tests
        // for.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist only for expandable lists, and only while the manager is neither
        // saving nor expanding.
        if (playlistExpandable && !Podcast12447_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels the re-check, so an unfinished run stops at its next track and skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceStarted = false;
        }

        // Detaches the cache from the adapter before the cache service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Called while audioCacheService still holds its reference; the field is nulled only after
        // the unbind.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (audioCacheServiceBound) {
            unbindService(cacheServiceConnection);
            audioCacheServiceBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped and the refresh progress is stopped, since its broadcasts can no
        // longer arrive while the receivers are unregistered.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is looked up again each time the menu is created:
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressAnimating) {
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
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // "Go to current track" needs the service to be on this list and a current index
                // other than -1; otherwise a toast is shown.
                boolean currentPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                if (currentPlaylist && trackIndex != -1) {
                    intent = new Intent(this, Podcast12447_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast12447_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                playlist.shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (item.getItemId()) {
                    case R.id.repeat_mode_off:
                        repeatMode = Playlist.RepeatMode.OFF;
                        break;
                    case R.id.repeat_mode_single:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        break;
                    case R.id.repeat_mode_all:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        break;
                }
                this.setRepeatMode(repeatMode, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // The list position is saved before the refresh, so restoreScrollPosition can
                // return there when the expanded list arrives.
                savePlayback();
                refreshPlaylist();
                String category = getAnalyticsCategory();
                String action = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast12447");
                break;

            case R.id.share:
                String trackText = "";
                // The service's now-playing text is preferred unless it equals the no_track
                // string, and the current uri is appended. Without a service track, the playlist's
                // current item is used, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // There is a bit more metadata in the actual audio service than from the playlist:
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        trackText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = getListeningToText(playlist.getCurrentItem());
                }
                // If we haven't been able to get text, use a standard message
                if (trackText.length() == 0) {
                    String appName = AppUtils.getAppName(this, appNameIndex);
                    trackText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
        }
        if (intent != null) {
            startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (currentPlaylist && trackIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast12447_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload if saved and older than 1 day:
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Expands the refresh item's action view when it exists. Otherwise it records the request in
     * progressAnimating, and onCreateOptionsMenu starts the progress later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressAnimating = false;
        } else {
            // Started once the menu item exists:
            progressAnimating = true;
        }
    }

    private void hideRefreshProgress() {
        // Collapses the refresh action view if present and always clears the deferred request.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressAnimating = false;
    }

    /**
     * Sets the manager's current playlist before starting the SAVE intent, so the manager has the
     * list to write to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.action.SAVE", null,
                this, Podcast12447_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12447_playlist.json");
        Podcast12447_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty list that carries the name, shuffle and item class, and
     * passes the resource array ids to expand from. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, and the manager is asked to save after expanding.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12447.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12447_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast12447" + "/" + "podcast_playlist_37";

        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12447_Episode";
        Podcast12447_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12447_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12447_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12447_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12447_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12447_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12447_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

}
