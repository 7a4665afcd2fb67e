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
 * Playlist screen that also serves as the click listener for the player buttons and as the item
 * click and context menu listener handed to PlaylistAdapter, so all row and button events come
 * back into this class.
 */
public class Podcast12448 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Gates the download entries of the item context menu. Being static, the flag is shared by
     * every instance of this activity.
     */
    private static boolean downloadEnabled;
    /**
     * Static helper queried by isParentReachable with the key "material" to decide whether up
     * navigation has a parent to return to.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Android matches pending intents by intent
     * and request code but not by extras, so a distinct requestCode keeps the track index and
     * title of one call from being replaced by those of an earlier pending intent. With flag 0, a
     * match would hand back the old extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
                                                int trackIndex, String itemTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, trackIndex, itemTitle), 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the playlist manager's preference name, an optional
     * title, and a pending intent that asks the playlist manager to load the saved JSON playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int trackIndex, String itemTitle) {
        Intent playbackIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                null, context, AudioService.class);
        playbackIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the value this activity uses everywhere it addresses the service:
        // playerType, the START intent and the play intents. Keep them all the same.
        playbackIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

        // With a null playlist the intent goes out without a PLAYLIST_ID extra, and only the index
        // and the load intent identify the track.
        if (playlist != null)
            playbackIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID",
                    playlist.id);

        String plManagerTag = Podcast12448_PlaylistManager.getPrefsName();
        playbackIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", plManagerTag);

        // A null or empty title leaves the TITLE extra out entirely instead of sending an empty
        // string.
        if (itemTitle != null && !itemTitle.isEmpty())
            playbackIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", itemTitle);

        // The manager's load intent targets the same JSON file that loadPlaylist and savePlaylist
        // use.
        Intent uiIntent = Podcast12448_PlaylistManager.createLoadIntent(context,
                "Podcast12448_playlist.json");

        // The load intent gets its own pending intent with a fresh request code, so it cannot
        // match the play pending intent or an earlier load intent and reuse their extras.
        PendingIntent uiPendingIntent = PendingIntent.getService(context,
                RequestCodes.next(), uiIntent, 0);

        playbackIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", uiPendingIntent);

        return playbackIntent;
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist, the files on
     * disk and the audio service's current state. doInBackground returns a Boolean that is true
     * when any record was changed, and onPostExecute then refreshes the list. The raw AsyncTask
     * type means the result arrives as Object and is cast back.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The outer field is read once into a local, so the loop keeps using the same service
            // instance even if onStop sets the field to null while the task runs.
            AudioCacheService audioCacheService = Podcast12448.this.audioCacheService;
            boolean result = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // keeps onPostExecute from touching the list.
            if (playlist == null || audioCacheService == null)
                return result;

            // Storage state is checked once per run, not once per item. If storage is unreadable,
            // every kept file counts as missing below.
            boolean storageReadable = StorageUtils.isStorageAvailable();
            boolean storageWritable = StorageUtils.isDownloadAllowed();
            // With no audio service bound no track can be current, so this shorter loop only
            // repairs keep flags and DOWNLOADED records and never sets playing states or starts
            // queued downloads.
            if (audioService == null) {
                int playlistLength = playlist.size();
                // The isCancelled check lets onStop cut a long playlist short. Null items and URIs
                // the cache has never seen are skipped.
                for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String uri = audioItem.uri;
                    if (!audioCacheService.hasItem(uri)) {
                        continue;
                    }
                    CacheItem cacheItem = audioCacheService.getItem(uri);
                    // A kept item whose file is gone loses its keep flag. For example, with
                    // storage unmounted, storageReadable is false, so fileExists is false and the
                    // flag is cleared even though the file may still be on the card.
                    if (cacheItem.keep) {
                        boolean fileExists = storageReadable && fileIsCached(audioCacheService, cacheItem.fileName);
                        if (!fileExists) {
                            audioCacheService.setKeep(uri, false);
                            result = true;
                        }
                        // Kept items skip the DOWNLOADED check below, since they were already
                        // handled here.
                        continue;
                    }
                    // A DOWNLOADED record that is not yet kept is promoted to keep when its file
                    // exists, or reset to NONE when it does not. Both outcomes count as a change.
                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                        boolean fileExists = storageReadable && fileIsCached(audioCacheService, cacheItem.fileName);
                        if (fileExists) {
                            audioCacheService.setKeep(uri, true);
                        }
                        else {
                            audioCacheService.setStatus(uri,
                                    CacheItem.CacheStatus.NONE);
                        }
                        result = true;
                    }
                }
                return result;
            }

            // Decides whether the service is playing this screen's playlist. If not, an empty item
            // stands in for the current track, and the check after the cache block skips every
            // status update for this run.
            boolean currentPlaylistIsCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            AudioItem currentTrack;
            if (currentPlaylistIsCurrentPlaylist)
                currentTrack = audioService.getCurrentItem();
            else
                currentTrack = AudioItem.empty();
            int playlistLength = playlist.size();
            for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem == null) {
                    continue;
                }
                String uri = audioItem.uri;
                // Computed before the cache block because it is needed both for resetting stale
                // playing states and for the live status update at the end.
                boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                if (audioCacheService.hasItem(uri)) {
                    CacheItem cacheItem = audioCacheService.getItem(uri);
                    // The same keep and DOWNLOADED repair as the shorter loop, but here the item
                    // then falls through to the queued and playing checks instead of continuing.
                    if (cacheItem.keep) {
                        boolean fileExists = storageReadable && fileIsCached(audioCacheService, cacheItem.fileName);
                        if (!fileExists) {
                            audioCacheService.setKeep(uri, false);
                            result = true;
                        }
                    }
                    else {
                        if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            boolean fileExists = storageReadable && fileIsCached(audioCacheService, cacheItem.fileName);
                            if (fileExists) {
                                audioCacheService.setKeep(uri, true);
                            } else {
                                audioCacheService.setStatus(uri,
                                        CacheItem.CacheStatus.NONE);
                            }
                            result = true;
                        }
                    }
                    // QUEUED records start downloading only when storage is writable and the item
                    // is a remote file that is not a live stream. Live streams have no end to
                    // download.
                    CacheItem.CacheStatus cacheStatus = cacheItem.status;
                    if (storageWritable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                            audioCacheService.download(audioItem.uri,
                                    false);
                    }
                    else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                            cacheStatus == CacheItem.CacheStatus.STREAMING) {
                        // A PLAYING or STREAMING mark on any item other than the current track of
                        // the playing playlist is stale, so it is reset to STOPPED.
                        if (!currentPlaylistIsCurrentPlaylist || !isCurrentTrack) {
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                            result = true;
                        }
                    }
                }
                // Past this point only the track the service is currently on, in this playlist,
                // gets its live status written.
                if (!currentPlaylistIsCurrentPlaylist || !isCurrentTrack) {
                    continue;
                }
                CacheItem.CacheStatus status;
                // The service state maps to cache status as follows: playing a stream gives
                // STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED. A stopped
                // service leaves the record as it is and reports no change.
                if (audioService.isPlaying()) {
                    if (audioService.isStreaming())
                        status = CacheItem.CacheStatus.STREAMING;
                    else
                        status = CacheItem.CacheStatus.PLAYING;
                    audioCacheService.setStatus(uri, status);
                    result = true;
                }
                else if (audioService.isPaused()) {
                    status = CacheItem.CacheStatus.PAUSED;
                    audioCacheService.setStatus(uri, status);
                    result = true;
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onStop cancels the task and drops its reference, so a result that arrives after that
            // must not touch an adapter that may no longer have a cache source.
            if (isCancelled())
                return;       // Don't change the display.

            // doInBackground returns only boxed booleans, so this unboxing cast holds. Only a true
            // result triggers a full notifyDataSetChanged.
            boolean stateChanged = (Boolean) result;
            if (stateChanged) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts at -1 and is filled in onCreate from AppUtils.getThemeColor. It is passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int appNameResId = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * step to finish. A value of -1 in either field means nothing is pending, and every cancel or
     * result path resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in onStart. Intents and the service field are given the literal
     * 2 instead of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated taps on the repeat indicator update its text
     * instead of stacking new toasts.
     */
    private Toast toast = null;
    private int defaultVisibleMask = -536870913;
    private int defaultHiddenMask = -536870913;
    /**
     * Bound means playerConnection has connected. Starting means a bind was requested but has not
     * connected yet. Together they stop onStart and playTrack from binding twice.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * Gates context menu groups 1, 2 and 3. If a flag is false, selecting that group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the per-item Share context entry. showShareAction decides whether the
     * toolbar share action is kept and pinned to the bar.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts onto the main thread's looper. Track info callbacks
     * use it to change dialogs from task threads.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by playerConnection from the binder and cleared only in onDestroy. Most calls check it
     * for null because the bind is asynchronous.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection and set to null in onStop after the unbind.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private CacheSource cacheSource;
    /**
     * cacheBound and cacheBinding play the same roles for the cache service that audioServiceBound
     * and audioServiceStarting play for the audio service.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Most recently started reconciliation task. onStop cancels it and clears the reference.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Track info dialog state. It is written into the saved-instance bundle and read back in
     * onCreate, so an open dialog and its scroll position survive recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved in the bundle so
     * a fetch interrupted by recreation makes onCreate ask for a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because task callbacks clear it. isNewHtml compares an item URI against it, and it
     * is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the playlist is built by the playlist manager's expand step instead of directly
     * from resources. It controls the refresh action, loading in onCreate and onRestart, and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent to play once the service is available. A value of -1
     * means none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private int toolbarColor;

    private MenuItem refreshMenuItem;
    /**
     * True means a refresh was started before the refresh menu item existed. onCreateOptionsMenu
     * then expands the item and clears the flag.
     */
    private boolean refreshInProgress;
    private String statusText;
    private boolean needRefreshAction;

    /**
     * Each tick flips the current time view between visible and invisible. blinkOn is toggled
     * after use, so alternate ticks show and hide the view.
     */
    private Blinker blinkTicker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches with
     * this screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) apps need no runtime grant to write system settings, so the check is only
     * made from M onward.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone service. A missing
     * TelephonyManager is treated as having one, so the ringtone path is allowed in that case.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // True if the cache file with the given name exists on disk.
    private boolean fileIsCached(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds share text from title, artist, album and date, then the URI. For example, with title
     * "Intro", artist "Host", album "Show" and no date, the text is "Intro (Host, Show) " plus the
     * URI. With no title, only the URI is used. The result is always wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem track) {
        String track_text = "";
        if (track != null) {
            String track_name = track.title;
            if (track_name != null && track_name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.date;
                boolean artist_defined = (artist != null && artist.length() > 0);
                boolean album_defined = (album != null && album.length() > 0);
                boolean year_defined = (year != null && year.length() > 0);
                // The opening parenthesis is added only if at least one detail exists, and the
                // same condition closes it below, so the brackets always pair up.
                if (artist_defined || album_defined || year_defined)
                    track_name += " (";

                if (artist_defined) {
                    track_name += artist;
                    if (album_defined)
                        track_name += ", " + album;
                    // Date strings go through DateParser and are shown as an abbreviated,
                    // locale-formatted date rather than the raw string.
                    if (year_defined) {
                        Date date = DateParser.parse(year);
                        track_name += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (album_defined) {
                    track_name += album;
                    if (year_defined) {
                        Date date = DateParser.parse(year);
                        track_name += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (year_defined) {
                    Date date = DateParser.parse(year);
                    track_name += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }

                if (artist_defined || album_defined || year_defined)
                    track_name += ")";
                // track_name starts with a non-empty title here, so a space always separates it
                // from the URI.
                if (track_name.length() > 0)
                    track_name += " ";
                track_text = track_name + track.uri;
            } else {
                String filename = track.uri;
                if (filename != null && filename.length() > 0)
                    track_text = track.uri;
            }
        }

        return getString(R.string.listening_to, track_text);
    }

    /**
     * Records the pending request, then checks storage write permission. When it is missing, the
     * request is either explained first or asked for directly with soundType as the request code,
     * so onRequestPermissionsResult's cases 1 to 3 map it back. When it is already granted, the
     * sound is set at once.
     */
    private void setSoundWithPermission(final int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        int writePermissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // shouldShowRequestPermissionRationale is true after an earlier denial. In that case the
        // user sees an explanation before the system prompt.
        if (writePermissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored pendingSoundType as the request code,
                                        // because the dialog callback runs later and the request
                                        // code must still be 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Podcast12448.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else {
            // Maps the internal type (1, 2 or 3) to the RingtoneManager constant. Any other value
            // sets nothing, but the pending state is still cleared below.
            int type = 0;
            switch (soundType) {
                case 1:     // Ringtone
                    type = RingtoneManager.TYPE_RINGTONE;
                    // pendingTrackIndex was assigned from trackIndex at the top of this method, so
                    // both hold the same value here.
                    setAsSound(pendingTrackIndex, type);
                    break;
                case 2:     // Notification sound
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, type);
                    break;
                case 3:     // Alarm sound
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, type);
                    break;
                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age the
     * caller accepts for it. The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to playlistReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent plIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.action.LOAD",
                null, this, Podcast12448_PlaylistManager.class);

        String filename = "Podcast12448_playlist.json";

        plIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", filename);
        plIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(plIntent);
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which onContextItemSelected reads back. Remote items not in the
     * cache get download and stream entries. Local or cached items get play controls and delete.
     * Without a bound cache service, only the header and optional Share are added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocal() &&
                        !audioCacheService.isAvailable(item.uri)) {
                    // Download entries need downloadEnabled and a status other than QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING. Download and Play is also hidden while
                    // the item is STREAMING.
                    if (downloadEnabled) {
                        boolean canDownload = false;
                        CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                        if (cacheStatus != CacheItem.CacheStatus.QUEUED &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING) {
                            canDownload = true;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) ==
                            CacheItem.CacheStatus.DOWNLOADING)
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);

                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = false;
                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                    if (cacheStatus != CacheItem.CacheStatus.STREAMING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheStatus.PLAYING)
                        canStream = true;
                    if (canStream)
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    // This row counts as playing only when the service is on this playlist and
                    // this position is the playlist's current index.
                    boolean playing = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (playing && audioService.isPlaying())
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    // Stop and Rewind are offered while playing or paused, and Rewind only when
                    // the player position is past 0. Otherwise Rewind appears when the cache has
                    // saved progress above 0 for the item.
                    if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }
                    else {
                        int cachePos = audioCacheService.getProgress(item.uri);
                        if (cachePos > 0)
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean playing = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    // This branch reads the playlist's own state field instead of asking the
                    // service. Play is shown unless this row is current and Playing. Pause is
                    // shown for Playing or Preparing, and Stop for any state except Stopped.
                    AudioService.PlaybackState state = playlist.state;
                    if (!playing || state != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    if (playing) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0,
                                    R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0,
                                    R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }
                    else {
                        int cachePos = audioCacheService.getProgress(item.uri);
                        if (cachePos > 0)
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache reports a stored copy of the item.
                    if (item != null && audioCacheService.isAvailable(item.uri))
                        menu.add(19, position, 0,
                                R.string.audio_context_menu_delete);
                }
            }
            // Share is independent of the cache branches, so it can be the only action when no
            // cache service is bound.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks external storage, the playlist, the item, whether it is a live stream and, for
     * ringtones, phone support, in that order. The first failed check shows a long toast. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type. For example, a ringtone request on a device reporting PHONE_TYPE_NONE gets the wifi
     * toast, while a notification sound on the same device goes through.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null, and the user gets the "could not
                // get selected item" toast.
                if (playlist.isValidIndex(trackIndex))              // If trackIndex is in range
                    audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    int originalSoundType = soundType;
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(originalSoundType)),
                                Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getEventCategory() {
        String eventCategory = "Podcast";
        return eventCategory.toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored. The episode screen is launched after AdLoader's interstitial
     * step, and CLEAR_TOP reuses an episode activity already above this one in the task.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast12448_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            // The playlist goes to the episode screen through setLoadedPlaylist. Only the index
            // travels in the intent.
            Podcast12448_PlaylistManager.setLoadedPlaylist(playlist);
            AdLoader.showInterstitial(this,
                    new ActivityLauncher(this, intent));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12448_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker with the key "material".
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The grant is checked with
     * canWriteSettings instead of resultCode. If the grant exists and a request is still pending,
     * the flow continues to the storage permission step. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands this playlist to the service and plays its current
     * index (0 without a playlist). Pause and Stop forward to the service. Previous and Next go to
     * the service when it is playing this playlist, and otherwise only move the playlist's own
     * index and redraw the list. The shuffle and repeat indicators toggle modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and player type 2 before the PLAY intent, so
                    // the intent's track index refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String actionCategory = Podcast12448.getEventCategory();
                    String actionLabel = getActivityTitleForAnalytics();
                    String action = "Podcast";
                    Analytics.trackEvent(action, "Play", "Podcast12448");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Nothing is playing from this playlist, so moving the selection locally is
                    // enough. The adapter is redrawn to show the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                boolean playingPlaylist = isPlayingPlaylist();
                if (playingPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                String message;
                // getShuffleMode falls back to the service's mode or SEQUENTIAL when there is no
                // playlist. The toggled mode is only written to the playlist field and is not sent
                // to the service.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat) {
                // Without a playlist the mode counts as OFF, so the cycle goes OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, starting at ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE. commit writes synchronously before returning. A null or empty message, as the
     * options menu passes, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Polls the service position about once a second and updates the seek bar and elapsed time. It
     * reschedules itself through the seek bar only while the service reports playing, so pausing
     * or stopping ends the loop until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 is written to the seek bar as is, and the time label shows
                    // "0:00".
                    if (currentPos != -1) {
                        progressSeekBar.setProgress(currentPos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(com.mivorio.dev430593.app476307.R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatTime(currentPos));
                    } else {
                        progressSeekBar.setProgress(currentPos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(com.mivorio.dev430593.app476307.R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Dispatches the context menu built by onCreateItemContextMenu. The group id picks the action
     * and the item id is the playlist position. A menu item id of -1 and unknown groups go to the
     * superclass. Every handled group returns true, even when its guard stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int which = item.getGroupId();
            switch (which) {
                case 1:     // Set As Ringtone
                    // The sound flow checks the write-settings grant first. Only once that is
                    // granted does setSoundWithPermission handle storage permission and the sound
                    // itself.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:     // Set As Notification Sound
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:     // Set As Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:     // Share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // describeTrack always wraps its text in the listening_to string,
                                // so the app name fallback applies only if that resource produces
                                // an empty string.
                                String message = describeTrack(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Only stores the item and shows the progress dialog. onPrepareDialog for id 3
                // starts the actual fetch.
                case 6:    // Track Info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:   // Download and Play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this pending play intent distinct from
                            // earlier ones, so the cache service starts playback of this exact
                            // track when the download ends.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent =
                                    Podcast12448.buildPlayPendingIntent(this,
                                        playlist, itemId, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false,
                                            true, pendingIntent);
                                } else {
                                    // When the cache service is not bound, the same download with
                                    // autoplay is requested through a DOWNLOAD intent on the
                                    // application context.
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventCategory();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast12448");
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:     // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                case 13:     // Cancel Download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                // Stream and Play share one path. playTrack decides between cache and network by
                // the item's URI through the service.
                case 14:     // Stream
                case 15:     // Play
                    playTrack(itemId);
                    String actionCategory = getEventCategory();
                    String actionLabel = getActivityTitleForAnalytics();
                    String action = "Podcast";
                    Analytics.trackEvent(action, "Play", "Podcast12448");
                    break;
                case 16:    // Pause
                    if (audioService != null &&
                            playlist != null) {
                        // Pause and Stop act only when this row is the current track of the
                        // playlist the service is playing. For other rows the entry does nothing.
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:    // Stop
                    if (audioService != null &&
                            playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:     // Rewind
                    if (audioService != null &&
                            playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId);
                        boolean result = false;
                        // While this track is current, the player seeks to 0 and the cached
                        // progress is zeroed, so a later playTrack does not resume from the old
                        // point. Otherwise only the cached progress is reset, and only when the
                        // cache is bound.
                        if (playing) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            result = true;
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                result = true;
                            }
                        }
                        // The list is redrawn only when a rewind actually happened, so rows
                        // showing progress update.
                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:   // Delete from Cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Like download, deletion falls back to a DELETE intent on the
                            // application context when the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads an autoplay
     * request, then either waits on a load already in progress, asks the manager to load an
     * expandable playlist, or builds a fixed playlist from resources right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12448_activity_title);

        recyclerView = (RecyclerView) findViewById(com.mivorio.dev430593.app476307.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId starts at -1, so this runs on each new instance, taking the value from
        // AppUtils.getThemeColor.
        if (appNameResId  == -1) {
            int resId = AppUtils.getThemeColor(this);
            appNameResId = resId;
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status message into the title view so an error text survives
            // recreation.
            if (statusText != null)
                setStatusText(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Autoplay is honored only on a fresh start. After recreation savedInstanceState is
            // non-null, so a rotation does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A playlist the manager is loading or expanding is not loaded again. On a fresh start only
        // the expandable flags are recomputed. A running expansion gets its progress shown again,
        // because onStop hid it.
        if (Podcast12448_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes whether the playlist is expandable. After
                // recreation the flags come from the bundle instead.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast12448_track_types, R.array.Podcast12448_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast12448_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast12448_track_types, R.array.Podcast12448_track_files);
            if (playlistExpandable) {
                needRefreshAction = playlistExpandable;
                // 86,400,000 ms is 24 hours. When track info is open or being fetched, the manager
                // is instead given a maximum age of 0.
                long maxAgeMillis = 86400000;        // 24 hours
                if (showingTrackInfo || gettingTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built directly from the resource arrays
                // with repeat OFF and the current shuffle mode. The adapter is set immediately,
                // with no round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast12448/podcast_playlist_12";
                builder = builder.addTracks(this,
                        R.array.Podcast12448_track_files, R.array.Podcast12448_track_titles,
                        R.array.Podcast12448_track_descriptions,
                        R.array.Podcast12448_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12448_Episode";
                playlist = builder.build();
                setUpAdapter();
            }
        }

        // Hardware volume control will control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(com.mivorio.dev430593.app476307.R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // The rotation is recorded at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Dialog 2 is the track info view, and both its OK button and cancel clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress spinner. Cancelling it stops the fetch task and
     * removes the dialog, so the next showDialog(3) builds it anew and onPrepareDialog starts a
     * new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:        // Track info
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, fills the track info view from the trackInfo fields. Each section and its
     * heading and divider are shown only when the text is non-empty, and hidden with GONE
     * otherwise. For dialog 3, starts the fetch for pendingTrackInfoItem with the task type that
     * suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                // The view exists only after onCreateDialog ran for id 2. Without it nothing is
                // filled.
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            title = trackInfoTitle;
                        textView.setText(title);
                    }

                    View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackHeading != null)
                            trackHeading.setVisibility(View.VISIBLE);
                        if (trackLine != null)
                            trackLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (trackHeading != null)
                            trackHeading.setVisibility(View.GONE);
                        if (trackLine != null)
                            trackLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text is laid out,
                                // when the scroll view knows its content height. An immediate
                                // scrollTo could be cut off.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A live stream is queried with StreamInfoTask unless its URI equals lastBadHtml.
                // In that case empty info is shown at once without a network request.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener callback =
                                new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo streamInfo) {
                                // Any result other than the shared empty instance clears
                                // lastBadHtml. The check compares references, not content.
                                if (streamInfo != StreamInfo.empty()) {
                                    lastBadHtml = null;
                                }

                                showTrackInfo(audioItem, streamInfo);
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            if (streamInfo != StreamInfo.empty()) {
                                lastBadHtml = null;
                            }

                            showTrackInfo(audioItem, streamInfo);
                        }
                    };

                    // Bundled assets are read through an AssetFileDescriptor. Anything else goes
                    // to RemoteInfoTask with its URI.
                    if (audioItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String filename = audioItem.uri;
                            // With folder "Podcast12448" and URI "ep1.mp3" the asset path is
                            // "Podcast12448/ep1.mp3". A null or empty folder leaves the URI as the
                            // path.
                            String folder = playlist != null ? playlist.folder : "Podcast12448";
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                            ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Dialog 3 prepared without a pending item, for example after its state was lost,
                // is removed on the next message loop turn.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called from task callbacks, possibly off the main thread. The fetch state is cleared at
     * once, and the dialog work is posted to the main thread, where the progress dialog is
     * removed, the info fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    // Real stream info adds the current song under the item title and builds the
                    // listener block. Each line is joined with the platform line separator,
                    // starting with online or offline (status 0 means offline), then current and
                    // unique listeners, peak, maximum and bitrate.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle += separator + separator + streamInfo.getSongTitle();
                        trackInfoShoutcast =
                                getString(streamInfo.status == 0 ?
                                        R.string.metadata_status_offline : R.string.metadata_status_online) +
                                        separator +
                                        getString(R.string.metadata_current_listeners,
                                                streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                        separator +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always reset to empty, so those sections of
                    // dialog 2 are hidden. The description comes from the item.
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
     * Gives false for a null URI or one equal to lastBadHtml. Since lastBadHtml starts as null,
     * every non-null URI counts as new until it is set.
     */
    private boolean isNewHtml(String html) {
        if (html == null)
            return false;
        if (html.equals(lastBadHtml))
            return false;
        return true;
    }

    /**
     * Inflates the options menu. The share action is pinned to the toolbar with its icon when
     * showShareAction is set and removed otherwise. The refresh item is kept only when the
     * playlist can be refreshed, and a refresh that began before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(com.mivorio.dev430593.app476307.R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                );
                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS
                    );
                    int iconId = 0;
                    iconId =  R.drawable.ic_share_black_24dp;
                    if (iconId != 0) {
                        item.setIcon(iconId);
                    }
                }
            }
        } else
            menu.removeItem(R.id.share);

        // refreshMenuItem is captured here. showRefreshProgress expands it directly once it
        // exists, and otherwise only sets refreshInProgress for this point to pick up.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels the track info task with interruption and drops the service reference. The service
     * binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options handled here either set an intent, which is launched after the switch, or act
     * directly. When handled is still false, the superclass gets the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            // Jumps to the episode screen for the service's current track, but only when the
            // service is playing this playlist and it has a current index. Otherwise it shows a
            // toast.
            case R.id.goto_current_track:
                boolean found = false;
                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (playingPlaylist && position != -1) {
                        found = true;
                        intent = new Intent(this,
                                Podcast12448_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX",
                                position);
                        Podcast12448_PlaylistManager.setLoadedPlaylist(playlist);
                    }
                }
                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // The share text prefers the service's now-playing text plus the current item's
                // URI. The "no track" placeholder is not quoted. Without a service track it falls
                // back to describeTrack of the playlist's current item, and then to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackName);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeTrack(audioItem);
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // The list position is saved before refreshing, so setUpAdapter scrolls back to the
            // same row once the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();
                String actionCategory = getEventCategory();
                String actionLabel = getActivityTitleForAnalytics();
                String action = "Podcast";
                Analytics.trackEvent(action, "Refresh", "Podcast12448");
                handled = true;
                break;
            // Menu repeat choices pass a null message, so setRepeatMode changes the mode without a
            // toast.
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
            // Shuffle choices only change the playlist field, and are ignored when there is no
            // playlist.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (intent != null)
            startActivity(intent);
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int mutedColor) {
        // A color of -1 is ignored and the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so returning to this screen or refreshing can
        // restore it.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row, the playlist state name and the current index in the
     * activity's private preferences. When no row is fully visible, -1 becomes 0 so the restore
     * scrolls to the top.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is shown only when the service is playing this playlist and the
        // playlist has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (playingPlaylist && position != -1) {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match the sound types setSoundWithPermission used as codes. An
     * empty grantResults array, as from an interrupted request, counts as denial. The pending
     * request is cleared after every result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        int type = 0;
        switch (requestCode) {
            case 1:     // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            case 2:     // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            case 3:     // Alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingTrackIndex, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable playlists. An EXPANDED status triggers a new expansion, and SAVED
     * triggers a load that accepts a file up to 1000*60*60*24 = 86,400,000 ms old. Other statuses
     * leave the current playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus plStatus = Podcast12448_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;    // 24 hours
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * The manager receives the builder settings through setLoadedPlaylist, sent before the EXPAND
     * intent. The resource array ids and the file name travel as extras.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast12448_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast12448/podcast_playlist_12";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12448_Episode";
        // The builder's name, source, modes and item class are posted to the manager before the
        // EXPAND intent, so they are in place when the service handles it.
        Podcast12448_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast12448_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast12448_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast12448_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast12448_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12448_playlist.json");
        // Asks the manager to write the JSON file once expansion finishes, so the next load can
        // use it.
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // hides it.
        showRefreshProgress();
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
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart in progress. onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live scroll
     * view only while the info dialog is shown. Otherwise no offset is stored and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * For example, during onCreate the menu is not inflated yet, so the flag becomes true.
     * onCreateOptionsMenu later calls this again with the item present, which expands it and sets
     * the flag back to false.
     */
    private void showRefreshProgress() {
        boolean show = true;
        if (refreshMenuItem != null) {
            show = false;
            refreshMenuItem.expandActionView();
        }
        refreshInProgress = show;
    }

    /**
     * Collapses the refresh indicator if it exists and clears the flag, so onCreateOptionsMenu
     * does not expand it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshInProgress = false;
    }

    /**
     * Binds AudioService with a START intent, and starts then binds AudioCacheService.
     * BIND_ADJUST_WITH_ACTIVITY ties the cache service's priority to this activity's visibility.
     * Each receiver is registered only while its field is null, and onStop unregisters them and
     * sets the fields to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
                    2);
            // The audio service is only bound here, not started, so it runs through this binding
            // unless other starts keep it alive.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",
                    null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else {
            // When the cache is still bound from before, its cache file selection is redone, as
            // cacheConnection does after a new connection.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast12448_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            // All four filters add CATEGORY_DEFAULT, so the broadcasts sent to them must carry
            // that category to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved before the activity stops, unless the manager is saving
        // or expanding it.
        if (playlistExpandable && !Podcast12448_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The reconciliation task is cancelled before the services are unbound, since it reads
        // both of them.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound) {
            unbindService(playerConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter drops its cache source before the service reference is cleared.
        // requestCacheSave runs while audioCacheService still holds the bound instance, so the
        // save can use it.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            ((PlaylistAdapter) adapter).setCacheSource(null);
        AudioCacheService.requestCacheSave(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached view references are cleared here. setStatusText and the receivers look them
        // up again when needed.
        titleView = null;
        progressSeekBar = null;

        hideRefreshProgress();
    }

    /**
     * Priority is the playlist's mode, then the service's, then SEQUENTIAL. mode starts as null,
     * so the fallback chain always runs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * On connect, when the service already holds a non-empty playlist that matches this one, its
     * instance is adopted so the list shows live playback state. When it holds none or an empty
     * one, this playlist is handed over. A different non-empty playlist is left playing. After
     * that a cache reconciliation runs and any pending autoplay starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection()  {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist system_playlist = audioService.getPlaylist();
                if (system_playlist != null && system_playlist.size() != 0) {
                    if (playlist.isSamePlaylist(system_playlist)) {
                        playlist = system_playlist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter) adapter).setPlaylist(system_playlist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null)
                    cacheStatusTask.execute();

                // Autoplay waits for this connection when setUpAdapter ran before the service was
                // bound. autoPlayTrack takes precedence over autoPlayPending, which plays from
                // index 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so Go to current track reflects the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Marks the track current, looks it up through the adapter and sends PLAY to the service with
     * its index. When the cache has saved progress of 0 or more, SEEK_TO resumes from there.
     * Without an adapter, item or service, nothing is played, although the current index has
     * already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex);

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int cacheTime = audioCacheService.getProgress(audioItem.uri);
                if (cacheTime >= 0)
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", cacheTime);
            }
            startService(intent);
            titleView = null;
            // If the service was not bound yet, the PLAY intent doubles as the bind intent, so
            // playback also reconnects the UI to the service.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * On connect, selects "audio_cache.dat" as the cache service's current file and preloads this
     * screen's own cache file. It marks the service active when it is playing this playlist, gives
     * the adapter the cache source and runs a reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()  {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12448_cache.dat");

            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setCacheSource(audioCacheService);

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null)
                cacheStatusTask.execute();
        }

        // Only the bound flag and the adapter's source are cleared. audioCacheService keeps its
        // reference until onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setCacheSource(null);
        }
    };

    /**
     * Creates the adapter once with the playlist, the cache source and this screen's row layout,
     * or otherwise swaps in the current playlist and cache source. It then restores the scroll
     * position and runs any pending autoplay. Without a bound service the autoplay request is kept
     * for playerConnection.
     */
    private void setUpAdapter() {
        if (recyclerView == null)
            return;
        boolean playing;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this, playlist,
                    audioCacheService, com.mivorio.dev430593.app476307.R.layout.podcast_list_row_podcast12448));
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
                if (audioCacheService != null)
                    ((PlaylistAdapter) adapter).setCacheSource(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !playing). For example, a service
                // paused on this same playlist does not autoplay, while one paused on another
                // playlist or one that is stopped does.
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when the service was busy, so the request is not
                // retried on the next setUpAdapter.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(0);
                }
            } else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * The playlist reaches the manager through setLoadedPlaylist. Only the file name travels as
     * an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.action.SAVE",
                null, this, Podcast12448_PlaylistManager.class);
        String filename = "Podcast12448_playlist.json";
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", filename);
        Podcast12448_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the current track if the
    // service is already playing the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.ensureInitialized runs before comparing playlists. isEqualTo is checked against
        // the playlist field, which callers have already set to newPlaylist. When the service
        // plays some other playlist altogether, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist system_playlist = audioService.getPlaylist();
            if (system_playlist != null) {
                Playlist.ensureInitialized();
                if (!system_playlist.isEqualTo(playlist)) {
                    if (!system_playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list by item, then by URI. For
                    // example, if the service is on index 3 and an episode is inserted at the top,
                    // index 3 no longer matches, indexOf finds the track at 4, and 4 becomes the
                    // new current index.
                    int index = system_playlist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, so rows show the right play
                // or pause state after a reload.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shared by every handler in this class. It is replaced by manager broadcasts and by
     * playerConnection when the service already holds the same playlist.
     */
    private Playlist playlist;

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it, and it is shown in the
     * track title view when that view can be found.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(statusText);
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart. Back or an
     * outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending sound request and asks the user to allow system settings writes. OK
     * opens the system write-settings screen for this package with request code 50, and the flow
     * continues in onActivityResult. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(final int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Receives cache service broadcasts. STATUS_CHANGE redraws the list. DELETED shows a toast
     * only when the URI belongs to this playlist. LOADED reruns reconciliation for the two cache
     * files this screen uses. ERROR shows any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int position = playlist.indexOfUri(uri);
                        if (position != -1) {
                            Toast.makeText(Podcast12448.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only "audio_cache.dat" and "Podcast12448_cache.dat" trigger a new
                // reconciliation, matching the files selected in onStart and cacheConnection.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                         fileName.equals("Podcast12448_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null)
                        cacheStatusTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast12448.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every audio service broadcast is ignored unless the service is playing this screen's
     * playlist. POSITION_CHANGED moves the seek bar and elapsed time when the bar exists,
     * STATE_CHANGED redraws the list, and ERROR puts the message into the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressSeekBar != null) {
                        int seekPosition =
                                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                        progressSeekBar.setProgress(seekPosition);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(com.mivorio.dev430593.app476307.R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                } else if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED adopt the manager's playlist with
     * repeat OFF and the old shuffle mode, sync it to the service and rebuild the list. LOADED
     * also saves it. NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = true;
                // This reads as audioService == null || (the service has a playlist && it
                // differs). So a missing service gives false, while a service with no playlist at
                // all, or with this same one, gives true.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))
                    playing = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before playlist is replaced, so the old playlist's mode
                // carries over to the loaded one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast12448_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setUpAdapter();
                    // Saving right after a load passes the adopted playlist, with its reset repeat
                    // mode, back to the manager's JSON file.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist))
                    playing = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast12448_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setUpAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh indicator is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast12448.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
