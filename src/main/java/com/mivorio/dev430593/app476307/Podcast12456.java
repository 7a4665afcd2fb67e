/*
 * Shows a podcast episode list and drives playback through a bound audio service and a bound
 * download-cache service. onStart binds both services and registers local broadcast receivers for
 * the player, the cache, ringtone setting and the playlist manager; onStop saves the playlist,
 * cancels the sync task, unbinds the services and unregisters the receivers. The playlist is
 * either built directly from resource arrays or requested from the playlist manager, which loads a
 * saved JSON file or expands the arrays and then broadcasts the result. Each time a service
 * connects or a cache file finishes loading, a background task reconciles every item's cache
 * status with the files on disk and the player's state, then redraws the list. Row context menus,
 * transport buttons and options-menu items turn into service intents, downloads, shares, ringtone
 * requests or a track-info dialog that is filled asynchronously.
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
 * The activity is its own row-click listener, its own row context-menu builder and its own
 * transport-button click listener; refreshList passes `this` to the adapter in all three roles.
 */
public class Podcast12456 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The list shown and controlled here. It is null until it is built in onCreate or delivered by
     * a playlist-manager broadcast. When the service already holds the same playlist, this field
     * is switched to the service's instance so both sides share one current index and one state.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences in onStart. Every call site in this class gives the service
     * player type 2 directly, both through the playerType field and through the PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; while it is true,
     * onStop has a binding to release.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind request goes out, so that onStart and playTrack do not issue a second
     * bind while the first one is still connecting. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Mirrors serviceBound for the cache service; onServiceDisconnected and onStop clear it.
     */
    private boolean cacheBound;
    /**
     * Set when onStart starts and binds the cache service; onStop clears it, so the next onStart
     * starts and binds again.
     */
    private boolean cacheStarted;
    /**
     * Holds the most recently launched reconciliation run. A new run is assigned on every service
     * connection and every matching LOADED broadcast, and onStop cancels whichever run is held.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Visibility phase of the current-time label; timeBlinker shows the label when this is true
     * and hides it otherwise, then flips the value.
     */
    private boolean blinkOn = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private Toast toast = null;
    private int pendingSeekPosition = -536870913;
    private int pendingSeekPositionAlt = -536870913;

    /**
     * These three flags gate context-menu groups 1, 2 and 3 (ringtone, notification sound, alarm).
     * While a flag is false, selecting its group does nothing.
     */
    private boolean allowRingtoneRequest = false;
    private boolean allowNotificationRequest = false;
    private boolean allowAlarmRequest = false;
    /**
     * Holds the menu group (1 ringtone, 2 notification, 3 alarm) that waits for a permission, and
     * doubles as the request code. -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the list position of the track waiting for permission, despite the field's name. It
     * survives the rationale dialog, the system permission prompt and the write-settings screen,
     * and -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * shareEnabled gates the row share entry (group 4) and its handler. shareIconEnabled decides
     * whether the options-menu share item is kept as an always-visible icon or removed.
     */
    private boolean shareEnabled = false;
    private boolean shareIconEnabled = false;
    /**
     * True when the playlist comes from the playlist manager's expansion rather than from a direct
     * build. It selects load versus build in onCreate, the reload in onRestart and the save in
     * onStop, and it is kept in the instance state.
     */
    private boolean playlistExpandable;

    // Track Info stuff
    private View trackInfoView;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel. onPrepareDialog
     * fills the dialog only while this is set, and onCreate uses it to pick a zero maximum age for
     * the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, while each new set of info resets it to 0.
     */
    int trackInfoScrollY;

    // Track Info dialog fields
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line stream status text built by setStreamTrackInfo. It is empty for files
     * and for streams without info, and an empty value hides that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; non-null means a fetch
     * is outstanding. It is stored in the instance state under "GettingTrackInfo", and when
     * onCreate finds it there it loads the playlist with a zero maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Canceling dialog 3 or destroying the activity cancels it with
     * interruption.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * isNewBad7Html compares a live stream's uri against this value: a stream whose uri equals it
     * skips the network fetch and shows empty stream info. It is kept in the instance state under
     * "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * Static and false by default; it gates the download and download-and-play entries of the row
     * context menu.
     */
    private static boolean analyticsEnabled;
    /**
     * Created with the activity on the main thread. Task callbacks post dialog changes through it
     * so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The last text passed to setTrackTitle. It is saved so that a recreated activity shows the
     * same title text.
     */
    private String statusText;

    protected LinearLayoutManager linearLayoutManager;
    protected RecyclerView recyclerView;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. refreshList or
     * onServiceConnected consumes it once the playlist and the service are both present, and then
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback from track 0 when no explicit index is pending. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private int displayRotation = -1;

    /**
     * Whether the options menu keeps its refresh item; it is restored from state and otherwise
     * follows playlistExpandable.
     */
    private boolean refreshAvailable;
    /**
     * Remembers that refresh progress should be shown once the refresh menu item exists, because
     * showRefreshProgress may run before onCreateOptionsMenu.
     */
    private boolean refreshInProgress;
    /**
     * The refresh item while the menu keeps it, otherwise null. showRefreshProgress and
     * hideRefreshProgress only touch the view when it is non-null.
     */
    private MenuItem refreshMenuItem;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * One static ParentChecker shared by every instance and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource trackInfoTask;

    /**
     * Updated only by toolbar swatches whose color is not -1.
     */
    private int themeColor;

    /**
     * Filled once in onCreate from AppUtils.getThemeColor. The share fallbacks pass it to
     * AppUtils.getAppName.
     */
    int listIconIndex = -1;

    /**
     * Decides who owns the playlist when the audio service connects, starts a cache reconciliation
     * and plays any deferred auto-play track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service instance is taken through the binder's serviceReference and can come
            // back null, which is why the playlist logic below checks audioService before use.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                // Check to see if the service is using the same playlist
                Playlist curPlaylist = audioService.getPlaylist();

                // Three cases. If the service is empty, it adopts this playlist. If it holds the
                // same playlist, the activity takes the service's instance so that index and state
                // match what is playing, and the adapter is pointed at it. If it holds a different
                // playlist, neither side changes and the service keeps playing its own.
                if ((curPlaylist == null) || (curPlaylist.size() == 0)) {
                    // The service doesn't have a playlist, and we do so let it use ours
                    audioService.setPlaylist(playlist);

                    // Set the player type too
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(curPlaylist)) {
                    // We're using the same playlist as the service so get the playlist from it
                    playlist = curPlaylist;

                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(curPlaylist);
                    }
                }

                // Launched after the ownership decision so the reconciliation compares against the
                // playlist that is actually in use.
                cacheSyncTask = new PlaylistCacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Auto-play is deferred until this point when refreshList ran before the service
                // connected. Clearing both values stops a later reconnection from starting
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Forces onPrepareOptionsMenu to run again, so the go-to-current-track item reflects
            // the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Wires the cache service into the list adapter, then starts a reconciliation.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is made current and the per-activity file is preloaded.
            // AudioCacheServiceReceiver resyncs when a LOADED broadcast arrives for either of
            // these two names.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12456_cache.dat");

            // The service is marked active again only when it is playing this activity's playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // With a cache source, the adapter can draw the download and playback status of each
            // row.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            cacheSyncTask = new PlaylistCacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both the flag and the CacheSource reference are dropped, and rows lose their cache
            // source until the next connection.
            cacheBound = false;
            trackInfoTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each run toggles the current-time label between visible and invisible, which makes it blink.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The seek bar receives the service's raw position, and a position of -1 is shown as
            // "0:00". The runnable reposts itself one second later only while the service reports
            // playing, so it stops by itself after a pause or stop.
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                if (position != -1) {
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Reacts to player broadcasts only while the bound service holds this activity's playlist;
     * broadcasts about any other playlist are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // On a state change every row is redrawn so that the playing, paused or stopped
            // indicators follow the player.
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position drives both the seek bar and the time label; a
                    // missing extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                // A player error replaces the track title, and setTrackTitle also stores it in
                // statusText so it survives recreation.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Unlike the player receiver, this receiver does not check which playlist is active; each
     * cache broadcast refreshes rows or informs the user.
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
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    // The deleted-file toast appears only when the deleted uri belongs to this
                    // playlist, that is, when indexOfUri returns something other than -1.
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast12456.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the two cache files this activity uses trigger a resync and redraw; LOADED
                // broadcasts for other files are ignored.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast12456_cache.dat"))) {
                    cacheSyncTask = new PlaylistCacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                // The cache service's error text is shown as a long toast when it is non-empty.
                if ((error != null) && (error.length() > 0)) {
                    Toast.makeText(Podcast12456.this, error, Toast.LENGTH_LONG).show();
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
     * Receives the playlist manager's results for the load, expand and save requests made by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no playlist or was on the activity's previous playlist.
                boolean playlistWasPrevious = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF. getShuffleMode runs before the replacement, so it still
                // reads the old playlist's shuffle mode, or the service's, and carries it over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist curPlaylist = Podcast12456_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs first so the new playlist already has the service's current
                    // index and state when the adapter draws it. The loaded result is then written
                    // back through savePlaylist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // syncServicePlaylist returns without handing the playlist over when the
                    // service holds a different playlist. This branch still hands it over when the
                    // service had none or held the activity's previous playlist.
                    if (playlistWasPrevious) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved file could be loaded, the playlist is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the load branch but without a save here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean playlistWasPrevious = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist curPlaylist = Podcast12456_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistWasPrevious) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh progress ends when expansion finishes, whether or not a playlist was
                // available.
                hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that
                    // matches no constant. Of all error statuses, only ERROR_EXPANDING ends the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // Hands the given playlist to the audio service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // When the service has no playlist, its state is not copied and the new playlist is
            // simply handed over.
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();

                // Callers pass the playlist field itself, so this compares the service's playlist
                // with the new one. When they are equal, the index is left alone and only the
                // state is copied.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        // A different playlist makes the method return without touching the
                        // service, which keeps playing its own list.
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The service's index is kept when the new playlist holds the same item there;
                    // otherwise the item is searched by identity and then by uri. For example, if
                    // the service is at index 3 and a refresh prepends a new episode, getItem(3)
                    // no longer matches, indexOf finds the item at 4, and the new playlist's
                    // current index becomes 4.
                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // -1, or any other index out of range, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copy audio service's state to new playlist
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Wraps a play intent in a service PendingIntent with flags 0. Android matches PendingIntents
     * without comparing extras, so callers pass a fresh request code for each one to keep intents
     * with different extras apart.
     */
    static PendingIntent createPlaybackPendingIntent(Context context, Playlist playlist,
                                                     int position, String trackTitle, int requestCode) {
        int flags = 0;
        Intent intent = createPlayIntent(context, playlist, position, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Builds the PLAY intent with track index, player type 2, playlist id, the manager's action
     * prefix and an optional title. It also nests a PendingIntent that runs the manager's load of
     * "Podcast12456_playlist.json".
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        // Without a playlist the intent carries no PLAYLIST_ID extra; the other extras are still
        // added.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast12456_PlaylistManager.getActionPrefix());

        if ((trackTitle != null) && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", trackTitle);
        }

        Intent loadIntent = Podcast12456_PlaylistManager.createLoadIntent(context, "Podcast12456_playlist.json");
        int flags = 0;
        // The nested load intent also takes its own request code from RequestCodes.next().
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, flags);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * True only while the bound service holds a playlist that isSamePlaylist this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks that the file exists at the path the cache service gives for the name. It returns
     * false without touching the disk when the service is null or the name is null or empty.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the playlist to the given track and asks the service to play it, resuming from the
     * cache's stored progress. It binds the service if no binding exists yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves before the early return, so the list's current track changes even
            // when no service is bound or the adapter has no item at that position.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if ((item == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
        // Only non-negative stored progress is forwarded as SEEK_TO; without it the service starts
        // the track on its own terms.
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(item.uri);
            if (progress >= 0) {
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
            }
        }
        startService(intent);

        // Dropping the cached view makes the next setTrackTitle look up R.id.track_title again.
        trackTitleView = null;

        // The same PLAY intent is used for binding. Setting serviceBinding first stops onStart
        // from issuing a second bind.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Creates the adapter on first use or repoints the existing one at the current playlist,
     * restores the saved scroll position, then handles any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast12456);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreListScrollPosition();

        // Auto-play never interrupts playback. It starts only when the service is stopped, or when
        // it is paused on another playlist; if it is playing or paused on this one, the request is
        // dropped. When the playlist or the service is still null, both values stay for
        // onServiceConnected to use.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingDifferentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && playingDifferentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingDifferentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && playingDifferentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Falls back from the playlist's mode to the service's mode, and to SEQUENTIAL when neither
     * exists.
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

    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The first completely visible row saved by saveListScrollPosition, or 0 when nothing
            // was saved.
            int listIndex = preferences.getInt("listIndex", 0);

            if (linearLayoutManager != null) {
                linearLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row (0 when none is), together with the playlist's state
     * name and current index, in the activity's private preferences. commit writes synchronously,
     * so the values are on disk before onPause returns.
     */
    private void saveListScrollPosition() {
        if (linearLayoutManager != null) {
            int listIndex = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Applies the mode to the service and to the playlist, persists it as "REPEAT_MODE" in a named
     * preferences file, and optionally shows a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if (message != null && message.length() > 0) {
                // One toast is reused, so repeated taps on the repeat indicator replace the text
                // instead of queueing several toasts.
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
     * Before API 23 this permission is granted at install time, so the method returns true; from
     * API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettings = Settings.System.canWrite(this);
        }
        return hasWriteSettings;
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Records the text for the instance state and fills the title view, looking the view up only
     * when no view is cached.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the time label up lazily and writes to it only when the layout contains it.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // Swatches with color -1 leave the previous theme color in place.
        if (color != -1) {
            themeColor = color;
        }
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
        // Decides through the shared ParentChecker, using the key "material".
        return Podcast12456.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12456_activity_title);
    }

    /**
     * Lowercases the activity type and appends a suffix, so "Podcast" becomes "podcast_event".
     */
    private static String buildAnalyticsEventName() {
        String activityType = "Podcast";
        return (activityType.toLowerCase() + "_event");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart goes through this app-local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast12456_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list uses a vertical LinearLayoutManager, which is kept in a field so the scroll
        // position can be saved and restored.
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        if (listIconIndex == -1) {
            listIconIndex = AppUtils.getThemeColor(this);
        }

        // Becomes true when a track-info fetch was in flight at save time; together with
        // showingTrackInfo it forces a zero maximum age for the playlist load below.
        boolean haveSavedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                haveSavedTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            // The refresh flags are restored so onCreateOptionsMenu can show the progress again
            // once the refresh item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Work out which track to play, if any
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading or expanding, no second request is made.
        // Expandability is computed only on first creation because it is otherwise restored from
        // state, and the progress is shown only while expanding.
        if (Podcast12456_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12456_track_types, R.array.Podcast12456_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Podcast12456_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12456_track_types, R.array.Podcast12456_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. The load passes 0 instead while
                // track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !haveSavedTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built here from the file, title,
                // description and type arrays with a fixed name and episode class, then shown at
                // once; no playlist-manager round trip happens.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast12456/podcast_playlist_48";
                Playlist.PlaylistExpander playlistExpander = builder
                        .addTracks(this, R.array.Podcast12456_track_files,
                                R.array.Podcast12456_track_titles,
                                R.array.Podcast12456_track_descriptions,
                                R.array.Podcast12456_track_types);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12456_Episode";
                playlist = playlistExpander.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            // The display rotation at creation is stored in displayRotation.
            displayRotation = disp.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum acceptable age. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.action.LOAD", null,
                this, Podcast12456_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12456_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with this activity's name, source, shuffle and repeat
     * settings, then sends it the four resource-array ids to expand, with save-after-expanding
     * set. The progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void  expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast12456_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Podcast12456/podcast_playlist_48";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12456_Episode";
        Podcast12456_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12456_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12456_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12456_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12456_track_types);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12456_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The manager saves the playlist it holds as current, so the field is published there before
     * the SAVE intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.action.SAVE", null,
                this, Podcast12456_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12456_playlist.json");
        Podcast12456_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows the progress now, or remembers to show it once the refresh menu item exists
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action view when the item exists and drops any pending request to show
     * it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshInProgress = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the external storage state with Environment.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds the share text: the title with an optional parenthesised "artist, album, date" part,
     * then a space and the item's uri. When there is no title, only the uri is used. For example,
     * title "Ep 5" with album "Show" and no artist or date gives "Ep 5 (Show) " followed by the
     * uri. A null item yields the listening_to string around an empty value.
     */
    private String buildNowPlayingText(AudioItem item) {
        String uri = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveDate = (date != null) && (date.length() > 0);

                if (haveArtist || haveAlbum || haveDate) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveDate) {
                            // The raw date string is parsed by DateParser and shown as an
                            // abbreviated date without the time.
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveDate) {
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                uri = title;
                if (uri.length() > 0) {
                    uri += " ";
                }
                uri += item.uri;
            } else {
                String data = item.uri;
                if ((data != null) && (data.length() > 0)) {
                    uri = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, uri);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid item, not a live stream, and phone
     * service when the ringtone type is requested. Any failure shows a toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * `which` is the menu group (1 ringtone, 2 notification, 3 alarm) and `position` the row. Both
     * are stored first. With storage permission the ringtone is set at once; otherwise a rationale
     * is shown, or the permission is requested directly, with `which` as the request code so
     * onRequestPermissionsResult can map it back to a type.
     */
    private void checkPermissionAndSetRingtone(final int which, int position) {
        pendingPermissionRequest = which;
        pendingPermissionType = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast12456.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // A negative answer and any other button both clear the
                                        // pending request, just as a cancel does.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Podcast12456.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // With the permission already granted, the stored position is used and the pending
            // pair is cleared afterwards.
            switch (which) {
                case 1:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Stores the request, explains why, then opens the system write-settings screen for this
     * package with request code 50. onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int which, int position) {
        pendingPermissionRequest = which;
        pendingPermissionType = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI lets the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * without a button reaches the cancel listener.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the menu groups. Only a first result of PERMISSION_GRANTED sets the
     * ringtone, and the pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                // After the settings screen, a granted permission resumes the storage-permission
                // step with the stored pair, which may prompt again; a refused one drops the
                // request.
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                        checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The group id encodes the action (4 share, 11 download and play, 12 download, 13 cancel, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete), and the item id carries the row
     * position for onContextItemSelected. Apart from share, nothing is added while the cache
     * service is unbound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean isCurrent;
        AudioService.PlaybackState state;
        if (audioCacheService != null) {
            // A remote item that is neither local nor already cached gets the streaming-style
            // menu; local or cached items get the play-style menu in the else branch.
            boolean canSaveFile = (item != null) && item.isRemote()
                            && !item.isLocal() && !audioCacheService.isAvailable(item.uri);
            if (canSaveFile) {
                if (analyticsEnabled) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    // Download entries are hidden while the item is queued, downloading,
                    // downloaded or playing, and download-and-play is also hidden while it is
                    // streaming.
                    boolean dlAndPlayVisible = (status != CacheItem.CacheStatus.QUEUED)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING);
                    if (dlAndPlayVisible) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only for an active download.
                boolean cancelVisible = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (cancelVisible) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                // Stream is hidden when the item is already streaming, downloading, downloaded or
                // playing.
                boolean streamVisible = (streamStatus != CacheItem.CacheStatus.STREAMING)
                        && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                        && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                        && (streamStatus != CacheItem.CacheStatus.PLAYING);
                if (streamVisible) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // A row counts as current only when the service holds this playlist and the row is
                // its current index.
                isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // A current row that is playing or paused gets stop, and gets rewind when its
                // position is past 0. Other rows get rewind when the cache holds progress above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {

                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    int playbackPosition = 0;
                    if (audioService != null) {
                        playbackPosition = audioService.getPosition();
                    }
                    if (playbackPosition > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);

                // These checks use the state copied into the playlist instead of asking the
                // service.
                state = playlist.state;
                // Play is offered unless this row is current and playing.
                if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (isCurrent) {
                    if ((state == AudioService.PlaybackState.Playing)
                            || (state == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    int playbackPosition = 0;
                    if (audioService != null) {
                        playbackPosition = audioService.getPosition();
                    }
                    if (playbackPosition > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache has the file for this uri.
                boolean cacheOnly = (item != null) && audioCacheService.isAvailable(item.uri);
                if (cacheOnly) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by onCreateItemContextMenu, and -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups 11, 14 and 15 set this flag, so a single analytics event is sent after the
        // switch.
        boolean trackPlayEvent = false;
        switch (groupId) {
            case 1:
                if (allowRingtoneRequest) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (allowNotificationRequest) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (allowAlarmRequest) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            // Falls back to the listening_to string with the app name when the
                            // built text is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, listIconIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Non-remote items and live streams are ignored. A playback PendingIntent with
                    // a fresh request code goes to the cache service as its autoplay intent,
                    // directly when bound, otherwise through a DOWNLOAD intent carrying AUTOPLAY
                    // and AUTOPLAY_INTENT.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlaybackPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            trackPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // A plain download of the same kind of item with AUTOPLAY false: a direct call
                    // when the cache is bound, otherwise a started DOWNLOAD intent.
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                // A download can be canceled only through a bound cache service.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which takes the stored cache progress
            // into account.
            case 14:
            case 15:
                playTrack(position);
                trackPlayEvent = true;
                break;
            case 16:
                // Pause and stop act only on the current row of the playlist the service holds,
                // and other rows are ignored. The service is marked active with player type 2
                // before the action intent is sent.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean rewound = false;
                    // For the current row, the player seeks to 0 and the stored progress is
                    // cleared; for any other row only the stored progress is cleared, which needs
                    // the cache service. The rows are redrawn only when something was rewound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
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
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Delete uses a direct call when the cache service is bound and a started
                        // DELETE intent otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (trackPlayEvent) {
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast12456");
        }
        return true;
    }

    /**
     * Handles the transport bar and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the playlist to the service and plays the playlist's current index, or index
        // 0 when there is no playlist, then records an analytics event.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                startService(intent);

                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast12456");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the list's current index moves and the rows are redrawn, with no
            // playback.
            if (isPlayingCurrentPlaylist()) {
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
            if (isPlayingCurrentPlaylist()) {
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
            // SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL. Only the playlist's
            // mode changes here, not the service's, and the toast appears even when there is no
            // playlist.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist.ShuffleMode nextShuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                nextShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
            } else {
                nextShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
            }
            if (playlist != null) {
                playlist.shuffleMode = nextShuffleMode;
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a playlist the
            // cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is published through the manager's
     * static current playlist, and the launch is handed to AdLoader.showInterstitial as an
     * ActivityLauncher.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast12456_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast12456_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            // The item is visible only when the service holds this playlist and the playlist has a
            // current index.
            boolean currentTrackPlaying =
                (playlist != null) && (audioService != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && (playlist.getCurrentIndex() != -1);
            gotoCurrentTrack.setVisible(currentTrackPlaying);
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The same condition as in onPrepareOptionsMenu is checked again, because the state
            // can change after the menu was prepared; when it fails, a toast appears instead of
            // the episode screen.
            case R.id.goto_current_track:
                Intent intent = null;
                boolean canGotoCurrentTrack = false;
                if (playlist != null) {
                    if (audioService != null) {
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        int curIndex = playlist.getCurrentIndex();
                        if (currentPlaylist && (curIndex != -1)) {
                            canGotoCurrentTrack = true;
                            intent = new Intent(this, Podcast12456_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", curIndex);
                            Podcast12456_PlaylistManager.setCurrentPlaylist(playlist);
                        }
                    }
                }

                if (canGotoCurrentTrack) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListScrollPosition();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast12456");
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.share:
                String message = "";
                // The service's now-playing text is preferred unless it equals the no_track
                // string, followed by the current item's uri. Otherwise the text is built from the
                // playlist's current item, and as a last resort from the app name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String titleOnly = audioService.getNowPlayingText();
                    if ((titleOnly != null) && (titleOnly.length() > 0)
                            && !titleOnly.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleOnly);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, listIconIndex));
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Without a playlist, the shuffle and repeat menu items are passed to the
                // superclass.
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is kept as an always-shown icon only when shareIconEnabled is set;
        // otherwise it is removed.
        if (shareIconEnabled) {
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

        // The refresh item is kept only when refresh is available, and a progress request recorded
        // before the menu existed is applied now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are written on every pause, so they survive the process
        // being killed in the background.
        saveListScrollPosition();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist, the list is expanded again when the manager's last
        // status is EXPANDED and reloaded with a one-day maximum age when it is SAVED; other
        // statuses trigger nothing.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast12456_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// TRACK INFORMATION - BEGIN /////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    
        // Dialog 2 shows the track info. Each section's heading, divider and text are visible only
        // when its string is non-empty, and an empty title falls back to track_has_no_title.
        // Dialog 3 starts the fetch that later fills dialog 2.
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle;
                        if ((text == null) || (text.length() == 0)) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The restore is posted so it runs after the dialog's layout pass,
                            // once the ScrollView knows its content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    // Live streams use StreamInfoTask on the uri unless isNewBad7Html says it
                    // matches lastBad7Html, in which case empty stream info is shown at once.
                    // Assets use AssetInfoTask on a file descriptor, and everything else uses
                    // RemoteInfoTask on the uri.
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (isNewBad7Html(pendingTrackItem.uri)) {
                            final AudioItem item = pendingTrackItem;
                            pendingTrackItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(pendingTrackItem, StreamInfo.empty());
                        }
                    } else {
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackTask = task;
                            try {
                                String path = item.uri;
                                // The asset path is the folder plus the uri: with folder
                                // "Podcast12456" and uri "ep1.mp3" it is "Podcast12456/ep1.mp3". A
                                // null or empty playlist folder leaves the uri alone.
                                String folder = playlist != null ? playlist.folder : "Podcast12456";
                                if ((folder != null) && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTrackTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String message = getString(R.string.error_getting_track_info_for, item.title);
                                            Toast.makeText(Podcast12456.this,
                                                    message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed through a posted
                    // runnable instead of showing an endless spinner.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null value that differs from lastBad7Html; a null value gives false.
     */
    private boolean isNewBad7Html(String html) {
        return (html != null) && !html.equals(lastBad7Html);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Canceling aborts the running fetch with interruption and removes dialog 3, so
                // the next showDialog(3) builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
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

    /**
     * With non-empty info, the song title follows the item title after two line separators, and
     * the status text lists online or offline, current and unique listeners, peak, maximum and
     * bitrate on separate lines. StreamInfo.empty() is matched by identity. Artist, album and year
     * stay blank for streams.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if ((info != null) && (info != StreamInfo.empty())) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + nl + nl + info.getSongTitle()
                    : item.title;
            shoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch, then on the handler's thread removes the progress dialog, fills
     * the fields, resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * The file variant: null info means only the item's title and description are shown, and
     * otherwise artist, album and year come from the tags. Like the stream variant, it runs on the
     * handler's thread.
     */
    protected void showTrackInfo(AudioItem item, TrackInfo info) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem f_item = item;
            final TrackInfo f_info = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Null means no tags could be read. Then only the item's own title and
                    // description are shown.
                    if (f_info == null) {
                        trackInfoTitle = f_item.title;
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = f_item.description;
                    } else {
                        String title = f_item.title;
                        // A missing year is shown blank.
                        String artist = f_info.artist;
                        String album = f_info.album;
                        String year = f_info.year;

                        trackInfoTitle = title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        if (year != null) {
                            trackInfoYear = year;
                        } else {
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = f_item.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// TRACK INFORMATION - END ///////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is not written and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with a START intent unless a binding exists or is already in
        // progress.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. If it is already bound, its cache files are selected and preloaded again.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12456_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start and stop pair registers it exactly once.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12456.PlaylistManager.broadcast.ERROR");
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

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Podcast12456_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter is detached from the cache source before the service reference is cleared,
        // and a cache save is requested before unbinding.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are looked up again the next time they are needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is canceled; the service reference is dropped before the
        // superclass finishes.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // Brings the cache status of every playlist item in line with the files and the player state
        @Override
        protected Boolean doInBackground(Void... params) {
            // The cache service is read once, so onStop clearing the field does not affect this run.
            final AudioCacheService audioCacheService = Podcast12456.this.audioCacheService;
            boolean modified = false;

            // Without a playlist or a cache service there is nothing to reconcile, and false keeps
            // onPostExecute from redrawing the list.
            if ((playlist == null) || (audioCacheService == null)) {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
                return modified;
            }

            // Storage availability and the download permission are read once per run.
            boolean keepDownloads = StorageUtils.isStorageAvailable();
            boolean autoDownload = StorageUtils.isDownloadAllowed();

            if (audioService != null) {
                // Get the audio service's current playing state
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another playlist, a placeholder empty item is used; the
                // play-state update below also requires samePlaylist.
                AudioItem bindItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                int itemCount = playlist.size();

                for (int i = 0; i < itemCount; i++) {
                    // Cancellation is checked per item, so a canceled run skips the remaining rows
                    // and returns what it has changed so far.
                    if (!isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(bindItem);

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A kept item loses its keep flag when storage is unavailable or
                                // its file is missing. A downloaded item that is not kept becomes
                                // kept when its file exists, and is reset to NONE otherwise.
                                if (cacheItem.keep) {
                                    boolean available = keepDownloads && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (!available) {
                                        audioCacheService.setKeep(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean available = keepDownloads && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (available) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading when downloads are allowed,
                                // except for non-remote items and live streams.
                                if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING))
                                        && (!samePlaylist || !current)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current row's status mirrors the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped service leaves the
                            // status as it is.
                            if (samePlaylist && current) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a bound player only the file checks run, and no play-state status is
                // changed.
                int itemCount = playlist.size();

                for (int i = 0; i < itemCount; i++) {
                    if (!isCancelled()) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean available = keepDownloads && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (!available) {
                                        audioCacheService.setKeep(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean available = keepDownloads && isCachedFileAvailable(audioCacheService, cacheItem.fileName);
                                    if (available) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // Nothing is redrawn for a canceled run.
            if (isCancelled()) {
                return;
            }

            // Rows are redrawn only when the run changed at least one status or keep flag.
            if (modified && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
