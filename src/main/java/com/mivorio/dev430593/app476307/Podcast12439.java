/*
 * Runs a podcast episode list screen. It shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and turns button taps, menu choices and row
 * context-menu choices into service intents or direct calls on the bound services. The playlist is
 * built straight from resource arrays, or, when those arrays mark it as expandable, it comes from
 * a playlist manager service that loads, expands and saves a JSON file and reports back through
 * local broadcasts. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves, cancels, unbinds and unregisters them in turn, so the shared fields playlist,
 * audioService and audioCacheService can change or go null between callbacks and most methods
 * check them first. Track details are fetched by background tasks and shown in two managed
 * dialogs, and the dialog text is kept across recreation in the saved instance state.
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
 * The activity acts as the click listener for the transport buttons and as the adapter's row-click
 * and row-context-menu listener. The adapter therefore only reports positions, and all playback,
 * download and permission logic stays in this class.
 */
public class Podcast12439
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Gates the download and download-and-play context menu entries for remote items that are not
     * yet in the cache. While it is false, those two entries are left out, and the cancel, stream,
     * pause, stop and rewind entries still follow their own checks.
     */
    private static boolean allowDownloadMenu = false;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * cacheStarted is set when onStart issues the start-and-bind for the cache service and stays
     * set until onStop unbinds. It stops a second bind from being issued while the first
     * connection is still pending.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    /**
     * Holds only the most recent sync task. Each service connection and each cache LOADED
     * broadcast replaces it with a fresh instance, because an AsyncTask can be executed once.
     * onStop cancels only the task held here.
     */
    private CacheSyncTask cacheStatusTask;
    /**
     * The list this screen shows. The audio connection can swap it for the service's own instance
     * of the same playlist, and the playlist manager receiver replaces it with freshly loaded or
     * expanded lists.
     */
    private Playlist playlist;
    private CacheSource cacheSource;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Toast toast = null;
    private AudioService audioService;
    private int lastSeekPosition = -536870913;
    private int lastSeekDuration = -536870913;
    /**
     * audioServiceBound turns true only in onServiceConnected. audioBindRequested keeps onStart
     * from binding again while a bind is in flight. onStop resets both after unbinding, so the
     * next onStart binds anew.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context actions and the pinned
     * share icon in the toolbar; each starts out false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareIconEnabled = false;
    /**
     * Set when the resource arrays describe an expandable playlist. It decides whether onStop
     * saves the playlist and whether onRestart re-syncs with the manager, and it is carried across
     * recreation in the saved bundle.
     */
    private boolean playlistExpandable;

    /**
     * The trackInfo* fields hold the text of the track-info dialog. onCreate restores them,
     * onSaveInstanceState writes them, and onPrepareDialog renders them, so an open dialog
     * reappears with the same content after a rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The item whose details are being fetched. A non-null value makes onPrepareDialog for the
     * refreshing dialog start a fetch, and onCreate treats it as a pending info request after
     * recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml. A live stream whose uri equals this value is shown without fetching
     * stream info. It is volatile because it is read outside the main-thread callbacks and is
     * saved in the bundle.
     */
    volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
    /**
     * refreshNeeded keeps the refresh item in the options menu. progressVisible remembers a
     * spinner request made before that menu item existed, so onCreateOptionsMenu can apply it
     * later.
     */
    private boolean refreshNeeded;
    private boolean progressVisible;
    private MenuItem refreshMenuItem;
    private String statusText;

    /**
     * autoPlayTrack is read from the launching intent only on a fresh creation; -1 means none. The
     * audio connection or refreshList consumes it and resets it to -1, so a reconnect does not
     * start the track again.
     */
    private boolean startFromFirst;
    private int autoPlayTrack = -1;

    int themeColor = -1;
    private int toolbarColor;

    /**
     * Toggled on each blinkTask run to flash the elapsed-time label.
     */
    private boolean blinkVisible = false;
    /**
     * The context-menu group and row that are waiting for a permission or settings screen; -1
     * means nothing is pending. Deny, cancel and every permission result clear both values.
     */
    private int pendingGroup = -1;
    private int pendingItem = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set true when the platform asks to retain a non-config instance, and cleared again in
     * onPause.
     */
    private boolean retainingConfiguration;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with the activity, so it posts onto the activity's thread. Task callbacks use it to
     * reach the UI from background threads.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12439_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    /**
     * Yields "podcast_event", because "Podcast" is lower-cased and the suffix is appended.
     */
    private static String analyticsCategory() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Adopts the bound AudioService and reconciles playlists. An empty service receives this
     * screen's list. A service already holding the same playlist keeps its instance, and this
     * screen switches to it so that current index and state are shared. A service playing a
     * different playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast assumes that the binder is a ServiceBinder wrapping an AudioService. The
            // null check below covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist means that nothing is loaded there, so this
                // list is handed over with player type 2 and the service is marked active.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // When the playlist matches, the service's object replaces the local one. The
                    // adapter must then be pointed at it, or the rows would keep drawing the
                    // discarded copy and miss index and state changes.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // Update adapter because playlist was replaced
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A new task on every connect, because an executed AsyncTask cannot be run again.
                // It reconciles cache statuses now that playback state is known.
                cacheStatusTask = new CacheSyncTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // autoPlayTrack wins over startFromFirst, and both are cleared afterwards. For
                // example, a launch carrying AutoPlayTrack 3 plays row 3 once, and autoPlayTrack
                // becomes -1 so a rebind does not restart it.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if(startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }

            // Rebuilds the options menu so that goto_current_track's visibility reflects the newly
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };

    /**
     * Adopts the cache service, selects its index files, gives the adapter a cache source for
     * download-state rendering, and runs a sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache service is first pointed at the shared cache file and then asked to
            // preload this screen's own file. A LOADED broadcast for either name triggers another
            // sync in AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12439_cache.dat");

            // Marks the audio service active again when it is already playing this screen's
            // playlist.
            if(audioService != null && playlist != null) {
                if(playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            cacheStatusTask = new CacheSyncTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        // On disconnect the bound flag and the adapter's cache source are cleared. The
        // audioCacheService field itself is only nulled in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each run shows or hides the elapsed-time label and flips blinkVisible. Starting from false,
     * the first run hides the label and the second run shows it again.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pulls the position from the service into the seek bar and the time label. It re-posts itself
     * every 1000 ms while the service reports playing and stops on the first run that finds
     * playback halted, so something must post it again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means that there is no current playback position. That value is
                // passed to the bar as it is, and the label is reset to 0:00 rather than
                // formatted.
                if (position != -1) {
                    seekBar.setProgress(position);
                    // Looked up lazily, because the field starts null and may be looked up before
                    // the layout holds the view.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    // No longer playing
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The intent carries a PendingIntent that reloads the saved playlist file, so the service can
     * rebuild the playlist from it. RequestCodes.next gives that PendingIntent its own request
     * code, so it does not match one made earlier for the same intent.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        // The explicit component targets AudioService with the PLAY action. The track index says
        // which row to start, and player type 2 is the same value this screen sets on the service
        // everywhere else.
        Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            // The playlist id is added only when a playlist exists. A null playlist still yields a
            // usable intent, just without the id.
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast12439_PlaylistManager.getActionPrefix());
        // An empty or null title is left out instead of being sent as an empty extra.
        if(title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }
        // The load intent names the same JSON file that refreshPlaylist and savePlaylist use, so
        // the service rebuilds exactly the list this screen saves.
        Intent loadIntent = Podcast12439_PlaylistManager.createLoadIntent(context, "Podcast12439_playlist.json");
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Wraps the play intent for later delivery to the service. With flags 0, an existing
     * PendingIntent with the same request code and an equal intent is returned unchanged, extras
     * included. The download-and-play path therefore passes a fresh code each time.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds "title (album, artist, date) uri" and wraps it in the listening_to string. For
     * example, title "Ep 1" with no album, artist "Ann" and a date gives "Ep 1 (Ann, <abbreviated
     * date>) uri". Without a title, only the uri is used, or an empty name when the uri is empty
     * too.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean addAlbum = (album != null && album.length() > 0);
                boolean addArtist = (artist != null && artist.length() > 0);
                boolean addDate = (date != null && date.length() > 0);
                // Only the fields that are present go in the parentheses, with a comma only
                // between present fields. With none present, no parentheses are added at all.
                if (addAlbum || addArtist || addDate) {
                    title += " (";
                    if (addAlbum) {
                        title += album;
                        if (addArtist) {
                            title += ", " + artist;
                        }
                        if (addDate) {
                            // The raw date string is parsed and re-rendered in the device locale
                            // with abbreviated month names, so the shared text does not carry the
                            // feed's date format.
                            Date jDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, jDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (addArtist) {
                        title += artist;
                        if (addDate) {
                            Date jDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, jDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (addDate) {
                        Date jDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, jDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }

                if (title.length() > 0) {
                    trackName = title + " ";
                }
                trackName += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }

    /**
     * The group and row are stored first, so that the permission callbacks can resume the action
     * later. When storage write permission is missing, the user either sees a rationale dialog
     * first or gets the system prompt straight away. When it is already granted, the ringtone is
     * set at once and the pending pair is cleared.
     */
    private void checkPermissionAndSetRingtone(final int group, final int item) {
        pendingGroup = group;
        pendingItem = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGroup = -1;
                                    pendingItem = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The group number is also used as the permission request
                                    // code. The groups 1, 2 and 3 equal SET_RINGTONE,
                                    // SET_NOTIFICATION_SOUND and SET_ALARM_SOUND, which
                                    // onRequestPermissionsResult uses to pick the ringtone type.
                                    ActivityCompat.requestPermissions(Podcast12439.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                    break;
                                default:
                                    pendingGroup = -1;
                                    pendingItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingGroup = -1;
                            pendingItem = -1;
                        }
                    });

            } else {

                // No explanation needed, we can request the permission.
                // Permission callback is onRequestPermissionsResult(), below.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Maps the menu group to a RingtoneManager type. Any other group sets nothing, but the
            // pending pair is still cleared.
            switch (group) {
                case MENU_RINGTONE_GROUP:
                    setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_GROUP:
                    setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_GROUP:
                    setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMillisecs tells it how old
     * the saved file may be; onCreate passes one day normally and 0 while track info is showing or
     * pending. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void refreshPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.action.LOAD", null, this, Podcast12439_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12439_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called from task callbacks, so the task and the pending item are cleared right away, and the
     * UI work is posted to the main thread. That UI work dismisses the progress dialog, fills the
     * info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Podcast12439.REFRESHING_DIALOG_ID);
                    // The check compares against the shared empty instance by reference. With real
                    // stream data the title gains the current song after a blank line, so "Radio"
                    // and song "Tune" become "Radio", an empty line, then "Tune". Below that come
                    // five status lines: online state, listeners, peak listeners, maximum
                    // listeners and bitrate.
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Podcast12439.TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist, when each exists, then stores the mode
     * name under REPEAT_MODE in a private preferences file. commit writes synchronously before the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One toast is reused, so rapid taps replace its text instead of stacking
                // messages. A null or empty message, as passed from the options menu, shows
                // nothing.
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
     * Both buttons share one click listener, which tells them apart by whichButton. The cancel
     * listener covers back presses and touches outside the dialog, which reach neither button.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Returns true for any non-null uri that differs from lastBadHtml. With lastBadHtml null,
     * every non-null uri counts as new, and a null uri is never new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The positive button opens the system write-settings screen for this package. Its result
     * returns to onActivityResult under WRITE_SETTINGS (50), which rechecks the permission and
     * resumes the stored group and row.
     */
    private void requestWriteSettingsPermission(final int group, final int item) {
        pendingGroup = group;
        pendingItem = item;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGroup = -1;
                            pendingItem = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                            startActivityForResult(intent, Podcast12439.WRITE_SETTINGS);
                            break;
                        default:
                            pendingGroup = -1;
                            pendingItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingGroup = -1;
                    pendingItem = -1;
                }
            });
    }

    // Brings the service's playlist state over to a freshly loaded playlist before handing it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list differs from the current one but is the same playlist as the new
        // one, the new list's index is aligned with what the service is actually playing.
        // Unrelated playlists return early, so a service playing another list keeps it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the new list has the same item there.
                    // Otherwise the current item is searched for, first by item and then by uri.
                    // For example, if the service is on row 4 but that episode moved to row 6
                    // after a refresh, row 4 mismatches and indexOf finds 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so that context menus and rows
                // reflect it. The service then receives the new list, whether or not the index
                // moved.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Resolves the cache-relative name through the service and checks the disk. A null service, a
     * null name or an empty name gives false without touching the file system. The sync task calls
     * it with its local copy of the service.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * The text is kept in statusText so that it survives recreation through the saved bundle. The
     * title view is looked up again whenever the field was cleared.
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

    @Override
    public void onItemClick(int position) {
        // Negative positions are dropped, which covers a -1 for no position from the adapter.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast12439_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen receives the playlist through the manager's static current-playlist
        // slot, not through intent extras, and gets only the index. The launch goes through
        // AdLoader.showInterstitial with an ActivityLauncher wrapping the intent.
        Podcast12439_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Selects the row, hands this list to the service, and sends the service's own play action
     * with the index. The item is read from the adapter at the same index, so recyclerView must
     * exist. Nothing is sent if there is no item or no service.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                String action = audioService.getPlayAction();
                Intent service = new Intent(action, null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                // A saved cache progress of zero or more becomes SEEK_TO, so the episode resumes
                // where it stopped. For example, a stored 90000 for the uri is sent as a seek to
                // 90000.
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress >= 0) {
                        service.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                    }
                }
                startService(service);

                // Cleared so that the next setStatusText looks the title view up again.
                titleView = null;
                // Binds through the play intent when no connection is up yet, and
                // audioBindRequested then stops onStart from binding a second time.
                if(!audioServiceBound) {
                    audioBindRequested = true;
                    bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
                }

            }
        }
    }

    /**
     * Checks in order that storage is mounted, that a playlist exists, that the row index is
     * valid, that the item is not a live stream, and, for phone ringtones only, that the device
     * has telephony. Each failure shows a toast. When all pass, the item, folder and type go to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemNumber, int type) {
        if (isStorageMounted()) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(itemNumber) ? playlist.getItem(itemNumber) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            // Need storage for copy
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Covers the three RingtoneManager types that this screen uses. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The manager's current playlist slot is seeded with an empty, named playlist that carries the
     * settings: manual source, present shuffle mode, repeat off and the episode class. The intent
     * then names the resource arrays, so the manager fills in tracks and saves the JSON file
     * afterwards. PLAYLIST_EXPANDED or an ERROR broadcast hides the spinner again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12439_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12439/podcast_playlist_2";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12439_Episode";
        Podcast12439_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12439_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12439_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12439_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12439_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12439_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressSpinner();
    }

    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        // The adapter is created on first use with this screen as the click and context-menu
        // listener and the podcast row layout. Later calls only swap its playlist, and its cache
        // source when one is bound.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12439));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if(audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Jumps back to the row stored by savePlaybackState before any autoplay decision is made.
        restoreScrollPosition();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the test is "stopped, or paused on another
                // playlist". A service that is neither stopped nor paused is left alone. For
                // example, a service paused on this very playlist is not restarted, yet
                // autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromFirst) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            } else {
                // Without an autoplay request this returns early and leaves startFromFirst
                // untouched.
                return;
            }

            startFromFirst = false;
        }
    }

    /**
     * Shuffle mode falls back from the playlist's setting to the service's and finally to
     * SEQUENTIAL. Callers read it before replacing the playlist, so the old mode carries over.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if(audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity class. A missing listIndex means row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(Podcast12439.EPISODE_LIST_INDEX_PREFERENCE, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaybackState() {
        if(layoutManager != null) {
            // Stores the first fully visible row. When no row is fully visible, or the list is
            // empty, NO_POSITION (-1) is stored as 0. Nothing is saved before the layout manager
            // exists.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(Podcast12439.EPISODE_LIST_INDEX_PREFERENCE, position);
                    // Player state and current index are written only while a playlist exists,
                    // next to the scroll index, in one commit.
                    if (playlist != null) {
                        editor.putString(Podcast12439.PLAYER_STATE_PREFERENCE, playlist.state.name());
                        editor.putInt(Podcast12439.CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent screens are the class names listed in this resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static checker for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden without calling super, so whatever MivorioActivity does on a user-leave hint does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service exists and holds the same playlist as this screen. Transport
     * buttons and receivers use this to choose between driving the service and moving the local
     * list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23, system-settings write access is granted at install, so only newer releases
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE blocks
        // setting a phone ringtone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item exists, its action view is expanded at once. Otherwise the request is
     * remembered in progressVisible, and onCreateOptionsMenu applies it after the menu is built.
     */
    private void showProgressSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * progressVisible is cleared in both cases, so a later menu rebuild does not bring the spinner
     * back.
     */
    private void hideProgressSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressVisible = false;
    }

    /**
     * The playlist is handed over through the manager's static slot before SAVE is sent for the
     * same JSON file that refreshPlaylist loads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.action.SAVE", null, this, Podcast12439_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12439_playlist.json");
        Podcast12439_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here. If access is now granted, the stored
        // action continues through the storage permission check. Otherwise the pending pair is
        // dropped. super is called in every case.
        switch(requestCode) {
            case WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingItem != -1) {
                        checkPermissionAndSetRingtone(pendingGroup, pendingItem);
                    }
                } else {
                    pendingGroup = -1;
                    pendingItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    {
                        // Play hands this list to the service first, so the play action starts
                        // from this screen's current row, or row 0 without a playlist.
                        if(audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                            startService(playIntent);

                            analyticsCategory();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast12439");
                        }
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service is playing this list, prev asks the service to skip.
                    // Otherwise only the local list's current index moves, and the rows are
                    // redrawn to show the new selection.
                    if(isPlayingCurrentPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same split as prev, with MANUAL as the advance reason for the local list.
                    if(isPlayingCurrentPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle :
                {
                    // Toggles between SEQUENTIAL and SHUFFLE, so any mode other than SEQUENTIAL
                    // turns into SEQUENTIAL. Only the playlist's field changes here, not the
                    // service's.
                    Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                    }
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                    }
                }
                break;
                case R.id.indicator_repeat :
                {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a null
                    // repeat mode counting as OFF. setRepeatMode also updates the service and the
                    // stored preference.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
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
                break;
            }
        }
    }

    /**
     * Builds the row's menu. Each entry's item id is the row position, which onContextItemSelected
     * reads back. Entries other than the header and share need a bound cache service.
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
            if (audioCacheService != null) {
                // First branch: remote items that are not local and not available in the cache get
                // download, cancel and stream entries driven by the cache status. Second branch:
                // local or cached items get play, pause and stop entries driven by playlist.state.
                if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {
                    if (allowDownloadMenu) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Download is offered only when the item is not already queued,
                        // downloading, downloaded or playing. Download-and-play is also withheld
                        // while the item is streaming.
                        boolean canDownload = status != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the cache reports DOWNLOADING for this uri.
                    boolean isUriDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isUriDownloading) {
                        menu.add(MENU_DOWNLOAD_CANCEL_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream is withheld while the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(MENU_STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(position);
                    // Pause needs this row to be the service's current track with playback
                    // running. Stop and rewind also accept a paused track, and rewind needs a
                    // position past 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(position);
                    // Uses the state that syncServicePlaylist copied from the service, not a live
                    // query. Play is offered unless this row is the current one and that state is
                    // Playing.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a cached copy of the item is available.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(MENU_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // A -1 item id carries no row and goes to super. Recognised groups return true, and
        // unknown groups also fall through to super.
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE_GROUP:
                {
                    if (ringtoneAllowed) {
                        // On API 23 and later without write-settings access, the system settings
                        // screen is opened first. onActivityResult then resumes with the storage
                        // permission check.
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(MENU_RINGTONE_GROUP, index);
                        } else {
                            requestWriteSettingsPermission(MENU_RINGTONE_GROUP, index);
                        }
                    }
                }
                break;
                case MENU_NOTIFICATION_GROUP:
                {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(MENU_NOTIFICATION_GROUP, index);
                        } else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_GROUP, index);
                        }
                    }
                }
                break;
                case MENU_ALARM_GROUP:
                {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(MENU_ALARM_GROUP, index);
                        } else {
                            requestWriteSettingsPermission(MENU_ALARM_GROUP, index);
                        }
                    }
                }
                break;
                case MENU_SHARE_GROUP:
                {
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // The share text comes from describeTrack for the tapped row. The
                                // app-name fallback applies when that text is empty.
                                String trackName = describeTrack(selectedItem);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;
                case MENU_DETAILS_GROUP :
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // The item is stored and the refreshing dialog is shown. The actual
                            // fetch starts in onPrepareDialog for that dialog.
                            pendingTrackItem = selectedItem;
                            showDialog(REFRESHING_DIALOG_ID);
                        }
                    }
                }
                break;

                case MENU_DOWNLOAD_AND_PLAY_GROUP:
                {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code keeps each download's autoplay PendingIntent
                            // separate, so one download cannot overwrite another's extras.
                            int requestCode = RequestCodes.next();
                            PendingIntent pi = createPlayPendingIntent(this, playlist, index, selectedItem.title, requestCode);
                            if (pi != null) {
                                // A bound cache service is called directly. Otherwise the service
                                // is started with a DOWNLOAD intent carrying the uri, the autoplay
                                // flag and the PendingIntent to fire when the download is done.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, pi);
                                } else {
                                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                analyticsCategory();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast12439");
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case MENU_DOWNLOAD_GROUP:
                {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Plain download skips live streams and local items, in both the
                        // direct-call form and the intent form, and sends no autoplay intent.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                case MENU_STREAM_GROUP:
                // Stream and play share playTrack, so the service alone decides whether the uri is
                // streamed or played from cache.
                case MENU_PLAY_GROUP:
                {
                    playTrack(index);
                    analyticsCategory();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast12439");
                }
                break;
                case MENU_PAUSE_GROUP:
                {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when this row is the service's current track on
                        // this playlist. Any other row is ignored silently.
                        boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(index);
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
                case MENU_STOP_GROUP:
                {
                    boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
                case MENU_REWIND_GROUP:
                {
                    boolean updateList = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrent && playlist.isCurrentIndex(index);
                        // For the current track the service seeks to 0 and the saved progress is
                        // reset. For other rows only the saved progress is reset, and that needs a
                        // bound cache service. Rows are redrawn only when something changed.
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updateList = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updateList = true;
                        }

                        if(updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case MENU_DOWNLOAD_CANCEL_GROUP:
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;

                case MENU_DELETE_GROUP:
                {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound service, or through a started DELETE
                                // intent when unbound. The DELETED broadcast then shows a toast
                                // for rows in this playlist.
                                audioCacheService.deleteDownload(selectedItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        // super.onCreate runs the setContentView override, so the recycler view exists for the
        // lookups below.
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12439_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme color as not yet read.
        if(themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }

        Intent intent;
        // Set when track info was showing or being fetched before the restart
        boolean trackInfoPending;
        // Restores the track-info state. A saved pending item marks info as pending even when no
        // dialog was showing, which later forces the playlist load below to use a zero age.
        if (icicle != null) {
            trackInfoPending = icicle
                    .getBoolean(Podcast12439.SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = icicle
                    .getString(Podcast12439.LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) icicle
                    .getParcelable(Podcast12439.GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = icicle
                    .getString(Podcast12439.TRACK_INFO_TITLE);
            trackInfoAlbum = icicle
                    .getString(Podcast12439.TRACK_INFO_ALBUM);
            trackInfoArtist = icicle
                    .getString(Podcast12439.TRACK_INFO_ARTIST);
            trackInfoYear = icicle
                    .getString(Podcast12439.TRACK_INFO_YEAR);
            trackInfoShoutcast = icicle
                    .getString(Podcast12439.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = icicle
                    .getString(Podcast12439.TRACK_INFO_DESC);
            trackInfoScrollY = icicle.getInt(
                    Podcast12439.TRACK_INFO_SCROLL_Y, 0);
            statusText = icicle
                    .getString(Podcast12439.STATUS_TEXT);

            // A restored status text is pushed straight into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressVisible = icicle.getBoolean(Podcast12439.START_PROGRESS_OPTIONS_FLAG);
            refreshNeeded = icicle.getBoolean(Podcast12439.NEED_REFRESH_OPTIONS_FLAG);
            playlistExpandable = icicle.getBoolean(Podcast12439.PLAYLIST_EXPANDABLE_FLAG);
        } else {
            trackInfoPending = false;
        }

        intent = getIntent();
        if(intent != null) {
            // The autoplay extra is honoured only on a fresh creation, so a rotation does not
            // start the track again. For example, AutoPlayTrack 2 on first launch sets
            // autoPlayTrack to 2, and after recreation it stays -1.
            autoPlayTrack = icicle == null ? intent.getIntExtra(Podcast12439.AUTO_PLAY_TRACK_EXTRA, -1) : -1;
            intent.getBooleanExtra(Podcast12439.FROM_NOTIFICATION, false);
        }
        startFromFirst = false;

        // When the manager is idle, an expandable playlist is loaded from the saved JSON and its
        // result comes back by broadcast; the allowed age is one day, or 0 when track info was
        // open or pending. A fixed playlist is built here directly from the four resource arrays
        // and shown at once.
        if (!Podcast12439_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Podcast12439_track_types,
                                                       R.array.Podcast12439_track_files);
            if(playlistExpandable) {
                long maxAge = (!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
                refreshNeeded = true;
                refreshPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast12439/podcast_playlist_2";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks( this,
                                                        R.array.Podcast12439_track_files,
                                                        R.array.Podcast12439_track_titles,
                                                        R.array.Podcast12439_track_descriptions,
                                                        R.array.Podcast12439_track_types );
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12439_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // When the manager is already working, its broadcast will deliver the playlist. On a
            // fresh start only the refresh flag is derived here, because after recreation it was
            // restored from the bundle.
            if(icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Podcast12439_track_types,
                                                           R.array.Podcast12439_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Mirrors a running expansion with the spinner, which waits for the menu item if it
            // does not exist yet.
            if (Podcast12439_PlaylistManager.isExpanding(this)) {
                showProgressSpinner();
            }
        }

        // Volume controls used to adjust music stream outside of play.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded at creation in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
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
                        });
                dialog = builder.create();
                break;
            case REFRESHING_DIALOG_ID:
                // An indeterminate progress dialog is shown while details load. Cancelling it
                // stops the running task and removes the dialog, so the next showDialog builds it
                // fresh and onPrepareDialog starts a new fetch.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Podcast12439.REFRESHING_DIALOG_ID);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With shareIconEnabled the share entry is pinned to the toolbar with an icon. Otherwise
        // it is removed entirely.
        if (shareIconEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only while a refresh is possible. A spinner requested before
        // the menu existed is applied now that the item is present.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showProgressSpinner();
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
    public void onDestroy() {
        // Cancels any info fetch and drops references. Service bindings and receivers were already
        // released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Most cases just set up intent. One startActivity at the end launches it and marks the
        // event consumed, and unhandled ids fall through to super.
        boolean consumed = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.share:
            {
                String shareText = "";
                // Share prefers the service's now-playing text, skipped when it equals the
                // no_track string, followed by the current item's uri. Without a current track in
                // the service, describeTrack of the playlist's current row is used. If both give
                // nothing, the text names the app.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
            }
                break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if(playlist != null) {
                    playlist.shuffleMode = mode;
                } else {
                    consumed = false;
                }
            }
            break;
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if(playlist != null) {
                    playlist.shuffleMode = mode;
                } else {
                    consumed = false;
                }
            }
            break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can return to the
                // same row once PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsCategory();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast12439");
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                int trackIndex = -1;
                boolean isCurrent = false;
                // The episode screen opens only when the service plays this playlist and a row is
                // current. Otherwise a toast is shown. onPrepareOptionsMenu hides this item under
                // the same test.
                if(playlist != null && audioService != null) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (isCurrent && trackIndex != -1) {
                    intent = new Intent(this,
                                        Podcast12439_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast12439_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                consumed = false;
                break;
        }
        if(intent != null) {
            startActivity(intent);
            consumed = true;
        }
        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row, the player state and the current index on every pause, and ends
        // any configuration retention.
        savePlaybackState();
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == Podcast12439.TRACK_INFO_DIALOG_ID) {
            // Each section below shows its heading, divider and text only when its value is
            // non-empty; otherwise all three are set to GONE. An empty title falls back to
            // track_has_no_title.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView v = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (v != null) {
                    v.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                v = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                v = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                v = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (v != null) {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The restore of the saved scroll offset is posted to the view's
                            // queue, so it runs after the text is set in this pass.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == REFRESHING_DIALOG_ID) {
            if (pendingTrackItem != null) {
                // A final local copy is captured by the callbacks, because showTrackInfo clears
                // pendingTrackItem before they finish.
                final AudioItem episode = pendingTrackItem;
                // Live streams whose uri is not lastBadHtml fetch stream status with
                // StreamInfoTask; a stream matching lastBadHtml is shown without it. Other items
                // read tag data from an asset file or from the remote uri.
                if (episode.type.isLiveStream()) {
                    if (isNewHtml(episode.uri)) {
                        pendingTrackItem = episode;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                            public void showProgress() {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showDialog(Podcast12439.REFRESHING_DIALOG_ID);
                                        }
                                    });
                                } else {
                                    showDialog(Podcast12439.REFRESHING_DIALOG_ID);
                                }
                            }

                            @Override
                            public void onTrackInfo(final StreamInfo info) {
                                if (info != null && info != StreamInfo.empty()) {
                                    showTrackInfo(episode, info);
                                } else {
                                    showTrackInfo(episode, StreamInfo.empty());
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(episode.uri);
                    } else {
                        showTrackInfo(episode, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = episode;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void showProgress() {
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDialog(Podcast12439.REFRESHING_DIALOG_ID);
                                    }
                                });
                            } else {
                                showDialog(Podcast12439.REFRESHING_DIALOG_ID);
                            }
                        }

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Podcast12439.REFRESHING_DIALOG_ID);
                                        trackInfoTitle = episode.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info != null ? info.artist : null;
                                        trackInfoAlbum = info != null ? info.album : null;
                                        trackInfoYear = info != null ? info.year : null;
                                        trackInfoDescription = episode.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Podcast12439.TRACK_INFO_DIALOG_ID);
                                        isNewHtml(episode.uri);
                                    }
                                });
                            }
                        }
                    };
                    if (episode.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = episode.uri;
                            // The asset path is the playlist folder plus the uri. For example,
                            // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3". A null
                            // playlist uses "Podcast12439", and a null or empty folder leaves the
                            // uri as it is.
                            String path = playlist != null ? playlist.folder : "Podcast12439";
                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(Podcast12439.REFRESHING_DIALOG_ID);
                                        showTrackInfo(episode, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(episode.uri);
                    }
                }
            } else {
                // Showing the refreshing dialog with nothing pending just removes it again on the
                // next main-thread pass.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(Podcast12439.REFRESHING_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            // Only show if playing a track from the current playlist....
            boolean isCurrent = false;
            int trackIndex = -1;
            if(playlist != null && audioService != null) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            item.setVisible(isCurrent && trackIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the context-menu group numbers passed in
        // checkPermissionAndSetRingtone. A grant sets the stored row as that sound type. An empty
        // result array means that the request was cancelled.
        switch (requestCode) {
            case SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes handled
        // by super.
        pendingGroup = -1;
        pendingItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, returning to the screen resets the ad loader and re-syncs with
        // the manager. An EXPANDED status expands again, and a SAVED status reloads the file with
        // a one-day age. Other statuses trigger nothing.
        if(playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast12439_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when present, so onCreate's null check decides whether a
        // fetch was pending. The scroll offset is read from the live view only while the dialog
        // shows. Otherwise no key is written, and onCreate falls back to 0.
        if (pendingTrackItem != null) {
            outState.putParcelable(Podcast12439.GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(Podcast12439.LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(Podcast12439.SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scroller = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(Podcast12439.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(Podcast12439.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(Podcast12439.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(Podcast12439.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(Podcast12439.TRACK_INFO_YEAR, trackInfoYear);
        outState
                .putString(Podcast12439.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(Podcast12439.TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(Podcast12439.START_PROGRESS_OPTIONS_FLAG, progressVisible);
        outState.putBoolean(Podcast12439.NEED_REFRESH_OPTIONS_FLAG, refreshNeeded);
        outState.putBoolean(Podcast12439.PLAYLIST_EXPANDABLE_FLAG, playlistExpandable);
        outState.putString(Podcast12439.STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode is re-read from preferences on every start, so changes made in
        // PodcastPreferences apply on return.
        streamType = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound, and BIND_AUTO_CREATE creates it if needed. The flag
        // blocks a duplicate bind until onServiceConnected or onStop.
        if(!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound, so it keeps running after onStop unbinds
        // it. When a binding already exists, only the cache files are selected again.
        if(!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            if(cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast12439_cache.dat");
            }
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so every start and stop pair registers exactly once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.ERROR");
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
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable) {
            if (!Podcast12439_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding resets both audio flags, so the next onStart binds again.
        if(audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter loses its cache source before the cache service is unbound, and the cache is
        // asked to save its state with whatever service reference is held.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCacheSource(null);
        }
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // cacheStarted is reset together with the binding, so the next onStart starts and binds
        // the cache service anew.
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;    // Clean up so the view is looked up again when needed
        seekBar = null;
        hideProgressSpinner();
    }

    /**
     * A -1 background color from the swatch is ignored, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if(bgColor != -1) {
            this.toolbarColor = bgColor;
        }
    }

    /**
     * Group ids tag context-menu entries, and each entry's item id is its row position. Groups 1
     * to 3 must stay equal to SET_RINGTONE, SET_NOTIFICATION_SOUND and SET_ALARM_SOUND, because
     * the group is reused as the permission request code.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_DOWNLOAD_CANCEL_GROUP = 13;
    private static final int MENU_STREAM_GROUP = 14;
    private static final int MENU_PLAY_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_REWIND_GROUP = 18;
    private static final int MENU_DELETE_GROUP = 19;
    private static final int MENU_DETAILS_GROUP = 6;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS = 50;
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;
    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog. They must differ from each other
     * and from any ids that super handles.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int REFRESHING_DIALOG_ID = 3;
    /**
     * Bundle keys for the menu flags. Changing a value drops state saved under the old key.
     */
    private static final String START_PROGRESS_OPTIONS_FLAG = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_OPTIONS_FLAG = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_FLAG = "PlaylistIsExpandable";
    /**
     * Keys in the activity's private preferences, written by savePlaybackState and read by
     * restoreScrollPosition.
     */
    private static final String PLAYER_STATE_PREFERENCE = "playerState";
    private static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
    private static final String EPISODE_LIST_INDEX_PREFERENCE = "listIndex";


    /**
     * AutoPlayTrack is an int row index in the launching intent, and -1 or absence means no
     * autoplay.
     */
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys for the track-info state that onSaveInstanceState writes and onCreate reads
     * back.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Reconciles cache entries with the playlist in the background and returns whether any entry
     * changed, so onPostExecute can redraw the rows. For example, a kept item whose file is gone
     * loses keep. A downloaded item that is not kept gains keep when storage is available and the
     * file exists, and falls back to NONE otherwise.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        public CacheSyncTask() {
        }
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean isChanged = false;
            // A local copy is used because onStop may clear the field while this runs.
            final AudioCacheService audioCacheService = Podcast12439.this.audioCacheService;
            if(playlist != null && audioCacheService != null) {
                boolean keep = StorageUtils.isStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if(audioService != null) {
                    boolean actuallyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, and actuallyPlaying stays false, so no row is treated as current.
                    AudioItem currentItem = (actuallyPlaying ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    // The loop checks isCancelled on every row, so onStop's cancel stops the scan
                    // early.
                    for(int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (!(keep && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        // no longer keeping
                                        audioCacheService.setKeep(uri, false);
                                        isChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keep && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    isChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued remote item that is not a live stream starts
                                // downloading when downloads are allowed.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!actuallyPlaying || !isCurrentTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        isChanged = true;
                                    }
                                }
                            }
                            // The current track's status is taken from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // the entry as it is.
                            if (actuallyPlaying && isCurrentTrack) {
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                                if (audioService.isPlaying()) {
                                    status = (audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                }
                                if (status != CacheItem.CacheStatus.NONE) {
                                    audioCacheService.setStatus(uri, status);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the keep and downloaded checks run, and
                    // playback statuses are left untouched.
                    int count = playlist.size();
                    for(int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if(item != null) {
                            String uri = item.uri;
                            if(audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if(cacheItem.keep) {
                                    if(!(keep && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        // no longer keeping
                                        audioCacheService.setKeep(uri, false);
                                        isChanged = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(keep && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return isChanged;
        }

        /**
         * A cancelled task returns without redrawing.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean isChanged) {
            // The rows are redrawn only when the task was not cancelled and reported a change.
            if(!isCancelled() && isChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the Audio Cache Service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * A status change redraws every row. DELETED shows a toast only for uris in this playlist.
         * LOADED for either cache file selected by this screen reruns the sync and redraws. ERROR
         * shows the message when it is non-empty.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast12439.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev430593.app476307.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || (fileName
                        .equals("Podcast12439_cache.dat")))) {

                    // A new sync task is needed, because the previous instance may already have
                    // run and cannot be executed again.
                    cacheStatusTask = new CacheSyncTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
                // keep
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if(err != null && err.length() > 0) {
                    Toast.makeText(Podcast12439.this,
                            err,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcasts from the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED redraws the
         * rows, POSITION_CHANGED moves the seek bar and clock, and ERROR puts the message in the
         * title view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;    // only interested in actions that impact the current playlist
            }

            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing SEEK_POSITION extra is read as 0, so the bar and clock go back to
                    // the start.
                    int pos = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if(currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if(currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do. Nowhere to put it.
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do. Nowhere to put it.
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if(err != null) {
                    Podcast12439.this.setStatusText(err);
                }
            }
        }
    }


    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and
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
     * Applies the playlist manager's results: adopting a loaded or expanded list, expanding when
     * nothing could be loaded, and hiding the spinner after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isOldCurrent = true;
                // isOldCurrent is false without a service, or when the service holds a different
                // playlist, and true when the service holds no playlist or the same one. && binds
                // tighter than ||, so a null service playlist never reaches isSamePlaylist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isOldCurrent = false;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the playlist is replaced, so the old list's mode carries
                // over. Repeat is reset to OFF on every load.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast12439_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Reapply current settings
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded list is saved back at once, which writes the re-applied shuffle and
                    // repeat settings to the JSON file.
                    savePlaylist();
                    if (isOldCurrent) {
                        // A service that was on the old list, or held none, is switched to the new
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the manager is asked to build one from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isOldCurrent = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isOldCurrent = false;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast12439_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Reapply current settings
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // Handled like a load, but without saving here, since expandPlaylist asked the
                    // manager to save after expanding. The spinner is hidden whether or not a
                    // playlist arrived.
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isOldCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideProgressSpinner();
            } else if ("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast12439.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if(error != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant, since
                    // Enum.valueOf throws IllegalArgumentException for any other string. Only
                    // ERROR_EXPANDING changes the screen, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
