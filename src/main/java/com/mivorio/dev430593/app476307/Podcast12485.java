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
 * Activity that lists the podcast episodes and controls their playback.
 */
public class Podcast12485 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Playlist file
    private static final String Podcast12485_PLAYLIST_FILE = "Podcast12485_playlist.json";

    // Maximum time a playlist can live before needing a refresh
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    // Request code for the write settings screen
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    static final int DIALOG_METADATA = 2;
    static final int DIALOG_PROGRESS = 3;

    // Permission request types
    private static final int ID_RINGTONE = 1;
    /**
     * These values serve both as request types and as permission request codes, and
     * onRequestPermissionsResult switches on them. -1 is reserved for no pending request.
     */
    private static final int ID_NOTIFICATION = 2;
    private static final int ID_ALARM_SOUND = 3;

    // Ringtone types passed to the ringtone service
    private static final int TYPE_RINGTONE = 1;
    /**
     * ringtoneTypeName throws IllegalArgumentException for any value other than these three.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * -1 means not fetched yet. onCreate fills it, and the share text falls back to the region
     * name.
     */
    int regionCode = -1;

    // Refresh menu item state
    private MenuItem refreshMenuItem;
    /**
     * Set when progress should show before the refresh menu item exists. onCreateOptionsMenu
     * replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    // View for displaying track info and scroll position
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;

    // Pending permission request
    private int pendingPermissionRequest = -1;
    /**
     * Paired with pendingPermissionRequest. Both are -1 when idle and are always reset together.
     */
    private int pendingTrackIndex = -1;

    // Data for track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Pending track info display state
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Holds the URI compared by isNewBadHtml and is written from info callbacks, hence volatile.
     */
    volatile String lastBadHtml;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Main UI controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Audio playback state
    private AudioService audioService;
    private Playlist playlist;
    private CacheSource pendingInfoTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar progressSeekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;

    // Save/expand task state
    private boolean playlistExpandable;
    private boolean pendingFirstTrackLoad;
    private boolean retainingInstance;

    // File cache state
    private AudioCacheService audioCache;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private static boolean showCacheStatus;
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    // File cache sync state
    private Podcast12485.CacheSyncTask cacheSyncTask;

    // Broadcast receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Toolbar color
    private int toolbarColor;
    private int itemTextColor = -536870913;
    private int itemBackgroundColor = -536870913;

    // State for preference controlled buttons and menus
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Created while the activity is constructed, so posted runnables run on the main thread. Info
     * task callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();

    // Display rotation
    private int displayRotation = -1;

    // Autoplay support
    private int autoPlayTrack = -1;

    /**
     * Bound means connected. Started means a bind is in flight or done. onStart binds only when
     * both are false.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    private boolean blinkVisible = false;

    /** Handles service connection and disconnection */
    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {

                    // The binder must be the ServiceBinder returned by the service in this
                    // process. A binder of any other type makes this cast throw
                    // ClassCastException.
                    ServiceBinder serviceBinder = (ServiceBinder) binder;
                    audioService = (AudioService) serviceBinder.serviceReference.get();
                    audioServiceBound = true;

                    // Make sure audio service uses our playlist
                    if (playlist != null && audioService != null) {
                        // When the service already plays a non-empty list that matches ours, the
                        // service's instance is adopted so index and state come from the player.
                        // When it plays a different list, that list is left alone. Only an empty
                        // or missing service list is replaced with ours.
                        Playlist p = audioService.getPlaylist();
                        if (p != null && p.size() != 0) {
                            if (playlist.isSamePlaylist(p)) {
                                playlist = p;
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(p);
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setActive(true);
                        }

                        // Sync up
                        startCacheSync();

                        // If we should auto-play, do it
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingFirstTrackLoad = false;
                        } else if (pendingFirstTrackLoad) {
                            playTrack(0);
                            pendingFirstTrackLoad = false;
                        }
                    }

                    // The menu is rebuilt so goto_current_track visibility is recomputed now that
                    // the service is known.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {

                    // Just mark ourselves as unbound
                    audioServiceBound = false;
                }
            };

    /** Handles cache service connection and disconnection */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCache = (AudioCacheService) serviceBinder.serviceReference.get();
            audioCacheBound = true;

            // Load the cache files
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.preloadFile("Podcast12485_cache.dat");

            // See if our playlist is the one in the audio service
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            // Add the cache to the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(audioCache);

            // Sync up
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Just mark ourselves as unbound
            audioCacheBound = false;
            pendingInfoTask = null;

            // Get rid of the cache
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheSource(null);
        }
    };

    /**
     * Blinks the current time view.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing. A null seek bar after
     * onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            // Query service directly for the current position
            if (audioService != null) {

                if (progressSeekBar != null) {

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressSeekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatTime(pos));
                    } else {

                        // No progress, start from beginning
                        progressSeekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast12485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Generate a pending intent for an intent to play the specified item in the specified playlist.
     * @param context Application context
     * @param playlist Playlist that contains the item
     * @param index Index of the item to play
     * @param title Title for display on various interfaces
     * @param intentId Request code for the pending intent
     * @return Pending intent
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int index, String title, int intentId) {

        // With flags 0, PendingIntent.getService returns an existing PendingIntent when one with
        // the same request code and an equal intent already exists, and it keeps that one's old
        // extras because extras are not compared. A distinct intentId per call keeps TRACK_INDEX
        // and TITLE from being reused across tracks.
        Intent intent = buildPlayIntent(context, playlist, index, title);

        // Make pending intent
        return PendingIntent.getService(context, intentId, intent, 0);
    }

    /**
     * Build an intent to play the specified item in the specified playlist.
     * @param context Application context
     * @param playlist Playlist that contains the item
     * @param index Index of the item to play
     * @param title Title for display on various interfaces
     * @return Intent
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {

        // Set up service intent
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

        // Save playlist id
        if (playlist != null)
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);

        // Add playlist manager prefix
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast12485_PlaylistManager.getActionPrefix());

        // Add title
        if (title != null && !title.isEmpty())
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);

        // Add intent to populate the playlist
        Intent loadIntent = Podcast12485_PlaylistManager.newLoadIntent(context, Podcast12485_PLAYLIST_FILE);
        // A fresh request code from RequestCodes.next() keeps this load PendingIntent from
        // matching an earlier one and inheriting its extras. It lets the audio service ask the
        // playlist manager to load Podcast12485_playlist.json on its own.
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds and returns text for the "Now Playing:" share text.
     * @param item The playing audio item.
     * @return Now playing text.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";
        if (item != null) {

            // Title
            String title = item.title;
            if (title != null && title.length() > 0) {

                // Album, artist and date if we have them
                String albumTitle = item.album;
                String artistName = item.artist;
                String publishDate = item.date;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasDate = publishDate != null && publishDate.length() > 0;
                if (hasAlbum || hasArtist || hasDate) {

                    title += " (";

                    if (hasAlbum) {

                        // Add album
                        title += albumTitle;

                        if (hasArtist) {

                            // Add artist
                            title += ", " + artistName;
                        }
                        if (hasDate) {

                            // Add date
                            Date date = DateParser.parse(publishDate);
                            // The date is formatted in the device locale with abbreviated names.
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {

                        // No album so maybe we have artist and date
                        title += artistName;
                        if (hasDate) {

                            // Add date
                            Date date = DateParser.parse(publishDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {

                        // Only have the date
                        Date date = DateParser.parse(publishDate);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    // Add closing paren
                    title += ")";
                }
                String shareContent = "";
                if (title.length() > 0) {

                    // Start with title
                    shareContent = title;

                    // Add separating space
                    shareContent += " ";
                }

                // Add URL
                shareContent += item.uri;
                text = shareContent;
            } else {

                // No title
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {

                    // Save URL as text
                    text = item.uri;
                }
            }
        }

        // Build and set string
        return getString(R.string.listening_to, text);
    }

    /**
     * Check the storage permission and set the track as ringtone, notification or alarm sound.
     * @param requestType Request type code
     * @param manualTrackIndex Track index to use
     */
    private void requestRingtonePermission(int requestType, int manualTrackIndex) {

        // Save pending track info and check permission
        pendingPermissionRequest = requestType;
        pendingTrackIndex = manualTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If we should explain we'll do it, if not, just try to ask
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Describe why we need the permission and ask for it
                String reason = getString(R.string.file_save_permission_request);
                // The same listener serves both buttons, so it tells them apart by which. Only the
                // positive button keeps the pending state for the permission result.
                this.showPermissionRationale(reason, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:

                                // Reset
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:

                                // Ask for permission
                                ActivityCompat.requestPermissions(Podcast12485.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:

                                // Reset
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // Reset
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {

                // Ask for permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {

            // Permission is already granted
            switch (requestType) {
                case ID_RINGTONE:
                    setAsRingtone(manualTrackIndex, TYPE_RINGTONE);
                    break;
                case ID_NOTIFICATION:
                    setAsRingtone(manualTrackIndex, TYPE_NOTIFICATION);
                    break;
                case ID_ALARM_SOUND:
                    setAsRingtone(manualTrackIndex, TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Reset
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     * @param maxAge Maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.action.LOAD", null, this, Podcast12485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", Podcast12485_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The grant is checked directly with canWriteSettings instead of trusting resultCode. When
     * granted, it continues into the storage permission step with the saved type and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // See if it's something we handled
        if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {

            // See if we have permission
            if (canWriteSettings()) {

                // See if we have a pending permission request
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
            } else
                pendingPermissionRequest = pendingTrackIndex = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Let standard activity handling occur
        super.onBackPressed();
    }

    /**
     * Upon receiving a click event on one of the control buttons takes appropriate action by
     * passing the intent to the audio service.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {

        // Figure out what kind of view it is and take appropriate action
        if (view != null) {
            int id = view.getId();

            // If it's the play button, tell the service to start playing our media
            if (id == R.id.play) {

                // Send intent
                if (audioService != null) {

                    // Ensure the service playlist gets replaced
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast12485.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    // Send analytics
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast12485");
                }
            } else if (id == R.id.pause) {

                // Send intent
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Podcast12485.this, audioService.getClass()));
            } else if (id == R.id.stop) {

                // Send intent
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Podcast12485.this, audioService.getClass()));
            } else if (id == R.id.prev) {

                // See if our playlist is playing
                if (isPlaylistPlaying()) {

                    // Let the service go back
                    startService(new Intent(audioService.getPreviousAction(), null, Podcast12485.this, audioService.getClass()));
                } else {

                    // Currently playing is nothing or not our playlist, so just move back one track
                    if (playlist != null) {

                        // Back up and notify
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Podcast12485.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                // See if our playlist is playing
                if (isPlaylistPlaying()) {

                    // Move forward one
                    startService(new Intent(audioService.getNextAction(), null, Podcast12485.this, audioService.getClass()));
                } else {

                    // Currently playing is nothing or not our playlist, so just move forward one track
                    if (playlist != null) {

                        // Advance and notify
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(Podcast12485.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {

                // Toggle
                String text;
                Playlist.ShuffleMode shuffleMode;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    text = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    text = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {

                // Cycle to the next repeat mode
                switch (playlist != null ? playlist.repeatMode : currentRepeatMode()) {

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
    }

    /**
     * Handle audio item context menu selections.
     * @param item Item information.
     * @return True if the item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get menu information
        int id = item.getItemId();

        // Specifically ignore unknown command
        if (id == -1)
            return super.onContextItemSelected(item);

        // Find out what is being handled and take the appropriate action
        switch (item.getGroupId()) {

            case 1:

                // Set ringtone on current track
                if (ringtoneMenuEnabled) {
                    // Without write-settings access, the user goes through the system screen
                    // first. onActivityResult then resumes into requestRingtonePermission.
                    if (canWriteSettings())
                        requestRingtonePermission(ID_RINGTONE, id);
                    else
                        requestWriteSettingsPermission(ID_RINGTONE, id);
                }
                break;
            case 2:

                // Set notification on current track
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(ID_NOTIFICATION, id);
                    else
                        requestWriteSettingsPermission(ID_NOTIFICATION, id);
                }
                break;
            case 3:

                // Set alarm sound on current track
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(ID_ALARM_SOUND, id);
                    else
                        requestWriteSettingsPermission(ID_ALARM_SOUND, id);
                }
                break;
            case 4:

                // Share current track
                if (shareMenuEnabled) {

                    // Set up the share intent
                    Intent sendIntent = null;
                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {

                            // Get info to share
                            String shareContent = buildNowPlayingText(selectedItem);
                            if (shareContent.length() == 0)
                                shareContent = getString(R.string.listening_to, AppUtils.getAppName(this, regionCode));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Send the intent if we have one
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            case 6:

                // Show track info
                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 11:

                // Download and play this track
                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {

                        // Pass along to service for auto-play
                        int uniqueId = RequestCodes.next();
                        PendingIntent playPi = pendingPlayIntent(this, playlist, id, selectedItem.title, uniqueId);
                        if (playPi != null) {

                            // Start download directly if we have the cache
                            if (audioCache != null) {
                                audioCache.startDownload(selectedItem.uri, false, true, playPi);
                            } else {

                                // Build intent to launch download
                                Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playPi);

                                // Start service
                                startService(cacheIntent);
                            }

                            // Send analytics
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast12485");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:

                // Start background download of this track
                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {

                        // Check for direct access to API
                        if (audioCache != null) {
                            audioCache.download(selectedItem.uri, false);
                        } else {

                            // Build intent to launch download
                            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

                            // Start service
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:

                // Cancel currently running download of this track
                if (playlist != null && audioCache != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null)
                        audioCache.cancelDownload(selectedItem.uri);
                }
                break;
            case 14:
            case 15:

                // Start streaming this track
                playTrack(id);

                // Send analytics
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast12485");
                break;
            case 16:

                // Pause currently streaming track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, Podcast12485.this, audioService.getClass()));
                }
                break;
            case 17:

                // Stop currently streaming track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, Podcast12485.this, audioService.getClass()));
                }
                break;
            case 18:

                // Rewind the track
                boolean needUpdate = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(id), 0);
                        }
                        needUpdate = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.getUri(id), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:

                // Delete the downloaded file of this track
                if (playlist != null) {

                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {

                        // Check for direct access to API
                        if (audioCache != null) {
                            audioCache.deleteDownload(selectedItem.uri);
                        } else {

                            // Build intent to launch delete
                            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);

                            // Start service
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:

                // Not our choice
                return super.onContextItemSelected(item);
        }
        // Every known group reports handled, even when its enabled flag is off and nothing
        // happened.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout from setContentView() must be in place before the findViewById calls below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Podcast12485.this);

        // Set the toolbar title
        this.setToolbarTitle(R.string.Podcast12485_activity_title);

        // Set up the list with a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Podcast12485.this);
        recyclerView.setLayoutManager(layoutManager);

        if (regionCode == -1) {
            regionCode = AppUtils.getThemeColor(this);
        }

        // Restore instance data if we have it
        boolean trackInfoPending;
        // Keys read here must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {

            // See if we're displaying track info
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track item still waiting for info counts as pending, so the playlist is loaded
            // with max age 0 below.
            if (pendingTrackItem != null)
                trackInfoPending = true;

            // Get saved track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get current working state
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        // Check for auto-play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingFirstTrackLoad = false;
        // When the manager is already loading or expanding, for example after recreation, no
        // second request is made. The result arrives through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Podcast12485_PlaylistManager.isLoadingOrExpanding(this)) {

            // See if our current playlist can be expanded/refreshed
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12485_track_types, R.array.Podcast12485_track_files);
            if (playlistExpandable) {

                // This playlist can be refreshed
                needRefreshAction = true;

                // Load last saved playlist if available, but expand if it's been more than a day
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE : 0L);
            } else {

                // Load the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Keep this playlist id identical to the one set in expandPlaylist.
                expander.name = "Podcast12485/podcast_playlist_40";
                Playlist.PlaylistExpander expand = expander.addTracks(this, R.array.Podcast12485_track_files,
                        R.array.Podcast12485_track_titles,
                        R.array.Podcast12485_track_descriptions,
                        R.array.Podcast12485_track_types);
                expand.source = Playlist.PlaylistSource.MANUAL;
                expand.shuffleMode = currentShuffleMode();
                expand.repeatMode = Playlist.RepeatMode.OFF;
                expand.itemClassName = "com.mivorio.dev430593.app476307.Podcast12485_Episode";
                // A non-expandable playlist is built synchronously from the resource arrays, so
                // the adapter can be filled right away.
                playlist = expand.build();
                refreshAdapter();
            }
        } else {

            // The playlist manager is loading or expanding our playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12485_track_types, R.array.Podcast12485_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress if refresh is running
            if (Podcast12485_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the usual ad stuff
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep display info
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Figure out id and create the appropriate dialog
        Dialog dialog;
        switch (id) {

            // The view is inflated once per dialog instance, and onPrepareDialog fills it on each
            // showing. Closing by button or cancel clears showingTrackInfo so recreation does not
            // reopen it.
            case DIALOG_METADATA:

                // Inflate the view we'll need
                trackInfoView = LayoutInflater.from(Podcast12485.this).inflate(R.layout.audio_track_info, null);

                // Create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Reset state
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {

                                // Reset display state
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_PROGRESS:

                // Create the dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts the running task and removes the dialog so the next
                // showDialog builds a fresh one. Nothing happens when no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                        // If we have a pending task, cancel it and reset
                        if (pendingTask != null) {

                            // Cancel
                            pendingTask.cancel(true);

                            // Reset
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default:

                // Let standard handling occur
                dialog = super.onCreateDialog(id);
                break;
        }

        // Return the dialog
        return dialog;
    }

    /** Called when activity menu is first created, prepares and shows the menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        // The refresh item is kept only for expandable playlists, and a deferred progress display
        // is applied once it exists.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Set up share action item
        if (shareActionEnabled) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);

        // Set up refresh menu item
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        } else {

            // Get rid of it
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up the usual ad stuff
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinding already happened in onStop. Here the pending info task is interrupted and the
     * references are dropped.
     */
    @Override
    public void onDestroy() {

        // Clean up if we have a pending task
        if (pendingTask != null) {

            // Cancel
            pendingTask.cancel(true);

            // Reset
            pendingTask = null;
        }
        pendingTrackItem = null;

        // Clean up the audio service instance
        audioService = null;
        super.onDestroy();
    }

    /** Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;
        Intent intent = null;
        switch (item.getItemId())
        {
        // Shown only when the service holds a list matching ours with a current index, the same
        // rule as in onPrepareOptionsMenu.
        case R.id.goto_current_track: {

            // Launch details of the current track
            if (playlist != null && audioService != null) {

                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (playing && current != -1) {

                    // Display details for the current track
                    intent = new Intent(Podcast12485.this, Podcast12485_Episode.class);
                    // CLEAR_TOP reuses an episode screen already on the stack instead of stacking
                    // another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", current);

                    // Put the current playlist in our manager so the details view can fetch it
                    Podcast12485_PlaylistManager.setCurrentPlaylist(playlist);
                } else
                    Toast.makeText(Podcast12485.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(Podcast12485.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            // Indicate handled
            retVal = true;
            break;
        }
        case R.id.preferences:
            // Show preference activity
            intent = new Intent(Podcast12485.this, PodcastPreferences.class);

            // Indicate handled
            retVal = true;
            break;
        case R.id.refresh:
            // Save and expand the playlist so we can get any new stuff
            saveListState();
            expandPlaylist();

            // Send analytics
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast12485");

            // Indicate handled
            retVal = true;
            break;
        case R.id.share:
            // Get share text
            String shareContent = "";
            // The service's now-playing text is preferred. The no_track placeholder is not shared,
            // and the region name is the last fallback.
            if (audioService != null && audioService.hasCurrentTrack()) {

                // Currently playing is something, get its name
                String songTitle = audioService.getNowPlayingText();
                if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                    shareContent = getString(R.string.listening_to, songTitle);

                // Add URL if we have it
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (shareContent.length() > 0)
                        shareContent += " ";
                    shareContent += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                // Share the current playlist item
                shareContent = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareContent.length() == 0)
                shareContent = getString(R.string.listening_to, AppUtils.getAppName(this, regionCode));

            // Initiate share
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            startActivity(sendIntent);

            // Indicate handled
            retVal = true;
            break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                retVal = true;
            }
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                retVal = true;
            }
            break;
        }
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);

                // Indicate handled
                retVal = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                // Indicate handled
                retVal = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                // Indicate handled
                retVal = true;
            }
            break;
        case R.id.stop:
            // Stop the audio service
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, Podcast12485.this, audioService.getClass()));

            // Indicate handled
            retVal = true;
            break;
        default:
            break;
        }
        if (intent != null)
            startActivity(intent);
        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so the list reopens where it was left.
        super.onPause();

        // Save state so we can reset the list position
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Let standard behavior occur first
        super.onPrepareDialog(id, dialog);

        AudioItem audioItem;
        switch (id) {

            // Each optional field hides its heading, divider and text together when empty. A
            // missing title shows track_has_no_title instead.
            case DIALOG_METADATA:

                // Track info dialog is coming up
                if (showingTrackInfo && trackInfoView != null) {

                    // See if we have track title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String value = trackInfoTitle;
                        if (value == null || value.length() == 0)
                            value = getString(R.string.track_has_no_title);
                        textView.setText(value);
                    }

                    // See if we have track artist
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        // We have track artist, make sure it shows
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // Hide track artist
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // See if we have track album
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        // We have track album, make sure it shows
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // Hide track album
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // See if we have track year
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        // We have track year, make sure it shows
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // Hide track year
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // See if we have shoutcast info
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        // We have shoutcast info, make sure it shows
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // Hide shoutcast info
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // See if we have description
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        // We do, make sure it's showing
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroll position when it gets a chance
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the ScrollView has not been laid
                                // out yet. scrollTo before layout would be clamped to the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        // We don't, hide the views
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Each showing of the progress dialog starts one info task. Live streams use
            // StreamInfoTask, assets use AssetInfoTask, and anything else uses RemoteInfoTask. All
            // of them report back through showTrackInfo.
            case DIALOG_PROGRESS:

                // Get audio item
                audioItem = pendingTrackItem;
                if (audioItem != null) {
                    final AudioItem infoItem = audioItem;
                    if (audioItem.type.isLiveStream()) {

                        // Only ask for stream info if this stream hasn't already given us bad HTML
                        if (isNewBadHtml(audioItem.uri)) {

                            // It's a live stream, create an asynchronous stream info task
                            pendingTrackItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(infoItem, info);
                                }

                                public void onProgressUpdate(int progress) { }
                            });
                            pendingTask = streamTask;

                            // Execute the task
                            streamTask.execute(audioItem.uri);
                        } else {

                            // No info to be had
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {

                        // It's not a live stream
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(infoItem, info);
                            }

                            public void onProgressUpdate(int progress) {
                            }
                        };
                        if (audioItem.isAsset()) {

                            // It's an asset file, create an asynchronous asset info task
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;

                            // Open the asset file and execute the task
                            try {
                                String assetFile = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : "Podcast12485";
                                // An empty or null folder means the asset sits at the root. For
                                // example, folder "audio" with uri "ep1.mp3" opens
                                // "audio/ep1.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
                                // openFd throws an IOException for a missing asset and for one
                                // stored compressed. Either way the catch below shows the basic
                                // info.
                                assetInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                // The dialog changes are posted because this runs inside
                                // onPrepareDialog for the progress dialog itself.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Show what we know about the track
                                            removeDialog(DIALOG_PROGRESS);
                                            setTrackInfo(infoItem, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_METADATA);
                                        }
                                    });
                                }
                            }
                        } else {

                            // Not an asset file, assume it's a remote file
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            pendingTask = remoteInfoTask;

                            // Execute the task
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {

                    // No current item, hide the dialog
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Visible only when the service holds a list matching ours with a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Only show "go to current track" if our playlist has a current track in the service
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (playing && current != -1)
                    visible = true;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Have the playlist manager save the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.action.SAVE", null, this, Podcast12485_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", Podcast12485_PLAYLIST_FILE);

        // Put the playlist in static variable so the service can get it
        Podcast12485_PlaylistManager.setCurrentPlaylist(playlist);

        // Send intent
        startService(intent);
    }

    /**
     * Track was clicked by the user.
     */
    @Override
    public final void onItemClick(int i) {

        // Make sure they didn't click on an invalid track
        if (i < 0)
            return;

        // Launch details for this track
        Intent intent = new Intent(this, Podcast12485_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);

        // Put the current playlist in our manager so the details view can fetch it
        Podcast12485_PlaylistManager.setCurrentPlaylist(playlist);

        // Launch through the interstitial ad
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the context menu of an audio item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {

            // Get audio item
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
                contextmenu.setHeaderTitle(audioItem.title);
            else
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add relevant audio menu items
            if (audioCache != null) {
                // Remote items that are downloadable and not yet cached get download, cancel and
                // stream entries. Local or already cached items fall to the else branch, which
                // offers play, pause, stop and delete instead.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCache.isAvailable(audioItem.uri)) {

                    // See if we should show download options
                    if (showCacheStatus) {
                        CacheItem.CacheStatus status;
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing. Download-and-play is also withheld while the item
                        // is streaming, because group 11 would start a second playback.
                        boolean canDownload = audioCache != null && (status = audioCache.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {

                            // It's OK to download, see if we can also play
                            if (audioCache.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                                contextmenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            contextmenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // See if we can cancel download
                    if (audioCache != null && audioCache.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
                        contextmenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    // See if we can stream it
                    CacheItem.CacheStatus streamStatus;
                    boolean canStream = audioCache != null && (streamStatus = audioCache.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream)
                        contextmenu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // Add pause, stop and rewind as appropriate depending on current state
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying())
                        contextmenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {

                        // Add stop
                        contextmenu.add(17, position, 0, R.string.audio_context_menu_stop);

                        // Add rewind if we have progress
                        if (audioService != null && audioService.getPosition() > 0)
                            contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCache.getProgress(audioItem.uri) > 0) {

                        // Add rewind
                        contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {

                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // State here comes from the playlist's state, which
                    // syncServicePlaylist copies from the service, not from the service directly.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered for any track except the current one while it is actually
                    // playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {

                        // Add play
                        contextmenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {

                        // Add pause, stop and rewind as appropriate depending on current state
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            contextmenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            contextmenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCache.getProgress(audioItem.uri) > 0) {

                        // Add rewind
                        contextmenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Add delete if the file is downloaded
                    if (audioItem != null && audioCache.isAvailable(audioItem.uri))
                        contextmenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Add share option
            if (shareMenuEnabled)
                contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, TYPE_RINGTONE);
                break;
            case ID_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, TYPE_NOTIFICATION);
                break;
            case ID_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        // Let standard activity handling occur
        super.onRestart();

        // If the playlist is expandable, refresh it
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast12485_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                // Expand the playlist again
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {

                // Load the saved playlist
                loadPlaylist(PLAYLIST_MAX_AGE);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys mirror those read in onCreate. The scroll offset is saved only while the info
        // dialog is showing; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        // See if we're waiting on track info
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // See if we're displaying track info
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Store track info so we can restore the view
        if (showingTrackInfo && trackInfoView != null) {

            // Save the scroll position of the description text
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // See if we're working
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get current play mode setting
        streamMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service unless bound or binding
        if (!audioServiceBound && !audioServiceStarted) {

            audioServiceStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);

            // Make sure it knows what kind of player to use
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here. Play commands go through startService, so
            // playback keeps running after onStop unbinds.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Get the cache API
        if (!audioCacheBound && !audioCacheStarted) {

            // Start and bind the audio cache service
            audioCacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound so downloads continue after onStop
            // unbinds it.
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCache != null) {

            // Load the cache files
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.preloadFile("Podcast12485_cache.dat");
        }

        // Set up the audio cache status broadcast receiver
        if (audioCacheReceiver == null) {

            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            statusFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            statusFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            statusFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            statusFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            statusFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            statusFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            // Register it
            if (audioCacheReceiver != null)
                broadcastManager.registerReceiver(audioCacheReceiver, statusFilter);
        }

        // Set up the audio service broadcast receiver
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // Register it
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Set up the ringtone service broadcast receiver
        if (setRingtoneReceiver == null) {

            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register it
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        // Set up the playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {

            IntentFilter pmFilter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            pmFilter.addAction("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            pmFilter.addAction("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            pmFilter.addAction("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            pmFilter.addAction("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.ERROR");
            pmFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, pmFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is saving or expanding it
        if (playlistExpandable && !Podcast12485_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop sync task if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        // Remove the cache from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheSource(null);

        // Save the cache
        AudioCacheService.requestCacheSave(this, audioCache);

        // Unbind from the cache
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }

        // Unregister the receivers
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget UI references
        trackTitleView = null;
        progressSeekBar = null;

        // Forget refresh stuff
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor) {
        // -1 is treated as no color from the swatch, so the previous toolbar color stays.
        if (vibrantColor != -1)
            toolbarColor = vibrantColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns true if the app may write system settings (always true below Android 6.0).
     */
    private boolean canWriteSettings() {
        // Below API 23 write-settings access is granted at install time, and
        // Settings.System.canWrite exists only from API 23.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Show track info from async task result.
     * @param audioItem Selected audio item.
     * @param stream Info about audio item.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo stream) {

        // Reset so we can get more track info
        pendingTask = null;
        pendingTrackItem = null;

        // Display results
        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Set up track information
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(audioItem, stream);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Display track info
                    showDialog(DIALOG_METADATA);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fill the track info fields from an audio item and its stream info.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo stream) {
        // StreamInfo.empty() is compared by identity as the no-info marker. With stream data the
        // title becomes, for example, "Station", two line separators, then the song title.
        String shoutcastInfo;
        if (stream != null && stream != StreamInfo.empty()) {

            // Concatenate and format the lines together
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = stream.getSongTitle().length() > 0 ? (audioItem.title + newLine + newLine + stream.getSongTitle()) : audioItem.title;
            shoutcastInfo = getString(stream.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, stream.currentListeners, stream.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, stream.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, stream.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, stream.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always emptied, so their rows are hidden in the info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /** Set repeat mode. */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {

        // Set mode
        if (audioService != null)
            audioService.setRepeatMode(repeat);

        // If playlist, set that too
        if (playlist != null)
            playlist.repeatMode = repeat;

        // Save to shared preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                // Write repeat mode
                editor.putString("REPEAT_MODE", repeat.name());

                // Force immediate write
                editor.commit();
            }
        }

        // Let user know if we have a message
        if (message != null && message.length() > 0) {

            // Display message
            if (message != null && message.length() > 0) {

                // Create the toast object if we don't have one yet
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
     * Helper method to show a dialog indicating the user needs to grant permission.
     * @param reason Why your app needs the permission.
     * @param listener Button listener.
     * @param cancelListener Cancel listener.
     */
    private void showPermissionRationale(String reason,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        // Show dialog
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns true if the URI is not the one that last returned bad HTML.
     */
    private boolean isNewBadHtml(String uri) {
        // A null URI gives false, so no stream info request is made for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Returns true if the cached file exists on storage.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCache, String fileName) {
        // Hits the file system, and CacheSyncTask calls it from its worker thread. An empty or
        // null name gives false.
        return audioCache != null && fileName != null && fileName.length() > 0 && new File(audioCache.getFilePath(fileName)).exists();
    }

    /**
     * Sets the status text shown as track title.
     *
     * @param title The title.
     */
    private void setTrackTitle(String title) {

        // Set title
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the user to let the app write settings.
     * @param requestType Request type code
     * @param manualTrackIndex Track index to use
     */
    private void requestWriteSettingsPermission(int requestType, int manualTrackIndex) {

        pendingPermissionRequest = requestType;
        pendingTrackIndex = manualTrackIndex;
        this.showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:

                        // Reset
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:

                        // Send user to the write settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS needs a "package:" URI, and this one must
                        // equal the app's package name or the screen opens for a different app.
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        break;
                    default:

                        // Reset
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {

                // Clear
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Start playing the specified track.
     * @param id Track index to play
     */
    private void playTrack(int id) {

        // Make sure the playlist uses it
        if (playlist != null)
            playlist.setCurrentIndex(id);

        // The item is taken from the adapter, while the playlist is used for the index. The two
        // are assumed to hold the same list in the same order.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = (AudioItem) adapter.getItem(id);
        if (selectedItem != null && audioService != null) {

            // Ensure the service playlist gets replaced
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast12485.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", id);

            // If we have audio cache, resume from saved progress
            if (audioCache != null) {
                // A saved progress of 0 is still sent, so a rewound track explicitly starts from
                // the beginning. Only negative values skip SEEK_TO.
                int progress = audioCache.getProgress(selectedItem.uri);
                if (progress >= 0)
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
            }

            // Send intent
            startService(intent);

            // Force a new lookup of the title view
            trackTitleView = null;

            // Make sure that the service is bound
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set the selected audio item as ringtone, notification or alarm sound.
     * @param id Track index
     * @param ringtoneType Ringtone type
     */
    private void setAsRingtone(int id, int ringtoneType) {

        // Make sure external storage is available
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                // Get selected audio item
                AudioItem selectedItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (selectedItem != null) {

                    // Make sure it's not a live stream
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == TYPE_RINGTONE) {

                        // Can't set ringtone if no telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        // Let the service do the actual work
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        // Start the service
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {

                // Can't set ringtone without a playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used only for the messages in setAsRingtone.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Builds "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Launch playlist expander.
     */
    private void expandPlaylist() {

        // Expand the saved playlist
        Intent expandIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12485_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12485/podcast_playlist_40";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12485_Episode";

        // Hand the playlist to the manager
        Podcast12485_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12485_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12485_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12485_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12485_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", Podcast12485_PLAYLIST_FILE);
        expandIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the progress indicator
        showRefreshProgress();
    }

    /**
     * Set the playlist on the adapter and start pending playback.
     */
    private void refreshAdapter() {

        if (recyclerView == null)
            return;

        // See if we have a list adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast12485));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null)
                    adapter.setCacheSource(audioCache);
            }
        }

        // Restore scroll position if possible
        restoreScrollPosition();

        // Start pending playback
        if (playlist != null && audioService != null) {

            // Autoplay starts only when the service is stopped, or paused on a different playlist.
            // Playback already running, or our own list paused, is not interrupted. The request is
            // dropped either way.
            if (autoPlayTrack >= 0) {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !current))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (!pendingFirstTrackLoad)
                return;
            else {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !current))
                    playTrack(0);
            }
            pendingFirstTrackLoad = false;
        }
    }

    /**
     * The playlist's shuffle mode, else the service's, else sequential.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Restore list position from shared preferences.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            // Get position from preferences
            int listIndex = prefs.getInt("listIndex", 0);

            // Scroll to it
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Save list position and playlist state to shared preferences.
     */
    private void saveListState() {

        int listIndex;
        if (layoutManager != null) {

            // Get index of first fully visible item
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the item available, nothing is left to replay, so the flag is cleared. Otherwise it is
     * set for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {

        // Show the progress indicator if the menu item is available. If not, set a flag
        // so we can show it later.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshInProgress = false;
        } else
            refreshInProgress = true;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        refreshInProgress = false;
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Each call starts a new task and the field keeps only the latest one. AsyncTask.execute runs
     * tasks one after another on its serial executor, so back-to-back calls from both service
     * connections and the LOADED broadcast queue up rather than overlap.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    /**
     * Make the audio service use the given playlist, keeping its current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if the item at that index is
                    // still the item it is playing. Otherwise the item is searched for in the new
                    // list, first as the same object and then by URI. A result of -1 leaves the
                    // new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Playback state is copied from the service so context menu entries built from
                // playlist.state match the player.
                newPlaylist.state = audioService.getState();
            }
            // When the service has no playlist at all, it still receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /** Handles ringtone service broadcasts */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action);
        }
    }

    /** Handles playlist manager broadcasts */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            boolean updateService = true;
            // updateService is decided before the playlist field is replaced, because the check
            // compares the service's list with the old playlist. Moving it after the assignment
            // would compare against the newly loaded list instead.
            if ("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only update the service if it uses our playlist or none
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded playlist is handed over through the manager's static slot, not the
                // broadcast. The current repeat and shuffle modes are reapplied because the saved
                // copy may carry others.
                Playlist loaded = Podcast12485_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The freshly loaded list is written straight back through the playlist
                    // manager, so the saved file keeps the modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            // With no saved playlist to load, it falls back to expanding from resources. The
            // result comes back as PLAYLIST_EXPANDED.
            if ("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same order as the loaded case: decide updateService against the old list, then swap
            // it in. Expanded lists are not saved here because expandPlaylist already asks the
            // manager to save after expanding.
            if ("com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only update the service if it uses our playlist or none
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expanded = Podcast12485_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh spinner is hidden on every expanded broadcast, even when no playlist
                // could be fetched.
                hideRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app476307.Podcast12485.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = receiverIntent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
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

    /** Handles Audio Cache broadcasts */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receiverIntent) {

            String action = receiverIntent.getAction();
            // Only a status change, one of our two cache files loading, or a deletion of a
            // playlist file reaches the user. A cache error shows its message when one is present.
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // Redraw
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // See if it's on the playlist
                String filename = receiverIntent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && playlist != null)
                    playlist.indexOfUri(filename);
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {

                // Tell the user if the deleted file is on the playlist
                String filename = receiverIntent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && playlist != null
                        && playlist.indexOfUri(filename) != -1)
                    Toast.makeText(Podcast12485.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {

                // Sync once one of our cache files is loaded
                String filename = receiverIntent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // Only the two files this activity loads trigger a sync. Other screens' cache
                // files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12485_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {

                // Let the user know what was broken
                String errorMessage = receiverIntent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast12485.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Handles service broadcasts */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receiverIntent) {

            // If we don't own the playing list, don't respond to these messages
            String action = receiverIntent.getAction();
            // Broadcasts are ignored unless the service holds our playlist, so another list's
            // positions never move this seek bar.
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                receiverIntent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                receiverIntent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {

                // Update progress bar and time
                if (progressSeekBar != null) {
                    // A position extra that is missing reads as 0.
                    int pos = receiverIntent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            } else if (!"com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {

                // Just update with error message
                String message = receiverIntent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Syncs the cache status of the playlist items with the files on storage and the player state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {}

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = playlist;
            AudioCacheService audioCache = Podcast12485.this.audioCache;
            boolean changed = false;
            if (currentPlaylist != null && audioCache != null) {
                boolean storageReadable = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so no item counts
                    // as current.
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCache.hasItem(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);
                                if (cacheItem.keep) {
                                    if (!(storageReadable && isCachedFileAvailable(audioCache, cacheItem.fileName))) {
                                        audioCache.setKeep(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReadable && isCachedFileAvailable(audioCache, cacheItem.fileName))
                                        audioCache.setKeep(uri, true);
                                    else
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are started only when downloads are allowed, and
                                // never for live streams.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        audioCache.download(item.uri, false);
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playing || !isCurrent)) {
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves its status as
                            // it is.
                            if (playing && isCurrent) {

                                // Mirror the player state on the current item
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                } else {
                                    if (!audioService.isPaused())
                                        continue;
                                    audioCache.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCache.hasItem(uri)) {
                                CacheItem cacheItem = audioCache.getItem(uri);
                                if (cacheItem.keep) {
                                    if (storageReadable && isCachedFileAvailable(audioCache, cacheItem.fileName))
                                        continue;
                                    audioCache.setKeep(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (storageReadable && isCachedFileAvailable(audioCache, cacheItem.fileName))
                                        audioCache.setKeep(uri, true);
                                    else
                                        audioCache.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when something changed and the task was not cancelled in
            // onStop.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
