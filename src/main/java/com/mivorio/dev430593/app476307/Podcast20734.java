/*
 * Shows one podcast's episode list in a RecyclerView and drives playback through a bound audio
 * service, download state through a bound audio cache service, and playlist loading through a
 * playlist manager service. The playlist comes from the manager as a saved JSON file or a fresh
 * expansion when the track resources are expandable; otherwise onCreate builds it directly from
 * resource arrays. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the playlist field,
 * hand the new list to the audio service and refresh the adapter. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, cancels the sync task, unbinds and
 * unregisters, so bindings and receivers exist only between those two calls. Context menu entries
 * are routed by group id to playback, cache, share, ringtone and track-info actions, while
 * CacheSyncTask reconciles cache entries with files on disk and the service's current track in the
 * background.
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

public class Podcast20734 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached, passing "material".
     */
    static private MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Gates the download entries in the item context menu; being static, one value applies to
     * every instance of this screen.
     */
    private static boolean downloadEnabled;

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeColor, and it is later
     * passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int themeId = -1;

    /**
     * True when the track resources must be expanded through the playlist manager; it decides
     * whether onRestart reloads and onStop saves, and it survives rotation through the instance
     * state bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true and no autoPlayTrackIndex is pending, track 0 is played once the audio service is
     * available and nothing else blocks it; cleared after the attempt.
     */
    private boolean playFirstOnConnect;
    /**
     * The three flags below gate context menu groups 1 (ringtone), 2 (notification) and 3 (alarm),
     * each leading into the permission flow before SetRingtoneService is started.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * Gates the per-item share entry (group 4) both when the menu is built and when it is
     * selected.
     */
    private boolean shareEnabled;
    /**
     * Keeps the share options item and shows it as an always-visible action with an icon; when
     * false the item is removed from the inflated menu.
     */
    private boolean shareMenuShown;

    /**
     * Set when a configuration change retains state and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress made before refreshMenuItem existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean showProgress;
    /**
     * Decides whether the refresh options item is kept; true for expandable playlists, saved and
     * restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is on screen; cleared by its OK button or cancel, and
     * restored after rotation so onCreate can avoid reusing a stale playlist.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the adapter; replaced by playlist manager broadcasts, or swapped for the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource loadTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;

    /**
     * Pending ringtone request: the group (1 ringtone, 2 notification, 3 alarm) and the playlist
     * position. -1 in either means nothing pending. The group doubles as the permission request
     * code so onRequestPermissionsResult can map the answer back.
     */
    private int pendingRequestGroup = -1;
    private int pendingRequestItem = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;  // default to streaming
    /**
     * One toast is reused so quick repeat-mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast statusToast = null;
    private int lastWidth = -536870913;
    private int lastHeight = -536870913;

    /**
     * Set in onServiceConnected from the binder, null before the first connection and cleared
     * again in onDestroy; most handlers check it before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound and serviceStarting together stop onStart and playTrack from binding the audio
     * service twice while a connection is pending or live.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Same pairing for the cache service: audioCacheStarted covers the window between bindService
     * and onServiceConnected.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * Alternates each time blinkTask runs, so successive runs show and hide the current-time
     * label.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; dialog work from
     * task callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * The track-info fetch in flight, if any; cleared when it reports, when the progress dialog is
     * cancelled, and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. Callbacks compare their item to it by identity and
     * drop the result if it has changed or been cleared.
     */
    AudioItem pendingTrackItem;
    private int displayRotation = -1;
    /**
     * URI of the last live stream whose info fetch returned StreamInfo.empty(); a repeat request
     * for that URI skips the fetch. volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * Contents of track info dialog 2, kept as fields and in the instance state so the dialog can
     * be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The most recently started sync task; each new start replaces the reference, and onStop
     * cancels whatever it holds.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text written by setTrackTitle, saved so onCreate can put it back on the title view.
     */
    private String statusText;

    /**
     * Track to play automatically, read from the launch intent's "AutoPlayTrack" extra on a fresh
     * start only; -1 means none, and it is reset once consumed.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Each receiver is non-null only between onStart, which registers it, and onStop, which
     * unregisters it and clears the field.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Toggles the current-time label between visible and invisible on each run; the label lookup
     * is not done here, so nothing happens until the label has been found elsewhere.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself after
     * 1000 ms only while the service reports playing, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position; the bar still receives -1 and the label
                // shows "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    // The label is looked up lazily and kept, because onStop and other paths can
                    // leave the field null.
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Distinct request codes keep PendingIntents
     * for different tracks from being matched to one another, since the platform treats equal
     * intents with the same code as one. Used by download-and-play so the cache service can start
     * playback after the download.
     */
    static PendingIntent buildPendingIntent(
            final Context context,
            final Playlist playlist,
            int trackIndex,
            String title,
            int requestCode) {
        return PendingIntent.getService(
                context,
                requestCode,
                buildPlayIntent(
                        context,
                        playlist,
                        trackIndex,
                        title),
                0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is one, the manager's action prefix, an optional title, and a PendingIntent that
     * asks the playlist manager to load the saved JSON file.
     */
    private static Intent buildPlayIntent(final Context context,
                                          final Playlist playlist,
                                          int trackIndex,
                                          String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value this class writes to audioService.playerType wherever it
        // hands over the playlist.
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20734_PlaylistManager.getActionPrefix());
        // Title is only added when it has text, so the service sees no TITLE extra for null or
        // empty titles.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }
        // The load intent targets the same JSON file name used by loadPlaylist and savePlaylist.
        Intent loadIntent = Podcast20734_PlaylistManager.createLoadIntent(context, "Podcast20734_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text as the title, then any of artist, album and date in parentheses, then the
     * URI, all inserted into the listening_to resource. Example: title "Ep 1", artist "Ann", album
     * "Talks", no date, URI "u" gives "Ep 1 (Ann, Talks) u". With no title only the URI is used; a
     * null item leaves the inserted part empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part is added only when at least one of artist, album or date
                // has text; commas go only between parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    // Show title followed by additional parts in parentheses
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date only, following the device locale.
                            final Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            final Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        final Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The URI is always appended after the title part, separated by a single space.
                title += item.uri;
                nowPlaying = title;
            } else {
                // Untitled item: the URI alone is used, and an empty or null URI leaves the text
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // The assembled text fills the listening_to format resource, so the result carries that
        // resource's surrounding words even when the inserted part is empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the pending group and item first, because the permission answer arrives later in
     * onRequestPermissionsResult. If write storage is already granted it applies the ringtone at
     * once and clears the pending pair; otherwise it requests the permission with the group as
     * request code, after a rationale dialog when the platform asks for one.
     */
    private void requestStoragePermissionAndSet(int group, int item) {
        pendingRequestGroup = group;
        pendingRequestItem = item;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The rationale dialog is shown only when the platform reports it should be, typically
        // after an earlier denial; otherwise the system prompt appears directly.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The same listener serves both buttons, so the button constant
                                // tells them apart; cancel or any other value clears the pending
                                // pair so a later result cannot apply to a stale item.
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast20734.this, new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestGroup = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestGroup = -1;
                                pendingRequestItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Group maps to the ringtone type: 1 ringtone, 2 notification, 3 alarm. Other values
            // do nothing, but the pending pair is still cleared below.
            switch (group) {
                case 1:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestGroup = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Called from the track-info task callbacks with the fetched stream info. Clears the task and
     * pending item at once, then posts to the main thread to drop progress dialog 3, fill the
     * dialog fields and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutCastInfo = "";
                    // StreamInfo.empty() is compared by identity, so only the shared empty
                    // instance counts as no info; anything else adds the song title and the
                    // listener statistics block.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The song title from the stream sits two line breaks below the item
                            // title.
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online label. Each statistic is formatted
                        // through its own string resource and joined with the system line
                        // separator.
                        shoutCastInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutCastInfo;
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // three sections for tracks shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll position is reset so the new description starts at the top rather
                    // than where the previous one was left.
                    trackScrollReset();
                    showingTrackInfo = true;
                    // Setting showingTrackInfo before showDialog makes onPrepareDialog fill the
                    // fields, since it skips them while the flag is false.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists its enum name under
     * REPEAT_MODE in a named preferences file, and shows the message in the shared toast when it
     * has text. Options menu callers pass null to change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sp = getSharedPreferences(
                "com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning, so the stored mode is current as
                // soon as this method ends.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created once with empty text and reused; setText then replaces the
                // text on the same toast before showing it.
                if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Builds the permission explanation dialog. OK and Cancel share one click listener, which must
     * check the button constant; the cancel listener covers dismissal without pressing either
     * button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URI that differs from the last URI whose fetch came back empty. A null
     * URI is never new, so onPrepareDialog shows empty info for it without fetching.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // WRITE_SETTINGS cannot be requested with requestPermissions(); the user has to grant it
    // on the system settings screen opened by ACTION_MANAGE_WRITE_SETTINGS.
    private void requestWriteSettingsPermission(int group, int item) {
        // The group and item are kept so onActivityResult, on request code 50, can continue with
        // the storage permission step after the user returns from the settings screen.
        pendingRequestGroup = group;
        pendingRequestItem = item;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this application
                                // rather than a general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                                // Request code 50 is the value onActivityResult checks for on
                                // return.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestGroup = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestGroup = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    /**
     * Stores the text in statusText so it is saved with the instance state, and looks the title
     * view up lazily because onStop and playTrack clear the reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the position in the playlist, hands the playlist to the audio service, and sends a
     * play intent with the track index plus any stored resume position from the cache service. If
     * the service is not bound yet it also binds. The item is taken from the adapter, so position
     * is an adapter position; recyclerView must already exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        // Without an adapter item or a connected service nothing is started, though the playlist's
        // current index has already been moved.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                // A stored progress of zero or more becomes a SEEK_TO extra, so a partly heard
                // episode resumes; a negative value adds no seek and playback starts from the
                // beginning.
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Dropping the title view forces setTrackTitle to look it up again on its next call.
            trackTitleView = null;
            // serviceStarting marks a bind in progress so onStart does not bind a second time
            // before onServiceConnected runs.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio when a call ringtone is requested; then starts SetRingtoneService with the
     * item, the playlist folder and the type. Each failed check shows a long toast naming the
     * reason.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Returns "podcast_event": the lowercased "Podcast", an underscore, then "event".
     */
    private static String buildEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append("Podcast".toLowerCase()).append("_").append("event");
        return sb.toString();
    }

    /**
     * Asks the playlist manager to expand the playlist from resources. It first publishes an empty
     * playlist shell with name, manual source, current shuffle mode, repeat off and item class,
     * then sends EXPAND with the resource ids of the track arrays and the JSON file name, asking
     * the manager to save afterwards. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast20734_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast20734/podcast_playlist_23";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // The shuffle mode is taken from the current playlist or service, so a refresh keeps the
        // user's choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20734_Episode";
        Playlist pl = expander.build();
        // The shell is published before the intent is sent, so it is in place when the manager
        // runs.
        Podcast20734_PlaylistManager.setCurrentPlaylist(pl);

        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast20734_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast20734_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast20734_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast20734_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20734_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first call or feeds the current playlist and cache service into the
     * existing one, restores the saved scroll row, then may start auto-play. Auto-play only
     * happens when the service is stopped, or paused on a different playlist, so a list already
     * playing is not interrupted. Example: autoPlayTrackIndex 3 with the service stopped plays
     * track 3 and resets the index to -1.
     */
    private void updatePlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast20734
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    // The cache source is only swapped when the cache service is bound; otherwise
                    // the adapter keeps the one it has.
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The pending auto-play index is consumed even when the service state blocks
                // playing it.
                autoPlayTrackIndex = -1;
            } else if (playFirstOnConnect) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play request pending there is nothing left to do, so
                // playFirstOnConnect is left as is.
                return;
            }
            // Reached after either auto-play branch, so a pending play-first request is consumed
            // even if the service state prevented playing.
            playFirstOnConnect = false;
        }
    }

    /**
     * Resolves the shuffle mode by precedence: the playlist's mode, otherwise the service's mode,
     * otherwise SEQUENTIAL.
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
     * Reads "listIndex" from this activity's own preferences file, defaulting to row 0, and
     * scrolls the list there; nothing happens before layoutManager exists.
     */
    private void restoreScrollPosition() {
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when no row is completely visible, which the layout
     * manager reports as -1), plus the playlist's playback state name and current index.
     * restoreScrollPosition reads the row back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor editor = sp.edit();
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
     * True only when both the service and playlist exist and the service holds the same playlist;
     * prev/next routing and the audio broadcast filter depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isSameList = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isSameList = true;
            }
        }
        return isSameList;
    }

    // Hands a newly loaded playlist to the audio service, keeping the track it is playing selected.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no playlist on the service, the index and state handling is skipped and the new
            // list is handed over as is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // isEqualTo compares against the playlist field, not newPlaylist. From the manager
                // receiver that field already holds newPlaylist. When the service holds an equal
                // list, its index is left alone and only the playback state below is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // When the service holds a different playlist, nothing is handed over and the
                    // service keeps playing its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the same item in the new list;
                    // otherwise the currently playing item is looked up by item, then by URI.
                    // Example: service at index 2 playing episode X, new list has X at index 3;
                    // the indexOf lookup gives 3 and the new list's index moves to 3.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A lookup that found nothing (-1) leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so rows drawn from the new list show what
                // the service is actually doing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * On connect, takes the service from the binder and reconciles playlists: an empty service
     * receives this playlist, while a service already holding the same playlist has its instance
     * adopted here so both share one index and state. Then it starts a cache sync and handles any
     * pending auto-play. The options menu is rebuilt in every case so goto_current_track can
     * appear.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference.get() is checked for null in the playlist branch below before the
            // service is used.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Adopting the service's instance means index and state changes made by the
                    // service show directly in the list rows.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A sync runs now because the service's current track and state are known only
                // once it is connected.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Unlike updatePlaylistAdapter, this path plays the requested track without
                // checking whether the service is stopped or paused.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService field keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects audio_cache.dat as the current cache file and preloads the
     * podcast-specific cache file, reactivates the audio service if it is playing this list, gives
     * the adapter the cache source and starts a sync. The LOADED broadcast handler matches these
     * same two file names.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20734_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On disconnect the adapter drops its cache source so rows stop asking the lost
            // service for status.
            audioCacheBound = false;
            loadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so the result is
     * true; on M and later Settings.System.canWrite gives the runtime answer.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Ignores every audio broadcast unless the service is playing this playlist. STATE_CHANGED
     * redraws all rows, POSITION_CHANGED moves the seek bar and time label to the broadcast
     * position, and ERROR puts the error text in the title view.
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
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which moves the bar to the start.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts whatever the service is playing. STATUS_CHANGE redraws rows,
     * DELETED shows a toast when the URI belongs to this list, LOADED for either cache file starts
     * a fresh sync and redraws, and ERROR shows a non-empty message as a toast.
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
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fileUri);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (playlist != null) {
                        // indexOfUri returns -1 for URIs outside this playlist, so deletions made
                        // for other screens raise no toast here.
                        if (playlist.indexOfUri(fileUri) != -1) {
                            Toast.makeText(Podcast20734.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (cacheFilename != null) {
                    // Only the two cache files this screen selects in its connection callback and
                    // onStart trigger a resync.
                    if (cacheFilename.equals("audio_cache.dat")
                            || cacheFilename.equals("Podcast20734_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast20734.this, errorMessage, Toast.LENGTH_LONG).show();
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
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, force repeat off, keep the current shuffle mode, hand the list to the service and
     * refresh the adapter; LOADED also saves it back. NOT_LOADED starts an expansion, and an ERROR
     * carrying ERROR_EXPANDING hides the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playThis is decided before the playlist field is replaced, by comparing the
                // service's list with the old field. Example: a service with no playlist gives
                // true, so the new list is set on it below.
                boolean playThis = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playThis = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the previous list's shuffle mode carries
                // over to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pl = Podcast20734_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already holds pl here, which the comparison inside
                    // updateServicePlaylist relies on.
                    updateServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    savePlaylist();
                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from resources through the manager.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playThis = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playThis = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pl = Podcast20734_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (playThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when the manager has no current playlist to take.
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name
                    // PlaylistStatus lacks; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache entries with disk. Unkept DOWNLOADED
     * entries become kept if their file exists, or reset to NONE if not; kept entries whose file
     * is gone lose the keep flag. With the service connected it also clears stale PLAYING or
     * STREAMING marks, restarts queued downloads when allowed, and marks the current track from
     * the service's state. The result says whether anything changed, and onPostExecute redraws
     * only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and cache service are read once for the null check at the start of the
            // pass.
            Playlist pl = playlist;
            AudioCacheService audioCacheService = Podcast20734.this.audioCacheService;
            boolean changed = false;
            if (pl != null && audioCacheService != null) {
                boolean enableCache = StorageUtils.isStorageAvailable();
                boolean enableAutoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When another playlist is playing, current is the empty item and isPlaying is
                    // false, so the status rules below treat no row as the current track.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int j = 0; j < count; ++j) {
                        // Checking isCancelled per item lets onStop's cancel(true) end the loop
                        // between items.
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (!cacheItem.keep) {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // A download counts as valid only when storage is
                                        // available, the entry has a non-empty file name, and that
                                        // file exists at the service's file path.
                                        boolean ok = enableCache && audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (ok) {
                                            audioCacheService.setKeep(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean ok = enableCache && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!ok) {
                                        audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // The else branch runs only when auto-download is allowed and the
                                // entry is QUEUED, restarting it for remote non-live items.
                                // Otherwise a PLAYING or STREAMING mark on any row that is not the
                                // current track of this list becomes STOPPED. Example: a STREAMING
                                // row while the service plays another item of this list turns
                                // STOPPED.
                                if (!enableAutoDownload || status != CacheItem.CacheStatus.QUEUED) {
                                    if (status == CacheItem.CacheStatus.PLAYING
                                            || status == CacheItem.CacheStatus.STREAMING) {
                                        if (!isPlaying || !isCurrent) {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING from the service,
                            // or PAUSED; a stopped service leaves its status as it is.
                            if (isPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(uri, audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the keep flags and file checks are reconciled;
                    // playback statuses are left as they are.
                    int count = playlist.size();
                    for (int j = 0; j < count; ++j) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            // We get here if the audio service isn't running
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (!cacheItem.keep) {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean ok = enableCache && audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (ok) {
                                            audioCacheService.setKeep(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    boolean ok = enableCache && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!ok) {
                                        audioCacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground; a cancelled task or an unchanged cache skips the
            // redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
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
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20734_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no swatch color was found, leaving the previous toolbarColor in place.
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only when the reported phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // Only the exact MEDIA_MOUNTED state counts; a read-only mount reports a different state
        // and is treated as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen: if the permission is now
        // held and a request is pending, the storage step runs next; otherwise the pending request
        // is dropped. super is called in every case.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestGroup != -1 && pendingRequestItem != -1) {
                    requestStoragePermissionAndSet(pendingRequestGroup, pendingRequestItem);
                }
            } else {
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone groups used as request codes; a grant applies the
     * pending item with the matching type. An empty grantResults array, as when the request is
     * interrupted, applies nothing. The pending pair is cleared after every request code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores saved dialog and status state, and picks up any auto-play
     * request. When the playlist manager is idle, an expandable list is loaded from its saved JSON
     * with a one-day maximum age, and a non-expandable list is built straight from resources. When
     * the manager is busy, the screen waits for its broadcast and shows progress if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20734_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 check keeps a theme value that is already set.
        themeId = themeId == -1 ? AppUtils.getThemeColor(this) : themeId;

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // Auto-play is read only on a fresh start, so a rotation does not replay the requested
            // track.
            autoPlayTrackIndex = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        boolean loading = Podcast20734_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20734_track_types, R.array.Podcast20734_track_files);
            if (playlistExpandable) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum age of the
                // saved playlist file.
                long expirationTime = 24 * 60 * 60 * 1000;  // one day
                if (showingTrackInfo || gettingTrackInfo) {
                    // A maximum age of 0 is passed when the track info dialog was showing or being
                    // fetched before the restart.
                    expirationTime = 0;
                }
                // Expandable lists keep the refresh options item.
                needRefreshAction = true;
                loadPlaylist(expirationTime);
            } else {
                // Load a custom playlist without using PlaylistManager
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast20734/podcast_playlist_23";
                expander = expander.addTracks(this,
                        R.array.Podcast20734_track_files,
                        R.array.Podcast20734_track_titles,
                        R.array.Podcast20734_track_descriptions,
                        R.array.Podcast20734_track_types
                );
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20734_Episode";
                playlist = expander.build();
                // In a new instance audioService is still null here, so the adapter is created now
                // and any auto-play waits for onServiceConnected.
                updatePlaylistAdapter();
            }
        } else {
            // On a restore the saved flags are kept; they are only recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20734_track_types, R.array.Podcast20734_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Progress is requested now; if the menu is not built yet, showRefreshAction records
            // it for onCreateOptionsMenu.
            if (Podcast20734_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is recorded.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs. 3 is the indeterminate progress dialog for a fetch; cancelling
     * it cancels the task and removes the dialog so the next showDialog(3) builds a new one and
     * reruns onPrepareDialog. 2 is the track info dialog from the audio_track_info layout; OK or
     * cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog drops the managed instance rather than only hiding it,
                            // so it is created anew next time.
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                final View view = factory.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = view;
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                d = super.onCreateDialog(id);
        }
        return d;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills each section and hides heading,
     * divider and text together when the value is empty. For 3 it starts the fetch matching the
     * pending item: stream info for live streams, asset info for bundled files, remote info for
     * other URIs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    View view = trackInfoView;
                    if (view != null) {
                        TextView textView = (TextView) view.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or null title falls back to the track_has_no_title string.
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title)
                            );
                        }
                        View heading = view.findViewById(R.id.artist_heading);
                        View line = view.findViewById(R.id.artist_line);
                        textView = (TextView) view.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = view.findViewById(R.id.album_heading);
                        line = view.findViewById(R.id.album_line);
                        textView = (TextView) view.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = view.findViewById(R.id.year_heading);
                        line = view.findViewById(R.id.year_line);
                        textView = (TextView) view.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = view.findViewById(R.id.shoutcast_heading);
                        line = view.findViewById(R.id.shoutcast_line);
                        textView = (TextView) view.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = view.findViewById(R.id.description_heading);
                        line = view.findViewById(R.id.description_line);
                        textView = (TextView) view.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) view.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // The scroll is posted so it runs after layout, restoring
                                    // trackInfoScrollY, which was saved with the instance state or
                                    // reset to 0 by showTrackInfo.
                                    scroll.post(new Runnable() {
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live-stream URI whose last fetch returned no info is recorded in
                        // lastBadHtml. Asking again for that URI skips the fetch and shows the
                        // dialog with empty stream info.
                        if (isNewHtml(item.uri)) {
                            // The callback below records the URI as bad when the answer is the
                            // empty instance, and only shows the dialog if this item is still the
                            // pending one.
                            pendingTrackItem = item;
                            TrackInfoTask.Listener callback =
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(StreamInfo info) {
                                            trackInfoTask = null;
                                            if (info == StreamInfo.empty()) {
                                                lastBadHtml = item.uri;
                                            }
                                            // The identity check drops a late result once the user
                                            // has cancelled or asked about a different item.
                                            if (pendingTrackItem == item) {
                                                showTrackInfo(item, info);
                                                pendingTrackItem = null;
                                            }
                                        }
                                    };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Non-live items: the callback shows the info only while this item is
                        // still pending.
                        pendingTrackItem = item;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                trackInfoTask = null;
                                if (pendingTrackItem == item) {
                                    showTrackInfo(item, info);
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String assetFileName = item.uri;
                                // Assets are opened under the playlist folder, or "Podcast20734"
                                // with no playlist; a null or empty folder leaves the URI as the
                                // whole path. Example: folder "Podcast20734" and URI "ep1.mp3"
                                // give "Podcast20734/ep1.mp3".
                                String audioFolder = playlist != null ? playlist.folder : "Podcast20734";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetFileName = audioFolder + "/" + assetFileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No pending item: the progress dialog is removed and an error toast is shown,
                    // both on the main thread.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Podcast20734.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    private void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * Expands the refresh item's action view now if the menu exists; otherwise sets showProgress
     * so onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            showProgress = false;
        } else {
            showProgress = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears the deferred request in either case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        showProgress = false;
    }

    /**
     * Sends LOAD for the JSON file with a maximum age in milliseconds; the outcome is handled by
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expirationTime) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.action.LOAD", null,
                this, Podcast20734_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20734_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.action.SAVE", null,
                this, Podcast20734_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20734_playlist.json");
        // The current playlist is published before the SAVE intent is sent, so the manager has
        // this instance to save.
        Podcast20734_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go through the service when it plays this
     * list; otherwise they only move the playlist's index and redraw. Shuffle toggles on the
     * playlist alone, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF through
     * setRepeatMode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int sourceId = view.getId();
            if (sourceId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20734");
                }
            } else if (sourceId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (sourceId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (sourceId == R.id.prev) {
                boolean isPlaying = isPlayingThisPlaylist();
                if (isPlaying) {
                    // isPlayingThisPlaylist being true guarantees audioService is not null here.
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
            } else if (sourceId == R.id.next) {
                boolean isPlaying = isPlayingThisPlaylist();
                if (isPlaying) {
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
            } else if (sourceId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    // Only the playlist object's field changes here; the service is not called.
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (sourceId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode is treated as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored. Otherwise the episode screen is opened with TRACK_INDEX,
     * clearing activities above an existing instance, after the playlist is published through
     * setCurrentPlaylist; the launch goes through AdLoader.showInterstitial with an
     * ActivityLauncher.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast20734_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast20734_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the row menu, where the group id names the action and the item id carries the row
     * position. Groups: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play,
     * 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Remote items not yet in the cache take the
     * first branch; local or cached items take the second. Without a cache service only share can
     * be added.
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
                if (item != null && item.isRemote() && !item.isLocal()
                        && !audioCacheService.isAvailable(item.uri)) {
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                            // Download is offered unless the entry is queued, downloading,
                            // downloaded or playing; download-and-play is also hidden while
                            // streaming.
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancelDownload = audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (canCancelDownload) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canPlay = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Streaming is offered unless the entry is already streaming, downloading,
                        // downloaded or playing.
                        canPlay = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canPlay) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isSamePlaylist = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSamePlaylist = true;
                    }
                    boolean isCurrentTrack = false;
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        isCurrentTrack = true;
                    }
                    // isCurrentTrack can only be true when audioService is not null, which these
                    // calls rely on.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Rows that are not the playing track get rewind when the cache holds a
                        // stored position above 0.
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean isSamePlaylist = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSamePlaylist = true;
                    }
                    boolean isCurrentTrack = false;
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        isCurrentTrack = true;
                    }
                    // The cached or local branch reads the playlist's state instead of querying
                    // the service; play is hidden only while the current track is Playing, and
                    // pause shows for Playing or Preparing.
                    AudioService.PlaybackState state = playlist.state;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when the cache reports the file as available.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position; -1 comes from the header and goes to super. Each group is
     * routed to its action, handled groups return true, and unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);     // when null header clicked
        }
        final int group = menuItem.getGroupId();
        switch (group) {
            case 15: {
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast20734");
                break;
            }
            // Rewind: for the current track of this list in the service, the track seeks to 0 and
            // its stored progress is zeroed; for other rows only the stored progress is zeroed.
            // Rows redraw when either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Pause and stop act only when the row is the current track of the list held by the
            // service; the service is activated before the intent is sent.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 14: {
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast20734");
                break;
            }
            // Uses the bound cache service when present; otherwise a DOWNLOAD intent with AUTOPLAY
            // false reaches the cache service through startService.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Download and play: a PendingIntent that plays this position is built with a request
            // code from RequestCodes.next() and given to the cache service with autoplay on,
            // either directly or through a DOWNLOAD intent extra.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int basePendingIntentId = RequestCodes.next();
                        PendingIntent pendingIntent = buildPendingIntent(this, playlist,
                                position, item.title, basePendingIntentId);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast20734");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Shares the row's text from buildNowPlayingText as plain text; missing playlist or
            // item shows an error toast instead.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            }
            // Ringtone, alarm and notification groups: with write-settings already allowed the
            // storage step runs directly; otherwise the settings screen comes first and
            // onActivityResult resumes the flow. The group number sent on matches the type mapping
            // used in requestStoragePermissionAndSet.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            // Track info: setting the pending item before showDialog(3) lets onPrepareDialog start
            // the fetch for it.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the options menu. Share becomes an always-visible action with an icon when
     * shareMenuShown, and is removed otherwise. Refresh is kept only when needRefreshAction, and a
     * deferred progress request is replayed now that refreshMenuItem exists. The base class's
     * three-argument onCreateOptionsMenu finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles options items: jump to the current episode, preferences, share, refresh, stop, and
     * the shuffle and repeat choices. Repeat choices pass a null message, so no toast is shown.
     * Items left unhandled go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlayingThisList && currentTrack != -1) {
                        intent = new Intent(this, Podcast20734_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast20734_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        // The break leaves the switch so the no_current_track toast below is
                        // skipped.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text, skipped when it equals the
                // no_track string, followed by the current item's URI; without a current service
                // track it falls back to the playlist's current item, then to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position and state are saved before the refresh replaces the list, so
                // restoreScrollPosition can return to the same row.
                savePlaybackState();
                refreshPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20734");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * goto_current_track is visible only when the service plays this list and the list has a
     * current index; supportInvalidateOptionsMenu after binding and playlist changes reruns this
     * check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlayingThisList && currentTrack != -1) {
                    isVisible = true;
                }
            }
            menuItem.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the play mode preference, binds the audio service with a START intent, and starts and
     * binds the cache service, or reselects its cache files when it is already bound. Then it
     * registers the four local receivers; the null checks register each once, and onStop
     * unregisters and clears them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // serviceStarting keeps a second bind from being issued while the first connection is
        // still pending.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it until it is stopped.
            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20734_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            // Intents without categories still match this filter, because matching only requires
            // every category on the intent to be in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20734.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll row, playback state and current index are saved each time the activity leaves the
        // foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Saves the fetch-in-progress item, the bad live-stream URI, dialog flags and texts, refresh
     * flags and status text under the keys onCreate reads. The description scroll is read live
     * from the dialog view only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For expandable lists, resets the ad loader and asks the manager for its saved status:
     * EXPANDED triggers a new expansion, SAVED loads the file with a one-day maximum age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast20734_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long expirationTime = 24 * 60 * 60 * 1000;  // one day
                loadPlaylist(expirationTime);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the sync task,
     * unbinds the audio service, detaches the cache source from the adapter before requesting a
     * cache save and unbinding the cache service, unregisters the receivers, drops cached views
     * and hides progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast20734_PlaylistManager.isSavingOrExpanding(this)) {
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
            adapter.setCacheSource(null);
        }
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            // Resetting audioCacheStarted lets the next onStart start and bind the cache service
            // again.
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        // Cached views are dropped so they are looked up again after the activity returns.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Any running track-info fetch is cancelled with interruption, and the pending item and
        // service reference are cleared before the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

}
