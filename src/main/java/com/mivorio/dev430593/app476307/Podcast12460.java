/*
 * Drives a podcast episode list screen: it shows a Playlist in a RecyclerView and passes playback
 * commands to a bound AudioService and download commands to a bound AudioCacheService, mostly as
 * service intents. The playlist comes from Podcast12460_PlaylistManager, which loads, expands and
 * saves it as a JSON file. The result comes back as a local broadcast, and the list is handed over
 * through the manager's static shared-playlist slot. The activity shares its playlist object with
 * the audio service whenever the service is playing the same list, so index, modes and state stay
 * in step. onStart binds both services and registers four local receivers, and onStop undoes each
 * of those steps. A CacheStatusTask reconciles each row's cache status with the files on disk and
 * the current playback.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Screen controller for one podcast feed; it is also the click and context-menu listener for its
 * own PlaylistAdapter rows, so row events come straight back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Podcast12460 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Codes 1 to 3 serve two purposes: they are the request codes for the storage permission
     * request, and they select the ringtone type in setRingtoneWithPermission and
     * onRequestPermissionsResult, so the two switches must stay in step.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE_CODE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_CODE = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_CODE = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult matches on it to
     * resume the ringtone request stored in pendingRequestCode and pendingPosition.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_CODE = 50;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
     * DIALOG_GET_TRACK_INFO is the progress dialog, and preparing it is what starts the info
     * fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static flag read only by onCreateItemContextMenu; while it is false the download and
     * download-and-play entries (groups 11 and 12) are never offered.
     */
    private static boolean downloadEnabled;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The bound and binding flags work in pairs: binding is set before bindService so a second
     * onStart does not bind again while a connection is pending, and onStop clears both after
     * unbinding.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Current background scan of cache states; it is replaced on each service connect or cache
     * load, and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Root view of the track-info dialog; it is read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset for the track-info dialog; they are set by showTrackInfo and saved
     * and restored through the instance-state bundle, so the dialog can be refilled after
     * rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Volatile because it is compared by isNewTrackInfo from callbacks and also restored on the
     * main thread; a track description equal to this value skips a new fetch.
     */
    volatile String lastErrorHtml;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and on restore it also forces an immediate playlist reload.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog is pending. It is
     * parcelled into the saved state, so a restored activity restarts the fetch and loads the
     * playlist with max age 0.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Whether the playlist comes from resource arrays that the manager must expand, rather than a
     * fixed list; it gates loading, saving and restart refresh.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the service and playlist are both ready; it is consumed and
     * cleared by the service connection or by refreshList.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is persisted across rotation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private CacheSource pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    int defaultTitleRes = -1;

    /**
     * Ringtone request waiting for a permission: the request code (1 to 3) and the playlist
     * position. -1 means none, and every outcome (granted, denied, cancelled) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int colorPrimary = 0xDFFFFFFF;
    private int colorAccent = 0xDFFFFFFF;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase for progressBlinker; each run shows the time view when true and hides it when
     * false, then flips the flag.
     */
    private boolean timeBlinkOn = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created on the thread that constructs the activity, so the fetch callbacks post their dialog
     * and toast work through it rather than touching views from their own thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra; -1 means none. It is read
     * only on a fresh create and is played once by whichever of the service connection or
     * refreshList is ready first.
     */
    private int autoPlayTrack = -1;

    /**
     * Links this activity to AudioService. On connect it reconciles the service's playlist with
     * this one, starts a cache scan and fires any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so calls after this
            // point go straight to the service instead of through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            // update playlist to use service's playlist if it is the same list
            if ((Podcast12460.this.playlist != null) && (Podcast12460.this.audioService != null)) {
                Playlist servicePlaylist = Podcast12460.this.audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's list.
                // Otherwise the service's instance is adopted only when isSamePlaylist matches, so
                // the activity and the service then share one object and see the same current
                // index and state.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    Podcast12460.this.audioService.setPlaylist(Podcast12460.this.playlist);
                    // The same player-type code 2 is written wherever this class hands a playlist
                    // to the service or builds a play intent.
                    Podcast12460.this.audioService.playerType = 2;
                    Podcast12460.this.audioService.setActive(true);
                } else {
                    // service has a playlist - use it if it's the same one
                    if (Podcast12460.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast12460.this.playlist = servicePlaylist;
                        Podcast12460.this.audioService.playerType = 2;
                        Podcast12460.this.audioService.setActive(true);
                        // The adapter must point at the adopted object too, or the rows would keep
                        // showing the activity's former list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The playing item is now known, so the scan can mark PLAYING, STREAMING or PAUSED
                // rows correctly.
                Podcast12460.this.cacheStatusTask = new CacheStatusTask();
                if (Podcast12460.this.cacheStatusTask != null) {
                    Podcast12460.this.cacheStatusTask.execute();
                }
                // An explicit track index takes precedence over autoPlayPending, which means track
                // 0. Both are cleared, so reconnecting later does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // This makes onPrepareOptionsMenu run again, so "go to current track" reflects the
            // freshly bound service.
            Podcast12460.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and the null checks
            // elsewhere do not catch a disconnected service.
            audioServiceBound = false;
        }
    };

    /**
     * Links this activity to AudioCacheService. On connect it selects the cache files, gives the
     * adapter its cache source and starts a cache scan.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // The same two file calls are repeated in onStart when the cache is already bound. The
            // LOADED broadcast for either file name triggers a rescan in
            // AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12460_cache.dat");

            // If the service is already playing this list, it is marked active again now that
            // cache data is available.
            boolean playlistIsPlaying = (audioService != null)
                    && (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()));
            if (playlistIsPlaying) {
                audioService.setActive(true);
            }
            // The adapter reads download and progress state through the cache source, so rows show
            // cache status only after this point.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            Podcast12460.this.cacheStatusTask = new CacheStatusTask();
            if (Podcast12460.this.cacheStatusTask != null) {
                Podcast12460.this.cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The pending cache operation is dropped, and the adapter loses its cache source so
            // the rows stop querying the lost service.
            audioCacheBound = false;
            pendingTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Blink routine for the current-time text: each run flips visibility. For example, the first
     * run sees timeBlinkOn false, hides the view and sets the flag to true, so the next run shows
     * it again.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time text, then posts itself again after
     * 1000 ms only while the service reports playing, so the loop stops by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 from getPosition means the service has no position; the time text then falls
                // back to "0:00" instead of formatting -1.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String position = TimeFormatter.formatTime(currentPosition);
                    if (currentTimeView == null) {
                        // The view is looked up lazily and cached, because onStop nulls some view
                        // references and they are found again on demand.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(position);
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    String position = "0:00";
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(position);
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }

            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
     * value, because the platform treats PendingIntents whose intents differ only in extras as the
     * same one, and one track's intent would otherwise replace another's.
     */
    static PendingIntent buildPendingIntent(
            Context activityContext, Playlist playlist, int currentTrack, String title, int requestCode) {
        Intent playIntent = buildPlayIntent(activityContext, playlist, currentTrack, title);
        return PendingIntent.getService(activityContext, requestCode, playIntent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService. Playlist id and title are added only when
     * present. It also carries a PendingIntent for the manager's load request of
     * "Podcast12460_playlist.json", which lets whoever fires it ask for this playlist file to be
     * loaded.
     */
    private static Intent buildPlayIntent(Context activityContext, Playlist playlist, int currentTrack, String title) {
        Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, activityContext,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentTrack);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12460_PlaylistManager.getPrefix());
        if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }
        // get intent to load playlist
        Intent loadIntent = Podcast12460_PlaylistManager.createLoadIntent(activityContext, "Podcast12460_playlist.json");
        // store the playlist loading intent in the playIntent as an extra
        PendingIntent loadPendingIntent = PendingIntent.getService(activityContext, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds share text shaped like "Title (artist, album, date) uri" inside the listening_to
     * string. For example, title "Ep 1", artist "Host", album "Show" and no date give "Ep 1 (Host,
     * Show) " followed by the uri. Without a title, only the uri is used.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of artist, album or date is
                // present, and commas separate only the parts that exist.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            // The date field is parsed by DateParser and shown with an abbreviated
                            // month and the year, using the device locale's format.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_ABBREV_MONTH
                                            | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_ABBREV_MONTH
                                                | DateUtils.FORMAT_SHOW_YEAR);
                            }
                        } else {
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this,
                                        date.getTime(), DateUtils.FORMAT_ABBREV_MONTH
                                                | DateUtils.FORMAT_SHOW_YEAR);
                            }
                        }
                    }
                    title += ")";
                }
                // The title is never empty here, because this branch requires a non-empty title,
                // so a single space always separates it from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                description = title + audioItem.uri;
            } else {
                // An untitled item falls back to its uri; if the uri is also empty, the
                // description stays empty.
                String path = audioItem.uri;
                if ((path != null) && (path.length() > 0)) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Shows a yes or no prompt. Both buttons call the same listener, which must switch on the
     * button id; the cancel listener covers dismissal by back or an outside touch.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clk,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clk)
                .setNegativeButton(android.R.string.cancel, clk).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns true only for a non-null description that differs from lastErrorHtml; null gives
     * false. It compares only and does not record the value.
     */
    private boolean isNewTrackInfo(String trackDescription) {
        boolean newError = false;
        if (trackDescription != null) {
            if (!trackDescription.equals(lastErrorHtml)) {
                newError = true;
            }
        }
        return newError;
    }

    /**
     * First permission gate for setting a ringtone on newer platforms. The pending request is
     * stored before the prompt, so onActivityResult can continue it after the user returns from
     * the system settings screen.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clk = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page that grants this package permission to modify
                        // system settings; the result comes back under code 50.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Any answer other than OK drops the pending request, so a later return
                        // from settings does nothing.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        showPermissionRationale(message, clk, cancelListener);
    }

    /**
     * Applies a repeat mode to the service and to the playlist, then persists its enum name under
     * "REPEAT_MODE". A non-empty message is shown through one reused Toast, so rapid taps replace
     * the text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread, so the stored mode is on disk
                // before this method returns.
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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
     * Stores the text in statusText as well as showing it, so onSaveInstanceState can persist it
     * and onCreate can show it again after rotation.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Makes position current and asks the service to play it. The item comes from the adapter, so
     * nothing plays until an adapter exists and the service is bound; in that case only the
     * playlist index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        } else {
            audioItem = null;
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // An explicit intent built from the service's own action and class; the track index
            // tells the service which item to start.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // resume from the saved position of this track
                int seekPosition = audioCacheService.getProgress(audioItem.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                }
            }
            startService(playIntent);
            // Nulled so the next setStatusText looks the title view up again.
            trackTitleView = null;
            // startService alone does not bind, so a fresh bind is made with the same intent when
            // no connection exists yet.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Previous and next go to
     * the service only while it plays this list; otherwise they move the local index and redraw
     * the rows.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so the button starts
                    // this list even if another list was loaded. The index is the playlist's
                    // current one, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast12460");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Without playback, previous and next only change the playlist's index;
                    // redrawing shows the new current row.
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and changes only the playlist;
                // the toast is shown even when there is no playlist.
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

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from OFF when
                // there is no playlist, and each step persists through setRepeatMode with a toast.
                Playlist.RepeatMode repeatMode =
                        (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {

                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu group id chooses the action and the item id carries the playlist position; the
     * group numbers match those added in onCreateItemContextMenu. Handled groups return true even
     * when a precondition fails, and only unknown groups reach super.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Groups 1 to 3 act only while their enable flag is set. Write-settings access is
                // checked first; setRingtoneWithPermission then handles the storage permission.
                case 1: // Set as ringtone
                    if (Podcast12460.this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE_CODE, id);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE_CODE, id);
                        }
                    }
                    return true;
                case 2: // Set as notification
                    if (Podcast12460.this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_CODE, id);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION_CODE, id);
                        }
                    }
                    return true;
                case 3: // Set as alarm
                    if (Podcast12460.this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM_CODE, id);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SET_ALARM_CODE, id);
                        }
                    }
                    return true;
                case 4:
                    // Shares the item's description as plain text. If the description is empty, it
                    // falls back to the app name; a missing item or playlist only shows a toast.
                    if (Podcast12460.this.shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultTitleRes));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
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
                    return true;
                // Download and play, offered only for remote, non-live items. The PendingIntent
                // built here is the autoplay callback. It goes to the bound cache service, or to a
                // started DOWNLOAD intent carrying the same extras when the service is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent =
                                        buildPendingIntent(this, playlist, id, audioItem.title,
                                                requestCode);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true,
                                                pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast12460");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                // Download only: the same remote, non-live check as group 11, but without autoplay
                // and without a callback intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                // Stream (14) and play (15) take the same path; whether the item streams or plays
                // from cache is left to the service.
                case 14:
                case 15:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast12460");
                    return true;
                // Pause and stop (17) act only when the service holds this list and position is
                // its current track, so a menu left open after the track changes does nothing.
                case 16:
                    if (audioService != null) {
                        boolean playlistIsPlaying = (playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(id));
                        if (playlistIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null) {
                        boolean playlistIsPlaying = (playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(id));
                        if (playlistIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent =
                                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                // Rewind: for the current track the service seeks to 0 and the saved progress is
                // reset. For any other track only the stored progress is reset, which requires the
                // cache service. The rows are redrawn so the progress marks update.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playlistIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(id));
                        boolean needUpdate = false;
                        if (playlistIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            needUpdate = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Delete goes to the bound cache service, or to a DELETE service intent when the
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent =
                                        new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;
                // Records the item and shows the progress dialog; onPrepareDialog for that dialog
                // then starts the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores saved state, then chooses the playlist source. While the manager
     * is busy it waits for its broadcast. An expandable list is loaded from JSON. A fixed list is
     * built from resource arrays and shown at once.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast12460_activity_title);

        // The RecyclerView and its layout manager are set up before any playlist is assigned,
        // because refreshList and restoreScrollPosition both depend on them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppUtils.getThemeColor(this);
        }

        // A restored track-info dialog or pending fetch forces a fresh load (max age 0) below,
        // instead of accepting a cached file up to a day old.
        boolean autoExpandPlaylist = false;
        if (savedInstanceState != null) {
            autoExpandPlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = autoExpandPlaylist;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                autoExpandPlaylist = true;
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
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh create, so a rotation does not start the auto-play again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If a load or expansion is already in progress, no new request is sent; its completion
        // broadcast will fill the list.
        if (Podcast12460_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Computed only on a fresh start; after a restore the value comes from the bundle.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast12460_track_types,
                                R.array.Podcast12460_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast12460_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast12460_track_types,
                            R.array.Podcast12460_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours: a saved playlist file younger than that is accepted.
                long maxAge = 86400000;
                if (showingTrackInfo || autoExpandPlaylist) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built directly from the four resource arrays, with
                // repeat OFF and the current shuffle mode, and is shown without waiting for the
                // manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast12460/podcast_playlist_1";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Podcast12460_track_files,
                        R.array.Podcast12460_track_titles,
                        R.array.Podcast12460_track_descriptions,
                        R.array.Podcast12460_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = currentShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12460_Episode";
                playlist = trackExpander.build();
                refreshList();
            }
        }

        // Volume keys on this screen then change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * Managed dialogs are built once and reused by showDialog. The progress dialog is removed on
     * cancel, so the next request creates a fresh one. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch task exists. It stops the task, drops
                        // the item and removes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog =
                        builder.setCancelable(true).setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                            int whichButton) {
                                        // Both OK and cancel clear showingTrackInfo, so the dialog
                                        // is not restored after rotation once closed.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(
                                            DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar or removed, depending on shareActionEnabled. Refresh is
     * kept only when needRefresh is set, and a spinner requested earlier is started now that the
     * item exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    // Make available in action bar
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * Cancels any info fetch, so its callbacks stop touching this activity, and drops the service
     * and item references.
     */
    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; unhandled ids fall back to super.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.refresh) {
            // The scroll position and playback state are saved before the playlist is rebuilt.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast12460");
        } else if (id == R.id.share) {
            handled = true;
            String description = "";
            // With a current service track, the share text is the now-playing text inside
            // listening_to followed by the item's uri. For example, "Ep 2" and uri u give the
            // listening_to text for "Ep 2", then " u". The placeholder no_track text is left out.
            if ((audioService != null) && (audioService.hasCurrentTrack())) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // Without a service track, the playlist's current item is described instead, if
                // one is selected.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    description = describeItem(playlist.getCurrentItem());
                }
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes));
            }
            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(intent);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.goto_current_track) {
            // Opens the episode screen for the playing track only when the service plays this list
            // and an index is selected. The playlist is passed through the manager's shared slot,
            // not the intent.
            boolean calledActivity = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistIsPlaying && (trackIndex != -1)) {
                    Intent detailIntent = new Intent(this, Podcast12460_Episode.class);
                    detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailIntent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast12460_PlaylistManager.setSharedPlaylist(playlist);
                    startActivity(detailIntent);
                    calledActivity = true;
                }
            }
            if (!calledActivity) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (id == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state on every pause.
     */
    @Override public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For track info, each section (artist,
     * album, year, stream info, description) with a header and divider is shown only when its
     * string is non-empty. For the progress dialog, this is where the fetch for
     * gettingTrackInfoItem is started.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                String title;
                // An empty or missing title shows the track_has_no_title string instead of a blank
                // line.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                if (titleText != null) {
                    titleText.setText(title);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, so the restored offset
                            // is applied to a measured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            if (gettingTrackInfoItem != null) {
                // Live streams are queried for stream info, unless the uri equals lastErrorHtml;
                // in that case the dialog opens at once with empty info.
                if (gettingTrackInfoItem.type.isLiveStream()) {
                    String newTrackDescription = gettingTrackInfoItem.uri;
                    if (isNewTrackInfo(newTrackDescription)) {
                        final AudioItem audioItem = gettingTrackInfoItem;
                        gettingTrackInfoItem = audioItem;
                        StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {

                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public final void onError(String errorHtml, int code) {
                                // Failure clears the task and item, then removes the dialog and
                                // shows the toast through the handler.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            Toast.makeText(Podcast12460.this,
                                                    R.string.error_getting_url_title,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        String[] urlStrings = new String[] {
                                audioItem.uri
                        };
                        streamInfoTask.execute(urlStrings);
                    } else {
                        showTrackInfo(gettingTrackInfoItem, StreamInfo.empty());
                    }
                } else {
                    // Non-live items are read either from a packaged asset or from a remote uri,
                    // and both report through the same listener.
                    final AudioItem audioItem = gettingTrackInfoItem;
                    gettingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(StreamInfo info) {
                            // Whatever the task returns, the dialog is filled from the item alone
                            // with empty stream info.
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }

                        public final void onTrackInfoError(String errorHtml, Throwable t) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Podcast12460.this,
                                                R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        String filePath = audioItem.uri;
                        // The asset path is folder plus "/" plus uri, with "Podcast12460" as the
                        // folder when there is no playlist. For example, folder "pod" and uri
                        // "ep1.mp3" give "pod/ep1.mp3"; an empty folder leaves the uri unchanged.
                        String dirPath = (playlist != null) ? playlist.folder : "Podcast12460";
                        if ((dirPath != null) && !"".equals(dirPath)) {
                            filePath = dirPath + "/" + filePath;
                        }
                        try {
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(filePath);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the fetch the same way as a task
                            // error: state is cleared, the dialog is removed and a toast is shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Podcast12460.this,
                                                R.string.error_getting_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        String[] urlStrings = new String[] {
                                audioItem.uri
                        };
                        remoteInfoTask.execute(urlStrings);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            Toast.makeText(Podcast12460.this,
                                    R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * "Go to current track" is visible only when the service plays this list and an index is
     * selected, the same test that onOptionsItemSelected applies.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean gotoVisible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistIsPlaying && (trackIndex != -1)) {
                    gotoVisible = true;
                }
            }
            gotoItem.setVisible(gotoVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 apply the matching ringtone type to pendingPosition when the first result is
     * granted. The pending request is cleared afterwards whatever the outcome, so a denial does
     * not leave it behind.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSION_REQUEST_SET_ALARM_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Returning to an expandable list resynchronises with the manager's last status. EXPANDED
     * expands again, SAVED reloads with a one-day max age, and any other status leaves the list as
     * is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus refreshStatus = Podcast12460_PlaylistManager.readStatus(this);
            if (refreshStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (refreshStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000);
                }
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is read from the live view
     * only while the info dialog is showing, otherwise the last stored value is written.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. Each step is skipped when
     * already done, and onStop reverses each one.
     */
    @Override public void onStart() {
        super.onStart();
        // The saved play mode from PodcastPreferences is read into playerType on each start.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // Binding with BIND_AUTO_CREATE creates the audio service if needed; the START action
            // and player type go in the binding intent.
            Intent startIntent =
                    new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent =
                    new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this
            // activity unbinds. BIND_ADJUST_WITH_ACTIVITY ties its priority to this activity's
            // visibility.
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if ((audioCacheBound) && (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12460_cache.dat");
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so the pair never registers twice.
        if (audioCacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the scan. It unbinds both services, unregisters all receivers and drops the view references.
     */
    @Override public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast12460_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The adapter loses its cache source before the cache service is unbound, so no row
        // queries a disconnected service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // The save request is sent before unbinding, while the service reference may still be set;
        // the reference passed may be null if the cache never bound.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12460_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means no swatch colour was found, so the previous toolbar colour is kept.
     */
    @Override protected void onToolbarSwatchReady(int color, int index) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * On return from the write-settings screen, the stored request continues to the
     * storage-permission step if access is now granted. If not, it is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second permission gate: WRITE_EXTERNAL_STORAGE. Without it, the request is stored and either
     * a rationale prompt or the system request is shown, with the outcome handled in
     * onRequestPermissionsResult. With it, the ringtone type is applied at once.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(Podcast12460.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast12460.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested from the dialog.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clk =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending request code is read when the user taps OK,
                                        // so it is the code stored just above.
                                        ActivityCompat.requestPermissions(Podcast12460.this,
                                                new String[] {
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        };
                showPermissionRationale(message, clk, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast12460.this,
                        new String[] {
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
            // The pending request is kept here on purpose, because the permission result callback
            // still needs the position.
            return;
        }
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE_CODE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_CODE:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM_CODE:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the manager to load the JSON playlist if the file is younger than maxAge milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.action.LOAD",
                null, this, Podcast12460_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast12460_playlist.json");
        loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int stringRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringRes);
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and the device has telephony when setting a ringtone. Only then does
     * SetRingtoneService receive the item, its folder and the type; each failure shows its own
     * toast.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler, because it may be
     * called from a fetch task's thread. The artist, album and year sections are blanked, so
     * onPrepareDialog hides them.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String meta = "";
                    String lineSpacer = System.getProperty("line.separator");
                    // Stream info is compared by reference with StreamInfo.empty(); only other
                    // instances add the song title and listener lines.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        if (streamInfo.getSongTitle().length() > 0) {
                            // The song title goes under the item title, after one blank line.
                            trackInfoTitle = item.title + lineSpacer + lineSpacer + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status means online. Each metric goes on its own line using
                        // the platform line separator.
                        meta = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSpacer +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
                                        streamInfo.uniqueListeners)
                                + lineSpacer +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + lineSpacer +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + lineSpacer +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = meta;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    static private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE makes this
     * false, which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Returns "podcast_event": "Podcast" lowercased plus "_event".
     */
    private static String getEventName() {
        String eventName = "Podcast";
        String eventNoun = eventName.toLowerCase();
        return eventNoun + "_event";
    }

    /**
     * True when the service is bound and holds a list that isSamePlaylist matches with this one.
     * Button routing and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Starts the refresh spinner if the menu item exists; otherwise it records progressPending so
     * onCreateOptionsMenu can start it later.
     */
    private void updateRefreshAction() {
        boolean pendingProgress = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        } else {
            pendingProgress = true;
        }
        progressPending = pendingProgress;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressPending = false;
    }

    /**
     * Builds the row menu, with the row position as every item's id. Remote items that are not
     * local and not yet cached get download, cancel and stream choices; all other items get play
     * controls and delete. Playback choices need the cache service, but share does not.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (audioCacheService != null) {
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLocal()
                            && !audioCacheService.isAvailable(audioItem.uri)) {
                        // Download choices appear only when downloads are enabled and the item is
                        // not queued, downloading, downloaded or playing; download-and-play is
                        // also hidden while the item streams.
                        if (downloadEnabled) {
                            boolean canDownload = false;
                            String songUri = audioItem.uri;
                            if (audioCacheService != null) {
                                // look up item in cache list
                                CacheItem.CacheStatus cacheStatus =
                                        audioCacheService.getStatus(songUri);
                                canDownload =
                                        ((cacheStatus != CacheItem.CacheStatus.QUEUED)
                                                && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
                                                && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
                                                && (cacheStatus != CacheItem.CacheStatus.PLAYING));
                            }
                            if (canDownload) {
                                if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                    menu.add(11, position, 0,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, position, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }
                        // Cancel is offered only while a download is running.
                        boolean canCancel = false;
                        String songUri = audioItem.uri;
                        if (audioCacheService != null) {
                            // look up item in cache list
                            CacheItem.CacheStatus cacheStatus =
                                    audioCacheService.getStatus(songUri);
                            canCancel = (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
                        }
                        if (canCancel) {
                            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                        }
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        boolean canStream = false;
                        if (audioCacheService != null) {
                            // look up item in cache list
                            CacheItem.CacheStatus cacheStatus =
                                    audioCacheService.getStatus(songUri);
                            canStream =
                                    ((cacheStatus != CacheItem.CacheStatus.STREAMING)
                                            && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
                                            && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED)
                                            && (cacheStatus != CacheItem.CacheStatus.PLAYING));
                        }
                        if (canStream) {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }

                        // For the current track of this list, pause needs playing, and stop needs
                        // playing or paused. Rewind needs a service position above 0. For other
                        // tracks, rewind appears when the cache holds progress above 0.
                        boolean playlistIsPlaying = (audioService != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position));
                        if (playlistIsPlaying && audioService.isPlaying()) {
                            menu.add(16, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playlistIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                            if ((audioService != null)
                                    && (audioService.getPosition() > 0)) {
                                menu.add(18, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Cached or local items read playback state from playlist.state, not the
                        // service. Play is hidden only when this row is current and the state is
                        // Playing.
                        boolean playlistIsPlaying = (audioService != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (playlist.isCurrentIndex(position));
                        AudioService.PlaybackState playbackState = playlist.state;
                        if (!playlistIsPlaying
                                || !(playbackState == AudioService.PlaybackState.Playing)) {
                            menu.add(15, position, 0, R.string.audio_context_menu_play);
                        }
                        if (playlistIsPlaying) {
                            if (playbackState == AudioService.PlaybackState.Playing
                                    || playbackState == AudioService.PlaybackState.Preparing) {
                                menu.add(16, position, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            if (playbackState != AudioService.PlaybackState.Stopped) {
                                menu.add(17, position, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if ((audioService != null) && (audioService.getPosition() > 0)) {
                                menu.add(18, position, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                        // Delete appears only when the cache reports a stored file for the uri.
                        if ((audioItem != null)
                                && (audioCacheService.isAvailable(audioItem.uri))) {
                            menu.add(19, position, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
                if (Podcast12460.this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Seeds the manager's shared slot with a playlist built only from the name, modes and item
     * class, then asks it to expand the four resource arrays. SAVE_AFTER_EXPANDING makes it write
     * the JSON file; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast12460_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast12460/podcast_playlist_1";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12460_Episode";
        Podcast12460_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12460_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12460_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12460_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12460_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast12460_playlist.json");
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner starts at once, and hideRefreshAction stops it on the EXPANDED or
        // ERROR_EXPANDING broadcast.
        updateRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist and cache source, then
     * restores the scroll position. Pending auto-play runs only when the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // create adapter and pass to recyclerView
            PlaylistAdapter audioAdapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast12460);

            recyclerView.setAdapter(audioAdapter);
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
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts when the service is stopped, or paused on a different list. A
                // list that is already playing is left alone, and the request is consumed either
                // way.
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!playlistIsPlaying) {
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrackAt(0);
                    } else if (audioService.isPaused()) {
                        if (!playlistIsPlaying) {
                            playTrackAt(0);
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The shuffle mode comes from the playlist, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by savePlaybackState in this activity's private preferences, or to
     * row 0 if none is stored.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no fully visible row) stored as 0, plus the
     * playlist's state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed;
            if (prefs != null) {
                ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The playlist is put into the manager's shared slot before the SAVE request is sent, and the
     * request names only the file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.action.SAVE",
                null, this, Podcast12460_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast12460_playlist.json");
        Podcast12460_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a freshly loaded playlist to the service. It keeps the service's current track by
     * mapping it into the new list and copies the service state into the new list. A service
     * playing a different list is left untouched.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // No remapping is needed when the service list equals the activity's current one;
                // only the state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // try to determine track index in new playlist from old track index
                    int playlistTrack = servicePlaylist.getCurrentIndex();
                    // The old index is kept if the new list has the same item there; otherwise the
                    // item is searched by identity and then by uri. For example, if an episode is
                    // added at the top, the item at old index 3 is found at 4.
                    if ((playlistTrack == -1)
                            || !AudioItem.areSame(loadedPlaylist.getItem(playlistTrack),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistTrack = loadedPlaylist.indexOf(audioItem);
                            if (playlistTrack == -1) {
                                playlistTrack = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistTrack = -1;
                        }
                    }
                    // An index that cannot be found (-1) is left unset rather than applied.
                    if (loadedPlaylist.isValidIndex(playlistTrack)) {
                        loadedPlaylist.setCurrentIndex(playlistTrack);
                    }
                }
                // take the playback state from the service
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Negative positions are ignored. The episode screen gets the index in the intent and the
     * playlist through the manager's shared slot, and opens through the interstitial launcher.
     */
    @Override public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        int trackIndex = position;
        Intent detailIntent = new Intent(this, Podcast12460_Episode.class);
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast12460_PlaylistManager.setSharedPlaylist(playlist);
        ActivityLauncher launcher = new ActivityLauncher(this, detailIntent);
        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the current playback.
     * It returns whether anything changed, so onPostExecute redraws the rows only then. Activity
     * fields are read from the worker thread.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override protected final Boolean doInBackground(Void... params) {
            // The cache service is copied locally, so the loop keeps one reference even if onStop
            // nulls the field during the scan.
            final AudioCacheService audioCacheService = Podcast12460.this.audioCacheService;
            boolean needUpdate = false;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean havePermission = StorageUtils.isStorageAvailable();
                boolean havePermissionToQueue = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistIsPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
                    // AudioItem.empty() stands in for the playing item when another list is
                    // playing, so isSameAs() is tested against that placeholder.
                    AudioItem playingItem =
                            (playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty());
                    final int size = playlist.size();
                    for (int i = 0; i < size; i += 1) {
                        // Cancellation is checked before each item, so cancel(true) in onStop ends
                        // the scan at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String songUri = audioItem.uri;
                            boolean playing = audioItem.isSameAs(playingItem);
                            if (audioCacheService.hasItem(songUri)) {
                                CacheItem item = audioCacheService.getItem(songUri);
                                // A kept entry stays kept only if storage is available and its
                                // file exists; otherwise the keep flag is cleared. Without storage
                                // permission, every kept entry is cleared.
                                if (item.keep) {
                                    boolean validCacheFile = false;
                                    if (havePermission) {
                                        if ((audioCacheService != null)
                                                && (item.fileName != null)
                                                && (item.fileName.length() > 0)) {
                                            String fullPath =
                                                    audioCacheService.getFilePath(item.fileName);
                                            File cacheFile = new File(fullPath);
                                            if (cacheFile.exists()) {
                                                validCacheFile = true;
                                            }
                                        }
                                    }
                                    if (!validCacheFile) {
                                        audioCacheService.setKeep(songUri, false);
                                        needUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean validCacheFile = false;
                                    if (havePermission) {
                                        if ((audioCacheService != null)
                                                && (item.fileName != null)
                                                && (item.fileName.length() > 0)) {
                                            String fullPath =
                                                    audioCacheService.getFilePath(item.fileName);
                                            File cacheFile = new File(fullPath);
                                            if (cacheFile.exists()) {
                                                validCacheFile = true;
                                            }
                                        }
                                    }
                                    if (validCacheFile) {
                                        audioCacheService.setKeep(songUri, true);
                                    } else {
                                        audioCacheService.setStatus(songUri, CacheItem.CacheStatus.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheStatus cacheStatus = item.status;
                                // Queued remote, non-live items are sent to download again when
                                // queueing is allowed.
                                if (havePermissionToQueue
                                        && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            audioCacheService.download(audioItem.uri, false);
                                        }
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING)
                                        || (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    if (!playlistIsPlaying || !playing) {
                                        audioCacheService.setStatus(songUri, CacheItem.CacheStatus.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The current item of this list gets STREAMING or PLAYING from the
                            // service, or PAUSED while paused.
                            if (playlistIsPlaying && playing) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(songUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService
                                                .setStatus(songUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needUpdate = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(songUri, CacheItem.CacheStatus.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the kept and downloaded file checks run;
                    // playback marks are left unchanged.
                    final int size = playlist.size();
                    for (int i = 0; i < size; i += 1) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String songUri = audioItem.uri;
                            if (audioCacheService.hasItem(songUri)) {
                                CacheItem item = audioCacheService.getItem(songUri);
                                if (item.keep) {
                                    boolean validCacheFile = false;
                                    if (havePermission) {
                                        if ((audioCacheService != null)
                                                && (item.fileName != null)
                                                && (item.fileName.length() > 0)) {
                                            String fullPath =
                                                    audioCacheService.getFilePath(item.fileName);
                                            File cacheFile = new File(fullPath);
                                            if (cacheFile.exists()) {
                                                validCacheFile = true;
                                            }
                                        }
                                    }
                                    if (!validCacheFile) {
                                        audioCacheService.setKeep(songUri, false);
                                        needUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean validCacheFile = false;
                                    if (havePermission) {
                                        if ((audioCacheService != null)
                                                && (item.fileName != null)
                                                && (item.fileName.length() > 0)) {
                                            String fullPath =
                                                    audioCacheService.getFilePath(item.fileName);
                                            File cacheFile = new File(fullPath);
                                            if (cacheFile.exists()) {
                                                validCacheFile = true;
                                            }
                                        }
                                    }
                                    if (validCacheFile) {
                                        audioCacheService.setKeep(songUri, true);
                                    } else {
                                        audioCacheService.setStatus(songUri, CacheItem.CacheStatus.NONE);
                                    }
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }
            return needUpdate;
        }

        /**
         * A cancelled task never redraws; otherwise rows refresh only when the scan changed
         * something.
         */
        @Override protected final void onPostExecute(Boolean needRefresh) {
            if (!isCancelled()) {
                if ((needRefresh) && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override protected final void onCancelled() {
        }
    }

    /**
     * Reacts to cache broadcasts. Status changes redraw the rows. Deletions toast only when the
     * uri belongs to this list. A LOADED broadcast for either cache file starts a new scan, and
     * non-empty error messages are shown.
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
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOfUri(fromUri);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (playlist != null) {
                            int index = playlist.indexOfUri(fromUri);
                            if (index != -1) {
                                Toast.makeText(Podcast12460.this, R.string.downloaded_file_deleted,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast12460_cache.dat")) {
                        Podcast12460.this.cacheStatusTask = new CacheStatusTask();
                        if (Podcast12460.this.cacheStatusTask != null) {
                            Podcast12460.this.cacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null) {
                    if (message.length() > 0) {
                        Toast.makeText(Podcast12460.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * All audio broadcasts are ignored unless the service is playing this list. State changes
     * redraw the rows, position updates move the seek bar and time text, and errors go to the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // ignore broadcasts when not playing this playlist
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
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String position = TimeFormatter.formatTime(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(position);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED adopt the shared playlist with repeat OFF, then
     * sync the service and redraw. NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // update the playlist and adapter
                boolean playlistIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the previous list's shuffle mode carries over to the
                // loaded one.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast12460_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // in case anything changed
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED but without saving, since expansion was requested with
                // SAVE_AFTER_EXPANDING; the spinner is stopped afterwards.
                boolean playlistIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast12460_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast12460.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status =
                        intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not
                    // in PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
