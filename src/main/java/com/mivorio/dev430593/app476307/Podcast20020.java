/*
 * Shows a podcast episode list in a RecyclerView and drives a bound AudioService for playback and
 * a bound AudioCacheService for downloads, keeping both in step with this activity's Playlist. The
 * playlist is built straight from string-array resources, or, when it is expandable, loaded from a
 * JSON file through Podcast20020_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the
 * playlist, hand it to the player and redraw the list. onStart binds the two services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them, so the
 * service fields are usable only between those calls. Toolbar, button and context-menu actions
 * become intents to the services. Ringtone actions first pass through the write-settings and
 * storage permission steps and then start SetRingtoneService.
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

public class Podcast20020 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Decides whether the download and download-and-play entries appear in the item context menu
     * for remote, uncached tracks. It is static, so one value is shared by every instance of this
     * activity.
     */
    private static boolean offlineEnabled;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached for the "material" variant.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. It is null until the
     * bind completes, so every use is guarded by a null check or reached only after one.
     */
    private AudioService playerService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver playerReceiver;
    /**
     * cacheStarted is set as soon as the bind is requested and cacheBound once the connection
     * arrives. Between them they keep onStart from starting and binding the cache service a second
     * time while a bind is still pending.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager used for all four receivers, so the service broadcasts they listen
     * for stay inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cache reconciliation task; kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getThemeColor, and the share actions
     * pass it to AppUtils.getAppName to build fallback share text.
     */
    int audioSourceId = -1;

    /**
     * Wraps the play intent in a service PendingIntent. The caller supplies the request code; two
     * PendingIntents with equal intents and the same code would be treated as one, so the
     * download-and-play path takes a fresh code from RequestCodes.next() for each download.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                                        buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds a PLAY intent aimed at AudioService that carries everything the service needs to
     * start playback without this activity: the track index, player type 2, the playlist id when a
     * playlist is given, the playlist manager's preference name, an optional title, and a
     * PendingIntent that reloads the playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        // 2 is the player type this activity writes everywhere it hands the service a playlist or
        // a play request.
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20020_PlaylistManager.getPrefsName());
        // A null or empty title is left out rather than sent as an empty extra.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", trackTitle);
        }
        // The nested PendingIntent gets its own request code from RequestCodes.next(), so each
        // play intent carries a separate reload request for the same file name.
        Intent loadPlaylistFileIntent = Podcast20020_PlaylistManager.buildLoadIntent(context, "Podcast20020_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(),
                                                                loadPlaylistFileIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the "listening to" text for a track. With a title, any of artist, album and date are
     * joined in parentheses after it, then a space and the uri follow. For example title "Ep",
     * artist "Ann", album "Live" and no date gives "Ep (Ann, Live) " plus the uri. Without a title
     * only the uri is used, and with neither the empty string is passed to the format.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or date is
                // present; a bare title goes straight to the uri.
                if (haveArtist || haveAlbum || haveYear) {
                    String moreText = title + " (";

                    // Commas separate only the parts that exist, so the first present part never
                    // gets a leading comma: album-only gives "(Live)", date-only gives just the
                    // formatted date.
                    if (haveArtist) {
                        moreText += artist;

                        if (haveAlbum) {
                            moreText += ", " + album;
                        }

                        if (haveYear) {
                            // The stored date string is parsed by DateParser and rendered as an
                            // abbreviated locale date by DateUtils, so the shared text follows the
                            // device's language and date order.
                            Date date = DateParser.parse(year);
                            moreText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        moreText += album;

                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            moreText += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveYear) {
                        Date date = DateParser.parse(year);
                        moreText += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    moreText += ")";
                    title = moreText;
                }

                // title is non-empty at this point, so the space always separates it from the uri.
                if (title.length() > 0) {
                    title += " ";
                }

                shareText = title + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        // The assembled text is passed as the argument of the listening_to format string, so the
        // result always contains that resource's wording.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * These three codes do double duty: they name which sound slot to set and they are the request
     * code given to requestPermissions, so onRequestPermissionsResult can tell from the code alone
     * which slot was asked for.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * A pending request is the pair of slot code and track position; -1 in either means nothing is
     * pending. Every path that ends a request, granted, denied or cancelled, resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Final permission step before setting a sound. Both values are stored first because the
     * prompt and its answer arrive asynchronously. When storage write is already granted the slot
     * code is mapped to a RingtoneManager type and setAsRingtone runs at once; otherwise a
     * rationale dialog or a direct permission request follows, and onRequestPermissionsResult
     * finishes the job.
     */
    private void ensureStoragePermission(final int ringtoneType, final int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            switch (pendingRingtoneType) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSION_REQUEST_ALARM:
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only after setAsRingtone has used the position, since the switch reads the
            // fields rather than the parameters.
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        } else {
            // True when the user has denied the permission before without choosing
            // never-ask-again, so an explanation is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time; it still
                                // holds the slot code stored at the top of the method unless the
                                // request was cleared in between.
                                ActivityCompat.requestPermissions(Podcast20020.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            // showPermissionDialog sets only positive and negative buttons, so the
                            // neutral and default labels are reached only through the negative
                            // path, and both drop the pending request.
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a tap outside the dialog also abandons the request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }
    /**
     * Text shown in the track-info dialog. showTrackInfoDialog fills it, onPrepareDialog reads it,
     * and onSaveInstanceState and onCreate carry it across recreation so a rotated dialog shows
     * the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched. Non-null means the "getting track info" dialog is
     * in progress; it is saved in the bundle so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task; kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a stream uri in isDifferentFromLastBad; volatile because info tasks may
     * touch it from another thread. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that must be expanded and saved by the
     * playlist manager rather than built in place; it decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, playback of track 0 starts as soon as both the player and the playlist are ready.
     */
    private boolean refreshPending;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null before the menu exists or when the refresh action was removed;
     * the progress indicator is shown by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a progress indicator was requested before the menu existed; onCreateOptionsMenu
     * applies it. It is saved so the indicator survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a file no older
     * than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes the receiver rebuild the list with expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.action.LOAD",
                null, this, Podcast20020_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20020_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Turns fetched info into dialog text and opens the track-info dialog. It may be called from a
     * task callback, so the work is posted to the main-thread handler. The pending fields are
     * cleared first so a recreation after this point does not start the fetch again.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference; receiving that instance, or
                    // null, means no stream data, and only the plain title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The song title goes under the track title after a blank line, for
                        // example "Radio" and "Song" become "Radio", two line separators, then
                        // "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is shown as online, zero as offline, followed by one
                        // line each for listeners, peak, maximum and bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank from this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so a new track's description opens at the top rather than at
                    // the previous saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; when lastBadHtml is null any
     * non-null string counts as different.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * A cache record counts as available only when the service is bound, the record names a
     * non-empty file and that file exists at the path the service reports.
     */
    private boolean isCachedFileAvailable(AudioCacheService cacheService, String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private Playlist playlist;
    private CacheSource infoTask;
    private SeekBar progressBar;
    private TextView timeCurrent;
    private TextView trackTitleView;
    /**
     * Managed dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the track-info dialog is open; both of its close paths reset it, and it is saved
     * so the dialog reopens after rotation.
     */
    boolean showingTrackInfo;
    private int toolbarSwatch;
    private String statusText;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast is reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int savedFlags = -536870913;
    private int restoredFlags = -536870913;
    /**
     * audioServiceStarted means a bind was requested and audioServiceBound that it completed;
     * onStop resets both after unbinding so the next onStart binds again.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Each flag must be true for its context-menu group to start the set-as-sound flow; they start
     * out false.
     */
    private boolean ringtoneRequested = false;
    private boolean notificationRequested = false;
    private boolean alarmRequested = false;
    private boolean shareEnabled = false;
    private boolean shareMenuAvailable = false;
    private boolean timeVisible = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to start playing once the player is bound; taken from the launch intent and consumed
     * once by updatePlaylistView or audioConnection.
     */
    private int autoPlayIndex = INVALID_INDEX;

    /**
     * Shows an OK/Cancel alert. Both buttons share one click listener, which tells them apart by
     * the which argument; back or a tap outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = alert.create();
        dialog.show();
    }
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    /**
     * Shown when the app may not modify system settings, which is needed before a sound can be
     * assigned. OK opens the system write-settings page for this package; the result comes back to
     * onActivityResult with WRITE_SETTINGS_REQUEST, which rechecks the permission and continues
     * with ensureStoragePermission using the stored pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri selects this app's own entry on the system settings
                        // page.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    // Hands the new playlist to the player, keeping the player's current track selected.
    private void syncWithPlayer(Playlist newPlaylist) {
        // Nothing is handed over without a bound player or a new playlist.
        if (playerService != null && newPlaylist != null) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.ensureInitialized();
                // Compared against the playlist being replaced. If the player holds a different
                // playlist from that one and it is not the same playlist as the new one either,
                // the player is left alone so another list's playback is not disturbed.
                if (!playerPlaylist.isEqualTo(playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the player's place when the list changes. Say the player is on index 3
                    // and a refresh inserts a new episode at the top: item 3 of the new list no
                    // longer matches, so the current item is looked up, first as an item and then
                    // by uri, and found at index 4.
                    int trackIndex = playerPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(trackIndex), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item there is nothing to follow, so -1 leaves the
                            // new list's own index untouched.
                            trackIndex = -1;
                        }
                    }
                    // An index not found in the new list is not applied.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the player's playback state so rows in the new list show the right play
                // or pause state.
                newPlaylist.state = playerService.getState();
            }
            // Reached when the player had no playlist as well, so a bound player always ends up
            // holding the new list.
            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 2;
        }
    }

    /**
     * Applies a repeat mode to the bound player and the current playlist, and stores its enum name
     * under REPEAT_MODE in a shared preferences file, written with commit so the write finishes
     * before returning. A toast is shown only for a non-empty message; the options-menu path
     * passes null and changes mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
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

    /**
     * Remembers the text so onSaveInstanceState can restore it, and looks up the title view lazily
     * because onPlay and onStop clear the cached reference.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Starts a track through the player service. The track is looked up through the list adapter,
     * so an index the adapter cannot resolve does nothing. The intent carries SEEK_TO from the
     * cache's stored progress when it is 0 or more, so a partly heard episode resumes where it
     * stopped.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // playlistView is set in onCreate, so this cast runs after the view exists.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.playerType = 2;
                playerService.setActive(true);
                // Play action and class both come from the bound service, so the intent reaches
                // that same running service.
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                if (cacheService != null) {
                    int pos = cacheService.getProgress(track.uri);
                    if (pos >= 0) {
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", pos);
                    }
                }
                startService(intent);

                // Cleared so the next status update looks the title view up again.
                trackTitleView = null;
                // If the connection was lost, binding with the play intent reconnects the activity
                // to the service.
                if (!audioServiceBound) {
                    audioServiceStarted = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the track is not a live stream and that ringtones are only set on
     * devices with telephony; each failure shows its own toast. On success SetRingtoneService gets
     * the item, the playlist folder and the RingtoneManager type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(trackPosition)) {
                    track = playlist.getItem(trackPosition);
                }
                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        // A device whose phone type is NONE can still set notification or alarm
                        // sounds, just not the ringtone.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", track);
                            ringtoneIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Context-menu group ids name the action while the item id carries the track position, so
     * onContextItemSelected can recover both from the selected MenuItem.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int PLAYLIST_GET_TRACK_INFO_GROUP_ID = 6;
    private static final int PLAYLIST_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int PLAYLIST_DOWNLOAD_GROUP_ID = 12;
    private static final int PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAYLIST_STREAM_GROUP_ID = 14;
    private static final int PLAYLIST_PLAY_GROUP_ID = 15;
    private static final int PLAYLIST_PAUSE_GROUP_ID = 16;
    private static final int PLAYLIST_STOP_GROUP_ID = 17;
    private static final int PLAYLIST_REWIND_GROUP_ID = 18;
    private static final int PLAYLIST_DELETE_GROUP_ID = 19;

    /**
     * Produces "podcast_event" from the lower-cased type name and the suffix.
     */
    private static String buildAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resources through the playlist manager. An empty shell
     * with name, manual source, current shuffle mode, repeat off and episode class is published as
     * the manager's current playlist, then the EXPAND intent names the four resource arrays and
     * the file to save into. The result arrives as PLAYLIST_EXPANDED, or ERROR with an expanding
     * status, and either hides the progress indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast20020_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast20020/podcast_playlist_25";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20020_Episode";
        // Must be set before startService, since the manager reads the current playlist when it
        // handles the intent.
        Podcast20020_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast20020_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast20020_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast20020_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast20020_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20020_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }
    /**
     * Keys for the per-activity preferences written by saveListState; the STORE_ keys below are
     * instance-state bundle keys and the INTENT_ keys are launch-intent extras.
     */
    private static final String PLAYLIST_POSITION = "listIndex";
    private static final String PLAYLIST_STATE = "playerState";
    private static final String PLAYLIST_CURRENT_TRACK = "currentTrack";
    /**
     * Cache file preloaded into AudioCacheService next to the shared audio_cache.dat; a LOADED
     * broadcast for either file triggers a cache resync.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Podcast20020_cache.dat";
    private static final int INVALID_INDEX = -1;
    private static final String STORE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STORE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STORE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STORE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STORE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STORE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STORE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STORE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STORE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STORE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STORE_STATUS_TEXT = "StatusText";
    private static final String STORE_PROGRESS_INDICATOR_STATE = "StartProgressWhenActionReady";
    private static final String STORE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STORE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INTENT_AUTO_PLAY = "AutoPlayTrack";
    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";
    /**
     * Points the list at the current playlist, creating the adapter on first use and afterwards
     * swapping in the playlist and, when bound, the cache. Then the saved scroll position is
     * restored. If the player is bound, a pending auto-play index or refresh starts playback;
     * without a player they stay pending for audioConnection to act on.
     */
    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast20020));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null) {
            if (playerService != null) {
                // Playback starts only when the player is stopped, or paused on another playlist,
                // so a paused episode of this list is not restarted. For example, paused on this
                // list at track 5 with autoPlayIndex 2, nothing plays, yet the index is still
                // consumed.
                if (autoPlayIndex >= 0) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (playerService.isStopped()
                            || (playerService.isPaused()
                            && !playingThisPlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = INVALID_INDEX;
                } else if (refreshPending) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    if (playerService.isStopped()
                            || (playerService.isPaused()
                            && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Neither auto-play nor refresh is pending, so refreshPending needs no reset.
                    return;
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Prefers the playlist's shuffle mode, then the bound player's, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState in this activity's own preferences, or to row 0
     * when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index when a
     * playlist exists. NO_POSITION, for example an empty list or a single row taller than the
     * screen, is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_POSITION, index);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE, playlist.state.name());
                        editor.putInt(PLAYLIST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound player and a playlist that isSamePlaylist matches against the
     * player's.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = playerService != null && playlist != null
                && playlist.isSamePlaylist(playerService.getPlaylist());
        return playingThisPlaylist;
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so only API 23 and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called from both service connections and after a cache file loads; each call starts a new
     * task and keeps only the newest for onStop to cancel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only an explicit PHONE_TYPE_NONE
     * counts as no telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telmgr != null) {
            int phoneType = telmgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks that shared external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet the request is remembered, and onCreateOptionsMenu shows it.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request so a menu created later does not show a stale indicator.
     */
    private void hideProgressIndicator() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the playlist through the manager's static slot before starting SAVE, since the
     * service takes the list from there; the answer arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.action.SAVE",
                null, this, Podcast20020_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20020_playlist.json");
        Podcast20020_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for the tapped row. CLEAR_TOP reuses an episode screen already on
     * the back stack, and the playlist is shared through the manager's static slot rather than the
     * intent. The launch intent is passed to AdLoader.showInterstitial inside an ActivityLauncher
     * instead of being started here.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent launchIntent = new Intent(this, Podcast20020_Episode.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("TRACK_INDEX", position);
        Podcast20020_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, launchIntent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (cacheService != null) {
                    // The row is the current item only when the player holds this same playlist
                    // and the row is its current index.
                    boolean isCurrentItem = (playerService != null)
                            && (playlist.isSamePlaylist(playerService.getPlaylist())
                            && playlist.isCurrentIndex(position));

                    // A null item also takes this branch, so the later item.uri calls in the else
                    // branch are reached only with a non-null item.
                    if ((item == null)
                            || !item.isRemote()
                            || item.isLocal()
                            || cacheService.isAvailable(item.uri)) {

                        AudioService.PlaybackState playerState = playlist.state;
                        boolean isPaused = isCurrentItem
                                && (playerState == AudioService.PlaybackState.Playing);

                        // Play is offered unless this row is the current item and is already
                        // playing.
                        if (!isPaused) {
                            menu.add(PLAYLIST_PLAY_GROUP_ID, position, Menu.NONE,
                                    R.string.audio_context_menu_play);
                        }

                        if (isCurrentItem) {
                            if ((playerState == AudioService.PlaybackState.Playing)
                                    || (playerState == AudioService.PlaybackState.Preparing)) {
                                menu.add(PLAYLIST_PAUSE_GROUP_ID, position, Menu.NONE,
                                        R.string.audio_context_menu_pause);
                            }

                            // Stop is offered for the current item in any state except Stopped,
                            // Preparing and Paused included.
                            if (playerState != AudioService.PlaybackState.Stopped) {
                                menu.add(PLAYLIST_STOP_GROUP_ID, position, Menu.NONE,
                                        R.string.audio_context_menu_stop);
                            }

                            if ((playerService != null)
                                    && (playerService.getPosition() > 0)) {
                                menu.add(PLAYLIST_REWIND_GROUP_ID, position, Menu.NONE,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // For other rows the cache's saved progress decides, for example 90000
                            // adds Rewind while 0 does not.
                            int pos = cacheService.getProgress(item.uri);
                            if (pos > 0) {
                                menu.add(PLAYLIST_REWIND_GROUP_ID, position, Menu.NONE,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                        if ((item != null)
                                && cacheService.isAvailable(item.uri)) {

                            menu.add(PLAYLIST_DELETE_GROUP_ID, position, Menu.NONE,
                                    R.string.audio_context_menu_delete);
                        }
                    } else {
                        if (offlineEnabled) {
                            String uri = item.uri;

                            CacheItem.CacheStatus status;
                            // Status is read once inline; downloading is offered only when the
                            // item is not queued, downloading, downloaded or playing.
                            boolean canDownload = (cacheService != null)
                                    && ((status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED)
                                    && (status != CacheItem.CacheStatus.DOWNLOADING)
                                    && (status != CacheItem.CacheStatus.DOWNLOADED)
                                    && (status != CacheItem.CacheStatus.PLAYING);

                            if (canDownload) {
                                // Download and play is hidden while the item is streaming, leaving
                                // only the plain download.
                                if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                    menu.add(PLAYLIST_DOWNLOAD_AND_PLAY_GROUP_ID, position, Menu.NONE,
                                            R.string.audio_context_menu_download_and_play);
                                }

                                menu.add(PLAYLIST_DOWNLOAD_GROUP_ID, position, Menu.NONE,
                                        R.string.audio_context_menu_download);

                            }
                        }

                        String uri = item.uri;
                        // Cancel download appears only while the cache reports DOWNLOADING for
                        // this uri.
                        boolean isDownloading = (cacheService != null)
                                && (cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING);

                        if (isDownloading) {
                            menu.add(PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID, position, Menu.NONE,
                                    R.string.audio_context_menu_cancel_download);
                        }

                        uri = item.uri;

                        CacheItem.CacheStatus status;
                        // Streaming is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        boolean canStream = (cacheService != null)
                                && ((status = cacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);

                        if (canStream) {
                            menu.add(PLAYLIST_STREAM_GROUP_ID, position, Menu.NONE,
                                    R.string.audio_context_menu_stream);
                        }

                        // isCurrentItem implies a bound player, so playerService is non-null here.
                        if (isCurrentItem
                                && playerService.isPlaying()) {
                            menu.add(PLAYLIST_PAUSE_GROUP_ID, position, Menu.NONE,
                                    R.string.audio_context_menu_pause);
                        }

                        if (isCurrentItem
                                && (playerService.isPlaying()
                                || playerService.isPaused())) {
                            menu.add(PLAYLIST_STOP_GROUP_ID, position, Menu.NONE,
                                    R.string.audio_context_menu_stop);

                            if ((playerService != null)
                                    && (playerService.getPosition() > 0)) {
                                menu.add(PLAYLIST_REWIND_GROUP_ID, position, Menu.NONE,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else {
                            int pos = cacheService.getProgress(item.uri);
                            if (pos > 0) {
                                menu.add(PLAYLIST_REWIND_GROUP_ID, position, Menu.NONE,
                                        R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                }

                // Share appears on every valid row, whether or not the cache service is bound.
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE_GROUP_ID, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The following overrides supply fixed settings and analytics names that the base activity
     * reads.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20020_activity_title);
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

    /**
     * Handles only the return from the write-settings page. If writing is now allowed and a
     * request is still pending, the flow continues with the storage permission check; if not, the
     * pending request is dropped. Every request code also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1
                            && pendingTrackPosition != -1) {
                        ensureStoragePermission(pendingRingtoneType, pendingTrackPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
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
     * Dispatches the player buttons by view id; play, pause and stop act only with a bound player.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Hands the playlist to the player and resumes its current index; without a playlist
            // index 0 is sent.
            case R.id.play :
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20020");
                }
                break;
            case R.id.pause :
                if (playerService != null) {
                    Intent serviceIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop :
                if (playerService != null) {
                    Intent serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(serviceIntent);
                }
                break;
            // When the player is on this playlist the service moves to the previous track;
            // otherwise only the list's own cursor moves and the rows are redrawn, without
            // starting playback.
            case R.id.prev :
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same split as previous: the service advances when playing this list, otherwise the
            // playlist advances locally with a manual reason.
            case R.id.next :
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Flips between SEQUENTIAL and SHUFFLE based on the effective mode and shows a toast;
            // only the playlist's field is changed, so the player's own mode follows when it
            // receives this list again.
            case R.id.indicator_shuffle :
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
                break;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF.
            case R.id.indicator_repeat :
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                String message = "";

                switch (repeatMode) {
                    case OFF :
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(newRepeatMode, message);
                        break;

                    case ONE_TRACK :
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(newRepeatMode, message);
                        break;

                    case ALL_TRACKS :
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(newRepeatMode, message);
                        break;
                }
                break;
        }
    }

    /**
     * Item ids are track positions set by onCreateItemContextMenu; an id of -1 and unknown groups
     * go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case RINGTONE_GROUP_ID:
                    // Each set-as-sound group first needs its request flag; then the
                    // write-settings prompt comes before the storage permission step whenever
                    // writing settings is not yet allowed.
                    if (ringtoneRequested) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, id);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP_ID:
                    if (notificationRequested) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;

                case ALARM_GROUP_ID:
                    if (alarmRequested) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM, id);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE_GROUP_ID:
                    if (shareEnabled) {
                        // Shares the tapped track's text, falling back to the app name when the
                        // built text is empty; missing playlist or item shows an error toast and
                        // nothing is sent.
                        Intent shareIntent = null;
                        String shareText;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, audioSourceId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                case PLAYLIST_PLAY_GROUP_ID:
                    playTrack(id);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20020");
                    break;

                // Downloads a remote, non-live item and plays it when done. A fresh request code
                // keeps earlier autoplay PendingIntents from being replaced. With the cache bound
                // the service is called directly; otherwise a DOWNLOAD intent carries the uri, the
                // autoplay flag and the PendingIntent.
                case PLAYLIST_DOWNLOAD_AND_PLAY_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = buildPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                buildAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast20020");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Plain download of a remote, non-live item, called directly when bound and sent
                // as an intent with autoplay off otherwise.
                case PLAYLIST_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache; there is no intent fallback.
                case PLAYLIST_CANCEL_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Streaming goes through the same path as play; playTrack resumes from any stored
                // cache progress.
                case PLAYLIST_STREAM_GROUP_ID:
                    playTrack(id);

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20020");
                    break;

                // Pause and stop act only when the tapped row is this playlist's current track in
                // the player.
                case PLAYLIST_PAUSE_GROUP_ID:
                    if ((playerService != null) && (playlist != null)) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (playingThisPlaylist) {
                            playerService.playerType = 2;
                            playerService.setActive(true);
                            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case PLAYLIST_STOP_GROUP_ID:
                    if ((playerService != null) && (playlist != null)) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (playingThisPlaylist) {
                            playerService.playerType = 2;
                            playerService.setActive(true);
                            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the current track the player seeks to 0 and the stored progress is reset;
                // for any other row only the stored progress is reset, so its next play starts
                // from the beginning. Rows are redrawn only if something changed.
                case PLAYLIST_REWIND_GROUP_ID:
                    if ((playerService != null) && (playlist != null)) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        boolean notifyChanged = false;
                        if (playingThisPlaylist) {
                            playerService.playerType = 2;
                            playerService.setActive(true);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            notifyChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            notifyChanged = true;
                        }
                        if (notifyChanged) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, directly when bound or through a DELETE intent
                // otherwise; the result arrives as a DELETED broadcast.
                case PLAYLIST_DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Only records the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case PLAYLIST_GET_TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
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
        // The base class calls setContentView, so the recycler view can be looked up right after.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20020_activity_title);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Filled once; later share actions use it for the app-name fallback.
        if (audioSourceId == -1) {
            audioSourceId = AppUtils.getThemeColor(this);
        }

        boolean previouslyShowingTrackInfo = false;

        if (savedInstanceState != null) {
            previouslyShowingTrackInfo = savedInstanceState.getBoolean(STORE_SHOWING_TRACK_INFO);
            showingTrackInfo = previouslyShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STORE_LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STORE_GETTING_TRACK_INFO);
            // A fetch in progress counts as showing track info, which makes the playlist load
            // below accept a file of any age.
            if (pendingItem != null) {
                previouslyShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STORE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STORE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STORE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STORE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STORE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STORE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STORE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STORE_STATUS_TEXT);
            if (statusText != null) {
                // Restored before the playlist exists so a saved error message is visible at once.
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STORE_PROGRESS_INDICATOR_STATE);
            needRefreshAction = savedInstanceState.getBoolean(STORE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STORE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is honoured only on a fresh start, so rotating the screen does not start
            // the track again.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra(INTENT_AUTO_PLAY, INVALID_INDEX) : INVALID_INDEX;
            intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }

        refreshPending = false;

        // When the manager is idle the playlist is either loaded from its file or, for a
        // non-expandable list, built synchronously from the four resource arrays and shown at
        // once.
        if (!Podcast20020_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20020_track_types,
                    R.array.Podcast20020_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day, 24*60*60*1000 = 86,400,000 ms; 0 is passed when the
                // info dialog is being restored.
                loadPlaylistFromFile(!showingTrackInfo && !previouslyShowingTrackInfo ?
                        24 * 60 * 60 * 1000 : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast20020/podcast_playlist_25";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Podcast20020_track_files,
                        R.array.Podcast20020_track_titles,
                        R.array.Podcast20020_track_descriptions,
                        R.array.Podcast20020_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20020_Episode";
                playlist = trackExpander.build();
                updatePlaylistView();
            }
        } else {
            // The manager is already loading or expanding, and its result will reach the receiver
            // registered in onStart. The expandable flag is recomputed only on a fresh start
            // because the bundle restored it otherwise.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20020_track_types,
                        R.array.Podcast20020_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast20020_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, banner);

        // Read after setup; stays -1 when no display is returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     * Both of its close paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only when a fetch task exists: the task is cancelled and
                        // the pending item cleared, so the dialog is not prepared again after
                        // recreation.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is kept and forced onto the toolbar with its icon only when
        // shareMenuAvailable; otherwise it is removed.
        if (shareMenuAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured so the progress indicator can expand it; a request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showProgressIndicator();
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
        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, banner);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so its callback does not post a dialog for a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Menu choices that need a playlist count as handled only when one exists; anything not
     * handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.preferences :
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off :
                Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = sequentialMode;
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on :
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Prefers the player's now-playing text and current uri, for example the listening_to
            // text for "Episode" followed by a space and the uri. The placeholder no_track text is
            // skipped. Without a current player track the playlist's current item goes through
            // buildShareText, and an empty result falls back to the app name.
            case R.id.share :
                String message = "";
                String trackTitle;
                AudioItem audioItem;

                if ((playerService != null)
                        && playerService.hasCurrentTrack()) {
                    trackTitle = playerService.getNowPlayingText();

                    if ((trackTitle != null)
                            && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message += getString(R.string.listening_to, trackTitle);
                    }

                    audioItem = playerService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        audioItem = playlist.getCurrentItem();
                        message = buildShareText(audioItem);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, audioSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop :
                if (playerService != null) {
                    Intent serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            // The scroll position is saved first so restoreListPosition returns to it once the
            // expanded list arrives.
            case R.id.refresh :
                saveListState();
                expandPlaylist();

                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20020");
                handled = true;
                break;
            // Opens the episode screen for the playing track only when the player holds this
            // playlist and it has a current index; otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track:
                if ((playlist != null)
                        && (playerService != null)) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && (trackIndex != INVALID_INDEX)) {
                        intent = new Intent(this, Podcast20020_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast20020_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and playback state are saved on every pause so a later restoreListPosition
     * can use them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    /**
     * Fills the track-info dialog each time it is shown, or starts the fetch for the getting-info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Title is always shown, with a placeholder when empty. Artist, album, year,
                // stream stats and description each show heading, line and text only when
                // non-empty and are GONE otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackView != null) {
                            if ((trackInfoTitle != null)
                                    && (trackInfoTitle.length() > 0)) {
                                trackView.setText(trackInfoTitle);
                            } else {
                                trackView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View headingView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null)
                                && (trackInfoArtist.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null)
                                && (trackInfoAlbum.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null)
                                && (trackInfoYear.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null)
                                && (trackInfoShoutcast.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null)
                                && (trackInfoDescription.length() > 0)) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // Posted so the scroll happens after the dialog lays out;
                                    // scrolling earlier would be clamped to an unmeasured view.
                                    scroll.post(new Runnable() {
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams are queried with StreamInfoTask unless the uri equals lastBadHtml,
                // in which case the dialog opens at once with empty info. Assets and remote files
                // use their own tasks, and their listener always passes null info, so only title
                // and description show.
                final AudioItem track = pendingItem;

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isDifferentFromLastBad(track.uri)) {
                            pendingItem = track;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfoDialog(track, info);
                                }
                            });
                            pendingTask = task;
                            task.execute(new String[]{track.uri});
                        } else {
                            showTrackInfoDialog(track, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = track;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfoDialog(track, null);
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String assetUri = track.uri;
                                // Asset paths are prefixed with the playlist folder, for example
                                // folder "Podcast20020" and uri "ep.mp3" give
                                // "Podcast20020/ep.mp3"; a null or empty folder leaves the uri as
                                // is.
                                String audioFolder = (playlist != null) ? playlist.folder : "Podcast20020";
                                if ((audioFolder != null)
                                        && !"".equals(audioFolder)) {
                                    assetUri = audioFolder + "/" + assetUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetUri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfoDialog(track, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without one, only the
                    // progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current item is visible only when the player holds this playlist and the
        // playlist has a current index.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean playingThisPlaylist = false;
            if ((playlist != null)
                    && (playerService != null)) {
                playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && (trackIndex != INVALID_INDEX)) {
                    playingThisPlaylist = true;
                } else {
                    playingThisPlaylist = false;
                }
            }
            gotoCurrent.setVisible(playingThisPlaylist);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound slot stored when asking. An empty result array, as when the
     * request is interrupted, sets nothing. The pending pair is cleared afterwards in every case,
     * other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For an expandable list coming back from the background, the manager's status decides: an
     * expanded list is expanded again, a saved one is reloaded if under a day old, and any other
     * status leaves the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast20020_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag cleared again in onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog and fetch state. The scroll offset is read from the live dialog
     * view only while the dialog is showing, so a closed dialog keeps its last offset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STORE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STORE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STORE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt(STORE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(STORE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STORE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STORE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STORE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STORE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STORE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STORE_PROGRESS_INDICATOR_STATE, startProgressWhenReady);
        outState.putBoolean(STORE_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STORE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STORE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with a START intent, starts and binds the cache service, and registers the
     * four local receivers. Each step is guarded so a repeated onStart without onStop does not
     * bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read here so changes made on the preferences screen apply on return.
        streamType = PodcastPreferences.getPlayMode(this);
        if (!audioServiceBound) {
            if (!audioServiceStarted) {
                audioServiceStarted = true;
                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                // The player is only bound, not started; the bind creates it if needed.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            if (!cacheStarted) {
                cacheStarted = true;
                Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                        getApplicationContext(), AudioCacheService.class);
                // The cache service is started as well as bound, so it keeps running after onStop
                // unbinds; BIND_IMPORTANT raises its priority while bound.
                startService(serviceIntent);
                bindService(serviceIntent, cacheConnection,
                        BIND_AUTO_CREATE
                                | BIND_IMPORTANT);
            }
        } else {
            // Already bound, so the connection callback will not run again; the cache files are
            // selected here instead.
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile(PLAYLIST_CACHE_FILENAME);
            }
        }
        // All receivers use LocalBroadcastManager and are unregistered in onStop, so broadcasts
        // reach this activity only while it is started.
        if (cacheReceiver == null) {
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
        if (playerReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, playerFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is written out on stop unless the manager is saving or expanding it.
        if (playlistExpandable) {
            if (!Podcast20020_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A cancelled sync drops its result in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Flags are reset so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The adapter's cache reference is cleared before the cache service is unbound and its
        // field nulled.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // Asked before unbinding, while the service reference still points at the bound cache.
        AudioCacheService.requestCacheSave(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views looked up lazily are dropped so they are found again after restart.
        trackTitleView = null;
        progressBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int elevationDp) {
        // -1 means no colour was found, so the previous swatch is kept.
        if (vibrantColor != -1) {
            this.toolbarSwatch = vibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates the audio_main layout, which holds the recycler, banner and player controls
        // this activity looks up.
        setContentView(R.layout.audio_main);
    }
    /**
     * On connect the player's playlist is reconciled with ours. If the player already holds a
     * non-empty copy of the same playlist, that instance is adopted so both share one object and
     * its state; if the player's list is null or empty it is given ours. Then the cache sync and
     * any pending auto-play or refresh start, and the menu is rebuilt for the go-to-current item.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the reference held by its ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null)
                    && (playerService != null)) {
                Playlist playerPlaylist = playerService.getPlaylist();
                if ((playerPlaylist != null) && (playerPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        playerService.playerType = 2;
                        playerService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 2;
                    playerService.setActive(true);
                }
                startCacheSync();
                // Auto-play wins over a pending refresh, and both pending flags are consumed here.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = INVALID_INDEX;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache selects its working files, marks the player active when it is
        // playing this playlist, gives the adapter the cache for row status and starts a
        // reconciliation pass.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile(PLAYLIST_CACHE_FILENAME);
            if ((playerService != null)
                    && (playlist != null)) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playingThisPlaylist) {
                    playerService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            startCacheSync();
        }

        // Only the bound flag, the info source and the adapter's cache are reset; cacheService
        // keeps its reference until onStop.
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Toggles the visibility of the current time text.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Does nothing until timeCurrent has been looked up; each run applies the current flag and
        // then flips it, so successive runs alternate visible and invisible.
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * A position of -1 means none is known, and the label then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Update the progress bar based on where we are currently.
            if (playerService != null) {
                if (progressBar != null) {
                    int position = playerService.getPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);

                        if (timeCurrent == null) {
                            timeCurrent = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrent != null) {
                            timeCurrent.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        progressBar.setProgress(position);

                        if (timeCurrent == null) {
                            timeCurrent = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrent != null) {
                            timeCurrent.setText("0:00");
                        }
                    }

                    // Schedule another refresh if playing
                    if (playerService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache's records with the files on disk and with the player, off the UI
     * thread. Returns a Boolean that is true when any record changed, so onPostExecute redraws
     * only then. Both loops check for cancellation before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService cacheService = Podcast20020.this.cacheService;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // When storage is unavailable no file counts as present, so kept items lose their
                // keep flag and downloaded ones fall back to NONE.
                boolean uncacheStreamed = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (playerService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    // The empty item stands in when another playlist is playing, so no track
                    // counts as current.
                    AudioItem currentItem = playingThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);

                            if (cacheService.hasItem(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                // A kept item whose file is gone is no longer kept; a downloaded
                                // item whose file exists becomes kept, and otherwise its status
                                // drops to NONE.
                                if (item.keep) {
                                    boolean fileExists = uncacheStreamed && isCachedFileAvailable(cacheService, item.fileName);
                                    if (!fileExists) {
                                        cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = uncacheStreamed && isCachedFileAvailable(cacheService, item.fileName);
                                        if (fileExists) {
                                            cacheService.setKeep(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The status comes from the record fetched above, read before the
                                // setStatus calls in this pass take effect.
                                CacheItem.CacheStatus status = item.status;
                                // Queued remote, non-live items are downloaded when storage allows
                                // downloads; playing or streaming marks on any track other than
                                // the player's current one are changed to STOPPED.
                                if (downloadAllowed
                                        && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (track.isRemote()) {
                                        if (!track.type.isLiveStream()) {
                                            cacheService.download(track.uri, false);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!playingThisPlaylist
                                            || !isCurrentTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The player's current track is marked STREAMING while playing a
                            // stream, PLAYING while playing otherwise, and PAUSED when paused; a
                            // stopped player leaves it as is.
                            if (playingThisPlaylist
                                    && isCurrentTrack) {
                                CacheItem.CacheStatus status;
                                if (playerService.isPlaying()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                    if (!playerService.isStreaming()) {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                    cacheService.setStatus(uri, status);
                                    changed = true;
                                } else if (playerService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                    cacheService.setStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file and keep reconciliation runs; records not
                    // kept and not DOWNLOADED are skipped.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;

                            if (cacheService.hasItem(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.keep) {
                                    boolean fileExists = uncacheStreamed && isCachedFileAvailable(cacheService, item.fileName);
                                    if (!fileExists) {
                                        cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = uncacheStreamed && isCachedFileAvailable(cacheService, item.fileName);
                                    if (fileExists) {
                                        cacheService.setKeep(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a non-cancelled pass that changed something and while the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()
                    && changed
                    && (playlistView != null)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Applies the playlist manager's results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the player has no
                // playlist or holds the same one as the old list, so the new list is handed over
                // afterwards.
                boolean isPlaying = playerService != null
                && (playerService.getPlaylist() == null
                || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast20020_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A loaded list always starts with repeat off and keeps the shuffle mode
                    // currently in effect.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayer(playlist);
                    updatePlaylistView();
                    // The freshly loaded list is saved straight back to its file.
                    savePlaylist();
                    if (isPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlaying = playerService != null
                && (playerService.getPlaylist() == null
                || playerService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast20020_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayer(playlist);
                    updatePlaylistView();
                    if (isPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The progress indicator is hidden even when the manager returned no playlist.
                hideProgressIndicator();
            } else if ("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast20020.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that matches none. Only an expanding error
                // changes the screen.
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Registered for the set-as-sound success and error broadcasts; neither action changes the
     * screen.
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
     * Keeps the list in step with the cache service's broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change redraws every row, since the row for the changed uri is not looked
            // up.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
            || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if ((downloadUrl != null)
                        && (downloadUrl.length() > 0)
                        && (playlist != null)) {
                    playlist.indexOfUri(downloadUrl);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if ((deletedUrl != null)
                        && (deletedUrl.length() > 0)
                        && (playlist != null)) {
                    // The deletion toast appears only when the deleted uri belongs to this
                    // playlist.
                    int index = playlist.indexOfUri(deletedUrl);
                    if (index != -1) {
                        Toast.makeText(Podcast20020.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen uses trigger a resync and redraw.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals(PLAYLIST_CACHE_FILENAME)) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                // Error text from the cache service is shown as-is when non-empty.
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if ((message != null)
                        && (message.length() > 0)) {
                    Toast.makeText(Podcast20020.this, message, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }
    /**
     * Reacts to player broadcasts only while the player holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A state change redraws the rows so play and pause marks follow the player.
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the progress bar and time label only when the bar exists.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);

                    if (timeCurrent == null) {
                        timeCurrent = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrent != null) {
                        timeCurrent.setText(TimeFormatter.formatTime(position));
                    }
                }

                return;
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the track title view and saved with the instance
                // state.
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }
}
