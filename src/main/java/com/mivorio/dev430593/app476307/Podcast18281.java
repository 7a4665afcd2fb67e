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
 * Acts as its own listener for the transport buttons (onClick), for row taps (onItemClick) and for
 * row long-press menus (onCreateItemContextMenu). refreshAdapter passes this instance three times
 * to the PlaylistAdapter constructor.
 */
public class Podcast18281 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1, meaning not read yet. onCreate fills it from AppUtils.getThemeColor, and both
     * share paths pass it to AppUtils.getAppName when building the fallback message.
     */
    int themeIndex = -1;
    /**
     * Static, so every instance shares it, and as a Java boolean it begins false.
     * onCreateItemContextMenu adds the download entries (groups 11 and 12) only while it is true.
     */
    private static boolean downloadEnabled;
    /**
     * isParentReachable delegates to this shared checker.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Set in onCreate. onStart registers the four receivers through it and onStop unregisters
     * them, so onCreate must run first, which the activity lifecycle ensures.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound turns true in playerConnection's callback, while serviceStartRequested turns
     * true as soon as a bind is requested. onStart binds only when both are false, so a bind
     * already in flight is not repeated. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * The same pairing for AudioCacheService: audioCacheStarted marks the start and bind sent from
     * onStart, and audioCacheBound marks the completed connection. onStop clears both along with
     * the service reference.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    /**
     * Taken from the ServiceBinder's serviceReference when playerConnection connects, and set to
     * null in onDestroy. Callers check it, directly or through isPlayingPlaylist, because clicks
     * and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;

    /**
     * Null until cacheConnection connects and again after onStop. While it is null, menu actions
     * either fall back to sending intents to AudioCacheService or do nothing.
     */
    private AudioCacheService audioCache;

    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Kept from onToolbarSwatchReady; a background of -1 leaves the previous value in place.
     */
    private int toolbarColor;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flags for the set-as-sound actions, groups 1, 2 and 3 in onContextItemSelected; each case
     * does nothing while its flag is false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds and handles the per-row share entry (group 4). shareMenuEnabled decides in
     * onCreateOptionsMenu whether the toolbar share item stays.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheSource loadTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created along with the activity, which Android constructs on the main thread. Runnables
     * posted here from lookup callbacks therefore touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Turns true when the framework asks for the non-configuration instance during a configuration
     * change, and back to false in onPause.
     */
    private boolean retainingConfig;

    private int rotation = -1;
    /**
     * refreshAvailable keeps the refresh item in the options menu, and refreshMenuItem is that
     * item once onCreateOptionsMenu has run. refreshSpinning records a refresh animation that was
     * asked for before the item existed, so onCreateOptionsMenu can start it then. The two
     * booleans cross recreation through the saved bundle.
     */
    private boolean refreshAvailable;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    /**
     * Track to start once both playlist and service are ready, or -1 for none. It is taken from
     * the launching intent's AutoPlayTrack extra only on a fresh start, and reset to -1 once
     * refreshAdapter or playerConnection consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback from track 0 once ready. onCreate sets it false, and autoPlayTrack wins
     * when both are set.
     */
    private boolean playOnReady;
    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. In that case the
     * playlist comes from Podcast18281_PlaylistManager, onRestart may reload or re-expand it, and
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle. It is saved and restored, so an error message shown in the
     * title view survives recreation.
     */
    private String statusText;

    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";

    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys used by onSaveInstanceState and onCreate. StartProgressWhenActionReady carries
     * refreshSpinning, and NeedRefreshAction carries refreshAvailable.
     */
    private static final String I_StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String I_NeedRefreshAction = "NeedRefreshAction";
    private static final String I_PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String I_StatusText = "StatusText";
    private static final String I_ShowingTrackInfo = "ShowingTrackInfo";
    private static final String I_TrackInfoTitle = "TrackInfoTitle";
    private static final String I_TrackInfoAlbum = "TrackInfoAlbum";
    private static final String I_TrackInfoArtist = "TrackInfoArtist";
    private static final String I_TrackInfoYear = "TrackInfoYear";
    private static final String I_TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String I_TrackInfoDescription = "TrackInfoDescription";
    private static final String I_TrackInfoScrollY = "TrackInfoScrollY";
    private static final String I_LastBad7Html = "LastBad7Html";
    private static final String I_GettingTrackInfo = "GettingTrackInfo";

    /**
     * Contents of track-info dialog 2. onPrepareDialog shows each section only when its string is
     * non-empty, and onSaveInstanceState stores all of them so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3. It is parcelled into the
     * bundle, and onCreate treats a restored value as a showing dialog, which gives any playlist
     * load there a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and each
     * completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri that isNewHtml compares against; a match skips the stream lookup. It is kept
     * across recreation in the bundle.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * The set-as-sound action (1 ringtone, 2 notification, 3 alarm) and the row waiting for a
     * permission answer. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private static final String REPEAT_MODE = "REPEAT_MODE";

    private Playlist playlist;

    /**
     * Saved playlist file name. The load, save and expand requests share it, as does the load
     * intent embedded in play intents.
     */
    private static final String SAVED_DATA_FILENAME = "Podcast18281_playlist.json";

    /**
     * Extra keys written into intents for AudioService. Each intent in this class that carries the
     * player type extra sets it to 2.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app476307.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app476307.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev430593.app476307.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Created lazily by setRepeatMode and then reused, so successive repeat changes set new text
     * on the same Toast.
     */
    private Toast toast = null;
    private int noValueA = -536870913;
    private int noValueB = -536870913;

    /**
     * Defaults to STREAM; onStart replaces it with PodcastPreferences.getPlayMode on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // True while the current time text is blinked out
    private boolean timeHidden = false;

    /**
     * Each run flips currentTimeView between VISIBLE and INVISIBLE and records the new state in
     * timeHidden. It does nothing until setCurrentTime has looked the view up.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Reads audioService and seekBar once into locals and stops on null, since onStop and
     * onDestroy clear those fields. A position of -1 resets the bar and shows 0:00; any other
     * position drives the bar and the time text. The runnable reposts itself after 1000 ms only
     * while the service reports playing, so the loop ends on the first run after playback stops.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            AudioService player = audioService;
            if (player == null) {
                return;
            }
            SeekBar seekBar = Podcast18281.this.seekBar;
            if (seekBar == null) {
                return;
            }

            int position = player.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (player.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    private TextView currentTimeView;

    /**
     * Wraps createPlayIntent in a service PendingIntent. Callers pass a fresh RequestCodes.next()
     * value because PendingIntent treats intents that differ only in extras as equal; distinct
     * request codes keep one track's intent from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY action for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix and the title when it is
     * non-empty. It also carries a PendingIntent around the manager's load intent for
     * SAVED_DATA_FILENAME, which gets its own RequestCodes.next() code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
        if (playlist != null) {
            playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast18281_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra(EXTRA_TITLE, title);
        }
        Intent loadIntent = Podcast18281_PlaylistManager.createLoadIntent(context, SAVED_DATA_FILENAME);
        playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds the share text: the title, then the artist, album and formatted date in parentheses
     * for whichever are present, then the uri, all wrapped in R.string.listening_to. For example,
     * title Ep 1, artist Ann, an empty album and date, and uri u give Ep 1 (Ann) u. With no title
     * the text is just the uri. A null item, or one with neither title nor uri, passes an empty
     * string to the format.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                // Separators depend on which fields exist: a comma goes before album or date only
                // when something precedes it inside the parentheses. For example, album and date
                // without artist give (album, date).
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            // The date string goes through DateParser.parse and is shown as an
                            // abbreviated date using FORMAT_ABBREV_ALL and FORMAT_SHOW_DATE. The
                            // album-only and date-only branches repeat the same formatting.
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    description += ")";
                }
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * requestCode is 1, 2 or 3 (ringtone, notification, alarm), not a
     * RingtoneManager type. The code and track are parked in pendingRequestCode and
     * pendingTrackIndex before any prompt, because the permission answer arrives later with only
     * the request code. Every exit path resets both to -1.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Only WRITE_EXTERNAL_STORAGE is requested here, because both callers have already passed
        // the WRITE_SETTINGS check. When a rationale is due, the request waits behind
        // showPermissionDialog; otherwise it is made at once.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No permission to save ringtone
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // User should be shown a UI explanation
               showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int which) {
                       switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                               // Uses the parked pendingRequestCode, which equals requestCode at
                               // this point, so onRequestPermissionsResult can map the answer back
                               // to the sound type.
                               ActivityCompat.requestPermissions(Podcast18281.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                               break;
                           default:
                               // Cancel what we were doing
                               pendingRequestCode = -1;
                               pendingTrackIndex = -1;
                               break;
                       }
                   }
               }, new DialogInterface.OnCancelListener() {
                   @Override
                   public void onCancel(DialogInterface dialog) {
                       pendingRequestCode = -1;
                       pendingTrackIndex = -1;
                   }
               });
            } else {
                // The parked fields stay set until onRequestPermissionsResult reads
                // pendingTrackIndex and clears them.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // Maps the local codes to RingtoneManager types. A code outside 1 to 3 falls
                // through with no action but still clears the parked fields below.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends LOAD to Podcast18281_PlaylistManager with the saved file name and a maximum age in
     * milliseconds. The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED leads to expandPlaylist. Callers pass 86400000
     * (24 hours), or 0 from onCreate while track info is showing.
     */
    private void loadPlaylistIfStale(long staleMS) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.action.LOAD", null, this, Podcast18281_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", SAVED_DATA_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMS);
        startService(intent);
    }

    /**
     * Called from a lookup callback. The lookup fields are cleared at once, and the dialog swap is
     * posted to handler. For example, stream info with song title "Live" turns title "Radio" into
     * "Radio", two line separators, then "Live". With StreamInfo.empty(), compared by identity,
     * only the title is shown and the shoutcast section stays empty.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo metadata) {
        // TrackInfoTask has finished
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog rather than hiding it, so the
                    // next showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    String shoutcast;
                    if (metadata != null && metadata != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A status of 0 is shown as offline, and any other value as online.
                        boolean isOnline = metadata.status != 0;
                        shoutcast = getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream lookups supply no artist, album or year, so these are cleared and
                    // dialog 2 hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog case 2, which reads the fields set just
                    // above, so they must be assigned first.
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the bound service and to the playlist. It then stores mode.name() under
     * REPEAT_MODE in the SoundBoardActivity preferences file with a synchronous commit. A null or
     * empty message skips the toast: the options-menu items set the mode silently, while the
     * toolbar repeat button announces it.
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // Show a message if they switch repeat mode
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
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE versus BUTTON_NEGATIVE). Dismissing without a button reaches the
     * onCancelListener instead, so both listeners must clear any parked request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    // Takes over the service's current position when the service already plays this playlist
    private void applyPlayerState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Index reconciliation runs only when the service's playlist is not isEqualTo the
                // playlist field. A service on an unrelated playlist (not isSamePlaylist) returns
                // here, leaving the service and the new playlist's state untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the new playlist holds the service's current
                    // item at that index; otherwise it searches by item and then by uri. For
                    // example, with the service at index 4 and an episode added at the top of the
                    // new list, getItem(4) differs, indexOf finds 5, and the new playlist's cursor
                    // moves to 5.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1, from a failed search or a null current item, leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the service's playback state, which
                // onCreateItemContextMenu and saveScrollPosition read back from
                // playlist.state.
                newPlaylist.state = audioService.getState();
            }
            // Reached unless the early return above fired. When the service has no playlist, the
            // state is not copied, but the new playlist is still handed over with player type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the track-info dialog state and the refresh flags. The scroll offset is read from the
     * live dialog view and written only while the dialog is showing; otherwise the key is absent
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup is parcelled so that onCreate can treat the dialog as still showing
        // after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable(I_GettingTrackInfo, pendingTrackItem);
        }
        outState.putString(I_LastBad7Html, lastBadHtml);
        outState.putBoolean(I_ShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(I_TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(I_TrackInfoTitle, trackInfoTitle);
        outState.putString(I_TrackInfoAlbum, trackInfoAlbum);
        outState.putString(I_TrackInfoArtist, trackInfoArtist);
        outState.putString(I_TrackInfoYear, trackInfoYear);
        outState.putString(I_TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(I_TrackInfoDescription, trackInfoDescription);
        outState.putBoolean(I_StartProgressWhenActionReady, refreshSpinning);
        outState.putBoolean(I_NeedRefreshAction, refreshAvailable);
        outState.putBoolean(I_PlaylistIsExpandable, playlistExpandable);
        outState.putString(I_StatusText, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Records the text in statusText before touching the view, so the text is saved even when the
     * view is missing. The view lookup is cached in titleView, which playTrack and onStop reset to
     * force a fresh findViewById.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        TextView titleIndicator = titleView;
        if (titleIndicator != null) {
            titleIndicator.setText(status);
        }
    }

    /**
     * Looks up and caches the time view on first use; if the view is missing, the text is dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each call starts a new CacheSyncTask and keeps only the newest in cacheSyncTask, which is
     * the one onStop cancels. It is called when either service connects and when the cache reports
     * that one of this activity's cache files has loaded.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * Moves the playlist cursor first. Then, if the adapter has an item at that index and the
     * service is bound, it hands the playlist to the service, activates it and sends its play
     * action with the track index. A saved cache position of 0 or more is added as SEEK_TO so
     * playback starts from it; a negative value from getProgress adds nothing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Requires recyclerView, which onCreate sets. With no adapter yet nothing is sent,
        // although the cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);

            if (audioCache != null) {
                int lastPosition = audioCache.getProgress(item.uri);
                if (lastPosition >= 0) {
                    playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", lastPosition);
                }
            }
            // startService makes the service started rather than only bound, so playback is not
            // tied to the binding that onStop releases.
            startService(playIntent);
            titleView = null;

            // Binds when no connection exists, and sets serviceStartRequested so onStart does not
            // issue a second bind while this one is pending.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid with an
     * item, the item is not a live stream, and for TYPE_RINGTONE the device has a phone radio.
     * Each failure shows its own long toast. On success, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type, and its answers arrive at SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type is refused there.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast18281.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent saveIntent = new Intent(this, SetRingtoneService.class);
                    saveIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                    saveIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    saveIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(saveIntent);
                } else {
                    Toast.makeText(Podcast18281.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(Podcast18281.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(Podcast18281.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Lower-cases Podcast and appends _event, giving podcast_event.
     */
    private static String getEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist through setCurrentPlaylist, built from an expander with name, MANUAL
     * source, the current shuffle mode, repeat OFF and the episode item class but no addTracks
     * call. It then sends EXPAND with the four resource array ids for files, titles, descriptions
     * and types, plus the save file and SAVE_AFTER_EXPANDING set to true.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.action.EXPAND", null, Podcast18281.this.getApplicationContext(), Podcast18281_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast18281.this);
        expander.name = "Podcast18281/podcast_playlist_41";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18281_Episode";
        Podcast18281_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18281_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18281_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18281_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18281_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", SAVED_DATA_FILENAME);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or until onStop stops it.
        startRefreshAnimation();
    }

    /**
     * On the first call, creates the adapter with the row layout, playlist and cache. Later calls
     * give the existing adapter the new playlist and, when bound, the cache. It then restores the
     * saved scroll position before deciding on autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast18281));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheSource(audioCache);
                }
            }
        }
        // Scrolling happens after the data is set, so the stored row index maps onto the new rows.
        restoreScrollPosition();
        // autoPlayTrack takes precedence over playOnReady. Playback starts only when the service
        // reports stopped, or is paused on a different playlist. A pause on this playlist alone
        // does not restart it. autoPlayTrack is consumed even when nothing starts.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnReady) {
                boolean playingOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingOurPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playOnReady = false;
        }
    }

    /**
     * Precedence is the playlist's own mode, then the bound service's, then SEQUENTIAL when
     * neither exists. PlaylistManagerReceiver calls it before replacing playlist, so a reloaded
     * list keeps the mode of the list it replaces.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Reads listIndex from the activity's private preferences, defaulting to the top row 0, and
     * scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int top = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for example with an
     * empty list. With a playlist it also stores playlist.state's name and the current index,
     * which requires state to be non-null. It runs in onPause and before a manual refresh.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1) {
                top = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * True only when a service is bound and its playlist isSamePlaylist as ours. It decides
     * whether prev and next go to the service, and it filters AudioServiceReceiver.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23, the WRITE_SETTINGS permission is granted at install time, so only M and later
     * consult Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Defaults to true when no TelephonyManager is available, and is false only for
     * PHONE_TYPE_NONE, as on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        boolean available = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            available = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * On connect, it takes the service from the binder, selects audio_cache.dat as the current
     * file and preloads this activity's cache file. It then reactivates the player if the player
     * holds our playlist, gives the cache to an existing adapter, and starts a CacheSyncTask. On
     * disconnect, the adapter loses its cache source so rows stop reading the cache.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.preloadFile("Podcast18281_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(playerPlaylist)) {
                    audioService.setActive(true);
                }
            }
            // onCreate sets recyclerView before onStart binds, so only the adapter can be missing
            // here.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCache);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            loadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * When the menu item exists, its action view is expanded at once. Otherwise refreshSpinning
     * remembers the request, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears refreshSpinning, so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    /**
     * If the service already holds a non-empty playlist that isSamePlaylist as ours, the service's
     * instance replaces ours so both share cursor and state. If the service holds none or an empty
     * one, ours is handed over. A service on some other non-empty playlist is left alone. The
     * cache sync then runs and any pending autoplay starts, here without refreshAdapter's check of
     * the service's play state. The menu is invalidated so onPrepareOptionsMenu recomputes
     * goto_current_track.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    Podcast18281.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnReady = false;
                } else if (playOnReady) {
                    Podcast18281.this.playTrack(0);
                    playOnReady = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The intent carries only the file name; the playlist itself goes through setCurrentPlaylist.
     * The PLAYLIST_SAVED reply has an empty branch in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.action.SAVE", null, this, Podcast18281_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", SAVED_DATA_FILENAME);
        Podcast18281_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A negative position, such as RecyclerView's NO_POSITION of -1, is ignored. Otherwise the
     * episode screen opens for that index with CLEAR_TOP and gets the playlist through
     * setCurrentPlaylist. The launch goes through AdLoader.showInterstitial with an
     * ActivityLauncher.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        Intent intent = new Intent(Podcast18281.this, Podcast18281_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast18281_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Group ids name the action and item ids carry the row: 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete download, 4
     * share. Every playback or cache entry needs a bound cache; without one, share is the only
     * entry that can be added. An invalid row or a missing playlist adds nothing, not even a
     * header.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCache != null) {
            // The first branch covers a remote, non-local item not yet available in the cache and
            // offers download and stream choices. Downloaded and local items take the else branch,
            // which offers play and delete.
            if (item != null && item.isRemote() && !item.isLocal() && !audioCache.isAvailable(item.uri)) {
                if (downloadEnabled) {
                    if (isWorthDownloading(item.uri)) {
                        // Download and play is left out while the item is streaming; plain
                        // download remains.
                        if (audioCache.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                if (isDownloading(item.uri)) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                if (isWorthStreaming(item.uri)) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // isPlaying here means the row is the service's current item on our playlist.
                // Whether audio is actually running is asked of the service separately.
                boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (isPlaying && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For a row that is not current, rewind appears when the cache holds a saved
                    // position above 0.
                    if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean isPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                // This branch reads playlist.state, copied from the service in applyPlayerState,
                // instead of querying the service. For example, a current row in state Paused gets
                // Play and Stop, plus Rewind if the position is above 0, but no Pause.
                AudioService.PlaybackState playbackState = playlist.state;
                if (!isPlaying || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (isPlaying) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null && audioCache.isAvailable(item.uri)) {
                    // Offer deletion of the downloaded copy
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is offered for any valid row while shareEnabled is on, whether or not the cache is
        // bound.
        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * False when the cache is unbound.
     */
    private boolean isDownloading(String fromUri) {
        return audioCache != null && audioCache.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True for statuses other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example NONE
     * or STOPPED. False when the cache is unbound.
     */
    private boolean isWorthDownloading(String fromUri) {
        CacheItem.CacheStatus status;
        return audioCache != null && (status = audioCache.getStatus(fromUri)) != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Same as isWorthDownloading, except that STREAMING replaces QUEUED in the excluded set, so a
     * queued item can still be streamed.
     */
    private boolean isWorthStreaming(String fromUri) {
        CacheItem.CacheStatus status;
        return audioCache != null && (status = audioCache.getStatus(fromUri)) != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu. -1 marks an item that is not a
     * track action and is passed on. The group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Play and stream both go through playTrack, which makes no distinction between the
            // two.
            case 15:
                // fall through
            case 14:
                playTrack(trackIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                // Logs a Play event with a fixed category, action and label.
                Analytics.trackEvent("Podcast", "Play", "Podcast18281");
                break;
            case 13:
                // Cancelling needs the bound cache; unlike delete and download below, this case
                // has no intent fallback.
                if (playlist != null && audioCache != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        Intent intent = null;
                        // With no bound cache, a DELETE intent carries the uri to
                        // AudioCacheService; otherwise the cache deletes directly.
                        // AudioCacheServiceReceiver shows a toast for a DELETED broadcast whose
                        // uri is in our playlist.
                        if (audioCache == null) {
                            intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCache.deleteDownload(audioItem.uri);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist == null) break;
                AudioItem audioCurrentItem = playlist.getItem(trackIndex);
                // Only remote, non-live items are downloaded, with autoplay off. The request goes
                // to the bound cache directly, or as a DOWNLOAD intent when the cache is unbound.
                if (audioCurrentItem == null || !audioCurrentItem.isRemote() || audioCurrentItem.type.isLiveStream())
                    break;
                if (audioCache == null) {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, Podcast18281.this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioCurrentItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                } else {
                    audioCache.download(audioCurrentItem.uri, false);
                }
                break;
            case 11:
                if (playlist == null) break;
                AudioItem autoplayItem = playlist.getItem(trackIndex);
                if (autoplayItem == null || !autoplayItem.isRemote() || autoplayItem.type.isLiveStream())
                    break;
                // A fresh request code keeps this play PendingIntent distinct from others. It is
                // handed to the cache along with the download; the intent fallback sets AUTOPLAY
                // to true and attaches it as AUTOPLAY_INTENT.
                int requestCode = RequestCodes.next();
                PendingIntent autoPlayIntent = createPlayPendingIntent(Podcast18281.this, playlist, trackIndex, autoplayItem.title, requestCode);
                if (autoPlayIntent != null) {
                    if (audioCache != null) {
                        audioCache.startDownload(autoplayItem.uri, false, true, autoPlayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, Podcast18281.this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", autoplayItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                    }
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18281");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            case 16:
                if (audioService != null) {
                    // Pause and stop act only when the row is the service's current item on our
                    // playlist. The service is marked active with player type 2 before the action
                    // intent is sent.
                    boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // Rewind seeks the service to 0 when the row is current, and resets the
                    // cache's saved position for the row's uri to 0. For example, a non-current
                    // row with a saved position of 90000 gets 0 and the list redraws. With no
                    // bound cache and a non-current row, nothing changes and no redraw happens.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean needNotified = false;
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        needNotified = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.getUri(trackIndex), 0);
                        needNotified = true;
                    }
                    // Redraws so the rows reflect the cleared progress.
                    if (needNotified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 1:
                // Set-as-sound passes two permission steps: WRITE_SETTINGS first, through
                // requestWriteSettingsPermission when it is missing, then storage inside
                // setRingtoneWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            // The describeTrack output goes into a text/plain ACTION_SEND. A null
                            // item or a missing playlist shows a toast instead and nothing is
                            // launched.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
            case 6:
                // Parks the row in pendingTrackItem and shows progress dialog 3; onPrepareDialog
                // case 3 starts the lookup for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Parks the request the same way setRingtoneWithPermission does, then explains it. OK opens
     * the system Manage Write Settings screen for this package with request code 50, and
     * onActivityResult resumes from the parked values. Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Saves the scroll position and clears retainingConfig on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Only expandable playlists react to a restart: AdLoader is reset and the manager's stored
     * status decides what happens. EXPANDED rebuilds from the resource arrays, SAVED reloads the
     * file if it is older than 86400000 ms (24 hours), and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast18281_PlaylistManager.readStatus(Podcast18281.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Binds the player, without starting it, using a START action and player type 2, unless a bind
     * exists or is pending. The cache service is both started and bound with BIND_IMPORTANT, so it
     * keeps running after onStop unbinds; when already bound it just reselects its files. Each
     * receiver is registered only when its field is null, and onStop unregisters and nulls each
     * one, so a start registers each receiver at most once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(Podcast18281.this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            AudioCacheService cache = audioCache;
            if (audioCacheBound && cache != null) {
                cache.setCurrentFile("audio_cache.dat");
                cache.preloadFile("Podcast18281_cache.dat");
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
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Delegates to the static ParentChecker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters here. The playlist is saved while still intact. The cache sync task is
     * cancelled before audioCache is nulled, because the task reads that field. The adapter drops
     * the cache source before the cache is unbound, and requestCacheSave receives the cache
     * reference before it is cleared. Views are dropped and the refresh animation stopped last.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager reports a save or expansion in progress.
        if (playlistExpandable && !Podcast18281_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also resets serviceStartRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        AudioCacheService.requestCacheSave(this, audioCache);
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Marks that the activity is being kept across a configuration change; the superclass still
     * supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands the current playlist to the service and starts at playlist.getCurrentIndex(), or at
     * 0 with no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast18281.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18281");
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast18281.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast18281.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // When the service plays our playlist, prev and next go to the service. Otherwise
                // only the local cursor moves and the list redraws; no playback starts.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast18281.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast18281.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast18281.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Podcast18281.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE with a short toast. Only the playlist is
                // changed, and with no playlist only the toast shows.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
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
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
                // With no playlist the mode counts as OFF, so a tap sets ONE_TRACK on the service
                // and in preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
                break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the lookup. Dialog 2 holds
     * the inflated audio_track_info layout, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its views. OK and cancel both clear showingTrackInfo, so a
     * later save does not restore the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, the dialog closes without clearing
                        // pendingTrackItem.
                        if (trackInfoTask != null) {
                            // Cancel the running lookup
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(Podcast18281.this).inflate(R.layout.audio_track_info, null);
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Only code 50, from the write-settings screen, is handled, and canWriteSettings is checked
     * again rather than the result code. A grant continues to the storage step with the parked
     * values; a refusal clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Case 3 starts the lookup for pendingTrackItem. Live streams use StreamInfoTask unless
     * isNewHtml refuses the uri, asset items read an AssetFileDescriptor through AssetInfoTask,
     * and all other items use RemoteInfoTask. Each task is kept in trackInfoTask so it can be
     * cancelled. With nothing pending, the progress dialog is dismissed through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrackItem = track;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final StreamInfo metadata) {
                                    showTrackInfo(track, metadata);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{track.uri});
                            return;
                        }
                        // A refused uri, null or equal to lastBadHtml, skips the lookup and shows
                        // dialog 2 at once with only the title and description.
                        showTrackInfo(track, StreamInfo.empty());
                        return;
                    }
                    pendingTrackItem = track;
                    // Null metadata leaves artist, album and year empty and the title null, and
                    // the title then falls back to the item's title. The dialog work is posted to
                    // handler so it runs on the main thread, whichever thread delivers the result.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = metadata != null ? metadata.title : null;
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                            trackInfoTitle = track.title;
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = track.uri;
                            // The path joins the playlist folder, or Podcast18281 when there is no
                            // playlist, with the uri; a null or empty folder leaves the bare uri.
                            // For example, folder Podcast18281 and uri ep1.mp3 give
                            // Podcast18281/ep1.mp3.
                            String folder = playlist != null ? playlist.folder : "Podcast18281";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // openFd throws IOException for a missing or compressed asset. The
                            // lookup is then abandoned and the progress dialog removed on the main
                            // thread.
                            e.printStackTrace();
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
                        return;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{track.uri});
                    return;
                }
                // No item is pending, for example after its lookup already finished. The dismissal
                // is posted, so it runs after showDialog has shown the dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog(3);
                        }
                    });
                }
                break;
            }
            // Fills dialog 2 from the trackInfo fields. An empty title shows track_has_no_title.
            // Artist, album, year, shoutcast and description each show their heading, rule and
            // text only when non-empty; otherwise all three are set to GONE.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the text has been laid out. It
                            // restores the offset saved in onSaveInstanceState, or 0 for a new
                            // lookup.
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
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise. With lastBadHtml null,
     * every non-null uri passes.
     */
    private boolean isNewHtml(String uri) {
        if (lastBadHtml != null) {
            if (lastBadHtml.equals(uri)) {
                // Skip uris whose last lookup was marked bad
                return false;
            }
        }
        return uri != null;
    }

    /**
     * With shareMenuEnabled, share becomes an always-shown action with an icon; otherwise it is
     * removed. Refresh stays only when refreshAvailable, and in that case a refresh requested
     * before the menu existed starts now. Otherwise refreshMenuItem is nulled, so the animation
     * methods only track the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass's three-argument variant with the menu already inflated here.
        return super.onCreateOptionsMenu(inflater, menu, true);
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
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores dialog and refresh state, then chooses where the playlist comes
     * from. When the manager is idle, an expandable list is loaded from the saved file, with max
     * age 0 while track info is shown or pending and 24 hours otherwise; a non-expandable list is
     * built here from the four resource arrays. When the manager is busy, the flags are recomputed
     * on a fresh start, and the refresh animation starts if the manager is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18281_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isShowingTrackInfo = false;
        if (themeIndex == -1) themeIndex = AppUtils.getThemeColor(this);
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean(I_ShowingTrackInfo);
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(I_LastBad7Html);
            pendingTrackItem = savedInstanceState.getParcelable(I_GettingTrackInfo);
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(I_TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(I_TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(I_TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(I_TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(I_TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(I_TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(I_TrackInfoScrollY, 0);

            statusText = savedInstanceState.getString(I_StatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(I_StartProgressWhenActionReady);
            refreshAvailable = savedInstanceState.getBoolean(I_NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(I_PlaylistIsExpandable);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Autoplay is read only on a fresh start, so recreation after a rotation does not
            // start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1) : -1;
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        playOnReady = false;
        if (!Podcast18281_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18281_track_types, R.array.Podcast18281_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // showingTrackInfo and isShowingTrackInfo differ when only a pending lookup was
                // restored; either one forces max age 0.
                loadPlaylistIfStale(showingTrackInfo || isShowingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Podcast18281.this);
                expander.name = "Podcast18281/podcast_playlist_41";
                expander = expander.addTracks(Podcast18281.this, R.array.Podcast18281_track_files, R.array.Podcast18281_track_titles, R.array.Podcast18281_track_descriptions, R.array.Podcast18281_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18281_Episode";
                playlist = expander.build();
                // audioService is still null here, so refreshAdapter only sets up the list, and
                // any autoplay waits for playerConnection.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18281_track_types, R.array.Podcast18281_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Podcast18281_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adview = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adview);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Cancels any track-info lookup and drops the pending item and service reference before the
     * superclass runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reloads the banner into the same layout when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adview = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adview);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18281_activity_title);
    }

    /**
     * Returns handled for the items processed here and passes the rest to the superclass. Shuffle
     * and repeat items report unhandled when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.preferences: {
                handled = true;
                Intent intent = new Intent(Podcast18281.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            // Opens the episode screen at the current index only when the service holds our
            // playlist and an index is set. Every other case shows the no_current_track toast,
            // matching the visibility rule in onPrepareOptionsMenu.
            case R.id.goto_current_track: {
                boolean isPlaying = false;
                int indexOfCurrentItem = -1;
                if (playlist != null && audioService != null) {
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    indexOfCurrentItem = playlist.getCurrentIndex();
                    if (isPlaying && indexOfCurrentItem != -1) {
                        handled = true;
                        Intent intent = new Intent(this, Podcast18281_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", indexOfCurrentItem);
                        Podcast18281_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Shuffle items change only the playlist, not the service. Repeat items go through
            // setRepeatMode with no message, so they show no toast.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Saves the scroll position before re-expanding, so refreshAdapter can return to it.
            case R.id.refresh: {
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18281");
                break;
            }
            // Prefers the service's now-playing text, skipping the no_track text, followed by the
            // current item's uri. For example, text Ep 3 and uri u give listening_to of Ep 3, then
            // a space, then u. Without a current service track it uses describeTrack of the
            // playlist's current item. An empty result falls back to listening_to with the app
            // name.
            case R.id.share: {
                handled = true;
                String message = "";
                boolean hasAudioService = audioService != null && audioService.hasCurrentTrack();
                if (hasAudioService) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    int indexOfCurrentItem = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (playlist != null && indexOfCurrentItem != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        message = describeTrack(audioItem);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast18281.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Uses the same test as the goto_current_track handler, so the item is visible only when the
     * handler would open a screen rather than show a toast.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean isPlaying = false;
            int indexOfCurrentItem = -1;
            if (playlist != null && audioService != null) {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                indexOfCurrentItem = playlist.getCurrentIndex();
            }
            gotoCurrentTrackItem.setVisible(isPlaying && indexOfCurrentItem != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService; neither branch
     * takes any action.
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
     * Maps the request code back to a sound type and, when the first result is a grant, calls
     * setRingtone directly with the parked track index. Other codes go to the superclass. The
     * parked fields are cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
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

    /**
     * STATUS_CHANGE redraws the list, DELETED shows a toast when the uri belongs to our playlist,
     * LOADED resyncs for this activity's cache files, and ERROR shows a non-empty message as a
     * toast.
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
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast18281.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String updatedFilename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (updatedFilename != null) {
                    // Only the two cache files selected in onStart and cacheConnection trigger a
                    // new CacheSyncTask.
                    if (updatedFilename.equals("audio_cache.dat") || updatedFilename.equals("Podcast18281_cache.dat")) {
                        startCacheSync();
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
                    Toast.makeText(Podcast18281.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Drops every broadcast while the service is not on our playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and time text when a seek bar exists, and ERROR
     * puts the message in the title view through setTrackTitle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // We aren't playing from this playlist.  Ignore.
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
                int seekPos;
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    seekPos = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.formatTime(seekPos));
                }
                return;
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED replace playlist with the manager's current one. They set repeat OFF,
     * keep the shuffle mode, merge in the service's position and state, refresh the adapter, and
     * hand the list to the service again when needed. LOADED also saves the list, and EXPANDED
     * stops the refresh animation. NOT_LOADED falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist player = audioService != null ? audioService.getPlaylist() : null;
                // needsReset and the shuffle mode are read before playlist is replaced. The
                // service is re-pointed when it has no playlist or one matching the list being
                // replaced.
                boolean needsReset = audioService != null && (player == null || player.isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast18281_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlayerState(playlist);
                    refreshAdapter();
                    // Saving right after a load writes the list back with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();
                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist player = audioService != null ? audioService.getPlaylist() : null;
                boolean needsReset = audioService != null && (player == null || player.isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Podcast18281_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlayerState(playlist);
                    refreshAdapter();
                    if (needsReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager offered no playlist, so the animation stops in either
                // case.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast18281.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, stopping the
                    // refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles AudioCacheService entries for this playlist on a background thread. Its Boolean
     * result reports whether anything changed. It reads playlist and audioService directly and
     * takes audioCache once at the start, and onStop cancels it before those are cleared.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Result for onPostExecute. It is set for each change to a keep flag or status, but
            // not for starting a queued download.
            boolean found2Update = false;
            AudioCacheService audioCache = Podcast18281.this.audioCache;
            if (playlist != null && audioCache != null) {
                // keepKept mirrors StorageUtils.isStorageAvailable. When it is false, every file
                // counts as missing, so kept entries lose keep and downloaded ones fall back to
                // NONE.
                boolean keepKept = StorageUtils.isStorageAvailable();
                boolean doAutoDownloads = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, isPlaying is false, so the
                    // current-item marking below is skipped for every row.
                    AudioItem currentAudioItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked per row, so onStop's cancel stops the scan between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentAudioItem);
                            if (audioCache.hasItem(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);
                                // A kept entry loses keep when its file is gone or isStorageAvailable
                                // is false. A downloaded entry that is not yet kept becomes kept
                                // when its file exists. Otherwise it drops to NONE, which
                                // isWorthDownloading accepts again.
                                if (cacheItem.keep) {
                                    boolean fileExists = keepKept && fileExists(audioCache, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCache.setKeep(uri, false);
                                        found2Update = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = keepKept && fileExists(audioCache, cacheItem.fileName);
                                        if (fileExists) {
                                            audioCache.setKeep(uri, true);
                                        } else {
                                            audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        found2Update = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With isDownloadAllowed on, QUEUED items that are downloadable and
                                // not streams start downloading. A PLAYING or STREAMING mark on
                                // anything other than the service's current item of this playlist
                                // becomes STOPPED.
                                if (doAutoDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCache.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlaying || !isCurrent)) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    found2Update = true;
                                }
                            }
                            // The service's current row is marked from live state even without a
                            // cache entry. Playing becomes STREAMING or PLAYING depending on
                            // isStreaming, paused becomes PAUSED, and any other state moves to the
                            // next row with no change recorded. For example, a current row left
                            // STOPPED while the service streams becomes STREAMING and the list
                            // redraws.
                            if (isPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }
                                found2Update = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service, only the keep and file checks run: no queued
                    // downloads start and no PLAYING or STREAMING marks are cleared.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCache.hasItem(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);
                                if (cacheItem.keep) {
                                    boolean fileExists = keepKept && fileExists(audioCache, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCache.setKeep(uri, false);
                                        found2Update = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = keepKept && fileExists(audioCache, cacheItem.fileName);
                                        if (fileExists) {
                                            audioCache.setKeep(uri, true);
                                        } else {
                                            audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        found2Update = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cache = audioCache;
                }
            }
            return found2Update;
        }

        /**
         * A null or empty file name counts as missing; otherwise the path comes from the cache's
         * getFilePath.
         */
        private boolean fileExists(AudioCacheService audioCache, String filename) {
            return audioCache != null && filename != null && filename.length() > 0 && new File(audioCache.getFilePath(filename)).exists();
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, something changed, and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean found2Update = (Boolean) result;
            if (!isCancelled() && found2Update && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
