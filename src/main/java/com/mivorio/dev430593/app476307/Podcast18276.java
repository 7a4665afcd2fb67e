/*
 * Shows a podcast's episodes as a scrolling list and drives playback through three services: a
 * bound AudioService for playback, an AudioCacheService that is both started and bound for
 * downloads, and Podcast18276_PlaylistManager, which loads, expands and saves the playlist file.
 * Control goes out as intents to those services and comes back as local broadcasts. The inner
 * receivers turn those broadcasts into row redraws, playlist swaps, seek-bar updates and toasts.
 * The playlist field is shared by the UI, the service connections and the background
 * CacheSyncTask. syncServicePlaylist keeps the service's current track when a fresh playlist
 * arrives. Receivers are registered in onStart and removed in onStop, and most service binding
 * also happens in onStart and is released in onStop.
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

/**
 * Acts as View.OnClickListener for the transport buttons and as PlaylistAdapter's row-click and
 * row context-menu listener. refreshList creates the adapter and passes this activity as its first
 * three arguments.
 */
public class Podcast18276 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * When false, onCreateItemContextMenu leaves out the download and download-and-play entries
     * for uncached remote rows.
     */
    private static boolean showCacheActions;

    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags 0, a PendingIntent matching an
     * earlier one is returned with the old extras, so the caller's requestCode keeps separate
     * requests apart. Case 11 of onContextItemSelected hands the result to the cache service as
     * the action that goes with a download.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index and player type 2, and
     * adds the playlist id only when a playlist is given. It also carries the playlist manager's
     * action prefix, and a title only when that title is non-null and non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", (Uri) null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast18276_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }

        // The play intent also carries a PendingIntent that starts the manager's load of
        // Podcast18276_playlist.json, so whoever receives the play intent can also trigger a
        // reload of the saved playlist. RequestCodes.next supplies a fresh request code for it.
        Intent loadIntent = Podcast18276_PlaylistManager.createLoadIntent(context, "Podcast18276_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Set from the binder in audioConnection and cleared only in onDestroy. Binding is
     * asynchronous and the list is usable before onServiceConnected runs, so most methods test it
     * for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheStarted is set when onStart starts and binds the cache service, and cacheBound when the
     * connection arrives. Together they stop onStart from starting and binding the service a
     * second time, and onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Newest task started by startCacheSync, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of dialog 2. setTrackInfo fills them and
     * onSaveInstanceState writes them out, and onCreate reads them back, so a recreated activity
     * shows the same text. trackInfoScrollY is the description's scroll offset, reapplied after
     * layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is fetching. It is set by context group 6 and
     * saved as the GettingTrackInfo parcelable. It is cleared when showTrackInfo runs, when the
     * fetch is cancelled or fails, and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Compared with an item's uri by isNewHtml. When the two are equal, a live stream's details
     * are shown from StreamInfo.empty() and no StreamInfoTask is started. It survives recreation
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist the manager must expand. Only then do
     * onRestart reload the playlist and onStop save it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshPending keeps the refresh item in the options menu. progressPending records that the
     * refresh spinner was requested before refreshItem existed, so onCreateOptionsMenu can start
     * it. Both survive recreation through the bundle.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshPending;
    /**
     * True while dialog 2 is meant to be visible. It is cleared by the dialog's OK button and by
     * cancel, and it decides whether onCreate loads the playlist with a one-day maximum age or
     * with 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSource cacheProvider;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text passed to setStatusText, saved so onCreate can put it back on the track title
     * view.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme color, and it is passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row of a set-as-sound request that is
     * waiting on a permission dialog or on the system write-settings screen. -1 in both means
     * nothing is pending, and the paths that finish or abandon a request reset both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, created on first use.
     */
    private Toast toast = null;
    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;
    /**
     * serviceStarting marks a bindService call whose connection has not arrived yet, so onStart
     * does not bind a second time. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate context groups 1 to 3 and group 4. While a flag is false, its group's
     * selection does nothing and share is not added to the row menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Row to play once both the service and the playlist are ready. It is read from the
     * AutoPlayTrack extra on a fresh start, and -1 means there is none. onServiceConnected or
     * refreshList, whichever finds both ready first, uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, reconciles the two playlists. If the service already holds a non-empty copy of
     * the same playlist, the activity adopts the service's instance so that the current row and
     * state match playback. If the service holds nothing, it receives the activity's playlist. A
     * different non-empty playlist in the service is left alone, and nothing here runs until the
     * activity's own playlist exists.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast18276.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Podcast18276.this.serviceBound = true;
            if (Podcast18276.this.playlist != null && Podcast18276.this.audioService != null) {
                Playlist servicePlaylist = Podcast18276.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Podcast18276.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast18276.this.playlist = servicePlaylist;
                        Podcast18276.this.audioService.playerType = 2;
                        Podcast18276.this.audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast18276.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Podcast18276.this.audioService.setPlaylist(Podcast18276.this.playlist);
                    Podcast18276.this.audioService.playerType = 2;
                    Podcast18276.this.audioService.setActive(true);
                }

                // Rechecks cache statuses now that the player state can be read. While the cache
                // service is still unbound, the task returns without changes, and cacheConnection
                // starts another run once that service arrives.
                Podcast18276.this.startCacheSync();
                // An explicit AutoPlayTrack row wins over autoPlayFirst. Both are cleared after
                // one use, so a later reconnect does not restart playback.
                if (Podcast18276.this.autoPlayTrack >= 0) {
                    Podcast18276.this.playTrack(Podcast18276.this.autoPlayTrack);
                    Podcast18276.this.autoPlayTrack = -1;
                    Podcast18276.this.autoPlayFirst = false;
                } else if (Podcast18276.this.autoPlayFirst) {
                    Podcast18276.this.playTrack(0);
                    Podcast18276.this.autoPlayFirst = false;
                }
            }

            // Runs even when the playlist is not ready, so onPrepareOptionsMenu can re-evaluate
            // the go-to-current-track item against the newly bound service.
            Podcast18276.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Podcast18276.this.serviceBound = false;
        }
    };

    /**
     * When the cache service is bound, this selects the cache files, marks the audio service
     * active if it holds this playlist, and gives the adapter the cache source it reads row states
     * from. It then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast18276.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Podcast18276.this.cacheBound = true;
            // audio_cache.dat becomes the current file and Podcast18276_cache.dat is preloaded.
            // onStart repeats these two calls when the service is already bound, and a LOADED
            // broadcast for either file starts another sync.
            Podcast18276.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast18276.this.audioCacheService.preloadFile("Podcast18276_cache.dat");
            if (Podcast18276.this.audioService != null && Podcast18276.this.playlist != null
                    && Podcast18276.this.playlist.isSamePlaylist(Podcast18276.this.audioService.getPlaylist())) {
                Podcast18276.this.audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) Podcast18276.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(Podcast18276.this.audioCacheService);
            }

            Podcast18276.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter stops reading cache state at once, but audioCacheService itself is
            // cleared only in onStop.
            Podcast18276.this.cacheBound = false;
            Podcast18276.this.cacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast18276.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    // Toggles the visibility of the current time text.
    private Blinker blinkRunnable = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Podcast18276.this.currentTimeView != null) {
                // blinkVisible holds the state to apply on this tick and is flipped afterwards.
                // Successive ticks therefore alternate VISIBLE and INVISIBLE. INVISIBLE
                // keeps the view's space, so the row does not shift.
                if (Podcast18276.this.blinkVisible) {
                    Podcast18276.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast18276.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Podcast18276.this.blinkVisible = !Podcast18276.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the elapsed-time text, and reposts itself on
     * the seek bar's queue every 1000 ms. It reposts only while the service reports playing, so
     * once playback stops the loop ends until something posts it again. A position of -1 shows
     * 0:00, and a missing service or seek bar ends the loop at once.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Podcast18276.this.audioService != null) {
                if (Podcast18276.this.seekBar != null) {
                    int position = Podcast18276.this.audioService.getPosition();
                    if (position != -1) {
                        Podcast18276.this.seekBar.setProgress(position);
                        Podcast18276.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Podcast18276.this.seekBar.setProgress(position);
                        Podcast18276.this.setCurrentTimeText("0:00");
                    }

                    if (Podcast18276.this.audioService.isPlaying()) {
                        Podcast18276.this.seekBar.postDelayed(Podcast18276.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast18276_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A color of -1 is ignored, so the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int other) {
        if (color != -1) {
            this.toolbarColor = color;
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Returns podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The progress loop and the POSITION_CHANGED receiver both turn service positions into text
     * through this one helper.
     */
    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Ignores negative positions. With FLAG_ACTIVITY_CLEAR_TOP, an Podcast18276_Episode
     * already on the back stack is brought forward instead of stacking another. Only the index
     * travels in the intent; the playlist is handed over through
     * Podcast18276_PlaylistManager.setCurrentPlaylist. The launch is passed to AdLoader with an
     * ActivityLauncher.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast18276_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast18276_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }

    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position, and its group id
     * names the action that onContextItemSelected switches on: 11 download and play, 12 download,
     * 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Remote rows
     * that are neither local nor cached get cache and stream actions; other rows get play controls
     * and, when cached, a delete entry. With the cache service unbound, only the header and share
     * are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                if (item != null && item.isRemote() && !item.isLocal() && !this.audioCacheService.isAvailable(item.uri)) {
                    // Download entries appear only when the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is also hidden while the item is
                    // streaming.
                    if (showCacheActions) {
                        CacheItem.CacheStatus status;
                        if (this.audioCacheService != null
                                && (status = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    CacheItem.CacheStatus streamStatus;
                    if (this.audioCacheService != null
                            && (streamStatus = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is current only when the service holds the same playlist and this row
                    // is the playlist's current index. Pause needs the row to be current and
                    // playing; stop needs it to be playing or paused; rewind also needs a service
                    // position above 0.
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position);
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached rows the playlist's own state decides. Play is offered
                    // unless this row is current and playing. For the current row, pause is
                    // offered while playing or preparing, and stop unless stopped.
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = this.playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache service reports the item's file as
                    // available.
                    if (item != null && this.audioCacheService.isAvailable(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Formats an item as title (artist, album, date) followed by its uri, wrapped in the
     * listening_to string; empty parts and their commas are left out. Example: title Ep 1, artist
     * Ann, album Talks, no date and uri a.mp3 give Ep 1 (Ann, Talks) a.mp3. With no title, the
     * text is the uri alone, or empty when the uri is empty too; a null item also gives empty
     * text.
     */
    private String buildItemText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                String details;
                if (hasArtist || hasAlbum || hasDate) {
                    details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        title = details;
                        if (hasDate) {
                            // The date string goes through DateParser and then DateUtils.
                            title = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title = details + album;
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // With a date but no artist or album, the formatted date follows the
                        // opening parenthesis directly, with no comma.
                        title = details;
                        if (hasDate) {
                            title = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title = title + ")";
                }

                // details is reused here: a trailing space separates the text built so far from
                // the uri that follows.
                details = title;
                if (title.length() > 0) {
                    details = title + " ";
                }

                text = details + item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * The share item is kept only when shareMenuEnabled, shown as an action.
     * The refresh item is kept only for expandable playlists and cached in
     * refreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshPending) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshItem has been
            // found.
            if (this.progressPending) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist and a row is
        // current; with no service or no playlist it stays hidden.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int current = this.playlist.getCurrentIndex();
                if (isSame && current != -1) {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
        // Opens the episode screen on the current row only under the same condition that makes the
        // item visible. Otherwise it shows no_current_track, and the case still counts as handled.
        // Unlike onItemClick, this launches directly and not through AdLoader.
        case R.id.goto_current_track:
            if (this.playlist != null && this.audioService != null) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int current = this.playlist.getCurrentIndex();
                if (isSame && current != -1) {
                    intent = new Intent(this, Podcast18276_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", current);
                    Podcast18276_PlaylistManager.setCurrentPlaylist(this.playlist);
                    this.startActivity(intent);
                    handled = true;
                    break;
                }
            }

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            this.startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            if (this.audioService != null) {
                // Stop is sent as an intent to the service class, and with no bound service the
                // item does nothing.
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
        // Share prefers the service's now-playing text unless it is empty or equals the no_track
        // string, then appends the current item's uri. When the service has no current track, the
        // playlist's current row is formatted by buildItemText instead. If both give nothing, the
        // shared text names the app.
        case R.id.share:
            String text = "";
            if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, nowPlaying);
                }

                AudioItem current = this.audioService.getCurrentItem();
                if (current != null) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + current.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildItemText(this.playlist.getCurrentItem());
            }

            String shareText = text.length() == 0
                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : text;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            handled = true;
            break;
        case R.id.refresh:
            // Saves the scroll position first, because the expanded playlist replaces the list and
            // refreshList restores the position from preferences.
            this.saveState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast18276");
            handled = true;
            break;
        // Menu repeat choices pass a null message, so setRepeatMode applies and stores the mode
        // without a toast.
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                handled = true;
            }
            break;
        // Shuffle choices change only the activity's playlist; unlike repeat mode, they are not
        // sent to the service or written to preferences.
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (this.playlist != null) {
                this.playlist.shuffleMode = shuffleMode;
                handled = true;
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (this.playlist != null) {
                this.playlist.shuffleMode = shuffleMode;
                handled = true;
            }
            break;
        }
        default:
            break;
        }

        // Unhandled ids, and repeat or shuffle choices made with no playlist, fall through to the
        // superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Codes 1, 2 and 3 are the ones setAsRingtoneWithPermission passes to requestPermissions. A
     * grant resumes the request with the row stored in permissionItemIndex. The pending fields are
     * reset whatever the outcome, so a denial simply drops the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsRingtone(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsRingtone(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setAsRingtone(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings, and its result code is
     * ignored. Access is checked again instead: if it is now granted and a request is still
     * pending, the request moves on to the storage-permission step; otherwise the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1) {
                    this.setAsRingtoneWithPermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound, after write-settings access, which needs
     * WRITE_EXTERNAL_STORAGE. If that permission is missing, a rationale dialog comes first when
     * the system asks for one; otherwise the system request is made at once, and the answer
     * arrives in onRequestPermissionsResult under the same code. If it is already granted,
     * setAsRingtone runs directly. The code and row are stored first so they outlive the
     * asynchronous dialogs.
     */
    private void setAsRingtoneWithPermission(final int requestCode, final int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // BUTTON_POSITIVE goes on to the system request. BUTTON_NEGATIVE and any
                        // other choice abandon the request, as does cancelling the dialog.
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Podcast18276.this.permissionRequestCode = -1;
                            Podcast18276.this.permissionItemIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast18276.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast18276.this.permissionRequestCode);
                            break;
                        default:
                            Podcast18276.this.permissionRequestCode = -1;
                            Podcast18276.this.permissionItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast18276.this.permissionRequestCode = -1;
                        Podcast18276.this.permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types. Any other code
            // sets nothing but still clears the pending request.
            switch (requestCode) {
            case 1:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            this.permissionRequestCode = -1;
            this.permissionItemIndex = -1;
        }

    }

    /**
     * First step when write-settings access is missing. A dialog explains the need; its positive
     * button opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50,
     * and onActivityResult handles the return. Negative, other buttons and cancel drop the pending
     * request.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Podcast18276.this.permissionRequestCode = -1;
                    Podcast18276.this.permissionItemIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                    Podcast18276.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Podcast18276.this.permissionRequestCode = -1;
                    Podcast18276.this.permissionItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast18276.this.permissionRequestCode = -1;
                Podcast18276.this.permissionItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); earlier versions always allow
     * it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast18276_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getThemeColor(this);
        }

        boolean trackInfoPending;
        // Restores dialog, status and refresh state. A saved pending item counts as track info
        // still to show, and that choice affects the maximum age passed to the playlist load
        // below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start; a recreated activity sets -1, so a
            // rotation does not restart a track.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved file. The maximum age passed is 86400000 ms (one day), or 0 while track
        // info is showing or pending. A fixed playlist is built here from the resource arrays and
        // shown at once.
        if (!Podcast18276_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18276_track_types, R.array.Podcast18276_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The fixed playlist gets the same name, source, repeat mode and item class as the
                // base playlist in expandPlaylist, and its shuffle mode comes from getShuffleMode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast18276/podcast_playlist_17";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Podcast18276_track_files,
                        R.array.Podcast18276_track_titles, R.array.Podcast18276_track_descriptions,
                        R.array.Podcast18276_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "com.mivorio.dev430593.app476307.Podcast18276_Episode";
                this.playlist = tracks.build();
                this.refreshList();
            }
        } else {
            // While the manager is busy, a fresh start only recomputes expandability and keeps the
            // refresh action. The finished work reaches PlaylistManagerReceiver later as a
            // broadcast.
            if (bundle == null) {
                this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18276_track_types, R.array.Podcast18276_track_files);
            }

            // A running expansion shows the refresh spinner, deferred through progressPending
            // until the menu exists.
            if (Podcast18276_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // The volume keys change media volume while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display can be null, which leaves screenRotation at -1.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }

    }

    /**
     * Coming back after being stopped, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED starts a new expansion, and SAVED reloads the file with a
     * one-day maximum age; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast18276_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the scroll position and player state each time the activity leaves the foreground. It
     * also clears configRetained, which onRetainCustomNonConfigurationInstance sets during a
     * configuration change.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveState();
        this.configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys match the ones onCreate reads back, and the pending item is written only when one
     * exists. The description scroll offset is sampled only while dialog 2 is showing; otherwise
     * the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshPending);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load Podcast18276_playlist.json with the given maximum age. The outcome
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.action.LOAD", (Uri) null, this, Podcast18276_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18276_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Writes to this activity's own preferences (MODE_PRIVATE). commit is synchronous. The
     * position is -1 when no row is fully visible (an empty list, or a row taller than the
     * screen), and is stored as 0.
     */
    private void saveState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // listIndex is always written, but player state and current row only when a
                    // playlist exists.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }

        }
    }

    /**
     * Scrolls to the listIndex stored by saveState, or to the top when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps the new playlist into the existing one, then
     * restores the scroll position and handles a pending autoplay. Autoplay starts only when the
     * service is stopped, or paused on another playlist. The requested row is cleared either way,
     * so it is acted on at most once. Nothing happens before the recycler view exists.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService,
                    R.layout.podcast_list_row_podcast18276));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                // A cache service bound before the playlist arrived is attached here as well, so
                // the new rows show cache state.
                if (this.audioCacheService != null) {
                    adapter.setCacheSource(this.audioCacheService);
                }
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }

                boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                    this.playTrack(0);
                }
            }

            this.autoPlayFirst = false;
        }
    }

    /**
     * Dialog 2 shows track info, and its view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is the indeterminate fetch progress. Cancelling dialog 3
     * cancels the running task and removes the dialog, so the next showDialog(3) builds it again.
     * Closing dialog 2 by OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    Podcast18276.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Podcast18276.this.showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (Podcast18276.this.metadataTask != null) {
                        Podcast18276.this.metadataTask.cancel(true);
                        Podcast18276.this.metadataTask = null;
                        Podcast18276.this.pendingItem = null;
                        Podcast18276.this.removeDialog(3);
                    }

                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each info section (heading, divider line, text) is shown only when its text is
        // non-empty. The three views switch together between VISIBLE and GONE.
        if (id == 2) {
            // Dialog 2 is filled from the trackInfo fields each time it is shown; an empty or null
            // title shows track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out; ScrollView clamps scrollTo to the content size, so
                            // scrolling earlier could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast18276.this.trackInfoScrollY);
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
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                Podcast18276.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        Podcast18276.this.showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The asset path is prefixed with the playlist folder, or Podcast18276
                        // when there is no playlist. Example: folder Podcast18276 and uri ep1.mp3
                        // open Podcast18276/ep1.mp3; an empty or null folder opens the uri as
                        // given.
                        String folder = this.playlist != null ? this.playlist.folder : "Podcast18276";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast18276.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                this.metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // the same deferred way.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast18276.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * All three info tasks report here. The fetch state is cleared at once; the rest runs on the
     * main thread, in this order: remove dialog 3, store the info, reset the description scroll,
     * and show dialog 2. Dialog 2's onPrepareDialog reads the fields set in that step.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast18276.this.removeDialog(3);
                    Podcast18276.this.setTrackInfo(item, info);
                    Podcast18276.this.trackInfoScrollY = 0;
                    Podcast18276.this.showingTrackInfo = true;
                    Podcast18276.this.showDialog(2);
                    Podcast18276.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gets the song title after two line separators, and the
     * shoutcast text lists online status, listeners, peak, maximum and bitrate on separate lines.
     * Null info or StreamInfo.empty() leaves the item title alone and an empty shoutcast text.
     * Artist, album and year are always emptied, which hides their sections, and the description
     * comes from the item. Example: Morning Show with song Tune A gives Morning Show, a blank
     * line, then Tune A.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Makes position the current row, then sends the service a play intent for it. The intent
     * seeks to the cache service's saved progress when that progress is 0 or more. The item comes
     * from the adapter, so without an adapter item or a bound service only the playlist index
     * moves. When no binding exists yet, the play intent is also used to bind, and
     * onServiceConnected takes over.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
            if (this.audioCacheService != null) {
                int progress = this.audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                }
            }

            this.startService(intent);
            // Dropping the cached view makes the next setStatusText look up the title view again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                // Binds with the same intent when no binding exists yet.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and resumes its current row, or row 0 without
            // a playlist; it needs a bound service and otherwise does nothing.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18276");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the activity's playlist index moves and the rows are redrawn,
                // with nothing played.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle on the activity's playlist and toasts the
                // new mode; without a playlist only the toast appears.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (this.playlist != null) {
                        this.playlist.shuffleMode = shuffleMode;
                    }
                    Toast.makeText(this, this.getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                    return;
                }

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, this.getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step; a missing playlist counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * True when the bound service holds the same playlist as this activity, whatever the playback
     * state. prev, next and AudioServiceReceiver use it to choose between the service and the
     * local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The title view is looked up lazily and cached; the text is still stored in statusText when
     * the view is missing, so onSaveInstanceState can save it.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Looks up the time view lazily and caches it; the blink runnable toggles the same cached
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
     * the com.mivorio.dev430593.app476307.SoundBoardActivity preferences with a synchronous
     * commit. A non-empty message is shown through the one reused Toast, so quick repeated taps
     * replace the text and do not queue up toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Takes the mode from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Last step of setting a sound. It checks, in order, for mounted external storage, a playlist,
     * a valid row, a non-live item, and telephony when the type is ringtone. The first failed
     * check shows its toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Without a TelephonyManager, a phone is assumed. PHONE_TYPE_NONE means no telephony, so
     * setting a ringtone is refused.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null) {
            hasPhone = true;
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * Maps the ringtone, notification and alarm types to their display strings; 3 and any unlisted
     * value throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Only the fully mounted state passes; a read-only mount reports a different state and fails
     * the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Starts an expansion in the manager. A base playlist built here is handed over through
     * setCurrentPlaylist. The intent carries the resource ids of the file, title, description and
     * type arrays, the file name, and the save-after-expanding flag, and it uses the application
     * context. The result returns as PLAYLIST_EXPANDED, or as an ERROR with status
     * ERROR_EXPANDING; either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Podcast18276_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast18276/podcast_playlist_17";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast18276_Episode";
        Podcast18276_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18276_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18276_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18276_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18276_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18276_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * progressPending, so that onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            this.refreshItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }

        this.progressPending = pending;
    }

    /**
     * Collapses the refresh action view if there is one, and in every case cancels a deferred
     * start.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }

        this.progressPending = false;
    }

    /**
     * Starts a new CacheSyncTask on each call, and only the newest is kept in cacheSyncTask for
     * onStop to cancel. Both service connections and the cache LOADED broadcast call it.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * False for a missing service or an empty or null name; otherwise checks whether the path the
     * cache service gives for that name exists on disk.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Prepares a loaded or expanded playlist before it reaches the service. A service with no
     * playlist gets the new one directly, without copying state. If the service's playlist differs
     * from the activity's current one and is not the same playlist as the new one, nothing is
     * pushed. Otherwise the current row is carried over, and the service's playback state is
     * copied in before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when the new playlist holds the same
                    // item there. Otherwise the now-playing item is searched for, first as an item
                    // and then by uri. Example: the service plays b.mp3 at row 3 and the new
                    // playlist adds an episode at the top. Row 3 now holds another item, indexOf
                    // finds b.mp3 at row 4, and row 4 becomes current. An item that is gone leaves
                    // the index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem nowPlaying = this.audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        // Binds without starting; play intents start the service later.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound.
        // Being started, it keeps running after onStop unbinds. If it is already bound, the cache
        // files are simply reselected.
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast18276_cache.dat");
        }

        IntentFilter filter;
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every start pairs with one stop. Registration goes through
        // LocalBroadcastManager, so only broadcasts sent inside the app arrive.
        if (this.cacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Listens for the audio service's state, now-playing text, position, track and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Listens for the manager's loaded, not-loaded, saved, expanded and error results;
        // PlaylistManagerReceiver decides what each result does.
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

    }

    /**
     * Tears down in order. The playlist is saved if it is expandable and the manager is not
     * already saving or expanding. Then the cache sync is cancelled, the audio service is unbound,
     * and the adapter drops the cache source. Next a cache save is requested while
     * audioCacheService is still set, and then the cache service is unbound and the receivers
     * removed. Cached views are dropped, so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast18276_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // requestCacheSave runs before audioCacheService is set to null below, so it gets the live
        // reference when one exists.
        AudioCacheService.requestCacheSave(this, this.audioCacheService);
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.audioCacheService = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Hands the activity's playlist to the manager through setCurrentPlaylist and asks it to write
     * Podcast18276_playlist.json. The PLAYLIST_SAVED answer triggers nothing in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.action.SAVE", (Uri) null, this, Podcast18276_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18276_playlist.json");
        Podcast18276_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Item id -1 is not a row, so it goes to the superclass; otherwise the item id is the row and
     * the group id picks the action. Group 6 begins an info fetch: it stores the row's item in
     * pendingItem and shows dialog 3, whose onPrepareDialog starts the task. It reports handled
     * even when no item is found.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }

            return true;
        }

        Intent intent;
        switch (groupId) {
        // Groups 1 to 3 set the row as ringtone, notification or alarm sound, each only when its
        // allowed flag is true. Write-settings access is handled first, then the storage
        // permission.
        case 1:
            if (this.ringtoneAllowed) {
                if (this.canWriteSettings()) {
                    this.setAsRingtoneWithPermission(1, itemId);
                } else {
                    this.requestWriteSettings(1, itemId);
                }
            }
            break;
        case 2:
            if (this.notificationAllowed) {
                if (this.canWriteSettings()) {
                    this.setAsRingtoneWithPermission(2, itemId);
                } else {
                    this.requestWriteSettings(2, itemId);
                }
            }
            break;
        case 3:
            if (this.alarmAllowed) {
                if (this.canWriteSettings()) {
                    this.setAsRingtoneWithPermission(3, itemId);
                } else {
                    this.requestWriteSettings(3, itemId);
                }
            }
            break;
        // Shares one row as plain text built by buildItemText; a missing playlist or row shows a
        // toast and starts nothing.
        case 4:
            if (this.shareEnabled) {
                Intent shareIntent = null;
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        String text = this.buildItemText(selected);
                        String shareText = text.length() == 0
                                ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : text;
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    this.startActivity(shareIntent);
                }
            }
            break;
        // Download and play applies only to remote, non-live items. The play PendingIntent goes
        // straight to a bound cache service, or inside a DOWNLOAD intent with AUTOPLAY true when
        // the service is not bound.
        case 11:
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, selected.title, requestCode);
                    if (playIntent != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(selected.uri, false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                            this.startService(intent);
                        }

                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast18276");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Plain download uses the same remote, non-live check but no play intent; an unbound
        // service gets a DOWNLOAD intent with AUTOPLAY false.
        case 12:
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                    if (this.audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                        this.startService(intent);
                    } else {
                        this.audioCacheService.download(selected.uri, false);
                    }
                }
            }
            break;
        case 13:
            if (this.playlist != null && this.audioCacheService != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.audioCacheService.cancelDownload(selected.uri);
                }
            }
            break;
        // Stream and play both go through playTrack, which resumes from the saved cache progress.
        case 14:
        case 15:
            this.playTrack(itemId);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast18276");
            break;
        // Pause and stop act only while the row is still the service's current row of this
        // playlist; a row that stopped being current between menu and selection does nothing.
        case 16:
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
            }
            break;
        case 17:
            if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }
            break;
        // Rewind on the current row seeks the player to 0 and clears the saved cache progress; on
        // another row it clears only the saved progress. Rows are redrawn only when something was
        // reset.
        case 18:
            if (this.audioService != null && this.playlist != null) {
                boolean changed = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }

                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the row's cached file through the bound service, or through a DELETE intent when
        // the service is unbound. The DELETED broadcast then toasts if the uri belongs to this
        // playlist.
        case 19:
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    if (this.audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selected.uri);
                        this.startService(intent);
                    } else {
                        this.audioCacheService.deleteDownload(selected.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * True for a non-null string that differs from lastBadHtml; a null uri never counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Acts only while the service holds this playlist, so broadcasts about another playlist are
     * ignored. A state change redraws the rows, a position change moves the seek bar and time text
     * when the seek bar exists, and an error with a message replaces the status text. Now-playing
     * text and track changes update nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast18276.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast18276.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast18276.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    Podcast18276.this.seekBar.setProgress(position);
                    Podcast18276.this.setCurrentTimeText(formatTime(position));
                }
                return;
            }

            if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if (!"com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null) {
                    Podcast18276.this.setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Loaded and expanded results replace the activity's playlist with the manager's current one.
     * The new playlist is forced to repeat OFF and keeps the current shuffle mode, then goes
     * through syncServicePlaylist and refreshList. A failed load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            // Whether to push the result to the service is decided before the playlist is
            // replaced. The service is updated when it has no playlist or holds the same playlist
            // as the old one; with no service, it is not updated.
            if ("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Podcast18276.this.audioService == null || Podcast18276.this.audioService.getPlaylist() != null
                        && !Podcast18276.this.audioService.getPlaylist().isSamePlaylist(Podcast18276.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast18276.this.getShuffleMode();
                Playlist loaded = Podcast18276_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Podcast18276.this.playlist = loaded;
                    Podcast18276.this.playlist.repeatMode = repeatMode;
                    Podcast18276.this.playlist.shuffleMode = shuffleMode;
                    Podcast18276.this.syncServicePlaylist(Podcast18276.this.playlist);
                    Podcast18276.this.refreshList();
                    // A loaded playlist is saved straight back through the manager. An expanded
                    // one is not, because expandPlaylist already asks the manager to save after
                    // expanding.
                    Podcast18276.this.savePlaylist();
                    if (updateService) {
                        Podcast18276.this.audioService.setPlaylist(Podcast18276.this.playlist);
                        Podcast18276.this.audioService.playerType = 2;
                    }

                    Podcast18276.this.supportInvalidateOptionsMenu();
                }
                return;
            }

            if ("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast18276.this.expandPlaylist();
                return;
            }

            if ("com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast18276.this.audioService == null || Podcast18276.this.audioService.getPlaylist() != null
                        && !Podcast18276.this.audioService.getPlaylist().isSamePlaylist(Podcast18276.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast18276.this.getShuffleMode();
                Playlist expanded = Podcast18276_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Podcast18276.this.playlist = expanded;
                    Podcast18276.this.playlist.repeatMode = repeatMode;
                    Podcast18276.this.playlist.shuffleMode = shuffleMode;
                    Podcast18276.this.syncServicePlaylist(Podcast18276.this.playlist);
                    Podcast18276.this.refreshList();
                    if (updateService) {
                        Podcast18276.this.audioService.setPlaylist(Podcast18276.this.playlist);
                        Podcast18276.this.audioService.playerType = 2;
                    }

                    Podcast18276.this.supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager had no playlist to hand over.
                Podcast18276.this.stopRefreshProgress();
                return;
            }

            // Only an ERROR whose status names ERROR_EXPANDING stops the spinner, and
            // PLAYLIST_SAVED needs nothing. The status string must be a PlaylistStatus constant
            // name, since valueOf throws IllegalArgumentException for any other.
            if (!"com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app476307.Podcast18276.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Podcast18276.this.stopRefreshProgress();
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change redraws the rows so each row shows the cache service's new state.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast18276.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The deletion toast appears only for a uri that is in this playlist, so deletions
                // made for other screens stay silent here.
                if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast18276.this.playlist != null
                            && Podcast18276.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast18276.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // A LOADED broadcast for either of the two files selected in cacheConnection
                // starts a new sync and redraws the rows; other file names are ignored.
                if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                    if (fileName != null
                            && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast18276_cache.dat"))) {
                        Podcast18276.this.startCacheSync();
                        RecyclerView.Adapter adapter = Podcast18276.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }

                // Only ERROR with a non-empty message is toasted; CANCELLED and unknown actions
                // end here silently.
                if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast18276.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && Podcast18276.this.playlist != null) {
                Podcast18276.this.playlist.indexOfUri(uri);
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and reads the activity's fields directly, taking one snapshot
         * of audioCacheService so that onStop clearing the field does not affect this run. Both
         * loops test isCancelled before each row, so onStop's cancel ends the run between rows.
         * The returned flag tells onPostExecute whether any cache entry changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            AudioCacheService cacheService = Podcast18276.this.audioCacheService;
            if (Podcast18276.this.playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (Podcast18276.this.audioService != null) {
                    boolean isThisPlaylist = Podcast18276.this.playlist.isSamePlaylist(Podcast18276.this.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as
                    // the current item. isCurrent is also gated by isThisPlaylist below.
                    AudioItem current = isThisPlaylist ? Podcast18276.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Podcast18276.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = Podcast18276.this.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            // For a cached entry, a kept file loses its keep flag when it is
                            // missing or when storage is unavailable. A downloaded entry without
                            // keep gains keep when its file is present, and otherwise falls back
                            // to NONE.
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (!(storageAvailable && Podcast18276.this.isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && Podcast18276.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeep(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                // Queued entries are started again when downloads are allowed, but
                                // only for remote, non-live items. A PLAYING or STREAMING status
                                // left on a row that is not the service's current row of this
                                // playlist is reset to STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // player state. This runs whether or not the row already has a cache
                            // entry.
                            if (isThisPlaylist && isCurrent) {
                                if (Podcast18276.this.audioService.isPlaying()) {
                                    if (Podcast18276.this.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (Podcast18276.this.audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the keep and downloaded checks run. A kept
                    // file that is present, or an entry that is neither kept nor downloaded, is
                    // skipped; any other cached row is adjusted and counts as a change.
                    int count = Podcast18276.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = Podcast18276.this.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    if (storageAvailable && Podcast18276.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && Podcast18276.this.isCachedFilePresent(cacheService, cacheItem.fileName)) {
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
            } else if (Podcast18276.this.playlist != null) {
                AudioCacheService service = Podcast18276.this.audioCacheService;
            }

            return changed;
        }

        /**
         * Redraws the rows on the main thread only when the run changed something, was not
         * cancelled, and the recycler view still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && Podcast18276.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast18276.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
