/*
 * Shows a podcast episode list held in a Playlist, drives playback through a bound AudioService
 * and handles downloads through a bound AudioCacheService. onCreate either builds the playlist
 * directly from resource arrays or asks Podcast20735_PlaylistManager to load or expand it; results
 * come back as local broadcasts to PlaylistManagerReceiver, which passes them through
 * syncPlaylistWithService and refreshList. onStart binds both services and registers four local
 * receivers, and onStop saves the playlist, cancels the CacheSyncTask, then unbinds and
 * unregisters everything. Context-menu choices are routed by menu group id into play, download,
 * cache, share, track-info and ringtone actions. The ringtone actions run through a write-settings
 * and storage permission chain whose pending choice lives in pendingRequestCode and
 * pendingTrackIndex.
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
 * Implements the view, item-click and context-menu callbacks, so the PlaylistAdapter rows and the
 * player buttons both report straight back to this activity.
 */
public class Podcast20735 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    /**
     * The uri that isNewHtml compares against; it is carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Static flag that gates the download and download-and-play context entries for every instance
     * of this activity.
     */
    private static boolean showDownloadOptions;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll offset.
     */
    private View infoView;
    /**
     * Last text passed to setStatusText; it is saved as "StatusText" and shown again in onCreate.
     */
    private String statusText;
    /**
     * Set when the refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu replays the request, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist must come from the playlist manager (load or expand) instead of being
     * built inline from resources.
     */
    private boolean playlistExpandable;

    /**
     * Filled from the binder in onServiceConnected and dropped in onDestroy; most player actions
     * check it for null first.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Marks that a bind to AudioService has been requested, so onStart and playTrack do not bind a
     * second time before the connection arrives; onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * Same role as audioServiceStarted, but for the cache service bind in onStart.
     */
    private boolean audioCacheStarted;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list shown by the adapter and shared with the service and the manager's static slot; it
     * is replaced when the manager reports a loaded or expanded list, or when the service already
     * holds the same playlist.
     */
    private Playlist playlist;

    private CacheSource pendingLoad;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Captured in onCreateOptionsMenu only when needRefreshAction is set; while it is null,
     * showRefreshAction can only record the request in refreshSpinning.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when a configuration change is retaining state and cleared again at the end of onPause.
     */
    private boolean retainingConfig;

    /**
     * The latest cache reconciliation task, replaced on each service connection and on a cache
     * LOADED broadcast, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a ringtone choice that is waiting
     * on a permission step; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode, kept while the rationale dialog, the settings
     * screen or the permission prompt is open; -1 means none.
     */
    private int pendingTrackIndex = -1;

    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Looked up lazily by setStatusText and set back to null after playTrack and in onStop, so the
     * next use finds the current view again.
     */
    private TextView titleView;

    /**
     * Primary toolbar colour reported by onToolbarSwatchReady; a reported value of -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils, and it is passed to
     * AppUtils.getAppName for the share fallback text.
     */
    int themeId = -1;
    /**
     * True while the track info dialog (id 2) is meant to be visible; the dialog's OK and cancel
     * handlers clear it, and it is saved so the dialog can return after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); showTrackInfo and a
     * cancelled fetch set it back to null.
     */
    AudioItem trackInfoItem;
    /**
     * These strings hold the fields onPrepareDialog renders into dialog 2; an empty or null value
     * hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved when the dialog is showing and reapplied after its
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    private int lastSeekPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * These three flags gate the ringtone, notification and alarm context groups 1 to 3 in
     * onContextItemSelected.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;

    /**
     * Gates both adding the share entry (group 4) to the context menu and acting on it.
     */
    private boolean shareEnabled = false;
    /**
     * When true the share item is forced to always show in the toolbar; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = false;

    private boolean blinkVisible = false;
    /**
     * Posts UI work onto the main thread from dialog preparation and from info fetch results.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between visible and invisible and inverts blinkVisible, so
     * successive runs alternate.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshed from PodcastPreferences.getPlayMode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * When true, the first of refreshList or the audio connection to find a ready service starts
     * track 0, then clears the flag; onCreate starts it at false.
     */
    private boolean autoPlayOnLoad;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * One Toast reused by setRepeatMode, so quick repeat-mode changes replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Receives cache broadcasts while the activity is started, redrawing rows, showing errors and
     * starting a reconciliation when a cache file finishes loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // A status change in any cache entry can alter row indicators, so the whole list
                // is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(intentAction)) {
                // A deletion notice is shown only when the deleted uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast20735.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (fileName != null) {
                    // Either the shared cache file or this screen's own cache file finishing its
                    // load triggers a fresh CacheSyncTask, so row statuses match the files on
                    // disk.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast20735_cache.dat")) {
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
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(intentAction)) {
                // Only a non-empty error message is shown.
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast20735.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives player broadcasts; they are ignored unless the service is playing this activity's
     * playlist, so another list's playback does not move this screen's progress or rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                // Redraws rows so play and pause indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (progressBar != null) {
                    // Copies the reported position into the progress bar and writes its formatted
                    // form into the time view, finding the view lazily if needed.
                    int seekPos = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPos));
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(intentAction)) {
                // Player errors replace the track title text through setStatusText.
                String errorText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setStatusText(errorText);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's set and error broadcasts and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Receives results from Podcast20735_PlaylistManager: loaded or expanded lists, a failed load,
     * and errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced, because afterwards the check would compare
                // against the new list; true when the service has no list or holds this activity's
                // list, and only then is the new list pushed back into the service below.
                boolean playlistWasLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is reset to OFF while shuffle is carried over; getShuffleMode still
                // reads the old playlist here because the assignment comes later.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the finished list over through this static slot instead of
                // through the broadcast's extras.
                Playlist playlistRead = Podcast20735_PlaylistManager.getCurrentPlaylist();
                if (playlistRead != null) {
                    playlist = playlistRead;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the service keep its current track, and refreshList then
                    // sees the service holding this list when it decides about autoplay.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistWasLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the options menu so goto_current_track visibility is computed again
                    // against the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When no saved list could be loaded, the playlist is expanded again from the
                // resource arrays, which also starts the refresh spinner.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same hand-over as the loaded case, except no save is requested here, because the
                // expand request itself asked the manager to save afterwards.
                boolean playlistWasLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistRead = Podcast20735_PlaylistManager.getCurrentPlaylist();
                if (playlistRead != null) {
                    playlist = playlistRead;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (playlistWasLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion is finished, so the spinner stops whether or not a list came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not an enum constant; only ERROR_EXPANDING has an effect, stopping the
                    // spinner.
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

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track if it is the same list.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // If the service's list is neither equal to the current one nor the same playlist as the
        // new one, the method returns without any hand-over. Otherwise it finds the service's
        // current item in the new list. Example: the service is on index 3, but an inserted
        // episode moved that item to 4, so getItem(3) does not match, indexOf finds 4, and
        // setCurrentIndex(4) runs. A list with no service list is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The old index is kept only when the new list has the same item at that
                    // position; otherwise the item is looked up, first as an item and then by its
                    // uri.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem newCurrent = audioService.getCurrentItem();
                        if (newCurrent != null) {
                            currentIndex = newPlaylist.indexOf(newCurrent);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(newCurrent.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the live playback state so the context menu, which reads playlist.state,
                // offers the right play, pause and stop entries.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Wraps the play intent for the service; the caller passes a fresh requestCode, because
     * PendingIntents that differ only in extras would otherwise resolve to the same one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playAudioIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playAudioIntent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * and the manager prefix. It also nests a PendingIntent for the manager to load
     * Podcast20735_playlist.json, so whoever fires the play intent can get the playlist loaded as
     * well.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playAudioIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context,
                AudioService.class);
        playAudioIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        playAudioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playAudioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        playAudioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20735_PlaylistManager.getPrefix());
        // The title extra is added only when it is non-empty.
        if (title != null && !title.isEmpty()) {
            playAudioIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }
        Intent playlistIntent = Podcast20735_PlaylistManager.buildLoadIntent(context, "Podcast20735_playlist.json");
        PendingIntent playlistLoadIntent = PendingIntent.getService(context,
                RequestCodes.next(), playlistIntent, 0);
        playAudioIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

        return playAudioIntent;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return Podcast20735.navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20735_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * From API 23 the system write-settings permission must be granted separately; on older
     * versions it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
       return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false, and
     * setRingtone uses that to refuse the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the choice as pending, then checks storage write permission. If it is missing, the
     * method shows a rationale or asks directly and returns, leaving onRequestPermissionsResult to
     * finish under the same request code. If it is already granted, the sound is set at once and
     * the pending values are cleared.
     */
    private void checkRingtonePermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showRationaleDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button goes on to the system prompt, using the
                            // stored code; any other button drops the pending choice.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast20735.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // Returns here so the ringtone is set only from the permission result callback.
            return;
        }

        // Maps the request code to a RingtoneManager type; for example, code 2 sets the
        // notification sound. Any other code does nothing but still clears the pending values.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by which; the cancel listener
     * covers back presses and outside taps, which click neither button.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks the permission again and then continues with checkRingtonePermission
     * using the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showRationaleDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Falls back in order: the playlist's own mode (returned as is, even null), then the service's
     * mode, then SEQUENTIAL when neither object exists.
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
     * Applies the mode to the service and the playlist, saves its enum name under REPEAT_MODE in a
     * private preferences file, and shows the message through the shared toast; a null or empty
     * message shows nothing, which the options-menu entries rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences playerStatePrefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (playerStatePrefs != null) {
            SharedPreferences.Editor playerEditor = playerStatePrefs.edit();
            if (playerEditor != null) {
                playerEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                playerEditor.commit();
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
     * True only for a non-null value that differs from lastBadHtml; onPrepareDialog uses it to
     * decide whether a live stream's info is fetched or shown empty.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the text first so it is saved even when the title view cannot be found yet.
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
     * Sets the current index, reads the item through the adapter and, only when both the item and
     * the service exist, hands the playlist to the service and starts playback. A saved cache
     * position of 0 or more is sent as SEEK_TO so playback resumes there; a negative value sends
     * none, so playback starts from the beginning.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
                }
            }

            // The service is started as well as bound, so playback does not depend on this
            // activity staying bound.
            startService(intent);

            titleView = null;

            // When no bind exists yet, one is requested and audioServiceStarted is set, so onStart
            // does not request a second bind.
            if (!audioServiceBound) {
                audioServiceStarted = true;

                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item, and
     * phone capability for the ringtone type; each failure shows its own toast. Only when every
     * check passes is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem currentAudioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    currentAudioItem = currentPlaylist.getItem(trackIndex);
                }
                if (currentAudioItem != null) {
                    if (currentAudioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", currentAudioItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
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
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Records the request first; when the menu item exists, the action view is expanded and the
     * flag cleared, so the flag stays set only when onCreateOptionsMenu still has to replay it.
     */
    private void showRefreshAction() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the spinner when the item exists and clears the pending flag either way.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    /**
     * True only when the service exists and holds the same playlist as this activity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * On connect, an empty service receives this activity's playlist. A service already holding
     * the same playlist has its instance adopted, so the index and state shown match the player. A
     * service holding a different playlist is left alone. A reconciliation then runs and any
     * pending autoplay starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The service comes from the ServiceBinder's reference; the null check below skips the
            // playlist hand-off if that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A track index from the launching intent takes precedence over autoPlayOnLoad's
                // track 0; both are cleared so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
            // Rebuilds the menu so goto_current_track reflects the now-known service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, points the cache service at the shared cache file and preloads this screen's
     * file, gives the adapter the cache so rows can show download status, and starts a
     * reconciliation. On disconnect, the adapter loses its cache source.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20735_cache.dat");

            // Reactivates the service only when it is already playing this activity's list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setCacheSource(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            pendingLoad = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                playlistAdapter.setCacheSource(null);
            }
        }
    };

    /**
     * Reads the service position into the progress bar and the time view; a position of -1 shows
     * 0:00. It posts itself again every 1000 ms only while playing, so the loop ends once playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        progressBar.setProgress(seekPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPos));
                        }
                    } else {
                        progressBar.setProgress(seekPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * -1 means no pending autoplay; onCreate sets it from the AutoPlayTrack extra, and refreshList
     * or the audio connection consumes it.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20735_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme colour is resolved once; a later onCreate on the same instance keeps the
        // earlier value.
        if (themeId == -1) {
            themeId = AppUtils.getThemeColor(this);
        }

        // True when the info dialog was showing or a fetch was pending; the playlist is then
        // loaded with a maximum age of 0 instead of a day.
        boolean hasTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                hasTrackInfo = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        if (activityIntent != null) {
            // The autoplay extra is honoured only on a fresh creation, so a rotation does not
            // restart the chosen track.
            autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // Skipped while the manager is already loading or expanding, for example when the screen
        // is recreated mid-request; that result still arrives through the receiver registered in
        // onStart.
        if (!Podcast20735_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20735_track_types, R.array.Podcast20735_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the saved playlist's
                // maximum age.
                loadPlaylistFromDisk(showingTrackInfo || hasTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast20735/podcast_playlist_28";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(
                        this,
                        R.array.Podcast20735_track_files,
                        R.array.Podcast20735_track_titles,
                        R.array.Podcast20735_track_descriptions,
                        R.array.Podcast20735_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                trackExpander.shuffleMode = shuffleMode;
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;

                trackExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20735_Episode";

                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation they come back from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20735_track_types, R.array.Podcast20735_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner when an expansion was already running.
            if (Podcast20735_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Re-reads the play mode, requests the audio bind (the START action, player type 2) unless a
     * bind exists or was already requested, and starts then binds the cache service. It also
     * registers four local receivers, each only while its field is null, so a repeated onStart
     * does not register twice.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound) {
            if (!audioServiceStarted) {
                audioServiceStarted = true;
                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;

            Intent startIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20735_cache.dat");
        }

        if (audioCacheReceiver == null) {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {

            IntentFilter ringtoneIntentFilter = new IntentFilter();
            ringtoneIntentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Only for expandable playlists: a manager status of EXPANDED triggers a fresh expand, and
     * SAVED reloads from disk with a one-day maximum age; other statuses leave the current list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast20735_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromDisk(86400000L);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stores the list scroll position and the playback state before the activity can be
        // stopped.
        savePlayerState();

        retainingConfig = false;
    }

    @Override
    public void onStop() {

        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes of the same file are not started together.
        if (playlistExpandable && !Podcast20735_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);

            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // The adapter drops its cache source before the cache service is unbound, so rows stop
        // querying it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSource(null);
        }

        // Asks for the cache to be written before the connection is released below.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheConnection);

            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // Receivers are unregistered and nulled here so onStart can register fresh ones.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);

            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        titleView = null;

        progressBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // The pending info fetch is cancelled so its result does not arrive on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; if the permission is now granted and a
        // choice is still pending, the chain continues to the storage check, otherwise the choice
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkRingtonePermission; an empty grantResults, as for an
        // interrupted request, counts as denied. The pending choice is cleared after every result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The fields written here are restored in onCreate under the same keys.
        AudioItem trackInfoItem = this.trackInfoItem;
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo) {
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Track info dialog; both OK and cancel clear showingTrackInfo so the dialog is not
            // shown again after recreation.
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            // Progress dialog shown while an info fetch runs; cancelling it aborts the task and
            // removes the dialog, so the next showDialog(3) creates a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Fills dialog 2 from the trackInfo fields. Each optional section (artist, album, year,
        // stream details, description) is shown with its heading and divider only when its text is
        // non-empty, and an empty title falls back to a placeholder string.
        if (id == 2) {
            if (showingTrackInfo) {
                if (infoView != null) {
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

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

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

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

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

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

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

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

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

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
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new description has been
                                // laid out; before that the scroll view cannot move to the saved
                                // offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that matches the item: live streams with a new uri use
            // StreamInfoTask, live streams equal to lastBadHtml show empty info at once, assets
            // use AssetInfoTask, and anything else uses RemoteInfoTask.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;

                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(trackInfoItem, streamInfo);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(trackInfoItem.uri);
                    } else {
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                } else {
                    this.trackInfoItem = trackInfoItem;

                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(trackInfoItem, streamInfo);
                        }
                    };
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);

                        trackInfoTask = assetInfoTask;

                        AssetFileDescriptor assetFileDescriptor;
                        try {
                            String path = trackInfoItem.uri;
                            // The asset path is prefixed with the playlist folder, or
                            // "Podcast20735" without a playlist; for example, uri "ep1.mp3"
                            // becomes "Podcast20735/ep1.mp3". An empty folder leaves the uri as
                            // is.
                            String folder = playlist != null ? playlist.folder : "Podcast20735";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetFileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(trackInfoItem.uri);
                    }
                }
            } else {
                // With no item to fetch, as after a restore where the fetch had already ended, the
                // progress dialog is removed on a later main-thread turn instead of during
                // preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch fields at once, then on the main thread closes the progress dialog, fills
     * the info fields and opens dialog 2. Stream results add the song title and a status,
     * listeners and bitrate block; empty results show only the item's title and description.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A non-empty song title is appended after two line separators; for
                        // example, "Episode 5" with song "Intro" becomes "Episode 5", a blank
                        // line, then "Intro".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? audioItem.title + nl + nl + streamInfo.getSongTitle() : audioItem.title;
                        // A non-zero status reads as online; each following line adds listener
                        // counts or the bitrate.
                        shoutcast = getString(streamInfo.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl;
                        shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl;
                        shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are emptied so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Negative indexes are ignored. The playlist goes into the manager's static slot because the
     * episode screen receives only the index, and the launch goes through
     * AdLoader.showInterstitial wrapped in an ActivityLauncher.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast20735_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast20735_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry's group id encodes the action and its item id carries the track index, which
     * onContextItemSelected reads back. Remote items that are not cached get download and stream
     * entries; other items get play, pause and stop entries driven by playlist.state. Both
     * branches need the cache service, while share depends only on shareEnabled.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Starts true and is cleared unless the service holds this list and the index is
                // its current one.
                boolean isCurrentTrack = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
                        && !audioCacheService.isAvailable(audioItem.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status;
                        // Download entries appear only for items not already queued, downloading,
                        // downloaded or playing; for example, a STOPPED item gets both entries,
                        // while a STREAMING item gets only plain download.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // Pause and stop here follow the live service state because this item has no
                    // local copy to check.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrentTrack = false;
                    }
                    // playlist.state is the copy syncPlaylistWithService took from the service.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this is the current track and it is already playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items that have a cached file.
                    if (audioItem != null && audioCacheService.isAvailable(audioItem.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play starts the playlist's current index (0 without a playlist). Previous and next go
     * through the service when it is playing this list; otherwise they only move the local index
     * and redraw. Shuffle toggles between two modes on the playlist, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20735");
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Example: from SEQUENTIAL this turns shuffle on; any other mode, including
                // SHUFFLE, returns to SEQUENTIAL.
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
                // A missing playlist or a null mode is treated as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                    default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share stays in the toolbar only when shareMenuShown is set; otherwise it is removed from
        // the inflated menu.
        if (shareMenuShown) {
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
        // The refresh item is kept and captured only for expandable lists, and a spinner request
        // made before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this list and it has a current
        // index; the fields are copied to locals so both checks use the same objects.
        MenuItem goToItem = menu.findItem(R.id.goto_current_track);
        if (goToItem != null) {
            boolean playingPlaylist = false;

            final Playlist playlistCopy = playlist;
            final AudioService audioServiceCopy = audioService;

            if (playlistCopy != null && audioServiceCopy != null) {
                playingPlaylist = playlistCopy.isSamePlaylist(audioServiceCopy.getPlaylist());
            }
            int currentTrack = playlistCopy == null ? -1 : playlistCopy.getCurrentIndex();
            goToItem.setVisible(playingPlaylist && currentTrack != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;

            // When there is no current track to open, a toast is shown and the item still counts
            // as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (playingPlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast20735_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast20735_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);

                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the list is rebuilt by the
                // expand.
                savePlayerState();
                refreshPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20735");

                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            // The repeat entries pass a null message, so setRepeatMode changes the mode without a
            // toast.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String messageText = "";
                // Share text prefers the service's now-playing text plus the current uri, skipping
                // the no_track placeholder; otherwise it describes the playlist's current item; if
                // nothing was built, it names the app.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    messageText = describeTrack(currentTrack);
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int highlight) {

        if (primary != -1) {
            toolbarColor = primary;
        }
    }

    /**
     * Builds "title (album, artist, date) uri" from whichever parts are present, with the date
     * parsed by DateParser and formatted as an abbreviated date. For example, title "Ep 3" with
     * only artist "Host" gives "Ep 3 (Host)" followed by the uri. Without a title only the uri is
     * used, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String details = "";
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {
                    details += "(";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasDate) {
                            Date recordingDate = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, recordingDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if  (hasDate) {
                            Date recordingDate = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, recordingDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasDate) {
                            Date recordingDate = DateParser.parse(date);
                            details += DateUtils.formatDateTime(this, recordingDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    details += ")";
                }
                trackDescription = title;

                if (details.length() > 0) {
                    trackDescription += " " + details;
                }
                trackDescription += " " + audioItem.uri;
            } else {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * The item id is the track index set by onCreateItemContextMenu, and the group id selects the
     * action. An id of -1 or an unknown group goes to super; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        final int index = itemId;
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone-type groups check the write-settings permission first; without it the
                // settings screen is opened, and the storage check follows when it returns.
                case 1:
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String messageText = describeTrack(audioItem);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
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
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play, for remote non-live items only: a play PendingIntent with a
                // fresh request code is handed to the cache so it can start playback after the
                // download, either directly or through a DOWNLOAD intent when the cache is not
                // bound.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);

                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();

                                    Analytics.trackEvent("Podcast", "Play", "Podcast20735");

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Download without autoplay, using the same bound or intent fallback as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and play share playTrack, which resumes from any saved cache position.
                case 14:
                case 15:
                    playTrack(index);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20735");
                    break;
                // Pause and stop act only when this index is the current track of the list the
                // service holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the current track, rewinding seeks the player to 0 and resets the saved
                // progress; for any other track only the saved progress is reset. Rows are redrawn
                // only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            progressChanged = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            progressChanged = true;
                        }
                        if (progressChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file either directly or through a DELETE intent; the
                // resulting DELETED broadcast shows a notice in the receiver.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                startService(intent);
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

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is passed to it in
     * milliseconds.
     */
    private void loadPlaylistFromDisk(long maxAge) {
        final Intent intent = new Intent(Podcast20735.this, Podcast20735_PlaylistManager.class);
        intent.setAction("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20735_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent(Podcast20735.this, Podcast20735_PlaylistManager.class);
        intent.setAction("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.action.SAVE");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20735_playlist.json");
        // The intent carries only the file name, so the list must be placed in the manager's
        // static slot before the service starts.
        Podcast20735_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with a list that carries only the name, shuffle, repeat and item
     * class settings, passes the four resource array ids to fill it, and asks for a save after
     * expanding. The result arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent(getApplicationContext(), Podcast20735_PlaylistManager.class);
        intent.setAction("com.mivorio.dev430593.app476307.Podcast20735.PlaylistManager.action.EXPAND");

        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Podcast20735.this);
        playlistExpander.name = "Podcast20735/podcast_playlist_28";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        playlistExpander.shuffleMode = shuffleMode;
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;

        playlistExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20735_Episode";

        Podcast20735_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast20735_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast20735_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast20735_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast20735_track_types);

        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20735_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * restores the scroll position. A pending AutoPlayTrack starts only when the service is
     * stopped, or paused on another list; for example, track 2 while the service is paused on a
     * different playlist starts playTrack(2). Without a service, both autoplay flags are left for
     * the audio connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Podcast20735.this, Podcast20735.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast20735));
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

        boolean playingPlaylist = false;
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // The pending track is cleared even when it did not start, so it cannot fire again
                // later.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnLoad) {
                    return;
                }
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                    || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and returns whether any entry
     * changed; onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean changed = false;

            Playlist playlist = Podcast20735.this.playlist;
            AudioCacheService audioCacheService = Podcast20735.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {

                // Both storage flags are read once per run; with storage unavailable, every kept
                // or downloaded file counts as missing.
                boolean externalStorageEnabled = StorageUtils.isStorageAvailable();
                boolean downloadForBackupEnabled = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingPlaylist = Podcast20735.this.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() becomes the
                    // comparison target for isCurrentTrack.
                    AudioItem currentAudioItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = Podcast20735.this.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast20735.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            if (audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);
                                // A kept entry whose file is missing loses its keep flag. A
                                // DOWNLOADED entry is kept when its file exists and reset to NONE
                                // when it does not; for example, a downloaded item whose file was
                                // removed becomes NONE and marks the run as changed.
                                if (cacheItem.keep) {
                                    boolean isValid = false;
                                    if (externalStorageEnabled) {
                                        if (audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            isValid = fileName != null && fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(fileName)).exists();
                                        }
                                    }
                                    if (!isValid) {
                                        audioCacheService.setKeep(fileUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isValid = false;
                                    if (externalStorageEnabled) {
                                        if (audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            isValid = fileName != null && fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(fileName)).exists();
                                        }
                                    }
                                    if (!isValid) {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.NONE);
                                    } else {
                                        audioCacheService.setKeep(fileUri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are downloaded only when backup downloads are
                                // allowed and the item is remote and not live. Entries left
                                // PLAYING or STREAMING that are not this list's current track are
                                // set to STOPPED.
                                if (downloadForBackupEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                     }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && !(playingPlaylist && isCurrentTrack)) {
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (playingPlaylist && isCurrentTrack) {
                                CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;
                                if (audioService.isPlaying()) {
                                    newStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else if (audioService.isPaused()) {
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                if (newStatus != CacheItem.CacheStatus.NONE) {
                                    audioCacheService.setStatus(fileUri, newStatus);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service only file validity is checked; continue skips the changed
                    // flag for valid kept entries and for entries in any other state.
                    for (int i = 0, n = Podcast20735.this.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem audioItem = Podcast20735.this.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (audioCacheService.hasItem(fileUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileUri);
                                if (cacheItem.keep) {
                                    boolean isValid = false;
                                    if (externalStorageEnabled) {
                                        if (audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            isValid = fileName != null && fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(fileName)).exists();
                                        }
                                    }
                                    if (!isValid) {
                                        audioCacheService.setKeep(fileUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isValid = false;
                                    if (externalStorageEnabled) {
                                        if (audioCacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            isValid = fileName != null && fileName.length() > 0
                                                    && new File(audioCacheService.getFilePath(fileName)).exists();
                                        }
                                    }
                                    if (!isValid) {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.NONE);
                                    } else {
                                        audioCacheService.setKeep(fileUri, true);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast20735.this.playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task does not touch the views.
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Reads the saved first-visible row from this activity's private preferences, defaulting to 0.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) and, when a playlist exists, its
     * state name and current index; commit writes synchronously.
     */
    private void savePlayerState() {

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        String name = playlist.state.name();
                        editor.putString("playerState", name);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
