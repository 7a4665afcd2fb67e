/*
 * Shows one podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The list is either built at once
 * from resource arrays or, when expandable, obtained from the Podcast20737_PlaylistManager service
 * through load, expand and save intents. Their results come back as local broadcasts, and
 * PlaylistManagerReceiver then replaces m_Playlist, syncs it into the audio service and rebuilds
 * the adapter. onStart binds both services and registers four receivers, and onStop saves the
 * list, unbinds and unregisters, so those bindings live between the two calls. Row taps open an
 * episode screen, row context menus issue playback, cache, share and sound-setting commands, and
 * track-info dialogs and CacheSyncTask do their work in background tasks.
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
 * PlaylistAdapter calls back into onItemClick and onCreateItemContextMenu for each row, and the
 * transport buttons in the layout call onClick with their view id.
 */
public class Podcast20737 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static final String TAG = "Podcast20737";
    /**
     * Read in onCreate only when there is no saved state, so a rotation does not start the same
     * track again.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * The keys from here to PLAYLIST_IS_EXPANDABLE name Bundle entries written in
     * onSaveInstanceState and read back in onCreate; a key must match on both sides or the value
     * comes back as null, false or 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String REFRESH_STATUS = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids for the managed dialogs; showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_SHOW_STATUS = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it to continue the sound-setting chain.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * These three codes are stored in m_PendingRequest and passed to requestPermissions;
     * ensureWriteStoragePermission and onRequestPermissionsResult map each one to a
     * RingtoneManager sound type.
     */
    private static final int WRITE_STORAGE_RINGTONE_REQUEST_CODE = 1;
    private static final int WRITE_STORAGE_NOTIFICATION_REQUEST_CODE = 2;
    private static final int WRITE_STORAGE_ALARM_REQUEST_CODE = 3;
    /**
     * Sentinel for m_PendingRequest and m_PendingTrackIndex meaning no sound-setting request is
     * waiting.
     */
    private static final int PENDING_REQUEST_CODE_NOT_USED = -1;
    /**
     * The playlist file name is handed to the manager for load, expand and save; the two cache
     * names are given to the cache service and are the only names whose LOADED broadcast starts a
     * cache sync.
     */
    private static final String PLAYLIST_FILE_NAME = TAG + "_playlist.json";
    private static final String CACHED_PLAYLIST_FILE_NAME = TAG + "_cache.dat";
    private static final String AUDIO_PLAYER_FILE_NAME = "audio_cache.dat";
    // Group ids of context menu commands
    private static final int CTX_MENU_SHARE = 4;
    /**
     * Each context menu entry uses one of these as its group id and the row position as its item
     * id, so onContextItemSelected picks the command from the group and the track from the item
     * id.
     */
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_REWIND = 18;
    private static final int CTX_MENU_DELETE_CACHED = 19;
    private static final int CTX_MENU_DOWNLOAD = 12;
    private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_RINGTONE = 1;
    private static final int CTX_MENU_NOTIFICATION = 2;
    private static final int CTX_MENU_ALARM = 3;
    private static final int CTX_MENU_STREAM = 14;
    private static final int CTX_MENU_PLAY = 15;
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, one day; passed as the maximum age when loading the
     * saved list, while onCreate passes 0 instead when a track-info dialog is showing or being
     * fetched.
     */
    private static final int MAX_PLAYLIST_LIST_AGE_MILLISECS = 60 * 60 * 24 * 1000;
    /**
     * Action of the service intent built by createPlayIntent, which a download-and-play
     * PendingIntent fires.
     */
    private static final String PLAY_TRACK_ACTION = "com.mivorio.dev430593.app476307.audio.action.PLAY";
    /**
     * Static, so shared by every instance; onCreateItemContextMenu offers the download entries
     * only while it is true.
     */
    private static boolean offlineCacheEnabled;
    /**
     * One helper is shared across instances and used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Set in m_ServiceConnection.onServiceConnected and cleared only in onDestroy, so most uses
     * check it for null first.
     */
    private AudioService m_AudioService;
    /**
     * For each receiver field, non-null means registered with m_BroadcastManager; onStart
     * registers only when the field is null and onStop unregisters and nulls it, so a receiver is
     * never registered twice.
     */
    private AudioServiceReceiver m_Receiver;
    private boolean mBoundCacheService;
    /**
     * Set before bindService so a second onStart during a pending connection does not bind again.
     */
    private boolean mBindingCacheService;
    private AudioCacheService mCacheService;
    private AudioCacheServiceReceiver mCacheReceiver;
    private SetRingtoneReceiver m_RingtoneReceiver;
    private PlaylistManagerReceiver m_PlaylistReceiver;
    private LocalBroadcastManager m_BroadcastManager;
    /**
     * Holds the latest sync task so onStop can cancel it; startCacheSync overwrites it on every
     * call.
     */
    private CacheSyncTask mSyncTask;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View m_TrackInfoView;
    /**
     * Vertical scroll of the description area, saved across recreation and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int m_TrackInfoScrollY;
    /**
     * The track-info strings are filled by setTrackInfo, read by onPrepareDialog and saved in the
     * Bundle so the dialog can be rebuilt after recreation.
     */
    String m_TrackTitle;
    String m_TrackAlbum;
    String m_TrackArtist;
    String m_TrackYear;
    String m_TrackShoutcast;
    String m_TrackDescription;
    /**
     * Item whose details are being fetched; it is saved as a Parcelable, and a non-null value on
     * restore makes onCreate treat the dialog as showing.
     */
    AudioItem m_GettingTrackInfo;
    /**
     * The running fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo when it finishes.
     */
    TrackInfoTask m_GetTrackInfoTask;
    /**
     * Volatile because it may be read from other threads; isNewStatus treats a uri equal to it as
     * not new, which makes a live stream skip the network fetch.
     */
    volatile String m_LastBadHtml;
    /**
     * Chooses the playlist path: true means the list is loaded, expanded and saved through the
     * manager, false means it is built from resources in onCreate.
     */
    private boolean m_bPlaylistIsExpandable;
    /**
     * Request to play the first track once both the list and the service are present;
     * refreshAdapter and onServiceConnected consume it.
     */
    private boolean m_AutoPlay;
    private boolean m_RetainingNonConfigurationInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built or the item was removed.
     */
    private MenuItem m_Refresh;
    /**
     * Set when a refresh spinner is asked for before the menu exists; onCreateOptionsMenu starts
     * it once m_Refresh is available.
     */
    private boolean m_RefreshProgressStartsWhenActionItemIsReady;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable lists.
     */
    private boolean m_NeedRefreshActionItem;
    boolean m_ShowingTrackInfo;
    private Playlist m_Playlist;
    private CacheSource mCacheLoadTask;
    /**
     * Null after onStop; the progress updater and POSITION_CHANGED handling do nothing to it while
     * it is null.
     */
    private SeekBar m_Seeker;
    private TextView m_TimeCurrent;
    private TextView m_TrackTitleView;
    private int mToolbarSwatchColor;
    private String m_StatusText;
    int accentColor = -1;
    /**
     * The pair records which sound type and track a permission flow is for, so the result
     * callbacks can finish the job after the user answers.
     */
    private int m_PendingRequest = -1;
    private int m_PendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType current_player_type_ = PlayerType.STREAM;
    /**
     * Created once and reused, so quick repeat-mode changes replace the toast's text instead of
     * stacking toasts.
     */
    private Toast myToast = null;
    private int m_nWindowColorLighter = -536870913;
    private int m_nWindowColorDarker = -536870913;
    private boolean m_IsServiceBound = false;
    private boolean m_IsServiceBinding = false;
    private boolean m_AllowedRingtone = false;
    private boolean m_AllowedNotification = false;
    private boolean m_AllowedAlarm = false;
    private boolean m_AllowShareMenuItem = false;
    private boolean m_AllowShareActionItem = false;
    private boolean m_IsBlinkerOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread even when a background task's listener posts them.
     */
    private final Handler m_MyHandler = new Handler();
    /**
     * Rotation of the default display captured at the end of onCreate.
     */
    private int m_nLastDisplayRotation = -1;
    /**
     * Track index requested through EXTRA_AUTOPLAY_TRACK, or -1 for none; it is reset to -1 once
     * played.
     */
    private int m_AutoPlayTrack = -1;

    /**
     * Wraps the play intent for the cache service to fire after a download; callers pass a fresh
     * request code because PendingIntents that differ only in extras and share a request code are
     * matched to the same one, which with flags 0 would keep the older extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int nTrackIndex, String sTrackTitle, int nRequestCode) {
        Intent playIntent = createPlayIntent(context, playlist, nTrackIndex, sTrackTitle);
        return PendingIntent.getService(context, nRequestCode, playIntent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int nTrackIndex, String sTrackTitle) {
        // Explicit intent to AudioService, so only the class is needed to deliver it; the action
        // tells the service to play.
        Intent result = new Intent(PLAY_TRACK_ACTION, null, context, AudioService.class);
        result.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", nTrackIndex);
        result.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        // The playlist id is added only when a playlist is given; the track index is always
        // present.
        if (playlist != null) {
            result.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        result.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20737_PlaylistManager.getPrefix());
        // A null or empty title adds no extra, so the receiver sees it as absent rather than
        // blank.
        if (sTrackTitle != null && !sTrackTitle.isEmpty()) {
            result.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", sTrackTitle);
        }
        // The play intent also carries a PendingIntent that starts a load of PLAYLIST_FILE_NAME
        // through the manager, with its own request code from RequestCodes.next() so it is not
        // merged with another PendingIntent.
        Intent loadIntent = Podcast20737_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
        PendingIntent loadThis = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        result.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadThis);
        return result;
    }

    @Override
    protected void onToolbarSwatchReady(int nSwatchColor, int nTextColor) {
        // -1 means no swatch was found, so the previous color stays.
        if (nSwatchColor != -1) {
            mToolbarSwatchColor = nSwatchColor;
        }
    }

    /**
     * Builds the share text for a track: with a title it is "title (details) uri", without a title
     * it is the uri alone. For title "Ep", album "A", artist "B" and no date the inner text is "Ep
     * (A, B) " followed by the uri; a null item gives an empty inner text. The result is always
     * passed through the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String sTitle = item.title;
            if (sTitle != null && sTitle.length() > 0) {
                String sAlbum = item.album;
                String sArtist = item.artist;
                String sYear = item.date;
                boolean bAlbum = (sAlbum != null && sAlbum.length() > 0);
                boolean bArtist = (sArtist != null && sArtist.length() > 0);
                boolean bYear = (sYear != null && sYear.length() > 0);
                // The parenthesis is added only when at least one of album, artist or date is
                // non-empty, and details are joined with ", " in the order album, artist, date.
                if (bAlbum || bArtist || bYear) {
                    String sTitleWithDetails = sTitle + " (";
                    Date albumDate;
                    if (bAlbum) {
                        sTitleWithDetails += sAlbum;
                        if (bArtist) {
                            sTitleWithDetails += ", " + sArtist;
                        }
                        if (bYear) {
                            // The date string is parsed by DateParser and formatted with an
                            // abbreviated date in the device locale, so the text differs between
                            // locales.
                            albumDate = DateParser.parse(sYear);
                            sTitleWithDetails += ", " + DateUtils.formatDateTime(this, albumDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (bArtist) {
                        sTitleWithDetails += sArtist;
                        if (bYear) {
                            albumDate = DateParser.parse(sYear);
                            sTitleWithDetails += ", " + DateUtils.formatDateTime(this, albumDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (bYear) {
                        albumDate = DateParser.parse(sYear);
                        sTitleWithDetails += DateUtils.formatDateTime(this, albumDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    sTitle = sTitleWithDetails + ")";
                }
                if (sTitle.length() > 0) {
                    sTitle += " ";
                }
                result = sTitle + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        // Even an empty label is formatted, so the returned string is never empty when the format
        // string has text of its own.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Stores the request before anything else because the dialog lambdas and
     * onRequestPermissionsResult read the stored values later. If permission is missing it either
     * explains first or requests at once; if it is held, it sets the sound immediately and clears
     * the request.
     */
    private void ensureWriteStoragePermission(int requestCode, int trackIndex) {
        m_PendingRequest = requestCode;
        m_PendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog explaining what we need and why
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        (dialog, which) -> {
                            // The same listener serves both buttons, so the button code in which
                            // decides: OK requests the permission, anything else drops the pending
                            // request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast20737.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            m_PendingRequest);
                                    // m_PendingRequest and m_PendingTrackIndex will be reset in onRequestPermissionsResult
                                    break;
                                default:
                                    m_PendingRequest = PENDING_REQUEST_CODE_NOT_USED;
                                    m_PendingTrackIndex = PENDING_REQUEST_CODE_NOT_USED;
                                    break;
                            }
                        },
                        dialog -> {
                            // Dismissing with back or a tap outside calls this instead of the
                            // button listener, so it must also clear the request.
                            m_PendingRequest = PENDING_REQUEST_CODE_NOT_USED;
                            m_PendingTrackIndex = PENDING_REQUEST_CODE_NOT_USED;
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // m_PendingRequest and m_PendingTrackIndex will be reset in onRequestPermissionsResult
            }
        } else {
            // With permission already held the request code maps straight to a sound type; an
            // unknown code does nothing.
            switch (requestCode) {
                case WRITE_STORAGE_RINGTONE_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case WRITE_STORAGE_NOTIFICATION_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case WRITE_STORAGE_ALARM_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Permission already granted. Clear pending requests
            m_PendingRequest = PENDING_REQUEST_CODE_NOT_USED;
            m_PendingTrackIndex = PENDING_REQUEST_CODE_NOT_USED;
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE_NAME with the given age limit; the outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the list instead.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.action.LOAD", null,
                this, Podcast20737_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Called from a fetch listener; the task references are dropped at once, and the UI work is
     * posted to m_MyHandler so it runs on the main thread in order: close the progress dialog,
     * fill the fields, reset the scroll, then show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        m_GetTrackInfoTask = null;
        m_GettingTrackInfo = null;
        if (m_MyHandler != null) {
            m_MyHandler.post(() -> {
                removeDialog(DIALOG_SHOW_STATUS);
                setTrackInfo(item, info);
                m_TrackInfoScrollY = 0;
                // Must be true before showDialog, because onPrepareDialog fills the view only when
                // this flag is set.
                m_ShowingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewStatus(item.uri);
            });
        }
    }

    /**
     * Fills the dialog fields from the item and, when present, the stream info. For item title
     * "Radio" and song title "Song" the title becomes "Radio", two line separators, then "Song".
     * The stream block lists online state (status not 0), current and unique listeners, peak,
     * maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String sTrackStreamInfo;
        // The check against StreamInfo.empty() is by identity, so only that exact instance counts
        // as no information.
        if (info != null && info != StreamInfo.empty()) {
            String line_separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                m_TrackTitle = item.title + line_separator + line_separator + info.getSongTitle();
            } else {
                m_TrackTitle = item.title;
            }
            sTrackStreamInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_separator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + line_separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + line_separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + line_separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            m_TrackTitle = item.title;
            sTrackStreamInfo = "";
        }
        m_TrackShoutcast = sTrackStreamInfo;
        // Artist, album and year are reset to empty here, so their dialog sections are hidden
        // after every fetch.
        m_TrackArtist = "";
        m_TrackAlbum = "";
        m_TrackYear = "";
        m_TrackDescription = item.description;
    }

    /**
     * Applies the mode to the service (if bound), to the list, and to a private preference stored
     * as the enum name under REPEAT_MODE; commit() writes synchronously. A null or empty toast
     * text shows nothing, as the menu items use.
     */
    private void setRepeatMode(Playlist.RepeatMode eMode, String sToast) {
        if (m_AudioService != null) {
            m_AudioService.setRepeatMode(eMode);
        }
        if (m_Playlist != null) {
            m_Playlist.repeatMode = eMode;
        }
        SharedPreferences _app_prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
        if (_app_prefs != null) {
            SharedPreferences.Editor _app_editor = _app_prefs.edit();
            if (_app_editor != null) {
                _app_editor.putString("REPEAT_MODE", eMode.name());
                _app_editor.commit();
            }
        }
        if (sToast != null && sToast.length() > 0) {
            if (sToast != null && sToast.length() > 0) {
                // The toast is created with empty text once and then only its text is changed.
                if (myToast == null) {
                    myToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (myToast != null) {
                    myToast.setText(sToast);
                    myToast.show();
                }
            }
        }
    }

    /**
     * Uses one listener for OK and Cancel, which tells them apart by the button code, and a
     * separate listener for dismissals that press neither.
     */
    private void showConfirmDialog(String sMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(sMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * False for a missing service or an empty name; otherwise it checks the service's path for the
     * file on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileOnDisk(AudioCacheService mCacheService, String sFileName) {
        return mCacheService != null && sFileName != null && sFileName.length() > 0
                && new File(mCacheService.getFilePath(sFileName)).exists();
    }

    /**
     * A null uri is never new; a uri equal to m_LastBadHtml is not new either.
     */
    private boolean isNewStatus(String sStatus) {
        return sStatus != null && !sStatus.equals(m_LastBadHtml);
    }

    private static String formatTime(int nPosition) {
        return TimeFormatter.formatTime(nPosition);
    }

    /**
     * Stores the request, then explains before sending the user to the write-settings screen;
     * onActivityResult picks the flow up again, and a refusal or dismissal clears the request
     * here.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        m_PendingRequest = requestCode;
        m_PendingTrackIndex = trackIndex;
        // The "Modify system settings" permission is granted on a special settings screen. First, show an explanatory dialog
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: // The user has agreed, send them to the special settings activity
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI opens the settings page for this application rather
                            // than a list of applications.
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            // m_PendingRequest and m_PendingTrackIndex will be reset in onActivityResult
                            break;
                        default:
                            m_PendingRequest = PENDING_REQUEST_CODE_NOT_USED;
                            m_PendingTrackIndex = PENDING_REQUEST_CODE_NOT_USED;
                            break;
                    }
                }, dialog -> {
                    m_PendingRequest = PENDING_REQUEST_CODE_NOT_USED;
                    m_PendingTrackIndex = PENDING_REQUEST_CODE_NOT_USED;
                });
    }

    /**
     * Hands the list to the bound service while keeping its position on the track the service is
     * actually on. If the service holds a different playlist the method returns without touching
     * it. For the same playlist in a new form, the service's index is kept when the new list has
     * the service's current item there; otherwise the item is looked up by item, then by uri.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (m_AudioService != null && playlist != null) {
            Playlist service_playlist = m_AudioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.ensureInitialized();
                // Comparison is made with m_Playlist, so when the service's list already equals it
                // no index is recomputed, and only the state is copied.
                if (!service_playlist.isEqualTo(m_Playlist)) {
                    if (!service_playlist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: the service is at index 3 but the reloaded list moved that item to
                    // 5; getItem(3) differs from the current item, indexOf returns 5 and the list
                    // is set to 5. An index of -1 is left unset.
                    int nNewIndex = service_playlist.getCurrentIndex();
                    if (nNewIndex == -1 || !AudioItem.areSame(playlist.getItem(nNewIndex), m_AudioService.getCurrentItem())) {
                        AudioItem current_item = m_AudioService.getCurrentItem();
                        if (current_item != null) {
                            nNewIndex = playlist.indexOf(current_item);
                            if (nNewIndex == -1) {
                                nNewIndex = playlist.indexOfUri(current_item.uri);
                            }
                        } else {
                            nNewIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(nNewIndex)) {
                        playlist.setCurrentIndex(nNewIndex);
                    }
                }
                // The list takes the service's playback state, which onCreateItemContextMenu later
                // reads to choose the play, pause and stop entries.
                playlist.state = m_AudioService.getState();
            }
            m_AudioService.setPlaylist(playlist);
            m_AudioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in m_StatusText so it survives recreation, and finds the view lazily; onStop
     * and playTrack null the cached view so it is looked up again.
     */
    private void setTrackTitle(String sText) {
        m_StatusText = sText;
        if (m_TrackTitleView == null) {
            m_TrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (m_TrackTitleView != null) {
            m_TrackTitleView.setText(sText);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    /**
     * Moves the list's cursor first, then plays only if the adapter returns an item and the
     * service is bound. A saved cache position of 0 or more is sent as SEEK_TO so playback resumes
     * there, and a negative value sends nothing. The service is started before binding, so it
     * keeps running after this activity unbinds.
     */
    private void playTrack(int nTrackIndex) {
        if (m_Playlist != null) {
            m_Playlist.setCurrentIndex(nTrackIndex);
        }
        // Assumes recyclerView was set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(nTrackIndex) : null;
        if (item != null && m_AudioService != null) {
            m_AudioService.setPlaylist(m_Playlist);
            m_AudioService.playerType = 2;
            m_AudioService.setActive(true);
            Intent newIntent = new Intent(m_AudioService.getPlayAction(), null, this, m_AudioService.getClass());
            newIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", nTrackIndex);
            if (mCacheService != null) {
                int nStartedFrom = mCacheService.getProgress(item.uri);
                if (nStartedFrom >= 0) {
                    newIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", nStartedFrom);
                }
            }
            startService(newIntent);
            m_TrackTitleView = null;
            if (!m_IsServiceBound) {
                m_IsServiceBinding = true;
                // Binding reuses the play intent, and m_ServiceConnection finishes the setup when
                // the connection arrives.
                bindService(newIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a list exists, the index is valid, the track is
     * not a live stream; then a ringtone additionally needs a cellular radio. Each failure shows
     * its own toast, and success hands the item, the list folder and the sound type to
     * SetRingtoneService.
     */
    private void setAsSound(int nTrackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (m_Playlist != null) {
                AudioItem itemToUse = null;
                if (m_Playlist.isValidIndex(nTrackIndex)) {
                    itemToUse = m_Playlist.getItem(nTrackIndex);
                }
                if (itemToUse != null) {
                    if (itemToUse.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Example: on a device whose phone type is PHONE_TYPE_NONE, TYPE_RINGTONE
                        // shows the Wi-Fi toast while TYPE_ALARM and TYPE_NOTIFICATION still
                        // proceed.
                        if (hasCellularRadio() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent ringIntent = new Intent(this, SetRingtoneService.class);
                            ringIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", itemToUse);
                            ringIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", m_Playlist.folder);
                            ringIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(ringIntent);
                        } else {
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true; onServiceConnected passes this value to setActive.
     */
    private static boolean isUpdateEnabled() {
        return true;
    }

    /**
     * PlaylistManagerReceiver applies this to every loaded or expanded list, so such a list starts
     * with repeat OFF whatever mode it was saved with.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager sound types to labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getSoundTypeName(int soundType) {
        String sResult = "";
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                sResult = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                sResult = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                sResult = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return sResult;
    }

    private static boolean isAutoPlayOnLoadEnabled() {
        return false;
    }

    /**
     * Lower-cases the literal, giving podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the list: an empty skeleton with name, manual source, the current
     * shuffle order, repeat off and the episode class is built, the resource arrays for files,
     * titles, descriptions and types are passed, and the manager is told to save after expanding.
     * The refresh spinner is shown until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast20737_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast20737/podcast_playlist_19";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20737_Episode";
        // The skeleton goes into the manager's static current-playlist slot before the service
        // starts; PlaylistManagerReceiver later reads the result from the same slot.
        Podcast20737_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20737_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20737_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20737_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20737_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter once, passing this activity as context, click listener and menu
     * listener; later calls only swap the list and, if bound, the cache service. Then it restores
     * the saved scroll and handles pending autoplay. Autoplay waits until both the list and the
     * service exist; until then the flags remain for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, m_Playlist, mCacheService,
                    R.layout.podcast_list_row_podcast20737));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(m_Playlist);
                if (mCacheService != null) {
                    adapter.setCacheSource(mCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (m_Playlist != null && m_AudioService != null) {
            // Example: opened with AutoPlayTrack 4 while the service is paused on another
            // playlist, track 4 plays; if the service is already playing, nothing starts, but the
            // request is still consumed.
            if (m_AutoPlayTrack >= 0) {
                boolean bSamePlaylist = m_Playlist.isSamePlaylist(m_AudioService.getPlaylist());
                if (m_AudioService.isStopped() || (m_AudioService.isPaused() && !bSamePlaylist)) {
                    playTrack(m_AutoPlayTrack);
                }
                m_AutoPlayTrack = -1;
            } else {
                if (!m_AutoPlay) {
                    return;
                }
                boolean bSamePlaylist = m_Playlist.isSamePlaylist(m_AudioService.getPlaylist());
                if (m_AudioService.isStopped() || (m_AudioService.isPaused() && !bSamePlaylist)) {
                    playTrack(0);
                }
            }
            m_AutoPlay = false;
        }
    }

    /**
     * Shuffle order comes from the list, else from the bound service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (m_Playlist != null) {
                shuffleMode = m_Playlist.shuffleMode;
            } else if (m_AudioService != null) {
                shuffleMode = m_AudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition in this activity's private preferences,
     * defaulting to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences app_prefs = getPreferences(Context.MODE_PRIVATE);
        if (app_prefs != null) {
            int listIndex = app_prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Finds the time view lazily and caches it; nothing happens when the layout has no such view.
     */
    private void setTimeCurrentText(String sText) {
        if (m_TimeCurrent == null) {
            m_TimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (m_TimeCurrent != null) {
            m_TimeCurrent.setText(sText);
        }
    }

    /**
     * Saves the first fully visible row, plus the list's state name and current index, into this
     * activity's private preferences. Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example an empty list
            // or one tall row, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences app_prefs = getPreferences(Context.MODE_PRIVATE);
            if (app_prefs != null) {
                SharedPreferences.Editor editor = app_prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (m_Playlist != null) {
                        editor.putString("playerState", m_Playlist.state.name());
                        editor.putInt("currentTrack", m_Playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds this same playlist; the receivers and prev/next
     * buttons use it.
     */
    private boolean isPlayingPlaylist() {
        return m_AudioService != null && m_Playlist != null && m_Playlist.isSamePlaylist(m_AudioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) the settings permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Each call creates a new task and overwrites mSyncTask; AsyncTask.execute runs tasks one
     * after another on a shared serial executor, so a second sync waits for the first.
     */
    private void startCacheSync() {
        mSyncTask = new CacheSyncTask();
        if (mSyncTask != null) {
            mSyncTask.execute();
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item available its action view is expanded at once; otherwise the request is
     * remembered and onCreateOptionsMenu honours it.
     */
    private void showRefreshProgress() {
        m_RefreshProgressStartsWhenActionItemIsReady = false;
        if (m_Refresh != null) {
            m_Refresh.expandActionView();
        } else {
            m_RefreshProgressStartsWhenActionItemIsReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu build does not restart the spinner.
     */
    private void hideRefreshProgress() {
        if (m_Refresh != null) {
            m_Refresh.collapseActionView();
        }
        m_RefreshProgressStartsWhenActionItemIsReady = false;
    }

    /**
     * Publishes m_Playlist through the manager's static slot, then asks the service to write it to
     * PLAYLIST_FILE_NAME; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.action.SAVE", null,
                this, Podcast20737_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast20737_PlaylistManager.setCurrentPlaylist(m_Playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast20737_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // Make sure that the static playlist variable in the next activity has the correct data
        Podcast20737_PlaylistManager.setCurrentPlaylist(m_Playlist);
        // The episode screen is launched through AdLoader.showInterstitial with an
        // ActivityLauncher rather than started directly; FLAG_ACTIVITY_CLEAR_TOP reuses an
        // existing instance higher in the stack.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for an invalid position or before a list exists.
        if (m_Playlist == null || !m_Playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = m_Playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // All playback and cache entries need the cache service; without it only the share entry
        // can appear.
        if (mCacheService != null) {
            // Rows split into two kinds: a remote, non-local track not yet cached gets streaming
            // and download commands; local or cached tracks get play, pause and delete commands.
            boolean bEnableStreaming = item != null && item.isRemote() && !item.isLocal() && !mCacheService.isAvailable(item.uri);
            if (bEnableStreaming) {
                if (offlineCacheEnabled) {
                    boolean bEnableDownload = false;
                    if (mCacheService != null) {
                        CacheItem.CacheStatus status = mCacheService.getStatus(item.uri);
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing; download-and-play is additionally hidden while it
                        // streams.
                        bEnableDownload = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (bEnableDownload) {
                        CacheItem.CacheStatus status = mCacheService.getStatus(item.uri);
                        if (status != CacheItem.CacheStatus.STREAMING) {
                            menu.add(CTX_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CTX_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only while a download is in progress.
                boolean bEnableCancel = mCacheService != null && mCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (bEnableCancel) {
                    menu.add(CTX_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean bEnableStream = false;
                if (mCacheService != null) {
                    CacheItem.CacheStatus status = mCacheService.getStatus(item.uri);
                    // Stream is hidden while the track streams, downloads, is downloaded or plays.
                    bEnableStream = (status != CacheItem.CacheStatus.STREAMING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING);
                }
                if (bEnableStream) {
                    menu.add(CTX_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                // A row is current only when the service holds this same playlist and the row is
                // its current index.
                boolean bThisTrackIsCurrent = (m_AudioService != null && m_Playlist.isSamePlaylist(m_AudioService.getPlaylist()));
                bThisTrackIsCurrent = bThisTrackIsCurrent && m_Playlist.isCurrentIndex(position);
                if (bThisTrackIsCurrent && m_AudioService.isPlaying()) {
                    menu.add(CTX_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                // A current track that is playing or paused gets stop, plus rewind if its position
                // is past 0; any other track gets rewind only if the cache records progress past
                // 0.
                if (bThisTrackIsCurrent && (m_AudioService.isPlaying() || m_AudioService.isPaused())) {
                    menu.add(CTX_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (m_AudioService != null && m_AudioService.getPosition() > 0) {
                        menu.add(CTX_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (mCacheService.getProgress(item.uri) > 0) {
                    menu.add(CTX_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean bThisTrackIsCurrent = (m_AudioService != null && m_Playlist.isSamePlaylist(m_AudioService.getPlaylist()));
                bThisTrackIsCurrent = bThisTrackIsCurrent && m_Playlist.isCurrentIndex(position);
                // The state comes from the list, which syncServicePlaylist copied from the
                // service, not from a fresh query.
                AudioService.PlaybackState playbackState = m_Playlist.state;
                // Play is offered unless this row is the current track and already Playing.
                if (!bThisTrackIsCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(CTX_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (bThisTrackIsCurrent) {
                    // Pause is offered while Playing or Preparing; stop for any state except
                    // Stopped.
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(CTX_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(CTX_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (m_AudioService != null && m_AudioService.getPosition() > 0) {
                        menu.add(CTX_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (mCacheService.getProgress(item.uri) > 0) {
                    menu.add(CTX_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered when the cache reports a local copy for the uri.
                boolean bShowDeleteMenuItem = (item != null && mCacheService.isAvailable(item.uri));
                if (bShowDeleteMenuItem) {
                    menu.add(CTX_MENU_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added independently of the cache service.
        if (m_AllowShareMenuItem) {
            menu.add(CTX_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20737_activity_title);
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
        // The parent activity class names come from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // The result from the write settings screen doesn't return any info. Instead, check
                // with canWriteSettings() to see if the permission was granted
                if (canWriteSettings()) {
                    // The settings screen returns no data, so the check above decides; both
                    // pending values must still be set before the storage step runs, and that step
                    // may set the sound at once.
                    if (m_PendingRequest != PENDING_REQUEST_CODE_NOT_USED &&
                            m_PendingTrackIndex != PENDING_REQUEST_CODE_NOT_USED) {
                        // Settings may be written now; storage permission may still be needed
                        ensureWriteStoragePermission(m_PendingRequest, m_PendingTrackIndex);
                    }
                } else {
                    // Without the settings permission the request is dropped.
                    m_PendingRequest = PENDING_REQUEST_CODE_NOT_USED;
                    m_PendingTrackIndex = PENDING_REQUEST_CODE_NOT_USED;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches transport buttons by view id; a null view does nothing. Play, pause and stop
     * always go to the bound service. Prev and next go to the service when it plays this list,
     * else they move the list's own cursor and redraw. Shuffle and repeat toggle modes on the
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (m_AudioService != null) {
                    // The service gets this activity's list before the play intent, so the index
                    // refers to the list the user is looking at; index 0 is used when there is no
                    // list.
                    m_AudioService.setPlaylist(m_Playlist);
                    m_AudioService.playerType = 2;
                    Intent newIntent = new Intent(m_AudioService.getPlayAction(), null, this, m_AudioService.getClass());
                    newIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", m_Playlist != null ? m_Playlist.getCurrentIndex() : 0);
                    newIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(newIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20737");
                }
                break;
            case R.id.pause:
                if (m_AudioService != null) {
                    Intent newIntent = new Intent(m_AudioService.getPauseAction(), null, this, m_AudioService.getClass());
                    startService(newIntent);
                }
                break;
            case R.id.stop:
                if (m_AudioService != null) {
                    Intent newIntent = new Intent(m_AudioService.getStopAction(), null, this, m_AudioService.getClass());
                    startService(newIntent);
                }
                break;
            case R.id.prev:
                // When the service is on another playlist, prev only moves this list's cursor and
                // does not change what plays.
                if (isPlayingPlaylist()) {
                    Intent newIntent = new Intent(m_AudioService.getPreviousAction(), null, this, m_AudioService.getClass());
                    startService(newIntent);
                } else if (m_Playlist != null) {
                    m_Playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent newIntent = new Intent(m_AudioService.getNextAction(), null, this, m_AudioService.getClass());
                    startService(newIntent);
                } else if (m_Playlist != null) {
                    m_Playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode;
                // Toggle: SEQUENTIAL becomes SHUFFLE, any other order becomes SEQUENTIAL. Only the
                // list's field changes; the service is not told.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
                if (m_Playlist != null) {
                    m_Playlist.shuffleMode = shuffleMode;
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no list the mode
                // counts as OFF, so the first tap chooses ONE_TRACK.
                Playlist.RepeatMode mode = m_Playlist != null ? m_Playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu and the group id picks
     * the command. An id of -1 or an unknown group goes to super; known groups report handled even
     * when their checks stop them from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bResult = false;
        Intent intent;
        int nTrackIndex = item.getItemId();
        if (nTrackIndex != -1) {
            bResult = true;
            switch (item.getGroupId()) {
                case 6: // track details
                    if (m_Playlist != null) {
                        AudioItem detailItem = m_Playlist.getItem(nTrackIndex);
                        if (detailItem != null) {
                            // The item is stored before showDialog, because onPrepareDialog of the
                            // progress dialog reads it to start the fetch.
                            m_GettingTrackInfo = detailItem;
                            showDialog(DIALOG_SHOW_STATUS);
                        }
                    }
                    break;
                case CTX_MENU_SHARE:
                    // The flag is checked again because a share entry can also come from elsewhere
                    // in the menu.
                    if (!m_AllowShareMenuItem) {
                        break;
                    }
                    intent = null;
                    AudioItem selectedTrack;
                    if (m_Playlist != null) {
                        selectedTrack = m_Playlist.getItem(nTrackIndex);
                        if (selectedTrack != null) {
                            String sArtistTitle = buildTrackLabel(selectedTrack);
                            if (sArtistTitle.length() == 0) {
                                sArtistTitle = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sArtistTitle);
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
                case CTX_MENU_RINGTONE:
                    // Each sound type runs the same two-step chain: system write-settings
                    // permission first, then storage permission; each step stores the request so
                    // its result callback can continue.
                    if (m_AllowedRingtone) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(WRITE_STORAGE_RINGTONE_REQUEST_CODE, nTrackIndex);
                        } else {
                            requestWriteSettingsPermission(WRITE_STORAGE_RINGTONE_REQUEST_CODE, nTrackIndex);
                        }
                    }
                    break;
                case CTX_MENU_NOTIFICATION:
                    if (m_AllowedNotification) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(WRITE_STORAGE_NOTIFICATION_REQUEST_CODE, nTrackIndex);
                        } else {
                            requestWriteSettingsPermission(WRITE_STORAGE_NOTIFICATION_REQUEST_CODE, nTrackIndex);
                        }
                    }
                    break;
                case CTX_MENU_ALARM:
                    if (m_AllowedAlarm) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(WRITE_STORAGE_ALARM_REQUEST_CODE, nTrackIndex);
                        } else {
                            requestWriteSettingsPermission(WRITE_STORAGE_ALARM_REQUEST_CODE, nTrackIndex);
                        }
                    }
                    break;
                case CTX_MENU_DOWNLOAD_AND_PLAY:
                    if (m_Playlist != null) {
                        AudioItem itemToPlay = m_Playlist.getItem(nTrackIndex);
                        // Only remote, non-live tracks can be downloaded; other rows do nothing
                        // here.
                        if (itemToPlay != null && itemToPlay.isRemote() && !itemToPlay.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent separate from those of
                            // other tracks.
                            int nRequestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, m_Playlist, nTrackIndex, itemToPlay.title, nRequestCode);
                            if (playIntent != null) {
                                if (mCacheService != null) {
                                    mCacheService.startDownload(itemToPlay.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", itemToPlay.uri);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast20737");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CTX_MENU_DOWNLOAD:
                    if (m_Playlist != null) {
                        AudioItem itemToDownload = m_Playlist.getItem(nTrackIndex);
                        if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream()) {
                            // Download-only uses the bound service directly when possible, else a
                            // DOWNLOAD intent with autoplay false.
                            if (mCacheService != null) {
                                mCacheService.download(itemToDownload.uri, false);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", itemToDownload.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CTX_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (m_Playlist != null && mCacheService != null) {
                        AudioItem itemToDownload = m_Playlist.getItem(nTrackIndex);
                        if (itemToDownload != null) {
                            mCacheService.cancelDownload(itemToDownload.uri);
                        }
                    }
                    break;
                case CTX_MENU_STREAM:
                // Stream and play both go through playTrack, which starts the service and may
                // resume from saved progress.
                case CTX_MENU_PLAY:
                    playTrack(nTrackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20737");
                    break;
                case CTX_MENU_PAUSE:
                    // Pause and stop act only when this row is the current track of the service's
                    // list, so a menu opened on another row does nothing.
                    if (m_AudioService != null && m_Playlist != null &&
                            (m_Playlist.isSamePlaylist(m_AudioService.getPlaylist()) && m_Playlist.isCurrentIndex(nTrackIndex))) {
                        m_AudioService.playerType = 2;
                        m_AudioService.setActive(true);
                        Intent newIntent = new Intent(m_AudioService.getPauseAction(), null, this, m_AudioService.getClass());
                        startService(newIntent);
                    }
                    break;
                case CTX_MENU_STOP:
                    if (m_AudioService != null && m_Playlist != null) {
                        boolean bThisTrackIsCurrent = (m_Playlist.isSamePlaylist(m_AudioService.getPlaylist()));
                        if (bThisTrackIsCurrent) {
                            bThisTrackIsCurrent = m_Playlist.isCurrentIndex(nTrackIndex);
                        }
                        if (bThisTrackIsCurrent) {
                            m_AudioService.playerType = 2;
                            m_AudioService.setActive(true);
                            Intent newIntent = new Intent(m_AudioService.getStopAction(), null, this, m_AudioService.getClass());
                            startService(newIntent);
                        }
                    }
                    break;
                case CTX_MENU_REWIND:
                    // Rewind: for the current track the service seeks to 0 and the saved cache
                    // progress is reset; for another track only the cache progress is reset.
                    // Example: a non-current row with the cache bound resets its progress and
                    // redraws; with no cache service nothing happens.
                    if (m_AudioService != null && m_Playlist != null) {
                        boolean bPlayingAudioService = (m_Playlist.isSamePlaylist(m_AudioService.getPlaylist()));
                        bPlayingAudioService = (bPlayingAudioService && m_Playlist.isCurrentIndex(nTrackIndex));
                        if (bPlayingAudioService) {
                            m_AudioService.playerType = 2;
                            m_AudioService.setActive(true);
                            m_AudioService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setProgress(m_Playlist.getUri(nTrackIndex), 0);
                            }
                            bPlayingAudioService = true;
                        } else if (mCacheService != null) {
                            mCacheService.setProgress(m_Playlist.getUri(nTrackIndex), 0);
                            bPlayingAudioService = true;
                        }
                        if (bPlayingAudioService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CTX_MENU_DELETE_CACHED:
                    // Delete goes through the bound service, or through a DELETE intent carrying
                    // the uri when unbound.
                    if (m_Playlist != null) {
                        AudioItem itemToDelete = m_Playlist.getItem(nTrackIndex);
                        if (itemToDelete != null) {
                            if (mCacheService != null) {
                                mCacheService.deleteDownload(itemToDelete.uri);
                            } else {
                                Intent newIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                newIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", itemToDelete.uri);
                                startService(newIntent);
                            }
                        }
                    }
                    break;
                default:
                    bResult = super.onContextItemSelected(item);
                    break;
            }
        } else {
            bResult = super.onContextItemSelected(item);
        }
        return bResult;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers receivers with it.
        m_BroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20737_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the color as not yet read from the theme.
        if (accentColor == -1) {
            accentColor = AppUtils.getThemeColor(this);
        }

        boolean bShowingTrackInfo = false;
        // Restores dialog and refresh state; a pending fetch forces bShowingTrackInfo so the list
        // load below uses a zero age limit.
        if (savedInstanceState != null) {
            bShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            m_ShowingTrackInfo = bShowingTrackInfo;
            m_LastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            m_GettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (m_GettingTrackInfo != null) {
                bShowingTrackInfo = true;
            }
            m_TrackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            m_TrackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            m_TrackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            m_TrackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            m_TrackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            m_TrackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            m_TrackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL, 0);
            m_StatusText = savedInstanceState.getString(STATUS_TEXT);
            // A restored status text is put back into the title view at once.
            if (m_StatusText != null) {
                setTrackTitle(m_StatusText);
            }
            m_RefreshProgressStartsWhenActionItemIsReady = savedInstanceState.getBoolean(REFRESH_STATUS);
            m_NeedRefreshActionItem = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            m_bPlaylistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is taken only on a fresh launch; after recreation it is -1.
            m_AutoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1) : -1;
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        m_AutoPlay = false;
        // While the manager is loading or expanding, no load starts here. The spinner is shown
        // only if an expansion is still running.
        if (Podcast20737_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                m_bPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast20737_track_types, R.array.Podcast20737_track_files);
                m_NeedRefreshActionItem = m_bPlaylistIsExpandable;
            }
            if (Podcast20737_PlaylistManager.isExpanding(Podcast20737.this)) {
                showRefreshProgress();
            }
        } else {
            m_bPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Podcast20737_track_types, R.array.Podcast20737_track_files);
            if (m_bPlaylistIsExpandable) {
                m_NeedRefreshActionItem = true;
                // Normally the saved list may be up to 86,400,000 ms old; while a track-info
                // dialog is showing or pending the age passed is 0.
                long lMaxAgeMillisecs = !m_ShowingTrackInfo && !bShowingTrackInfo ?
                        MAX_PLAYLIST_LIST_AGE_MILLISECS : 0;
                startPlaylistLoad(lMaxAgeMillisecs);
            } else { // list is not expandable
                // A non-expandable list is built straight from the four resource arrays and shown
                // immediately, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast20737/podcast_playlist_19";
                Playlist.PlaylistExpander tracks = expander.addTracks(Podcast20737.this, R.array.Podcast20737_track_files,
                        R.array.Podcast20737_track_titles, R.array.Podcast20737_track_descriptions,
                        R.array.Podcast20737_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "com.mivorio.dev430593.app476307.Podcast20737_Episode";
                m_Playlist = tracks.build();
                refreshAdapter();
            }
        }
        // Volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            m_nLastDisplayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                m_TrackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(m_TrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                m_ShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                m_ShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_SHOW_STATUS:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only acts when a fetch is running; the task is interrupted
                        // and the dialog removed so it is created fresh next time.
                        if (m_GetTrackInfoTask != null) {
                            m_GetTrackInfoTask.cancel(true);
                            m_GetTrackInfoTask = null;
                            m_GettingTrackInfo = null;
                            removeDialog(DIALOG_SHOW_STATUS);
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
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // Share is promoted to an always-visible action when allowed and removed from the menu
        // otherwise.
        if (m_AllowShareActionItem) {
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
        // The refresh item is kept only for expandable lists; a spinner requested before the menu
        // existed starts here. Otherwise m_Refresh is null so later spinner requests are deferred.
        if (m_NeedRefreshActionItem) {
            m_Refresh = menu.findItem(R.id.refresh);
            if (m_RefreshProgressStartsWhenActionItemIsReady) {
                showRefreshProgress();
            }
        } else {
            m_Refresh = null;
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
        if (m_GetTrackInfoTask != null) {
            m_GetTrackInfoTask.cancel(true);
            m_GetTrackInfoTask = null;
        }
        m_GettingTrackInfo = null;
        m_AudioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        int nItemId = item.getItemId();
        Intent intent;
        switch (nItemId) {
            case R.id.repeat_mode_off:
                if (m_Playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    bResult = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (m_Playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    bResult = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (m_Playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    bResult = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                if (m_Playlist != null) {
                    // Shuffle from the menu changes only the list's field, not the service.
                    m_Playlist.shuffleMode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    bResult = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.goto_current_track: {
                boolean bThisTrackIsCurrent = m_Playlist != null && m_AudioService != null;
                int nCurrentTrackIndex = -1;
                if (bThisTrackIsCurrent) {
                    bThisTrackIsCurrent = m_Playlist.isSamePlaylist(m_AudioService.getPlaylist());
                    nCurrentTrackIndex = m_Playlist.getCurrentIndex();
                }
                if (bThisTrackIsCurrent && nCurrentTrackIndex != -1) {
                    intent = new Intent(this, Podcast20737_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", nCurrentTrackIndex);
                    // Make sure that the static playlist variable in the next activity has the correct data
                    Podcast20737_PlaylistManager.setCurrentPlaylist(m_Playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.share: {
                // Example: the service plays with now-playing text "Song" and a current uri, so
                // the text is listening_to("Song"), a space, then the uri; the no_track
                // placeholder is skipped. Without service playback the current item's label is
                // used, and an empty result falls back to the application name.
                String sTrackFile = "";
                if (m_AudioService != null && m_AudioService.hasCurrentTrack()) {
                    String titleFromMediaPlayer = m_AudioService.getNowPlayingText();
                    if (titleFromMediaPlayer != null && titleFromMediaPlayer.length() > 0 &&
                            !titleFromMediaPlayer.equals(getString(R.string.no_track))) {
                        sTrackFile = getString(R.string.listening_to, titleFromMediaPlayer);
                    }
                    AudioItem media_player_item = m_AudioService.getCurrentItem();
                    if (media_player_item != null) {
                        if (sTrackFile.length() > 0) {
                            sTrackFile += " ";
                        }
                        sTrackFile += media_player_item.uri;
                    }
                } else if (m_Playlist != null && m_Playlist.getCurrentIndex() != -1) {
                    sTrackFile = buildTrackLabel(m_Playlist.getCurrentItem());
                }
                if (sTrackFile.length() == 0) {
                    sTrackFile = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sTrackFile);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (m_AudioService != null) {
                    Intent newIntent = new Intent(m_AudioService.getStopAction(), null, this, m_AudioService.getClass());
                    startService(newIntent);
                }
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20737");
                break;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
                break;
        }
        return bResult;
    }

    @Override
    public void onPause() {
        // Saves scroll position and current track every time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        m_RetainingNonConfigurationInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (m_ShowingTrackInfo && m_TrackInfoView != null) {
                    TextView tt = (TextView) m_TrackInfoView.findViewById(R.id.title_text);
                    if (tt != null) {
                        String sTitle = m_TrackTitle;
                        if (sTitle == null || sTitle.length() == 0) {
                            sTitle = getString(R.string.track_has_no_title);
                        }
                        tt.setText(sTitle);
                    }
                    boolean bHaveArtist = (m_TrackArtist != null && m_TrackArtist.length() > 0);
                    View tv = m_TrackInfoView.findViewById(R.id.artist_heading);
                    View ltv = m_TrackInfoView.findViewById(R.id.artist_line);
                    TextView ttv = (TextView) m_TrackInfoView.findViewById(R.id.artist_text);
                    if (bHaveArtist) {
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(m_TrackArtist);
                            ttv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }
                    boolean bHaveAlbum = (m_TrackAlbum != null && m_TrackAlbum.length() > 0);
                    tv = m_TrackInfoView.findViewById(R.id.album_heading);
                    ltv = m_TrackInfoView.findViewById(R.id.album_line);
                    ttv = (TextView) m_TrackInfoView.findViewById(R.id.album_text);
                    if (bHaveAlbum) {
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(m_TrackAlbum);
                            ttv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }
                    boolean bHaveYear = (m_TrackYear != null && m_TrackYear.length() > 0);
                    tv = m_TrackInfoView.findViewById(R.id.year_heading);
                    ltv = m_TrackInfoView.findViewById(R.id.year_line);
                    ttv = (TextView) m_TrackInfoView.findViewById(R.id.year_text);
                    if (bHaveYear) {
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(m_TrackYear);
                            ttv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }
                    boolean bHaveShoutcast = (m_TrackShoutcast != null && m_TrackShoutcast.length() > 0);
                    tv = m_TrackInfoView.findViewById(R.id.shoutcast_heading);
                    ltv = m_TrackInfoView.findViewById(R.id.shoutcast_line);
                    ttv = (TextView) m_TrackInfoView.findViewById(R.id.shoutcast_text);
                    if (bHaveShoutcast) {
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(m_TrackShoutcast);
                            ttv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }
                    boolean bHaveDescription = (m_TrackDescription != null && m_TrackDescription.length() > 0);
                    tv = m_TrackInfoView.findViewById(R.id.description_heading);
                    ltv = m_TrackInfoView.findViewById(R.id.description_line);
                    ttv = (TextView) m_TrackInfoView.findViewById(R.id.description_text);
                    if (bHaveDescription) {
                        if (tv != null) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.VISIBLE);
                        }
                        if (ttv != null) {
                            ttv.setText(m_TrackDescription);
                            ttv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) m_TrackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posted so the scroll is applied after the description has been
                                // laid out; before that the view has no height to scroll.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, m_TrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                        if (ltv != null) {
                            ltv.setVisibility(View.GONE);
                        }
                        if (ttv != null) {
                            ttv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_SHOW_STATUS:
                final AudioItem item = m_GettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri matches m_LastBadHtml gets empty info at once;
                        // otherwise StreamInfoTask queries the stream.
                        if (isNewStatus(item.uri)) {
                            m_GettingTrackInfo = item;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info != null ? info : StreamInfo.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(streamListener);
                            m_GetTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        m_GettingTrackInfo = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info != null ? info : StreamInfo.empty());
                            }
                        };

                        // Example: folder "Podcast20737" and uri "ep1.mp3" open
                        // "Podcast20737/ep1.mp3" from the assets; an empty folder opens the uri
                        // alone, and with no list the folder defaults to "Podcast20737".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            m_GetTrackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                String sFolder = m_Playlist != null ? m_Playlist.folder : "Podcast20737";
                                String sAssetPath = filePath;
                                if (sFolder != null && !"".equals(sFolder)) {
                                    sAssetPath = sFolder + "/" + filePath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(sAssetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                m_GetTrackInfoTask = null;
                                m_GettingTrackInfo = null;
                                if (m_MyHandler != null) {
                                    m_MyHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_SHOW_STATUS);
                                            setTrackInfo(item, null);
                                            m_TrackInfoScrollY = 0;
                                            m_ShowingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            m_GetTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item means nothing to fetch; the removal is posted so it runs
                    // after this prepare call returns.
                    if (m_MyHandler != null) {
                        m_MyHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_SHOW_STATUS);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is visible only when the service holds this list and the list has a
        // current index.
        MenuItem m = menu.findItem(R.id.goto_current_track);
        if (m != null) {
            boolean bThisTrackIsCurrent = m_Playlist != null && m_AudioService != null;
            int nCurrentTrackIndex = -1;
            if (bThisTrackIsCurrent) {
                bThisTrackIsCurrent = m_Playlist.isSamePlaylist(m_AudioService.getPlaylist());
                nCurrentTrackIndex = m_Playlist.getCurrentIndex();
            }
            m.setVisible(bThisTrackIsCurrent && nCurrentTrackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_RINGTONE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty. Otherwise, use the first element
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(m_PendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case WRITE_STORAGE_NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(m_PendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case WRITE_STORAGE_ALARM_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(m_PendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset the pending request values here in case they weren't used
        m_PendingRequest = PENDING_REQUEST_CODE_NOT_USED;
        m_PendingTrackIndex = PENDING_REQUEST_CODE_NOT_USED;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload: an EXPANDED status makes the list expand again and a SAVED
        // status makes it load with the one-day limit; other statuses do nothing.
        if (m_bPlaylistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast20737_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MAX_PLAYLIST_LIST_AGE_MILLISECS);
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
        // Marks that a configuration change is retaining state; onPause resets it.
        m_RetainingNonConfigurationInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch item is saved only when present, and the scroll offset only while the
        // info dialog is showing.
        if (m_GettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, m_GettingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD_HTML, m_LastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, m_ShowingTrackInfo);
        if (m_ShowingTrackInfo && m_TrackInfoView != null) {
            View sv = m_TrackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                m_TrackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL, m_TrackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, m_TrackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, m_TrackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, m_TrackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, m_TrackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, m_TrackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, m_TrackDescription);
        savedInstanceState.putBoolean(REFRESH_STATUS, m_RefreshProgressStartsWhenActionItemIsReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, m_NeedRefreshActionItem);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, m_bPlaylistIsExpandable);
        savedInstanceState.putString(STATUS_TEXT, m_StatusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play mode is reread on each start so changes made in the preferences screen apply.
        current_player_type_ = PodcastPreferences.getPlayMode(this);
        // The audio service is bound only when neither bound nor binding; m_ServiceConnection
        // completes the setup.
        if (!m_IsServiceBound && !m_IsServiceBinding) {
            m_IsServiceBinding = true;
            Intent in = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            in.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(in, m_ServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mBoundCacheService && !mBindingCacheService) {
            mBindingCacheService = true;
            Intent in = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(in);
            bindService(in, mCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (mBoundCacheService && mCacheService != null) {
            mCacheService.setCurrentFile(AUDIO_PLAYER_FILE_NAME);
            mCacheService.preloadFile(CACHED_PLAYLIST_FILE_NAME);
        }

        // All receivers go through the local broadcast manager, so only broadcasts sent inside
        // this application reach them.
        if (mCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mCacheReceiver = new AudioCacheServiceReceiver();
            if (mCacheReceiver != null) {
                m_BroadcastManager.registerReceiver(mCacheReceiver, filter);
            }
        }
        if (m_Receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_Receiver = new AudioServiceReceiver();
            if (m_Receiver != null) {
                m_BroadcastManager.registerReceiver(m_Receiver, filter);
            }
        }

        if (m_RingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_RingtoneReceiver = new SetRingtoneReceiver();
            if (m_RingtoneReceiver != null) {
                m_BroadcastManager.registerReceiver(m_RingtoneReceiver, filter);
            }
        }

        if (m_PlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            m_PlaylistReceiver = new PlaylistManagerReceiver();
            if (m_PlaylistReceiver != null) {
                m_BroadcastManager.registerReceiver(m_PlaylistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is written out before the activity stops, unless the manager is
        // saving or expanding.
        if (m_bPlaylistIsExpandable) {
            if (!Podcast20737_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (mSyncTask != null) {
            mSyncTask.cancel(true);
            mSyncTask = null;
        }
        if (m_IsServiceBound) {
            Podcast20737.this.unbindService(m_ServiceConnection);
            m_IsServiceBound = false;
            m_IsServiceBinding = false;
        }
        // The cache service is detached from the adapter before unbinding, so rows stop querying
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // The save request gets the cache service before the field is nulled below.
        AudioCacheService.requestCacheSave(this, mCacheService);
        if (mBoundCacheService) {
            Podcast20737.this.unbindService(mCacheConnection);
            mBoundCacheService = false;
            mBindingCacheService = false;
            mCacheService = null;
        }
        if (mCacheReceiver != null) {
            m_BroadcastManager.unregisterReceiver(mCacheReceiver);
            mCacheReceiver = null;
        }
        if (m_Receiver != null) {
            m_BroadcastManager.unregisterReceiver(m_Receiver);
            m_Receiver = null;
        }
        if (m_RingtoneReceiver != null) {
            m_BroadcastManager.unregisterReceiver(m_RingtoneReceiver);
            m_RingtoneReceiver = null;
        }
        if (m_PlaylistReceiver != null) {
            m_BroadcastManager.unregisterReceiver(m_PlaylistReceiver);
            m_PlaylistReceiver = null;
        }
        // Cached views are dropped so setTrackTitle and setTimeCurrentText look them up again.
        m_TrackTitleView = null;
        m_Seeker = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(sAction)) {
                "com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(sAction);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the list from the static slot
     * with repeat OFF and the current shuffle, sync it into the service, rebuild the adapter and
     * refresh the menu; only LOADED also saves. NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(sAction)) {
                // Decided before m_Playlist is replaced: a bound service with no list, or with
                // this same list, counts as playing it; an unbound service or another list does
                // not.
                boolean bAudioServiceIsPlayingThisPlaylist = false;
                if (m_AudioService != null) {
                    bAudioServiceIsPlayingThisPlaylist = true;
                    Playlist audio_service_playlist = m_AudioService.getPlaylist();
                    if (audio_service_playlist != null && !audio_service_playlist.isSamePlaylist(m_Playlist)) {
                        bAudioServiceIsPlayingThisPlaylist = false;
                    }
                }
                Playlist.RepeatMode eRepeatMode = getRepeatMode();
                // Read before the list is replaced, so the old list's shuffle order carries over
                // to the new one.
                Playlist.ShuffleMode eShuffleMode = getPlaybackOrder();
                Playlist playlist = Podcast20737_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    m_Playlist = playlist;
                    m_Playlist.repeatMode = eRepeatMode;
                    m_Playlist.shuffleMode = eShuffleMode;
                    syncServicePlaylist(m_Playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (bAudioServiceIsPlayingThisPlaylist) {
                        m_AudioService.setPlaylist(m_Playlist);
                        m_AudioService.playerType = 2;
                    }
                    isAutoPlayOnLoadEnabled();
                    isLoggingEnabled();
                    isUpdateEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(sAction)) {
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(sAction)) {
                boolean bAudioServiceIsPlayingThisPlaylist = false;
                if (m_AudioService != null) {
                    bAudioServiceIsPlayingThisPlaylist = true;
                    Playlist audio_service_playlist = m_AudioService.getPlaylist();
                    if (audio_service_playlist != null && !audio_service_playlist.isSamePlaylist(m_Playlist)) {
                        bAudioServiceIsPlayingThisPlaylist = false;
                    }
                }
                Playlist.RepeatMode eRepeatMode = getRepeatMode();
                Playlist.ShuffleMode eShuffleMode = getPlaybackOrder();
                Playlist playlist = Podcast20737_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    m_Playlist = playlist;
                    m_Playlist.repeatMode = eRepeatMode;
                    m_Playlist.shuffleMode = eShuffleMode;
                    syncServicePlaylist(m_Playlist);
                    refreshAdapter();
                    if (bAudioServiceIsPlayingThisPlaylist) {
                        m_AudioService.setPlaylist(m_Playlist);
                        m_AudioService.playerType = 2;
                    }
                    isUpdateEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when the slot holds no list.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(sAction)
                    && "com.mivorio.dev430593.app476307.Podcast20737.PlaylistManager.broadcast.ERROR".equals(sAction)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status string that is not a PlaylistStatus constant name makes valueOf
                    // throw IllegalArgumentException.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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

    /**
     * Keeps the list in step with the cache: status changes redraw it, deletions of a listed uri
     * show a toast, loading of either cache file starts a sync and redraws, and errors show their
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isUpdateEnabled();
            String sAction = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(sAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(sAction)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(sAction)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0 && m_Playlist != null) {
                    m_Playlist.indexOfUri(sFromUri);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(sAction)) {
                String sFromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (sFromUri != null && sFromUri.length() > 0) {
                    if (m_Playlist != null) {
                        int position = m_Playlist.indexOfUri(sFromUri);
                        if (position != -1) {
                            Toast.makeText(Podcast20737.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(sAction)) {
                String sFileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the two files this activity asked for start a sync.
                if (sFileName != null && (sFileName.equals(AUDIO_PLAYER_FILE_NAME) || sFileName.equals(CACHED_PLAYLIST_FILE_NAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(sAction)
                    && "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(sAction)) {
                String sMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (sMessage != null && sMessage.length() > 0) {
                    Toast.makeText(Podcast20737.this, sMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every audio broadcast unless the service plays this list. State changes redraw the
     * rows, position changes move the seek bar and time text, and an error message replaces the
     * track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            boolean bAudioServiceIsPlayingThisPlaylist = isPlayingPlaylist();
            if (!bAudioServiceIsPlayingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(sAction)) {
                String sNewState = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int nPlayerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(sAction)) {
                if (m_Seeker != null) {
                    int nSeekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    m_Seeker.setProgress(nSeekPosition);
                    setTimeCurrentText(formatTime(nSeekPosition));
                } else {
                    isLoggingEnabled();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(sAction)) {
                isNowPlayingTextEnabled();
            } else if (!"com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(sAction)
                    && "com.mivorio.dev430593.app476307.broadcast.ERROR".equals(sAction)) {
                // A null message leaves the title unchanged.
                String sErrorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (sErrorMessage != null) {
                    setTrackTitle(sErrorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the audio service's
     * state. It runs off the main thread and reads m_Playlist and m_AudioService without locking,
     * so those fields may be replaced while the loop runs. mCacheService is read once into a
     * local at the start. It returns true when any cache record changed, which makes
     * onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... v) {
            boolean bCacheItemModified = false;
            final AudioCacheService mCacheService = Podcast20737.this.mCacheService;
            if (m_Playlist != null && mCacheService != null) {
                boolean bExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean bDoDownloadWork = StorageUtils.isDownloadAllowed();
                if (m_AudioService != null) {
                    boolean bSettingCurrentTrackDownloading = (m_Playlist.isSamePlaylist(m_AudioService.getPlaylist()));
                    // When the service plays another list a placeholder from AudioItem.empty() is
                    // compared, so no row is treated as current.
                    AudioItem current_track = bSettingCurrentTrackDownloading ? m_AudioService.getCurrentItem() : AudioItem.empty();
                    int nCount = m_Playlist.size();
                    for (int i = 0; i < nCount && !isCancelled(); ++i) {
                        AudioItem item = m_Playlist.getItem(i);
                        if (item != null) {
                            String sFromUri = item.uri;
                            boolean bThisIsTheCurrentTrack = item.isSameAs(current_track);
                            // sync the cache list with our files
                            if (mCacheService.hasItem(sFromUri)) {
                                CacheItem ci = mCacheService.getItem(sFromUri);
                                // A kept record loses keep when storage is unavailable or its file
                                // is gone. An unkept DOWNLOADED record gains keep if the file
                                // exists, else drops to NONE; both count as changes.
                                if (ci.keep) {
                                    if (!(bExternalStorage && isCachedFileOnDisk(mCacheService, ci.fileName))) {
                                        mCacheService.setKeep(sFromUri, false);
                                        bCacheItemModified = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (bExternalStorage && isCachedFileOnDisk(mCacheService, ci.fileName)) {
                                        mCacheService.setKeep(sFromUri, true);
                                    } else {
                                        mCacheService.setStatus(sFromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    bCacheItemModified = true;
                                }
                                CacheItem.CacheStatus stat = ci.status;
                                // Queued downloads are restarted only when
                                // StorageUtils.isDownloadAllowed() allows it, and never for local
                                // items or live streams.
                                if (bDoDownloadWork && stat == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        mCacheService.download(item.uri, false);
                                    }
                                } else if ((stat == CacheItem.CacheStatus.PLAYING || stat == CacheItem.CacheStatus.STREAMING)
                                        && (!bSettingCurrentTrackDownloading || !bThisIsTheCurrentTrack)) {
                                    mCacheService.setStatus(sFromUri, CacheItem.CacheStatus.STOPPED);
                                    bCacheItemModified = true;
                                }
                            }
                            // For the current track: playing and streaming gives STREAMING,
                            // playing gives PLAYING, paused gives PAUSED; NONE is not written and
                            // causes no change.
                            if (bSettingCurrentTrackDownloading && bThisIsTheCurrentTrack) {
                                CacheItem.CacheStatus newstat;
                                if (m_AudioService.isPlaying()) {
                                    if (m_AudioService.isStreaming()) {
                                        newstat = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newstat = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (m_AudioService.isPaused()) {
                                    newstat = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    newstat = CacheItem.CacheStatus.NONE;
                                }
                                if (newstat != CacheItem.CacheStatus.NONE) {
                                    mCacheService.setStatus(sFromUri, newstat);
                                    bCacheItemModified = true;
                                }
                            }
                        }
                    }
                } else {
                    int nCount = m_Playlist.size();
                    for (int i = 0; i < nCount && !isCancelled(); ++i) {
                        AudioItem item = m_Playlist.getItem(i);
                        if (item != null) {
                            String sFromUri = item.uri;
                            // sync the cache list with our files
                            if (mCacheService.hasItem(sFromUri)) {
                                CacheItem ci = mCacheService.getItem(sFromUri);
                                if (ci.keep) {
                                    // continue skips the change flag for records that already
                                    // match their files.
                                    if (bExternalStorage && isCachedFileOnDisk(mCacheService, ci.fileName)) {
                                        continue;
                                    }
                                    mCacheService.setKeep(sFromUri, false);
                                } else {
                                    if (ci.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (bExternalStorage && isCachedFileOnDisk(mCacheService, ci.fileName)) {
                                        mCacheService.setKeep(sFromUri, true);
                                    } else {
                                        mCacheService.setStatus(sFromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                bCacheItemModified = true;
                            }
                        }
                    }
                }
            }

            return bCacheItemModified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean _bCacheItemModified) {
            // The list is redrawn only when not cancelled and something changed.
            if (!isCancelled()) {
                boolean bCacheItemModified = _bCacheItemModified.booleanValue();
                if (!bCacheItemModified) {
                    return;
                }
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Takes the service from the binder's reference and reconciles lists. If the service holds the
     * same non-empty playlist, the activity adopts the service's instance and the adapter shares
     * it. If the service has no list or an empty one, it receives ours. A different non-empty list
     * is left alone. Then a cache sync and any pending autoplay run, and the menu is rebuilt
     * either way.
     */
    private ServiceConnection m_ServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            m_AudioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            m_IsServiceBound = true;
            isLoggingEnabled();
            if (m_Playlist != null && m_AudioService != null) {
                Playlist service_playlist = m_AudioService.getPlaylist();
                if (service_playlist != null && service_playlist.size() != 0) {
                    if (m_Playlist.isSamePlaylist(service_playlist)) {
                        // Adopting the service's object means index and state changes made by the
                        // service are seen by this screen too.
                        m_Playlist = service_playlist;
                        m_AudioService.playerType = 2;
                        m_AudioService.setActive(isUpdateEnabled());
                        isUpdateEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    m_AudioService.setPlaylist(m_Playlist);
                    m_AudioService.playerType = 2;
                    m_AudioService.setActive(isUpdateEnabled());
                }
                isUpdateEnabled();
                // The audio service is known now, so the cache status needs to be synced
                startCacheSync();
                // Unlike refreshAdapter, autoplay here plays without checking whether the service
                // is stopped or paused.
                if (m_AutoPlayTrack >= 0) {
                    playTrack(m_AutoPlayTrack);
                    m_AutoPlayTrack = -1;
                    m_AutoPlay = false;
                } else if (m_AutoPlay) {
                    playTrack(0);
                    m_AutoPlay = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; m_AudioService keeps its reference until onDestroy.
            m_IsServiceBound = false;
        }
    };

    /**
     * On connect the service is told its two files, the service is activated if it plays this
     * list, the adapter gets the cache source and a sync starts. On disconnect the adapter loses
     * the cache source.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            mCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            mBoundCacheService = true;
            // The LOADED broadcasts for these names later trigger another sync through
            // AudioCacheServiceReceiver.
            mCacheService.setCurrentFile(AUDIO_PLAYER_FILE_NAME);
            mCacheService.preloadFile(CACHED_PLAYLIST_FILE_NAME);
            isUpdateEnabled();
            if (m_AudioService != null && m_Playlist != null
                    && m_Playlist.isSamePlaylist(m_AudioService.getPlaylist())) {
                m_AudioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(mCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBoundCacheService = false;
            mCacheLoadTask = null;
            isUpdateEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each run flips the time view's visibility; since the flag starts false, the first run hides
     * it and the next shows it.
     */
    private Blinker m_TimeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (m_TimeCurrent != null) {
                if (m_IsBlinkerOn) {
                    m_TimeCurrent.setVisibility(View.VISIBLE);
                } else {
                    m_TimeCurrent.setVisibility(View.INVISIBLE);
                }
                m_IsBlinkerOn = !m_IsBlinkerOn;
            }
        }
    });

    /**
     * Each run moves the seek bar to the service position, showing "0:00" when the position is -1,
     * and reposts itself 1000 ms later through the seek bar only while playing. It stops when the
     * service or the seek bar is null.
     */
    private Runnable m_ProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (m_AudioService == null) {
                return;
            }

            if (m_Seeker != null) {
                int nPosition = m_AudioService.getPosition();
                if (nPosition != -1) {
                    m_Seeker.setProgress(nPosition);
                    setTimeCurrentText(formatTime(nPosition));
                } else {
                    m_Seeker.setProgress(nPosition);
                    setTimeCurrentText("0:00");
                }
                if (m_AudioService.isPlaying()) {
                    m_Seeker.postDelayed(m_ProgressUpdater, 1000);
                }
                return;
            }
            isLoggingEnabled();
        }
    };
}
