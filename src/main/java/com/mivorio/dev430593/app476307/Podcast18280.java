/*
 * Runs the podcast episode list screen: it shows a playlist in a RecyclerView, forwards playback
 * commands to a bound AudioService, and shows per-episode download and cache state from a bound
 * AudioCacheService. The playlist comes from one of two places. It is built straight from resource
 * arrays, or, when those arrays are expandable, it is loaded, expanded and saved by
 * Podcast18280_PlaylistManager, with results coming back as local broadcasts. onStart binds both
 * services and registers four LocalBroadcastManager receivers, and onStop undoes all of it, so
 * service references and receivers are only valid between those two calls. A CacheRefreshTask
 * reconciles each cache entry with the files on disk and with the playback state, then redraws the
 * list. Context menu groups, permission prompts and legacy numbered dialogs lead to ringtone
 * setting, sharing and a track info dialog.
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

public class Podcast18280 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the JSON file that the playlist manager loads and saves. It is passed to LOAD, SAVE
     * and EXPAND requests and to the reload intent packed into play intents.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Podcast18280_playlist.json";
    /**
     * Cache info file that the cache service preloads whenever it is bound or rebound. A LOADED
     * broadcast naming it, or naming "audio_cache.dat", starts a fresh CacheRefreshTask.
     */
    private static final String CACHE_INFO_FILENAME = "Podcast18280_cache.dat";

    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getThemeColor. It is later passed
     * to AppUtils.getAppName for the fallback share text.
     */
    int analyticsId = -1;
    private String statusText;

    private int toolbarSwatch;

    /**
     * Ringtone type (1, 2 or 3, the context menu group) and track index for a sound assignment
     * that is still waiting on a permission. -1 means nothing is pending, and every permission
     * exit path resets both to -1.
     */
    private int pendingRingtoneType = -1, pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;

    protected RecyclerView recycler;
    private SeekBar seekBar;
    private TextView trackTitleView, timeCurrentView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private Toast toast = null;
    private int flagsA = 0xDFFFFFFF, flagsB = 0xDFFFFFFF;

    /**
     * Private and static, and not assigned in this class, so it keeps the default false. It gates
     * the download entries built in onCreateItemContextMenu.
     */
    private static boolean downloadsEnabled;

    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog reads
     * them, and they survive recreation through the saved instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * replayed by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched behind progress dialog 3. It is parcelled into the saved
     * state so a recreated activity can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, if any. Cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask activeTask;
    /**
     * Restored from saved state and compared by isNewHtml. When a live stream's uri equals it, the
     * network lookup is skipped and empty stream info is shown instead.
     */
    volatile String lastHtml;

    private View infoDialogView;

    private Playlist playlist;
    private CacheSource cacheSource;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The Bound and BindRequested pair keeps onStart from binding twice while a bind is still in
     * flight. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false, audioServiceBindRequested = false;
    private boolean cacheBound, cacheBindRequested;
    /**
     * These three flags gate the ringtone, notification and alarm context actions. They start
     * false and are not set anywhere in this class.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    /**
     * These gate the share toolbar item and the share context entry (group 4). Both start false
     * and are not set in this class.
     */
    private boolean shareInMenu = false, shareInContext = false;

    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh menu item stays in the menu. It is true only for expandable playlists.
     */
    private boolean refreshVisible;
    private boolean playlistExpandable;
    /**
     * Starts a play of track 0 once a playlist and the service are both ready. It is reset to
     * false in onCreate and after it is used.
     */
    private boolean autoPlayFirst;

    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so the runnables it posts touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Moves the seek bar and the elapsed time label to the service position. It re-posts itself
     * every 1000 ms only while the service reports playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Without a bound service there is no position, so the runnable does nothing and does
            // not reschedule.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // -1 means the service has no position. The else branch resets the time label
                    // to "0:00" instead of formatting -1.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        // The label is looked up lazily and kept. onStop clears the other cached
                        // views so they are looked up again.
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        // Needed to clear progress on stop
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                isDebugEnabled();
            }
        }
    };
    /**
     * Each run flips the elapsed time label between visible and invisible. It toggles only while
     * that label has already been found.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded at the end of onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. Whichever comes first,
     * onServiceConnected or refreshList, consumes it and resets it to -1, so it plays at most
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * The most recent cache reconciliation task. A new one replaces it on each service connect or
     * cache LOADED broadcast, and onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Handles binding to the audio service. The binder holds the service through serviceReference,
     * which is read once here and stored in audioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            isDebugEnabled();

            // Both a playlist and a service are needed before anything can be reconciled. If the
            // playlist is still loading, the PlaylistManagerReceiver does this work later through
            // syncServicePlaylist.
            if (playlist != null && audioService != null) {
                // Re-establish connection to any existing playlist
                final Playlist existingPlaylist = audioService.getPlaylist();

                // If the service already holds the same playlist, the activity adopts the
                // service's instance, so its current index and state match what is playing. If the
                // service holds a different non-empty playlist, nothing is swapped and the other
                // playback continues.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        playlist = existingPlaylist;

                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // Playlist is empty
                    audioService.setPlaylist(playlist);
                    // Reached only when the service playlist is null or empty, so handing over
                    // this activity's playlist cannot interrupt other playback.
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }

                isCacheEnabled();

                // Cache statuses depend on which item the service is playing, so they are
                // reconciled again now that the service is known.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.execute();
                }

                // A track index from the launching intent wins over autoPlayFirst. Both flags are
                // cleared so refreshList will not start a second play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // goto_current_track visibility depends on the service, so onPrepareOptionsMenu has to
            // run again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Handles binding to the cache service. On connect it selects the cache files, gives the
     * service to the adapter for per-row status, and starts a reconciliation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // "audio_cache.dat" becomes the current cache file, and the info file is preloaded.
            // Its LOADED broadcast then starts another refresh.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_INFO_FILENAME);
            isCacheEnabled();

            // Activation is sent to the service only while it is playing this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null) {
                cacheRefreshTask.execute();
            }
        }

        // Called when the service process goes away unexpectedly. The adapter loses its cache
        // source so rows stop reading a dead service.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            isCacheEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Receives playback broadcasts from the audio service. Every action is ignored unless the
     * service is playing this screen's playlist, so another screen's playback does not redraw this
     * list.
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

                // A state change can change any row's icon, so the whole adapter is redrawn.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts come in addition to progressUpdater's own polling, and both
                // write the same bar and label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                } else {
                    isDebugEnabled();
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackStatusText(message);
                }
            }
        }
    }

    /**
     * Receives cache service broadcasts about download status, files loaded and errors, and turns
     * them into list redraws or toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    // A deletion toast appears only when the uri belongs to a track in this
                    // playlist. indexOfUri returning -1 means it belongs to another list.
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast18280.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");

                // Only the two cache files this screen selects start a reconciliation. Other files
                // loaded by the shared service are ignored.
                if (filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals(CACHE_INFO_FILENAME))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null) {
                        cacheRefreshTask.execute();
                    }

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast18280.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered for the results of SetRingtoneService. Both actions are received but nothing is
     * done with them.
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
     * Receives results from Podcast18280_PlaylistManager: a loaded, expanded or saved playlist, a
     * playlist that failed to load, or an error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because isSamePlaylist compares against
                // the old instance. A service with no playlist counts as free to take the new one.
                boolean serviceWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap and copied onto the loaded playlist, so the saved file
                // cannot change the modes. getRepeatMode always returns OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static slot, not through the
                // broadcast, so the same slot also carries playlists the other way in
                // savePlaylist.
                Playlist newPlaylist = Podcast18280_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track when the list changes
                    // under it. The refreshed adapter and saved file then hold the swapped
                    // instance.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Saves at once so the next LOAD within the max age finds this version.
                    savePlaylist();

                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayEnabled();
                    isDebugEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from resources. A
                // PLAYLIST_EXPANDED broadcast follows.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, but without savePlaylist. expandPlaylist
                // already asked the manager to save after expanding.
                boolean serviceWasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast18280_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // Stop refresh animation
                hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING does anything, which is to
                    // stop the refresh spinner.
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

    /**
     * Wraps buildPlayIntent in a service PendingIntent so the cache service can start playback
     * once a download finishes. With flags 0, a matching existing PendingIntent is reused, so each
     * caller passes its own request code (case 11 uses RequestCodes.next()).
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, index, title);

        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);

        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type, playlist
     * id, the manager's preferences name and an optional title, so the service can start the track
     * without this activity.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast18280_PlaylistManager.getPreferencesName());

        // The title extra is left out when it is null or empty.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }

        // Lets the service reload the playlist through the playlist manager
        Intent loadIntent = Podcast18280_PlaylistManager.createLoadIntent(context, PLAYLIST_JSON_FILENAME);

        // The nested PendingIntent lets the service ask the playlist manager to reload
        // PLAYLIST_JSON_FILENAME when it does not hold this playlist.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return playIntent;
    }

    /**
     * Builds a share line for one track, formatted as "title (artist, album, date) uri" and
     * wrapped in R.string.listening_to. Empty parts and their commas are dropped. For example,
     * title "Ep 1", artist "A", album "B" and no date give "Ep 1 (A, B) <uri>". With no title,
     * only the uri is used.
     */
    private String buildShareText(AudioItem trackData) {
        String shareText = "";

        if (trackData != null) {
            String title = trackData.title;

            if (title != null && title.length() > 0) {
                StringBuilder builder = new StringBuilder();

                String artist = trackData.artist;
                String album = trackData.album;
                String yearString = trackData.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (yearString != null && yearString.length() > 0);

                builder.append(title);

                // The parenthesis group is written only when at least one of artist, album or date
                // is present. With none of them the result is "title uri".
                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(" ");
                    builder.append("(");

                    if (hasArtist) {
                        builder.append(artist);

                        if (hasAlbum) {
                            builder.append(", ").append(album);

                            if (hasYear) {
                                // The date string is parsed by DateParser and shown as a short
                                // abbreviated date through DateUtils, in the device locale.
                                Date date = DateParser.parse(yearString);

                                builder.append(", ");
                                builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        } else if (hasYear) {
                            Date date = DateParser.parse(yearString);

                            builder.append(", ");
                            builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasAlbum) {
                        builder.append(album);

                        if (hasYear) {
                            Date date = DateParser.parse(yearString);

                            builder.append(", ");
                            builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(yearString);

                        builder.append(DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }

                    builder.append(")");
                }

                // Always true here because the title was already appended, so a single space
                // separates the text from the uri.
                if (builder.length() > 0) {
                    builder.append(" ");
                }

                builder.append(trackData.uri);

                shareText = builder.toString();
            } else {
                String url = trackData.uri;

                if (url != null && url.length() > 0) {
                    shareText = trackData.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18280_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * These four switches are fixed constants. Their calls elsewhere in this class ignore the
     * result, except isCacheEnabled, which is passed to setActive.
     */
    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the resolved cache
     * path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the bound service while keeping the track the service is on. Suppose
     * the service holds a playlist that is not isEqualTo the current one and not isSamePlaylist with
     * the new one. Then the method returns without touching the service, and that other playback
     * is left alone. A service with no playlist gets the new one directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before any of the comparisons below.
                Playlist.ensureInitialized();

                // If the service already holds the instance shown here, there is no index to carry
                // over, and only the state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Carry the currently playing track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Trace: the service is on index 3, but after a refresh that episode sits at
                    // index 4. newPlaylist.getItem(3) is not the current item, so the item is
                    // searched for by identity and then by uri. Index 4 is found and becomes the
                    // new current index. An index of -1, or a miss, leaves the new playlist's
                    // index as it was.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // onCreateItemContextMenu reads state from the playlist, so the state has
                // to follow the service across the swap.
                newPlaylist.state = audioService.getState();
            }

            // Also reached when the service holds no playlist at all, which hands over the new
            // list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's.
     * Receivers and the prev/next buttons use it to decide whether a command goes to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 on, setting a system sound needs the user's WRITE_SETTINGS grant. Older versions
     * always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only a device whose phone type is PHONE_TYPE_NONE counts as lacking telephony. A null
     * manager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as
     * startService commands. Prev and next move the service when it plays this list, and otherwise
     * only move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {

                // The service is given this playlist before PLAY is sent, so play always switches
                // playback to this screen's list, at its current index or at 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent playBroadcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playBroadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playBroadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                startService(playBroadcastIntent);

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast18280");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseBroadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(pauseBroadcastIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopBroadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopBroadcastIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevBroadcastIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(prevBroadcastIntent);
            } else {
                // The service is on another list, so only the highlighted track moves, without
                // starting playback.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextBroadcastIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(nextBroadcastIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. The toast appears even with no playlist, but
            // the new mode is stored only on an existing playlist.
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode(), newShuffleMode;
            if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
            }
            if (playlist != null) {
                playlist.shuffleMode = newShuffleMode;
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. setRepeatMode
            // pushes each step to the service, the playlist and the preferences.
            Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (oldRepeatMode) {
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
    }

    /**
     * Handles the per-track context menu. The item id is the track index given to menu.add in
     * onCreateItemContextMenu, and the group id picks the action. Handled groups return true, and
     * anything else goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            // Group 6 opens progress dialog 3. onPrepareDialog then starts the info task for
            // pendingTrackItem.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem trackData = playlist.getItem(itemId);

                    if (trackData != null) {
                        pendingTrackItem = trackData;
                        showDialog(3);
                    }
                }

                return true;
            }

            boolean trackPlayEvent = false;

            switch (groupId) {
            case 1:
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
                // the WRITE_SETTINGS grant, a dialog first sends the user to the system settings
                // screen.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        showWriteSettingsDialog(1, itemId);
                    }
                }

                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        showWriteSettingsDialog(2, itemId);
                    }
                }

                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        showWriteSettingsDialog(3, itemId);
                    }
                }

                break;
            case 4:
                if (shareInContext) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackData = playlist.getItem(itemId);

                        if (trackData != null) {
                            String message = buildShareText(trackData);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, analyticsId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            // Only remote, non-live tracks can be downloaded. The PendingIntent from
            // getPlayPendingIntent is handed over so playback starts once the download completes.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem trackData = playlist.getItem(itemId);

                    if (trackData != null && trackData.isRemote() && !trackData.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, itemId, trackData.title, requestCode);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackData.uri, false, true, pendingIntent);
                            } else {
                                // When the cache service is not bound, the same request is sent as
                                // a DOWNLOAD command with AUTOPLAY extras. startService creates
                                // the service if needed.
                                Intent broadcastIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                broadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", trackData.uri);
                                broadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                broadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(broadcastIntent);
                            }

                            trackPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case 12: // Download only
                if (playlist != null) {
                    AudioItem trackData = playlist.getItem(itemId);

                    if (trackData != null && trackData.isRemote() && !trackData.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackData.uri, false);
                        } else {
                            Intent broadcastIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            broadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", trackData.uri);
                            broadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                            startService(broadcastIntent);
                        }
                    }
                }

                break;
            case 13: // Cancel download
                // Cancelling needs the bound service. No command-intent fallback is used here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackData = playlist.getItem(itemId);

                    if (trackData != null) {
                        audioCacheService.cancelDownload(trackData.uri);
                    }
                }

                break;
            // Stream and Play both go through playTrackAt, which passes any saved cache progress
            // as the seek position.
            case 14: // Stream
            case 15: // Play
                playTrackAt(itemId);
                trackPlayEvent = true;

                break;
            case 16: // Pause
                // Pause and stop act only on the track the service is currently playing from this
                // playlist. The same menu entries on other rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(broadcastIntent);
                }

                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(broadcastIntent);
                }

                break;
            case 18: // Rewind
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;

                    // For the playing track, the service seeks to 0 and the stored progress is
                    // reset. For any other track only the stored progress is reset, so its next
                    // play starts at 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);

                        needsRefresh = true;
                    }

                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 19: // Delete from cache
                if (playlist != null) {
                    AudioItem trackData = playlist.getItem(itemId);

                    if (trackData != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(trackData.uri);
                        } else {
                            Intent broadcastIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            broadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", trackData.uri);
                            startService(broadcastIntent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
            }

            // Analytics are logged only for the play actions (groups 11, 14 and 15).
            if (trackPlayEvent) {
                getEventPrefix();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Podcast", "Play", "Podcast18280");
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Permission methods
    private void showWriteSettingsDialog(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri sends the settings screen straight to this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the settings screen does not report the grant, so canWriteSettings is
        // checked again. The pending sound is applied only if both pending values survived.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // ringtoneType is the context menu group: 1 ringtone, 2 notification, 3 alarm
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // The pending pair is stored first so it is still there when the permission result
        // arrives.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // The WRITE_EXTERNAL_STORAGE request code equals the ringtone type (1, 2 or 3). That is
        // how onRequestPermissionsResult knows which RingtoneManager type to use.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast18280.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Just request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With the permission already granted, context groups 1, 2 and 3 map to TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM.
            switch (ringtoneType) {
            case 1:
                setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            case 2:
                setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            case 3:
                setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);

                break;
            default:
                break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons, and it switches on which button was pressed. A back
     * press or tap outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast18280.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Sets up the list, restores the track info and refresh state after recreation, reads the
     * launch autoplay index, and starts or resumes getting the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Podcast18280.this);

        setToolbarTitle(R.string.Podcast18280_activity_title);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The list is vertical, and restoreListPosition later scrolls this manager.
        recycler.setLayoutManager(layoutManager);

        if (analyticsId == -1) {
            analyticsId = AppUtils.getThemeColor(this);
        }

        boolean restoredTrackInfo = false;

        // A bundle is present only on recreation. Its values restore the info dialog, the status
        // text and the refresh spinner state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An info fetch that was running when the activity was destroyed counts as track info
            // being shown, so the playlist load below skips its max age.
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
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
                setTrackStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startupIntent = getIntent();

        if (startupIntent != null) {
            // The autoplay extra is read only on a fresh start. A rotated or recreated activity
            // gets -1 and does not restart the track.
            autoPlayTrack = savedInstanceState == null ? startupIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startupIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Load playlist
        if (!Podcast18280_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only while the manager is neither loading nor expanding. If it is busy, its
            // result will arrive through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast18280_track_types, R.array.Podcast18280_track_files);

            if (playlistExpandable) {
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist up to
                // one day old is reused. While track info is shown or restored it is 0.
                refreshVisible = true;

                // Request load playlist from service
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays on the
                // main thread and shown right away, with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Podcast18280/podcast_playlist_22";

                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                        R.array.Podcast18280_track_files, R.array.Podcast18280_track_titles,
                        R.array.Podcast18280_track_descriptions, R.array.Podcast18280_track_types);

                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18280_Episode";

                playlist = tracksExpander.build();

                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is worked out here,
            // because loading is skipped. On recreation it came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast18280_track_types, R.array.Podcast18280_track_files);

                refreshVisible = playlistExpandable;
            }

            // Spinner state is shown again after recreation, and showRefreshProgress stores it
            // until the menu exists.
            if (Podcast18280_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the analytics prefix "podcast_event". Callers in this class discard the result.
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * If the menu item does not exist yet, progressPending stays true and onCreateOptionsMenu
     * expands the action view once refreshItem is found.
     */
    private void showRefreshProgress() {
        progressPending = true;

        if (refreshItem != null) {
            refreshItem.expandActionView();
            progressPending = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }

        progressPending = false;
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title label if that view
     * exists.
     */
    private void setTrackStatusText(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Tell audio service what happened
        if (audioService != null) {
            // The service copy changes the live playback. The playlist copy and the stored
            // preference follow it below.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Store repeat mode
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);

        // The mode is stored under REPEAT_MODE as the enum name in the shared "SoundBoardActivity"
        // preferences. commit writes it synchronously.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Notify user
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is kept and reused, so quick repeat taps replace its text instead of
                // stacking toasts.
                if (toast == null) {
                    toast = Toast.makeText(Podcast18280.this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Checks in order before starting SetRingtoneService: external storage is mounted, a playlist
     * exists, the index is valid, the track is not a live stream, and a ringtone is not being set
     * on a device without telephony. Each failed check shows a toast and stops.
     */
    private void setSystemSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService. Its result comes back to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, but setSystemSound is only called with the three types handled
     * here.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Legacy managed dialogs: id 2 is the track info view and id 3 is the progress shown while
     * info is fetched. onPrepareDialog fills them each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                final android.support.v7.app.AlertDialog.Builder alert;

                infoDialogView = LayoutInflater.from(Podcast18280.this).
                        inflate(R.layout.audio_track_info, null);

                alert = new android.support.v7.app.AlertDialog.Builder(Podcast18280.this)
                        .setCancelable(true).setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // reopening the dialog after rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = alert.create();

                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(Podcast18280.this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the fetch and removes dialog 3, so a later
                        // showDialog(3) builds a fresh one.
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields on each show. Each of the five sections
        // is made visible when its text is non-empty and GONE otherwise.
        if (id == 2) {
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleTextView = (TextView) infoDialogView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty title falls back to R.string.track_has_no_title instead of a blank
                    // header.
                    titleTextView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
                View artistFirstLineView = infoDialogView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) infoDialogView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistFirstLineView != null)
                        artistFirstLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistFirstLineView != null)
                        artistFirstLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
                View albumFirstLineView = infoDialogView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) infoDialogView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumFirstLineView != null)
                        albumFirstLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumFirstLineView != null)
                        albumFirstLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearFirstLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) infoDialogView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearFirstLine != null)
                        yearFirstLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearFirstLine != null)
                        yearFirstLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastFirstLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastFirstLine != null)
                        shoutcastFirstLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastFirstLine != null)
                        shoutcastFirstLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View description = infoDialogView.findViewById(R.id.description_heading);
                View descriptionFirstLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) infoDialogView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description != null)
                        description.setVisibility(View.VISIBLE);
                    if (descriptionFirstLine != null)
                        descriptionFirstLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = ((ScrollView) infoDialogView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out. A scroll
                            // set before layout would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description != null)
                        description.setVisibility(View.GONE);
                    if (descriptionFirstLine != null)
                        descriptionFirstLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch that matches the track: stream info for live
            // streams, file info from assets, or file info from a remote uri. Each task's listener
            // calls showTrackInfo.
            final AudioItem trackData = pendingTrackItem;

            // Live streams whose uri matches lastHtml skip the network and show the dialog with
            // StreamInfo.empty().
            if (trackData != null) {
                // Start task
                if (trackData.type.isLiveStream()) {
                    // Stream info
                    if (isNewHtml(trackData.uri)) {
                        pendingTrackItem = trackData;
                        TrackInfoTask.Listener updateUI = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo data) {
                                showTrackInfo(trackData, data);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(updateUI);

                        activeTask = streamInfoTask;
                        streamInfoTask.execute(trackData.uri);
                    } else {
                        showTrackInfo(trackData, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackData;
                    TrackInfoTask.Listener updateUI = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo data) {
                            showTrackInfo(trackData, data);
                        }
                    };

                    if (trackData.isAsset()) {
                        // Asset
                        AssetInfoTask assetInfoTask = new AssetInfoTask(updateUI);

                        // The task is recorded before the asset is opened, so the IOException path
                        // below can clear it.
                        activeTask = assetInfoTask;

                        try {
                            String filename = trackData.uri;
                            // The asset path is the playlist folder plus the uri, for example
                            // folder "Podcast18280" and uri "ep1.mp3" give "Podcast18280/ep1.mp3".
                            // With no folder the uri is used alone, and with no playlist the
                            // folder is "Podcast18280".
                            String folder = playlist != null ? playlist.folder : "Podcast18280";

                            String path = (folder != null && !"".equals(folder))
                                    ? folder + "/" + filename
                                    : filename;

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            activeTask = null;
                            pendingTrackItem = null;

                            // The dialog is removed in a posted runnable because this code runs
                            // inside onPrepareDialog, while dialog 3 is being shown.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast18280.this, trackData.title + ": "
                                                + getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote file
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(updateUI);

                        // Remote files are probed through their uri.
                        activeTask = remoteInfoTask;
                        remoteInfoTask.execute(trackData.uri);
                    }
                }
            } else {
                // With no track to look up, the spinner is dismissed on the next loop pass.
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
     * True when the string is non-null and differs from lastHtml. A null lastHtml makes any
     * non-null uri count as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Called from a task listener. The fetch is marked finished at once, and the dialog swap is
     * posted to the main thread handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        activeTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newTrackInfoShoutcast;

                    // Empty info, passed as the StreamInfo.empty() instance or null, shows just
                    // the item title and leaves the stream section empty, so it is hidden.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        newTrackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // A song title is added under the item title after two line separators,
                        // for example "Ep 1", a blank line, then "Song". An empty song title
                        // leaves just "Ep 1".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // The stream section lists online or offline (online when status is
                        // non-zero), current and unique listeners, peak, max and bitrate, one per
                        // line.
                        newTrackInfoShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + newLine +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners)
                                + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + newLine +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = newTrackInfoShoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    // The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback state, off the main thread. It returns true when any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheRefreshTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The field is read once into a local, so a later onStop that clears the field does
            // not change the reference used inside the loop.
            AudioCacheService audioCacheService = Podcast18280.this.audioCacheService;
            boolean needsReload = false;

            if (playlist != null && audioCacheService != null) {
                // storageAllowed gates every file existence check. When it is false, files count
                // as missing, so kept entries lose keep and downloaded entries are reset.
                boolean storageAllowed = StorageUtils.isStorageAvailable();
                boolean wifiOnly = StorageUtils.isDownloadAllowed();

                // Scan for missing files and update the cached playback status

                if (audioService != null) {
                    // Only the service's current item, when it plays this same playlist, is
                    // treated as now playing. AudioItem.empty() otherwise matches nothing.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlayingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    String uri;

                    int n = playlist.size();
                    // isCancelled is checked on every iteration, so onStop's cancel(true) ends the
                    // scan at the next item.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        item = playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            boolean isNowPlayingTrack = item.isSameAs(nowPlayingItem);

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // A kept entry whose file is missing or unreadable has its keep
                                // flag cleared. If the file exists, nothing changes.
                                if (cacheItem.keep) {
                                    boolean hasExpiredFile = false;
                                    if (storageAllowed && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            hasExpiredFile = true;
                                        }
                                    }

                                    if (!hasExpiredFile) {
                                        audioCacheService.setKeep(uri, false);
                                        needsReload = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isFileAvailable = false;

                                    if (storageAllowed && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            isFileAvailable = true;
                                        }
                                    }

                                    // A DOWNLOADED entry with its file present is marked keep, and
                                    // one without a file is reset to NONE. Either way the list is
                                    // redrawn.
                                    if (isFileAvailable) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        // Remove if file is missing
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    needsReload = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // QUEUED entries are downloaded when
                                // StorageUtils.isDownloadAllowed is true, but only remote,
                                // non-live items.
                                if (wifiOnly && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri, false);
                                        }
                                    }

                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status left on any item that is not
                                    // now playing is set to STOPPED, which clears stale playing
                                    // icons.
                                    if (!samePlaylist || !isNowPlayingTrack) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);

                                        needsReload = true;
                                    }
                                }
                            }

                            // The now playing item gets STREAMING, PLAYING or PAUSED from the live
                            // service state. When the service is neither playing nor paused,
                            // continue skips the redraw flag.
                            if (samePlaylist && isNowPlayingTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }

                                needsReload = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run. Playback statuses
                    // are left as they are.
                    AudioItem item;
                    String uri;

                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        item = playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.keep) {
                                    boolean hasExpiredFile = false;
                                    if (storageAllowed && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            hasExpiredFile = true;
                                        }
                                    }

                                    if (!hasExpiredFile) {
                                        audioCacheService.setKeep(uri, false);
                                        needsReload = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isFileAvailable = false;

                                    if (storageAllowed && audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                            isFileAvailable = true;
                                        }
                                    }

                                    if (isFileAvailable) {
                                        audioCacheService.setKeep(uri, true);
                                    } else {
                                        // Remove if file is missing
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    needsReload = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return needsReload;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only for a task that was not cancelled and reported changes, and only while
            // the list exists.
            if (!isCancelled() && result && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the static parentChecker whether the parent screen can be reached, with the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled so its callback does not post dialog work to a destroyed
        // activity.
        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the info dialog fields, the pending info fetch, the refresh spinner state and the
     * status text that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live ScrollView only while the dialog is showing.
        // Otherwise the last stored value is saved.
        if (showingTrackInfo && infoDialogView != null) {
            View view = infoDialogView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshVisible);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned as an action only when shareInMenu is true, and is removed
        // otherwise.
        if (shareInMenu) {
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

        // refreshItem is kept so showRefreshProgress and hideRefreshProgress can expand and
        // collapse its action view. A spinner requested before the menu existed is shown now.
        if (refreshVisible) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is shown only while the service plays this playlist and a current
        // index is set.
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean enabled = false;

            if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                int currentTrackIndex = playlist.getCurrentIndex();

                if (currentTrackIndex != -1) {
                    enabled = true;
                }
            }

            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks the index as current even if playback cannot start. Playback needs both an adapter
     * item and a bound service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem trackData = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            trackData = (AudioItem) adapter.getItem(index);
        }

        // The service gets this playlist and activation before the PLAY command. Otherwise PLAY
        // would index into whatever list the service held.
        if (trackData != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent broadcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            broadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);

            // A saved progress of 0 or more is sent as SEEK_TO, so a cached episode resumes where
            // it stopped. A negative value means no saved position.
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(trackData.uri);

                if (progress >= 0) {
                    broadcastIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                }
            }

            startService(broadcastIntent);

            // Dropping the cached label makes the next status update look it up again.
            trackTitleView = null;

            // Binding here with the PLAY intent covers a play started before onStart's bind has
            // connected.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(broadcastIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Saves the list scroll and playback state on every pause, so restoreListPosition can scroll
     * back after the activity is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the background reloads the playlist or expands it again, based on the
     * status the manager stored: EXPANDED expands again and SAVED loads with a one day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast18280_PlaylistManager.readStatus(this);

            // Only the EXPANDED and SAVED statuses start work. Any other status leaves the current
            // playlist in place.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Request load playlist from service
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Binds both services and registers the receivers. Each step is guarded, so calling onStart
     * again while already connected does nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        // The START intent only binds, and BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;

            Intent startServiceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

            bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            Intent startStreamIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startStreamIntent);

            bindService(startStreamIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_INFO_FILENAME);
        }

        // Each receiver is created and registered only when the field is null. onStop unregisters
        // it and nulls the field so the next onStart registers it again.
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");

            cacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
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

        // RINGTONE_SET and ERROR from SetRingtoneService arrive here.
        if (setRingtoneReceiver == null) {
            // Receive results from SetRingtoneService
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Tears down what onStart set up. The playlist is saved first, and the cache save request is
     * made while the cache service reference is still held.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skips saving while the manager is saving or expanding. An expansion saves by itself
            // because of SAVE_AFTER_EXPANDING.
            if (!Podcast18280_PlaylistManager.isSavingOrExpanding(this)) {
                // Store the playlist for later usage
                savePlaylist();
            }
        }

        // Cancelled before unbinding, so the background scan stops before the service references
        // are dropped.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter is detached from the cache service before unbinding, so rows do not read a
        // service that may be gone.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }

        // Passes the possibly null service reference along with the context, before it is cleared
        // below.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        // Cached views are dropped so the next onStart finds them again in the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch, and the last good color is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles toolbar actions. Each handled item sets handled, and everything else goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                {
                    boolean opened = false;

                    if (playlist != null && audioService != null) {
                        boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                        int currentTrackIndex = playlist.getCurrentIndex();

                        // Opens the episode screen for the playing track. The playlist is passed
                        // through the manager's static slot, since only the index goes in the
                        // intent. FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen.
                        if (playlistMatches && currentTrackIndex != -1) {
                            Intent intent = new Intent(this, Podcast18280_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", currentTrackIndex);

                            Podcast18280_PlaylistManager.setLoadedPlaylist(playlist);

                            startActivity(intent);
                            opened = true;
                        }
                    }

                    if (!opened) {
                        Toast.makeText(Podcast18280.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }

                handled = true;

                break;
            case R.id.share:
                String message = "";

                // With a current track, the share text is listening_to with the service's now
                // playing text (unless it is the no_track placeholder), then a space and the uri.
                // For example, text "Ep 1" gives the listening line for "Ep 1" followed by "
                // <uri>".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackData = audioService.getCurrentItem();

                    if (trackData != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += trackData.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, analyticsId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;

                break;
            // Shuffle entries change only the playlist field, and are not handled when there is no
            // playlist.
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                        handled = true;
                    }
                }

                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        playlist.shuffleMode = shuffleMode;
                        handled = true;
                    }
                }

                break;
            // Repeat entries go through setRepeatMode with a null message, so no toast is shown.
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
            case R.id.stop:
                if (audioService != null) {
                    Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(broadcastIntent);
                }

                handled = true;

                break;
            case R.id.refresh:
                {
                    // The scroll position and state are saved first, because the expansion
                    // replaces the playlist and refreshList restores the position.
                    savePlaybackState();

                    expandPlaylist();

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Refresh", "Podcast18280");

                    handled = true;
                }

                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));

                handled = true;

                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) in the activity's private
     * preferences. With a playlist it also stores the state name and current index. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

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
     * Scrolls to the saved row, or 0 when none was saved. It runs on every refreshList.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_JSON_FILENAME if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.action.LOAD", null, this, Podcast18280_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.action.SAVE", null, this, Podcast18280_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", Podcast18280.PLAYLIST_JSON_FILENAME);

        // The manager reads the playlist to save from its static slot, so the slot is filled
        // before the SAVE command is started.
        Podcast18280_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it. It seeds the
     * static slot with an empty playlist that carries the name, source, modes and item class, so
     * the result keeps them.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18280_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast18280/podcast_playlist_22";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // The current shuffle mode is kept through the rebuild. Repeat is reset to OFF, matching
        // getRepeatMode.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18280_Episode";

        Podcast18280_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18280_track_files);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18280_track_titles);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18280_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18280_track_types);

        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
        showRefreshProgress();
    }

    /**
     * The playlist's shuffle mode, else the service's, else SEQUENTIAL.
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
     * Points the adapter at the current playlist, creating the adapter on first use. It then
     * restores the scroll position and runs any pending autoplay.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast18280));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache source is attached only while the cache service is bound. Otherwise
                // the adapter keeps its previous source.
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts if the service is stopped, or if it is
                // paused on a different playlist. For example, a pause on this same playlist is
                // not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The launch index is consumed even when playback was not started, so it never
                // fires later.
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request nothing more is done, and autoPlayFirst stays false.
                if (!autoPlayFirst) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing the playlist through the manager's
     * static slot. ActivityLauncher starts it after the interstitial, so the ad comes first.
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(Podcast18280.this, Podcast18280_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast18280_PlaylistManager.setLoadedPlaylist(playlist);

        AdLoader.showInterstitial(Podcast18280.this, new ActivityLauncher(Podcast18280.this, intent));
    }

    /**
     * Builds the context menu for row id. Each group number matches a case in
     * onContextItemSelected, and the item id is the track index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist == null) {
            return;
        }

        // Nothing is added for an index outside the playlist, so the menu stays empty.
        if (playlist.isValidIndex(id)) {
            AudioItem trackData = playlist.getItem(id);

            if (trackData != null) {
                menu.setHeaderTitle(trackData.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // All play and cache entries need the cache service. Without it, only the share entry
            // is possible.
            if (audioCacheService != null) {
                // The first branch is for remote tracks not yet available in the cache. The else
                // branch covers local or cached tracks.
                boolean showCacheOptions = trackData != null && trackData.isRemote() && !trackData.isLocal()
                        && !audioCacheService.isAvailable(trackData.uri);

                if (showCacheOptions) {
                    if (downloadsEnabled) {
                        String uri = trackData.uri;
                        boolean showDownloadOption = false;

                        if (audioCacheService != null) {
                            // Download entries are offered only when the track is not queued,
                            // downloading, downloaded or playing. "Download and play" is also left
                            // out while the track is streaming.
                            CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

                            // Detect if we are already downloading or downloaded it
                            if (status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING) {
                                showDownloadOption = true;
                            }
                        }

                        if (showDownloadOption) {
                            if (audioCacheService.getStatus(trackData.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, id, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = trackData.uri;
                    boolean showDeleteOption = false;

                    // Cancel is offered only while a download is running.
                    if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        showDeleteOption = true;
                    }

                    if (showDeleteOption) {
                        menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String uri2 = trackData.uri;
                    boolean showPlloptionIntro = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri2);

                        // Stream is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        if (status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            showPlloptionIntro = true;
                        }
                    }

                    if (showPlloptionIntro) {
                        menu.add(14, id, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop and rewind for the current track need the service to be on this
                    // playlist and this row to be its current index.
                    boolean showOtherOptions = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (showOtherOptions) {
                        if (audioService.isPlaying()) {
                            menu.add(16, id, 0, R.string.audio_context_menu_pause);
                        }
                    }

                    if (showOtherOptions && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, id, 0, R.string.audio_context_menu_stop);

                        // Rewind for the playing track needs a service position above 0. For other
                        // tracks a stored cache progress above 0 offers it instead.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(trackData.uri) > 0) {
                        menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean showAdvancedOptions = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    // The state copied onto the playlist by syncServicePlaylist decides which
                    // entries appear.
                    AudioService.PlaybackState playingStatus = playlist.state;

                    // Play is offered unless this row is the service's current track and is
                    // already Playing.
                    if (!showAdvancedOptions
                            || playingStatus != AudioService.PlaybackState.Playing) {
                        menu.add(15, id, 0, R.string.audio_context_menu_play);
                    }

                    if (showAdvancedOptions) {
                        if (playingStatus == AudioService.PlaybackState.Playing
                                || playingStatus == AudioService.PlaybackState.Preparing) {
                            menu.add(16, id, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop is offered in any state except Stopped, including Preparing and
                        // Paused.
                        if (playingStatus != AudioService.PlaybackState.Stopped) {
                            menu.add(17, id, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }

                    } else if (audioCacheService.getProgress(trackData.uri) > 0) {
                        menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache service reports the track as
                    // available.
                    boolean showCompletelyDeleteOption = trackData != null && audioCacheService.isAvailable(trackData.uri);

                    if (showCompletelyDeleteOption) {
                        menu.add(19, id, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share (group 4) is added for any valid row when shareInContext is true.
            if (shareInContext) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
