/*
 * Shows a podcast episode list, plays it through a bound audio service and caches episodes through
 * a bound cache service. Row taps, row context menus, player buttons and options-menu items are
 * all routed to those two services. The playlist comes from a playlist manager service, either by
 * loading a saved JSON file or by expanding resource arrays. It arrives by local broadcast,
 * replaces the `playlist` field, takes over the playing service's position and rebuilds the
 * adapter. onStart binds both services and registers four local receivers, and onStop undoes each
 * of these, so the two must stay paired. Setting a track as a ringtone, notification or alarm
 * sound first passes a write-settings check and then a storage permission request, with the
 * pending choice held in pendingGroup and pendingIndex.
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
 * Acts as the click listener for the player buttons, the row-click listener and the row
 * context-menu builder passed to PlaylistAdapter. Most user actions end in startService intents
 * sent to AudioService or AudioCacheService.
 */
public class Podcast20022 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Each context menu item's group id picks the action and its item id carries the playlist row
     * index. Groups 1 to 3 also serve as the storage permission request codes, so
     * onRequestPermissionsResult can tell ringtone, notification and alarm requests apart.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    /**
     * Groups 11 to 19 are the cache and playback entries that onCreateItemContextMenu adds,
     * depending on each item's cache status and the service's playback state.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: the
     * finished track info view, and the indeterminate progress dialog shown while info is fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen started by requestSettingsPermission;
     * onActivityResult matches on it to resume the pending sound assignment.
     */
    private static final int MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Gates the download and download-and-play entries in the context menu; as a static boolean it
     * starts out false.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from the theme, and it is passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int colorTheme = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * inline. It decides between loadPlaylist and a direct build in onCreate, and it drives the
     * reload in onRestart and the save in onStop. It is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist exist; it is cleared after
     * one attempt so that reconnecting does not start playback again.
     */
    private boolean pendingAutoPlay;
    /**
     * The list shown by the adapter and handed to the audio service; load and expand broadcasts
     * replace it as a whole.
     */
    private Playlist playlist;
    private CacheSource activeTask;
    private PlayerType streamMode = PlayerType.STREAM;

    private int seekUnset = -536870913;
    private int durationUnset = -536870913;

    /**
     * audioBound is true from onServiceConnected until onStop unbinds or the connection drops.
     */
    private boolean audioBound = false;
    /**
     * Set before each bindService call so that onStart does not issue a second bind while one is
     * still pending; onStop clears it together with audioBound.
     */
    private boolean audioBindRequested = false;
    /**
     * cacheBound and cacheStarting mirror the audio pair for the cache service connection and are
     * reset together in onStop.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Group and row index of a sound-assignment request that is waiting on a permission dialog or
     * the settings screen; -1 in both means nothing is pending. Every path that finishes or
     * declines the request resets both.
     */
    private int pendingGroup = -1;
    private int pendingIndex = -1;

    /**
     * Feature switches that default to false. The first three gate the sound-assignment menu
     * actions, shareEnabled gates the context-menu share item, and showShare keeps the toolbar
     * share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShare = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    private View infoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState and re-applied in onPrepareDialog so that a rotation keeps the reading
     * position.
     */
    int infoScrollY;
    /**
     * The trackInfo strings hold exactly what the info dialog displays. They are saved and
     * restored with the instance state so the dialog can be refilled after recreation without
     * fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog is meant to be
     * up, and it is parcelled into the saved state so that a recreated dialog restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info loader; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask activeInfoLoader;
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml against a live stream's uri. Being volatile, a write made on any
     * thread is seen by the UI-thread checks.
     */
    volatile String lastBadHtml;

    /**
     * One Toast is reused for repeat-mode messages, so each new message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    private CacheSyncTask syncTask;
    private boolean blinkVisible = false;
    /**
     * A Handler created without a looper argument binds to the creating thread's looper (the main
     * thread here). Loader callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Set when a custom non-configuration instance is retained, and reset in onPause.
     */
    private boolean configRetained;
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 if the display cannot be read.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is played once the service and playlist are both ready, then reset to -1.
     */
    private int autoPlayIndex = -1;

    private int toolbarColor;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressWhenReady records a progress request made before that item existed, so the menu can
     * replay it.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshItem;

    /**
     * Last text put in the title view; it is saved so a recreated activity shows the same status.
     */
    private String statusText;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference is dereferenced; the
            // steps below still test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When the service already holds this same list, the activity adopts the
                    // service's instance so the current index and state match what is playing. The
                    // adapter is then pointed at that instance.
                    boolean newer = playlist.isSamePlaylist(serviceList);
                    if (newer) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this activity's list,
                    // which makes the service ready for the play button.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Cache sync is started after every connection because it reads the state of both
                // services.
                startCacheSync();

                // An explicit auto-play index wins over the generic pendingAutoPlay request. Both
                // flags are cleared here so that a later reconnect does not replay the track.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates goto_current_track
            // now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The shared cache file is made current and this screen's own cache file is preloaded.
            // A LOADED broadcast for either file name later triggers a cache sync and a redraw.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast20022_cache.dat");

            // Reactivates the audio service only when it is already playing this list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Rows read download and progress status from the cache source, so the adapter is
            // given the service as soon as it is bound.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // With the service gone, the active cache task and the adapter's cache source are both
            // dropped so that rows stop querying it.
            activeTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    // Toggles the current time display on and off.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping the flag after applying it makes successive runs alternate. The flag
                // starts false, so the first run hides the time, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Position -1 means no position is known; the bar is then given -1 and the
                    // clock reads "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself on the seek bar every 1000 ms only while
                    // playing, so pausing or stopping ends the loop without explicit removal.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast20022.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent. PendingIntents that differ only in extras
     * are matched to an existing one unless the request code differs, so callers pass a fresh
     * RequestCodes.next() value. Download-and-play hands it to the cache service.
     */
    static PendingIntent createPendingPlayIntent(final Context context, final Playlist playlist,
                                                 final int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix and a non-empty title. A pending LOAD
     * request for the playlist JSON file is attached as a further extra.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist,
                                           final int trackIndex, String title) {
        final Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20022_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }

        final Intent loadIntent = Podcast20022_PlaylistManager.newLoadIntent(context, "Podcast20022_playlist.json");
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds share text as title, an optional parenthesised part, then the uri. For example, title
     * "Ep 5" with album "Show", no artist and a date gives "Ep 5 (Show, <short date>) <uri>". With
     * no title only the uri is used, and a null track gives an empty description. The result is
     * always passed through the listening_to format string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String titleText = track.title;
            if (titleText == null || titleText.length() <= 0) {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            } else {
                String album = track.album;
                String artist = track.artist;
                String date = track.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // The parenthesised part lists album, artist and date in that order, joined by ",
                // ". For example, with only an artist "Ann" the result is "Ep 5 (Ann)". Dates are
                // formatted as an abbreviated date with no time.
                if (haveAlbum || haveArtist || haveDate) {
                    titleText += " (";
                    if (haveAlbum) {
                        titleText += album;
                        if (haveArtist) {
                            titleText += ", " + artist;
                        }
                        if (haveDate) {
                            Date parsed = DateParser.parse(date);
                            titleText += ", "
                                    + DateUtils.formatDateTime(this,
                                    parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        titleText += artist;
                        if (haveDate) {
                            Date parsed = DateParser.parse(date);
                            titleText += ", "
                                    + DateUtils.formatDateTime(this,
                                    parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date parsed = DateParser.parse(date);
                        titleText += DateUtils.formatDateTime(this,
                                parsed.getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    titleText += ")";
                }
                if (titleText.length() > 0) {
                    titleText += " ";
                }
                titleText += track.uri;
                description = titleText;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The group and index are stored before any check so that the permission callback and the
     * settings return path know which row to act on. If a rationale is due, a dialog asks first:
     * OK requests the permission using pendingGroup as the request code, while Cancel, other
     * buttons or dismissal clear the pending request.
     */
    private void setAsSoundWithPermission(int type, int index) {
        pendingGroup = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroup = -1;
                                pendingIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast20022.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                return;

                            default:
                                pendingGroup = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
                return;
            }
            // The request code is the context menu group.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Reached only when storage permission is already held. Groups 1, 2 and 3 map to ringtone,
        // notification and alarm sounds; any other group does nothing, and the pending request is
        // cleared in every case.
        switch (type) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingGroup = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis on for the
     * manager to apply. onCreate passes 86400000 (24 hours) or 0, and onRestart computes the same
     * 24 × 60 × 60 × 1000. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.action.LOAD", null,
                this, Podcast20022_PlaylistManager.class);

        loadIntent.putExtra(
                "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast20022_playlist.json");

        loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The loader and pending item are cleared at once. The dialog work is then posted to the
        // handler because this method is called from loader callbacks.
        activeInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String listenerInfo;
                    // StreamInfo.empty() is compared by identity, so only that shared empty
                    // instance counts as no info. For example, with a song title "Live set" the
                    // title becomes the item title, two line separators, then "Live set". The
                    // listener text stacks online status, current and unique listeners, peak,
                    // maximum and bitrate on separate lines.
                    if (info != null && info != StreamInfo.empty()) {
                        final String separator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + separator + separator
                                + info.getSongTitle()
                                : item.title;

                        listenerInfo = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        listenerInfo = "";
                    }

                    // Artist, album and year are cleared on each call, so this dialog shows only
                    // the title, the listener block and the item description. onPrepareDialog then
                    // hides the empty sections.
                    trackInfoShoutcast = listenerInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit. A toast appears only for a non-empty description, so
     * the options-menu path, which passes null, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, final String description) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        final SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0
                && description != null && description.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(description);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` value.
     * Back-press or outside-tap dismissal goes to the separate cancel listener.
     */
    private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // True when the cache file for the given name exists on storage.
    private boolean isCachedFileOk(AudioCacheService cacheService, String fileName) {
        // Checks the service and a non-empty name before building the path, so a missing cache
        // service or an unnamed entry reads as a missing file.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; while lastBadHtml is null, every non-null
     * uri counts as new. A false result makes the live-stream info path skip its network lookup.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK opens the system write-settings screen for this app's package. The result comes back to
     * onActivityResult under request code 50, which re-enters setAsSoundWithPermission with the
     * stored group and index. Cancel or dismissal clears the pending request.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingGroup = type;
        pendingIndex = index;

        final String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroup = -1;
                        pendingIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent,
                                MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        return;
                    }

                    default:
                        pendingGroup = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(text, listener, cancelListener);
    }

    // Keeps the service's playback position when a reloaded playlist replaces the current one.
    private void adoptServiceState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // When the service holds a list other than the current object but equal to the new
                // one, the service's current index is carried over. If the item at that index in
                // the new list is not the playing item, the item is searched for first by equality
                // and then by uri. For example, if one episode was inserted at the top, index 3 is
                // no longer the playing item and the lookup finds it at 4.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // A service playing some other list is left untouched: it keeps its own
                        // playlist and state.
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that could not be found (-1) or lies out of range leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Playback state is copied whenever the service has a list, including when it
                // already held the current playlist object. The service then receives the new
                // list.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The title view is looked up lazily and cached. playTrack and onStop null the cache so the
     * next call finds the view again.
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

    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The track is taken from the adapter, so with no adapter set nothing plays even though
        // the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
            // A stored progress value of 0 or more becomes the SEEK_TO extra, so the episode
            // resumes where it was left. Negative values mean no progress and start from the
            // beginning.
            if (cacheService != null) {
                int position = cacheService.getProgress(track.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
                }
            }
            startService(intent);

            titleView = null;

            // If the connection is not bound yet, the same play intent is used to bind so that
            // onServiceConnected runs and links the activity to the service.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone capability for ringtones. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type; its
     * result arrives as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index)
                        ? playlist.getItem(index)
                        : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to user-facing names for toasts. Any other value throws
     * IllegalArgumentException, and setAsSound passes only these three.
     */
    private String soundTypeName(final int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
            }
            break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The manager is seeded with an empty playlist that carries this screen's name, shuffle mode,
     * repeat OFF and episode class, and only then is EXPAND sent. The four resource arrays supply
     * the tracks, and SAVE_AFTER_EXPANDING asks the manager to write the JSON file. Refresh
     * progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast20022_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast20022/podcast_playlist_27";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20022_Episode";
        Podcast20022_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast20022_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast20022_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast20022_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast20022_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast20022_playlist.json");
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshProgress();
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this screen's row layout; later calls only swap in the
        // new playlist and, when bound, the cache source.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, cacheService,
                    R.layout.podcast_list_row_podcast20022);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreScrollPosition();

        // Auto-play is attempted only once the playlist and the service both exist. The condition
        // groups as stopped || (paused && not this list), so a service paused on this same list
        // keeps the user's paused track. autoPlayIndex is consumed even when nothing is played.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else {
                // With no auto-play request the method returns here, leaving pendingAutoPlay false
                // as it already was.
                if (!pendingAutoPlay) {
                    return;
                }

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Shuffle mode comes from the playlist, then from the service, and otherwise defaults to
     * SEQUENTIAL.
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

    private void restoreScrollPosition() {
        // Reads the "listIndex" value written by savePlayerState from the activity's private
        // preferences, scrolling to row 0 when none was saved.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTime(String text) {
        // The time view is looked up lazily and cached for the progress updater and the position
        // broadcasts.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the current player state to a persistent preference.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisibleIndex
                    = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                // No item is completely visible; fall back to the top.
                firstVisibleIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        // The player state name and the current index are written only when there
                        // is a playlist. commit() writes synchronously, so the values are on disk
                        // before onPause returns.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Both objects must exist and hold the same list; prev, next and the audio receiver use
        // this to decide whether the service owns playback.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install, so only newer systems
     * need the Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    private void startCacheSync() {
        // Each call starts a fresh task and keeps only the newest in syncTask, which is the task
        // onStop cancels.
        syncTask = new CacheSyncTask();
        if (syncTask != null) {
            syncTask.execute();
        }
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephony
                = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE devices
        // are refused a ringtone.
        return telephony == null
                || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means external storage is mounted with read and write access; a read-only
        // mount fails this test.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // If the refresh item does not exist yet, the request is recorded in progressWhenReady and
        // onCreateOptionsMenu replays it once the item is found.
        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Collapses the refresh item's action view if one exists and always clears the deferred
        // request.
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.action.SAVE", null,
                this, Podcast20022_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast20022_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent, so
        // the service writes this exact object to the JSON file.
        Podcast20022_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (index < 0) {
            return;
        }

        // Opens the episode screen at the tapped index. CLEAR_TOP brings an existing instance to
        // the front instead of stacking another. The playlist travels through the manager's static
        // slot, and the launch is passed to AdLoader so it happens after the interstitial.
        final Intent intent = new Intent(this, Podcast20022_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast20022_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the menu only for a valid row. Cache and playback entries need a bound cache
        // service, while Share depends only on shareEnabled.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This branch covers remote items that are neither local nor held by the cache.
                // For example, a remote episode paused at 2:00 in this list, with cache status
                // PAUSED, gets Stream (PAUSED is not excluded), Stop (it is current and paused)
                // and Rewind (position above 0).
                if (item != null
                        && item.isRemote()
                        && !item.isLocal()
                        && !cacheService.isAvailable(item.uri)) {
                    if (downloadsEnabled) {
                        final String uri = item.uri;
                        CacheItem.CacheStatus status;
                        // Download entries are offered only when the uri is not already queued,
                        // downloading, downloaded or playing. Download-and-play is also hidden
                        // while the uri is streaming.
                        final boolean mayDownload
                                = cacheService != null
                                && (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;

                        if (mayDownload) {
                            if (cacheService.getStatus(item.uri)
                                    != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    final boolean canBeCancelled
                            = cacheService != null
                            && cacheService.getStatus(item.uri)
                            == CacheItem.CacheStatus.DOWNLOADING;
                    if (canBeCancelled) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    final String uri = item.uri;
                    CacheItem.CacheStatus status;
                    final boolean mayStream
                            = cacheService != null
                            && (status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;

                    if (mayStream) {
                        menu.add(CONTEXT_MENU_GROUP_STREAM, index, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // A row is current only when the service holds this same list and the row is
                    // that list's current index; the service is queried live in this branch.
                    final boolean isCurrent
                            = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index);
                    final boolean isPlaying
                            = isCurrent
                            && audioService.isPlaying();
                    final boolean isPlayingOrPaused = isCurrent
                            && (audioService.isPlaying() || audioService.isPaused());

                    if (isPlaying) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isPlayingOrPaused) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_RESET, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_RESET, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else { // Downloaded file
                    final boolean isCurrent
                            = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index);
                    // In this branch Play and Pause follow the playlist's stored playback state,
                    // not a live query of the service.
                    final AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is current and the stored state is Playing,
                    // so a paused or stopped current row can be restarted.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY, index, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current row in any state except Stopped, which
                        // includes Paused and Preparing.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_GROUP_STOP, index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_RESET, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_RESET, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache service holds the file for this uri.
                    if (item != null && cacheService.isAvailable(item.uri)) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE, index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type for this screen.
        return getString(R.string.Podcast20022_activity_title);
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
        // Class names of possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static checker.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed, the stored request
        // re-enters setAsSoundWithPermission, which still has to pass the storage permission
        // check. Otherwise the request is dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingIndex != -1) {
                    setAsSoundWithPermission(pendingGroup, pendingIndex);
                }
            } else {
                pendingGroup = -1;
                pendingIndex = -1;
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
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play: {
                // Play re-hands the playlist to the service and sends PLAY for the current index,
                // or index 0 with no playlist. Without a bound service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20022");
                }
            }
            break;

            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            break;

            case R.id.prev: {
                // While the service plays this list, prev and next are sent to the service.
                // Otherwise only the local playlist cursor moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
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
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter
                                = recyclerView.getAdapter();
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
                Playlist.ShuffleMode shuffleModeSetting;
                // Toggles between SEQUENTIAL and SHUFFLE and stores the result on the playlist
                // only; the service's mode is not changed here.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeSetting = Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    shuffleModeSetting = Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleModeSetting;
                }
            }
            break;

            case R.id.indicator_repeat: {
                // Repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With
                // no playlist the mode counts as OFF, so a tap sets ONE_TRACK on the service.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row index set when the menu was built. An id of -1, or a
        // group not handled below, goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case CONTEXT_MENU_GROUP_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            pendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Sound assignments check write-settings access first and storage
                        // permission second. Each path keeps the group and index pending until a
                        // callback finishes it.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                        } else {
                            requestSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(CONTEXT_MENU_GROUP_ALARM, index);
                        } else {
                            requestSettingsPermission(CONTEXT_MENU_GROUP_ALARM, index);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // describeTrack never returns an empty string here because it
                                // wraps text in listening_to. The app-name fallback therefore only
                                // matters if that format yields empty text.
                                String description = describeTrack(track);
                                String text = description.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppUtils.getAppName(this, colorTheme))
                                        : description;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null
                                && track.isRemote()
                                && !track.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from being matched to
                            // an earlier one for another track. The bound cache service is called
                            // directly; otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true
                            // and the pending play intent to the started service.
                            final int requestCode = RequestCodes.next();
                            final PendingIntent playIntent
                                    = createPendingPlayIntent(this, playlist, index, track.title, requestCode);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, playIntent);
                                } else {
                                    final Intent downloadIntent = new Intent(
                                            "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev430593.app476307.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast20022");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null
                                && track.isRemote()
                                && !track.type.isLiveStream()) {
                            // Without a bound cache service the download is sent as a
                            // started-service intent with AUTOPLAY false, so it still runs.
                            if (cacheService == null) {
                                final Intent downloadIntent = new Intent(
                                        "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.download(track.uri, false);
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;

                // Stream and Play share one path; the cache status that was checked when building
                // the menu decides which label the user saw.
                case CONTEXT_MENU_GROUP_STREAM:
                case CONTEXT_MENU_GROUP_PLAY: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20022");
                }
                break;

                case CONTEXT_MENU_GROUP_PAUSE: {
                    // Pause and Stop act only when the service holds this list and the row is its
                    // current track, which guards against a stale menu.
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_RESET: {
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        // For the playing track, rewinding seeks the service to 0 and zeroes the
                        // stored progress. For any other track only the stored progress is zeroed,
                        // which needs the cache service. Rows are redrawn only if something
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter
                                    = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, and through a direct call otherwise. The resulting DELETED
                            // broadcast shows a toast for uris in this list.
                            if (cacheService == null) {
                                final Intent deleteIntent = new Intent(
                                        "com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
                                        track.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteDownload(track.uri);
                            }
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
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20022_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorTheme == -1) {
            colorTheme = AppUtils.getThemeColor(this);
        }

        boolean trackInfoPending;
        // Restores the dialog and menu state saved by onSaveInstanceState under the same keys. A
        // parcelled pendingItem also counts as track info pending, so a lookup that was in
        // progress resumes.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start; after recreation it reads -1
            // so rotation does not restart playback.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the playlist, and refresh progress is shown while it is expanding.
        if (!Podcast20022_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20022_track_types,
                    R.array.Podcast20022_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 86400000 ms (24 hours) old.
                // Restoring a track info dialog passes 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable resources are built into a playlist right away on the calling
                // thread, with repeat OFF, and the adapter is filled without waiting for any
                // broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast20022/podcast_playlist_27";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Podcast20022_track_files,
                        R.array.Podcast20022_track_titles,
                        R.array.Podcast20022_track_descriptions,
                        R.array.Podcast20022_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.mivorio.dev430593.app476307.Podcast20022_Episode";
                playlist = loaded.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability here; a restored instance keeps the
                // saved PlaylistIsExpandable and NeedRefreshAction values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast20022_track_types,
                        R.array.Podcast20022_track_files);
            }
            if (Podcast20022_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in infoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. OK or cancel clears
                // showingTrackInfo so the dialog is not restored.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and removes the dialog, so the
                // next showDialog builds it again and onPrepareDialog starts a new lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (activeInfoLoader != null) {
                            activeInfoLoader.cancel(true);
                            activeInfoLoader = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is pinned to the toolbar when showShare is set and removed from the
        // menu otherwise.
        if (showShare) {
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

        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is replayed now that the item can be expanded.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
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
    public void onDestroy() {
        if (activeInfoLoader != null) {
            activeInfoLoader.cancel(true);
            activeInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                handled = true;
                boolean canGoToCurrentTrack = false;
                // Going to the current track needs the service to hold this list with a valid
                // current index; otherwise a toast explains there is no current track.
                if (playlist != null && audioService != null) {
                    boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playingTrackIndex = playlist.getCurrentIndex();
                    if (isPlayingThisList && playingTrackIndex != -1) {
                        canGoToCurrentTrack = true;

                        final Intent intent
                                = new Intent(this, Podcast20022_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playingTrackIndex);
                        Podcast20022_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!canGoToCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.refresh: {
                handled = true;
                // Refresh saves the scroll position and player state first, then asks the manager
                // to expand the resources again.
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20022");
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
            }
            break;

            case R.id.share: {
                String title = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the playing uri. For example, "Ep 5" gives
                // listening_to("Ep 5") followed by a space and the uri. Without a current service
                // track, the playlist's current item goes through describeTrack, and empty text
                // falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }

                String text = title.length() == 0
                        ? getString(R.string.listening_to,
                        AppUtils.getAppName(this, colorTheme))
                        : title;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleModeSetting = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleModeSetting;
                    handled = true;
                }
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleModeSetting = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleModeSetting;
                    handled = true;
                }
            }
            break;

            // The Stop item counts as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
            }
            break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // State is saved on every pause so restoreScrollPosition and the stored track survive the
        // process being killed.
        savePlayerState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each section (artist, album, year, listener info, description) is shown only
                // when its string is non-empty. Its heading, divider line and text are shown or
                // hidden together, so a field that is absent leaves no stray heading.
                if (showingTrackInfo && infoView != null) {
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    TextView detail = (TextView) infoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoArtist);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.album_heading);
                    line = infoView.findViewById(R.id.album_line);
                    detail = (TextView) infoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoAlbum);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.year_heading);
                    line = infoView.findViewById(R.id.year_line);
                    detail = (TextView) infoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoYear);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.shoutcast_heading);
                    line = infoView.findViewById(R.id.shoutcast_line);
                    detail = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoShoutcast);
                            detail.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(R.id.description_heading);
                    line = infoView.findViewById(R.id.description_line);
                    detail = (TextView) infoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (detail != null) {
                            detail.setText(trackInfoDescription);
                            detail.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog has laid
                                // out the new description text; without the post there would be no
                                // height to scroll within.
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
                        if (detail != null) {
                            detail.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask unless their uri equals
                    // lastBadHtml, in which case the dialog opens at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    showTrackInfo(item, streamInfo);
                                }

                                public void onTrackInfoError(String message) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                pendingItem = null;
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            activeInfoLoader = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }

                            public void onTrackInfoError(String message) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            pendingItem = null;
                                        }
                                    });
                                }
                            }
                        };

                        // Asset items open a descriptor under the playlist folder, or
                        // "Podcast20022" when there is no playlist. For example, uri "ep1.mp3"
                        // becomes "Podcast20022/ep1.mp3". An IOException clears the loader and
                        // pending item and removes the progress dialog.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            activeInfoLoader = task;
                            try {
                                String fileUri = item.uri;
                                String assetsFolder = playlist != null ? playlist.folder : "Podcast20022";
                                if (assetsFolder != null && !"".equals(assetsFolder)) {
                                    fileUri = assetsFolder + "/" + fileUri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                activeInfoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is looked up remotely by uri. Errors from any loader
                            // remove the progress dialog through the handler.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            activeInfoLoader = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing pending, for instance after a restore with no saved item, the
                    // progress dialog is removed right away.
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
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays this list and that list has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (sameList && current != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the context-menu group passed by setAsSoundWithPermission. A grant
        // runs setAsSound for the stored index, and a denial does nothing. The pending request is
        // cleared afterwards for every code.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case CONTEXT_MENU_GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists the manager's status decides the refresh on return: EXPANDED
        // expands again, and SAVED reloads with the same 24-hour age limit.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast20022_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change retained state; onPause clears the flag.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The keys must match those read in onCreate exactly, including "LastBad7Html". The scroll
        // offset is captured only while the info dialog is showing.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Play mode is re-read on each start so changes made in PodcastPreferences take effect on
        // return.
        streamMode = PodcastPreferences.getPlayMode(this);

        // Binds with a START intent and player type 2. audioBindRequested blocks a duplicate bind
        // until onStop resets it.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarting) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. If it is somehow still bound, only the current and preloaded files are
            // reset.
            cacheStarting = true;
            final Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast20022_cache.dat");
        }

        // Each receiver is created and registered only when null. They are registered with
        // LocalBroadcastManager, so only broadcasts from this process reach them, and onStop
        // unregisters and nulls each one.
        if (cacheReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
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

        if (audioServiceReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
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
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Playlist state is saved on each stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Podcast20022_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // The adapter loses its cache source before the cache service is unbound, so rows stop
        // reading a service that is about to be released. A cache save is requested while the
        // reference is still set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }

        AudioCacheService.requestCacheSave(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            cacheService = null;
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

        // Cached views are dropped and refresh progress is stopped, so the next start looks the
        // views up again.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int population) {
        // A color of -1 is ignored, which leaves the previous toolbar color in place.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the SetRingtoneService result broadcasts, RINGTONE_SET and ERROR, registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service holds this list, or no list at all, is decided before
                // `playlist` is replaced, because afterwards the comparison would run against the
                // new list.
                final boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old playlist here, so the user's shuffle choice
                // carries over to the loaded list while repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Podcast20022_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's position is merged in before the adapter is rebuilt, so the
                    // current row is right on first draw. The loaded list is then saved back
                    // through the manager.
                    adoptServiceState(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                final boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Podcast20022_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServiceState(playlist);
                    updateAdapter();
                    // Same merge as for LOADED, but with no save here because the expand request
                    // already asked the manager to save. Progress stops whether or not a playlist
                    // arrived.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if (!"com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev430593.app476307.Podcast20022.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not an enum constant. Only ERROR_EXPANDING has an effect, which is to stop
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Any change in cache status redraws every row, since any row's status may have
            // changed.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fileUri);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                if (fileUri != null && fileUri.length() > 0 && playlist != null
                        && playlist.indexOfUri(fileUri) != -1) {
                    Toast.makeText(Podcast20022.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the shared cache file and this screen's file trigger a sync and a redraw;
                // loads of other cache files are ignored.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast20022_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra(
                        "com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast20022.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list, so
            // another screen's playback does not change these rows.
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
                // Position broadcasts move the seek bar and the clock only while the seek bar
                // reference is set.
                if (seekBar != null) {
                    int seekPosition
                            = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text with the message.
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final Void... values) {
            // Reconciles every playlist item's cache record with storage and playback, and returns
            // whether anything changed. The playlist and cache service references are read once at
            // the start.
            boolean changed = false;
            final Playlist currentPlaylist = Podcast20022.this.playlist;
            final AudioCacheService cacheService = Podcast20022.this.cacheService;
            if (currentPlaylist != null && cacheService != null) {
                final boolean storageAvailable = StorageUtils.isStorageAvailable();
                final boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean list = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current item so no row matches it.
                    final AudioItem currentItem = list
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    // The loop checks isCancelled before each item, so onStop's cancel(true) ends
                    // a long pass early.
                    for (int i = 0, n = playlist.size();
                         i < n && !isCancelled();
                         ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean current = item.isSameAs(currentItem);

                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A kept entry whose file is gone loses its keep flag. A
                                // downloaded entry that is not kept becomes kept if its file
                                // exists, and goes back to NONE otherwise. For example, if the
                                // user deletes a downloaded file, the DOWNLOADED record turns NONE
                                // and `changed` becomes true.
                                if (cacheItem.keep) {
                                    boolean fileOk = storageAvailable
                                            && isCachedFileOk(cacheService, cacheItem.fileName);
                                    if (!fileOk) {
                                        cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status
                                        == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileOk = storageAvailable
                                            && isCachedFileOk(cacheService, cacheItem.fileName);
                                    if (fileOk) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued remote, non-live items start downloading when
                                // StorageUtils allows downloads. PLAYING or STREAMING records for
                                // items that are not current are reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote()
                                            && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!list || !current)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and otherwise unchanged.
                            if (list && current) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                    cacheService.setStatus(uri, status);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the storage checks run. Entries that are
                    // already consistent are skipped with continue, so `changed` is set only for
                    // real updates.
                    for (int i = 0, n = playlist.size();
                         i < n && !isCancelled();
                         ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (storageAvailable && isCachedFileOk(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileOk(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // The rows are redrawn only when the pass was not cancelled, changed something and the
            // list view still exists.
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
}
