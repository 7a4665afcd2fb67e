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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class Podcast20740 extends MivorioActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 
        PlaylistAdapter.ContextMenuListener 
{    
    /**
     * Vertical offset of the track-info dialog's scroll view. onSaveInstanceState captures it
     * while that dialog shows, onCreate restores it, onPrepareDialog reapplies it to the
     * description, and showTrackInfo resets it to 0 so each new lookup opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Title text for the track-info dialog (id 2). It and the five fields after it are filled by
     * populateTrackInfo or by the tag listener in onPrepareDialog, saved and restored with the
     * instance state, and any that is null or empty has its whole dialog section hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is showing; a non-null
     * value means a lookup is in flight. onSaveInstanceState parcels it, and onCreate treats its
     * presence as an interrupted lookup when choosing the playlist load age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, held so that cancelling dialog 3 or destroying the activity can
     * cancel it. Every completion path sets it back to null.
     */
    TrackInfoTask loaderTask;
    /**
     * Compared with a stream uri by isDifferentFromLastHtml; when the two are equal, dialog 3
     * skips the network lookup and shows empty stream info. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track-type and track-file arrays make Playlist.isExpandable report an
     * expandable playlist. It decides whether the manager loads the list, whether onStop saves it
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as both a playlist and the service are present;
     * refreshList or onServiceConnected consumes it and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;    
    private MenuItem refreshMenuItem;    
    /**
     * Whether the refresh action should show its expanded progress view. showRefreshAnimation sets
     * it when the menu item does not exist yet, so onCreateOptionsMenu can replay the animation
     * once the item is inflated.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog is meant to be on screen. Its OK button and its cancel both
     * clear it, and it is persisted so a recreated activity still knows the dialog was up.
     */
    boolean showingTrackInfo;       
    /**
     * The activity's playlist. onServiceConnected may swap it for the service's own instance when
     * both are the same playlist, and PlaylistManagerReceiver replaces it with each newly loaded
     * or expanded list.
     */
    private Playlist playlist;
    private CacheSource playlistLoadTask;        
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text put into the track title view, kept so onSaveInstanceState can store it and
     * onCreate can show it again.
     */
    private String statusText;    

    /**
     * Gates the download entries in the item context menu; while false, remote uncached items only
     * offer stream, cancel and rewind entries.
     */
    private static boolean offlineCacheEnabled;
    /**
     * Ringtone request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none. The same number
     * is passed as the permission request code, so onRequestPermissionsResult maps the answer back
     * to a ringtone type.
     */
    private int pendingRequestCode = -1;
    /**
     * This flag and the two after it gate context groups 1, 2 and 3 in onContextItemSelected; a
     * selection in a group whose flag is false does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry (group 4) both when the context menu is built and when it is selected.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true it forces the item onto
     * the toolbar with the share icon.
     */
    private boolean shareMenuVisible = false;
    /**
     * Visibility that blinkTask applies on its next run; each run flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * the lookup callbacks use it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onServiceConnected and nulled in onDestroy, so most paths check it for null before
     * use.
     */
    private AudioService audioService;
    /**
     * -1 means not read yet; onCreate fills it from AppUtils, and share texts use it to get the
     * app name.
     */
    int themeColor = -1;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();    
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;    
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;    
    private View trackInfoView;    
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * serviceBound is true once the player connection is up; serviceStartRequested blocks a second
     * bindService while one is pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only when there is no saved
     * state, so a recreated activity does not start playback again; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Playlist index the pending ringtone request applies to; -1 when nothing is pending.
     */
    private int pendingRequestItem = -1;    
    private PlayerType playerType = PlayerType.STREAM;    
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int defaultSeekPosition = -536870913;    
    private int defaultStartPosition = -536870913;
    /**
     * cacheServiceBound tracks the live cache connection and cacheServiceBindRequested blocks
     * duplicate binds while one is pending; onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * Local broadcast manager for this process; all four receivers are registered with it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    
    // Toggles the visibility of the current time view.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Guarded because the view is found lazily and set to a new value by
            // setCurrentTimeText; runs before it exists do nothing and do not flip the flag.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    // Updates the seek bar and time text once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(progressBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position; the bar still receives -1 but the
                    // text reads 0:00.
                    if(position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself only while playing, so once playback pauses
                    // or stops the loop ends and it has to be posted again to resume.
                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh request code because
     * with flags 0 Android hands back an existing PendingIntent with the same code and an equal
     * intent, keeping its old extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, 
            Playlist playlist, int index, String title, int requestCode) 
    {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }
    
    /**
     * Builds the share text for one item. With a title and any of artist, album or year, the
     * details go in parentheses after the title and the uri follows. Example: title "Ep 1", artist
     * "Ann", album "Show", no year, uri "u.mp3" gives "Ep 1 (Ann, Show) u.mp3". With an empty
     * title the uri alone is used; with a null item the text is empty. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";        
        if(item != null) {
            String trackTitle = item.title;
            if(trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;                   
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;            
                String info = "";                                    
                // The parenthesised part is added only when at least one detail exists; otherwise
                // the title stands alone before the uri.
                if (hasArtist || hasAlbum || hasYear) {                                                                               
                    info = trackTitle + " (";
                    String separator;                    
                    if(hasArtist) {
                        info += artist;
                        if(hasAlbum) {
                            info += ", " + album;
                        }
                        if(hasYear) {
                            separator = ", ";
                            // The year string goes through DateParser.parse and is shown as an
                            // abbreviated date in the device locale, not as the raw tag.
                            info = info + separator + DateUtils.formatDateTime(this,
                                    DateParser.parse(year).getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        info += album;
                        if(hasYear) {
                            separator = ", ";
                            info = info + separator + DateUtils.formatDateTime(this, 
                                    DateParser.parse(year).getTime(), 
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }                            
                    else if(hasYear) {                         
                        // With only a year, the date follows the opening parenthesis directly with
                        // no separator.
                        info = info + DateUtils.formatDateTime(this, 
                                DateParser.parse(year).getTime(), 
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }                    
                    trackTitle = info + ")";
                }
                nowPlayingText = trackTitle;
                // A title was present, so the text is non-empty here and the uri is separated from
                // it by one space.
                if(nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
            else if(item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }
    
    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state; a read-only mount or removed storage gives false,
        // and setRingtoneFromTrack then refuses.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Player type 2 is the same value this activity assigns to audioService.playerType everywhere.
     * The title extra is only set when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context,
            Playlist playlist, int index, String title)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if(playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        // The manager's action prefix tells the audio service which playlist manager to talk back
        // to.
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast20740_PlaylistManager.getActionPrefix());
        if(title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }
        
        // The play intent also carries a PendingIntent that asks the manager to load this
        // activity's playlist file, created with a new request code so it does not collide with
        // earlier ones.
        Intent loadIntent = Podcast20740_PlaylistManager.
                createLoadIntent(context, "Podcast20740_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(),
                        loadIntent, 0));
        
        return intent;
    }
    
    /**
     * First step of the ringtone chain once writing system settings is allowed. The request is
     * stored, and if storage permission is missing it either shows a rationale or asks directly,
     * then returns; the answer arrives in onRequestPermissionsResult. With the permission held it
     * sets the ringtone at once and clears the pending request.
     */
    private void requestStorageAndSetRingtone(int type, int index) {
        pendingRequestCode = type;
        pendingRequestItem = index;                               
        if(ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED) 
        {
            // Android reports that a rationale should be shown when the user has refused before;
            // the dialog's OK leads to the system prompt, while any other button or a cancel drops
            // the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {                                        
                String request = getString(R.string.file_save_permission_request);                                                                
                showPermissionRationale(request, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)                        
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Podcast20740.this, 
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        pendingRequestCode); 
                                break;

                            default:
                                pendingRequestCode = -1;                                
                                pendingRequestItem = -1;
                        }
                    }                        
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {                            
                        pendingRequestCode = -1;                                
                        pendingRequestItem = -1;
                    }                        
                }); 
            }
            else {
                // The type (1 to 3) doubles as the permission request code, which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        type);
            }
            return;
        }
        // 1 maps to ringtone, 2 to notification and 3 to alarm; any other value sets nothing but
        // still clears the pending request.
        switch(type) {
            case 1:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;
            
            case 2:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            
            case 3:
                setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;                        
        }                
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }
    
    /**
     * Asks the manager service to load the saved playlist JSON, passing a maximum age in
     * milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistInBackground(long maxAgeMilliseconds) {
        Intent newIntent = new Intent(
                "com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.action.LOAD",
                null, this, Podcast20740_PlaylistManager.class);
        newIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", 
                "Podcast20740_playlist.json");
        newIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(newIntent);        
    }
    
    /**
     * Called by the stream lookup listener. The in-flight fields are cleared at once, and the
     * dialog swap is posted to the handler so the progress dialog is removed and the info dialog
     * shown on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {       
        loaderTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // Fields are filled before showDialog(2), because onPrepareDialog copies them
                    // into the views.
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;                    
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }                
            });
        }
    }
    
    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * private preferences with a synchronous commit, and shows a toast only when the message is
     * non-empty; the options-menu paths pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {        
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }                    
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }                       
        if(toastMessage != null && toastMessage.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }        
    }
    
    /**
     * Fills the dialog fields for a stream. For stream info that is null or the shared empty
     * instance, only the item title shows. Otherwise a non-empty song title is appended two lines
     * below, for example "Radio One" then a blank line then "Live Set", and the metadata section
     * lists status, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are blanked so those sections hide.
     */
    private void populateTrackInfo(AudioItem item, StreamInfo info) {        
        final String NEW_LINE = System.getProperty("line.separator");        
        String title;
        String metadata;        
        
        if(info == null || info == StreamInfo.empty()) {
            title = item.title;
            metadata = "";            
        }        
        else {        
            if(info.getSongTitle().length() > 0) {
                title = item.title + NEW_LINE + NEW_LINE + info.getSongTitle();            
            }
            else {
                title = item.title;
            }

            // Any non-zero status counts as online.
            int statusTextId = info.status != 0 ? R.string.metadata_status_online : 
                    R.string.metadata_status_offline;
            String status = getString(statusTextId);
            String currentListeners = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            String max = getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, 
                    info.bitrate);        
            metadata = status + NEW_LINE + currentListeners + NEW_LINE +
                    peak + NEW_LINE + max + NEW_LINE + bitRate;
        }                
        trackInfoTitle = title;
        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;               
    }    
    
    /**
     * Both buttons share one click handler, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionRationale(String rationale,              
            DialogInterface.OnClickListener buttonHandler,
            DialogInterface.OnCancelListener cancelListener) {        
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).
                setPositiveButton(android.R.string.ok, buttonHandler).
                setNegativeButton(android.R.string.cancel, buttonHandler).
                setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * True only when the cache service is present, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFile(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null &&
                fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();       
    }
    
    /**
     * A null uri counts as not different, so dialog 3 then shows empty stream info instead of
     * starting a lookup.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);            
    }
    
    /**
     * Used when the app may not write system settings. After OK the system write-settings screen
     * for the named package opens with request code 50, and onActivityResult continues the chain;
     * any other button or a cancel drops the pending request.
     */
    private void requestWriteSettingsAndSetRingtone(int type, int index) {
        pendingRequestCode = type;
        pendingRequestItem = index;
        String request = getString(R.string.write_settings_permission_request);                                                                
        showPermissionRationale(request, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;                                
                        pendingRequestItem = -1;
                }
            }                        
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {                            
                pendingRequestCode = -1;                                
                pendingRequestItem = -1;
            }                        
        });          
    }
    
    /**
     * Gives newList to the service while trying to keep its current track. If the service's list
     * is not equal to the activity's playlist and is not the same playlist as newList, the method
     * returns without attaching. Otherwise the index is carried over when newList holds the
     * service's current item at that index, or found by item and then by uri. Example: the service
     * plays item X at 3 and newList has X at 5, so newList's current index becomes 5. The
     * service's playback state is copied before attaching.
     */
    private void attachPlaylistToService(Playlist newList) {
        if(audioService != null && newList != null) {        
            Playlist existingList = audioService.getPlaylist();
            if(existingList != null) {
                Playlist.ensureInitialized();
                // isEqualTo is checked against the activity's current playlist, not newList. When
                // the service already holds that exact playlist, the index is not carried over;
                // only the playback state below is copied.
                if(!existingList.isEqualTo(playlist)) {                                                        
                    if(!existingList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = existingList.getCurrentIndex();
                    if(index == -1 || 
                            !AudioItem.areSame(
                                    newList.getItem(index), 
                                    audioService.getCurrentItem())) 
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newList.indexOf(item);
                            if(index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newList leaves newList's own current index
                    // unchanged.
                    if(newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }                
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }         
    }       
    
    /**
     * Stores the text and shows it in the track title view, which is looked up lazily because
     * playTrack and onStop reset the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }        
        if(trackTitleView != null) {
            trackTitleView.setText(text);            
        }
    }
    
    /**
     * Makes index current, attaches the playlist to the service and sends it a play intent for
     * that index. If the cache has a saved position of 0 or more for the item's uri, it rides
     * along as SEEK_TO so playback resumes there. Nothing is sent when the adapter has no item or
     * the service is not connected, though the playlist index still moves. If the connection is
     * down, the same intent is used to bind again.
     */
    private void playTrack(int index) {                            
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter rather than the playlist, so recyclerView must already
        // be set.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? 
            (AudioItem)adapter.getItem(index) : null;
        if(item != null && audioService != null) {                    
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);                            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);                                                                
            if(audioCacheService != null) {
                int seekPosition = audioCacheService.getProgress(item.uri);
                if(seekPosition >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
                }                
            }    
            startService(intent);
            trackTitleView = null;
            if(!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }            
        }        
    }
    
    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and, for
     * the ringtone type only, a phone radio. Each failed check shows its own toast; passing all
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {                      
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String toastMessage = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    }                
                    else if(!hasPhoneService() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {                        
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }                                                        
                    else {                    
                        Intent setRingtoneIntent = new Intent(this, 
                                SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", 
                                item);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);                    
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }                                        
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }                
        }    
        else {
            String toastMessage = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return getString(resId);
    }
    
    /**
     * Defaults to true when no TelephonyManager is returned; a device reporting PHONE_TYPE_NONE
     * has no voice radio, so a ringtone would not apply there.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        final TelephonyManager telephonyManager = 
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);   
        if(telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }        
        return result;
    }           
    
    private static String buildAnalyticsEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }
    
    /**
     * Starts the manager's expand action and shows the refresh animation; a PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status hides it again.
     */
    private void expandPlaylist() {       
        Intent newIntent = createExpandPlaylistIntent();        
        startService(newIntent);        
        showRefreshAnimation();
    }    
    
    /**
     * Builds the expand request. An empty seed playlist with the playlist name, manual source,
     * current shuffle mode, repeat off and the episode class goes through the manager's static
     * slot, and the intent carries the resource ids of four parallel arrays (files, titles,
     * descriptions, types), the JSON file name and a flag to save once expanded.
     */
    private Intent createExpandPlaylistIntent() {
        Intent newIntent = new Intent(
            "com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Podcast20740_PlaylistManager.class);       
                
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast20740/podcast_playlist_29";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast20740_Episode";
        
        // The playlist is handed over through the manager instead of the intent.
        Podcast20740_PlaylistManager.setCurrentPlaylist(builder.build());

        newIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast20740_track_files);
        newIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast20740_track_titles);
        newIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast20740_track_descriptions);
        newIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast20740_track_types);
        newIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", 
                "Podcast20740_playlist.json");                   
        newIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);        
        return newIntent;
    }
    
    /**
     * Attaches a new adapter on the first call or updates the existing one, restores the saved
     * scroll row, then runs any pending auto-play. Auto-play fires only if the service is stopped,
     * or paused on a different playlist, so a track already playing is left alone; both auto-play
     * requests are cleared whether or not they fired.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        
        if(recyclerView.getAdapter() == null) {        
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast20740));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache source is handed over only while connected; passing null here would
                // detach the adapter from a cache it already has.
                if(audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }        
        restoreScrollPosition();
        
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {                
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || 
                    (audioService.isPaused() && !matches))                
                {                                                        
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if(autoPlayPending) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || 
                    (audioService.isPaused() && !matches))                
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }                
    }           
    
    /**
     * Shuffle mode comes from the playlist first, then the service, and is SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;       
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Scrolls to the row stored under listIndex by savePlaybackState, or to the top when nothing
     * was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);                
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    
    /**
     * Finds the time view lazily, so calls made before the layout has that id just do nothing.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }        
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Stores the first fully visible row (0 when none is fully visible), and with a playlist also
     * its state name and current index, using a synchronous commit. Nothing is written before
     * layoutManager is set.
     */
    private void savePlaybackState() { 
        if(layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if(playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }   
    
    /**
     * True when the service is connected and holds the same playlist as this activity. Broadcasts
     * from the audio service are ignored otherwise, and prev/next only go to the service in that
     * case.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && 
                playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Below API 23 writing system settings is granted at install, so only newer releases ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true :
            Settings.System.canWrite(this);
    }
    
    /**
     * A new task per call; earlier tasks are not cancelled here, and only the newest is kept in
     * cacheSyncTask for onStop to cancel.
     */
    private void startCacheSync() {       
        cacheSyncTask = new CacheSyncTask();
        if(cacheSyncTask != null) {
            cacheSyncTask.execute();
        }    
    }
    
    /**
     * With no menu item yet, the request is recorded in refreshAnimating for onCreateOptionsMenu
     * to replay; with the item present, it expands the action view and clears the flag.
     */
    private void showRefreshAnimation() {
        refreshAnimating = refreshMenuItem == null;
        
        if(refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        }
    }
    
    private void hideRefreshAnimation() {
        if(refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }
    
    /**
     * Puts the playlist into the manager's static slot before starting the SAVE action, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.action.SAVE", null, this,
                Podcast20740_PlaylistManager.class);
        savePlaylistIntent.putExtra(
                "com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast20740_playlist.json");
        Podcast20740_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);        
    }
   
    /**
     * Player connection. When the service already holds a non-empty list that is the same
     * playlist, the activity adopts the service's instance so both share one state object; when
     * the service's list is empty or null, it receives the activity's list; a different non-empty
     * list is left in place. Then cache sync and any pending auto-play run, and the menu is
     * rebuilt because the go-to-current-track item depends on the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {            
            // The binder exposes the service through serviceReference; this cast assumes the bound
            // component is AudioService.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;            
            if(playlist != null && audioService != null) {      
                Playlist existingList = audioService.getPlaylist();
                if(existingList != null && existingList.size() != 0) {
                    if(playlist.isSamePlaylist(existingList)) {
                        playlist = existingList;
                        audioService.playerType = 2;                        
                        audioService.setActive(true);                        
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(existingList);
                        }                        
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;                    
                    audioService.setActive(true);                
                }                                 
                startCacheSync();
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);                    
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }                    
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {            
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }        
    };
    
    /**
     * Cache connection. On connect it selects the shared cache file, preloads this screen's own
     * file, marks the audio service active when it plays this playlist, hands the adapter the
     * cache and starts a sync. On disconnect the adapter loses its cache source so rows stop
     * reading a dead service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {            
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20740_cache.dat");
            if(audioService != null && 
                    playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))             
            {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }
            startCacheSync();            
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            playlistLoadTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setCacheSource(null);
            }            
        }        
    };    
  
    /**
     * Restores dialog and menu state, reads auto-play from the launch intent, then gets a
     * playlist. When the manager is idle, an expandable playlist is loaded in the background and
     * any other is built here from the resource arrays and shown. When the manager is busy, the
     * activity waits for its broadcast and only shows the refresh animation if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {        
        super.onCreate(savedInstanceState);        
        
        broadcastManager = LocalBroadcastManager.getInstance(this); 

        setToolbarTitle(R.string.Podcast20740_activity_title);        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);        
        recyclerView.setLayoutManager(layoutManager);
        
        if(themeColor == -1) {
            themeColor = AppUtils.getThemeColor(this);
        }         
       
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key names here must match those written in onSaveInstanceState, or the values come
            // back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");            
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");                        
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {                
                setStatusText(statusText);
            }                        
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent launchIntent = getIntent();
        if(launchIntent != null) {
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;        
        
        if(!Podcast20740_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast20740_track_types, R.array.Podcast20740_track_files);
            if(playlistExpandable) {
                refreshAvailable = true;
                // 86400000 ms is 24 hours; an age of 0 is passed when the track-info dialog was
                // open or a lookup was interrupted.
                long age = 86400000L;
                if(showingTrackInfo || gettingTrackInfo) {
                    age = 0;
                }
                loadPlaylistInBackground(age);
            }
            else { // The playlist is not expandable. Just build it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);            
                builder.name = "Podcast20740/podcast_playlist_29";
                builder = builder.addTracks(this, R.array.Podcast20740_track_files,
                        R.array.Podcast20740_track_titles, R.array.Podcast20740_track_descriptions,
                        R.array.Podcast20740_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast20740_Episode";
                playlist = builder.build();            
                refreshList();
            }
        }
        else {            
            // On recreation the saved expandable flag stays; only a fresh start recomputes it from
            // the arrays.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast20740_track_types, R.array.Podcast20740_track_files);
                refreshAvailable = playlistExpandable;
            }
            if(Podcast20740_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }            
        }                
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Stored as one of the Surface rotation constants.
            displayRotation = display.getRotation();
        }
    }    
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast20740_activity_title);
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
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }    
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * -1 is ignored, keeping the previous toolbar color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int luminance) {
        if(color != -1) {
            toolbarColor = color;
        }
    }
   
    /**
     * Request 50 is the write-settings screen. The permission is re-checked with canWriteSettings
     * instead of reading resultCode; if now allowed and a request is pending, the chain moves on
     * to the storage permission step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRequestItem != -1) {
                    requestStorageAndSetRingtone(pendingRequestCode, pendingRequestItem);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
   
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Managed dialogs: id 2 is the track-info dialog built around trackInfoView, id 3 is an
     * indeterminate progress dialog shown during a lookup. Both clear their state when dismissed
     * so a recreated activity does not reopen them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {                        
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {                        
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if(loaderTask != null) {
                            loaderTask.cancel(true);
                            loaderTask = null;
                            pendingTrackInfoItem = null;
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
     * Dialog 2 copies the track-info fields into the view, hiding each section's heading, divider
     * line and text when its field is empty. Dialog 3 is where a lookup starts, so every
     * showDialog(3) fetches again for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {        
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2: 
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        String trackInfoText = (trackInfoTitle != null && 
                                trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                        titleText.setText(trackInfoText);
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(artistText != null) artistText.setVisibility(View.GONE);
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if(albumLine != null) albumLine.setVisibility(View.GONE);
                        if(albumText != null) albumText.setVisibility(View.GONE);
                    }
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if(yearLine != null) yearLine.setVisibility(View.GONE);
                        if(yearText != null) yearText.setVisibility(View.GONE);
                    }                                                                                               
                                        
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);                    
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }                      
                    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);                            
                            if(scrollView != null) {
                                // Posted so the scroll happens after layout; scrolling before the
                                // text is measured would not move the view.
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
                        if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if(item != null) {                    
                    // Live streams query stream info unless the uri matches lastBadHtml, in which
                    // case empty info is shown at once.
                    if(item.type.isLiveStream()) { // isStream
                        if(isDifferentFromLastHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            // A failed lookup gives StreamInfo.empty(), shown as no metadata.
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                public void onTrackInfo(final StreamInfo info) {                                        
                                    showTrackInfo(item, info);                                        
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            loaderTask = task;
                            task.execute(new String[]{item.uri});                                
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        // Files read their tags through AssetInfoTask for bundled assets or
                        // RemoteInfoTask for anything else; both report through this listener.
                        pendingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                if(trackInfo == null) {
                                    onError(new IOException("The track's tags could not be read"));
                                    return;
                                }
                                // The tags under this screen's keys; a missing tag is left out.
                                final Map<String, String> info = new LinkedHashMap<String, String>();
                                // A LinkedHashMap keeps insertion order, so the text lists album,
                                // artist, then year. Example: album "A", artist null, year "2001"
                                // gives "album: A" and "year_formatted: 2001" on two lines.
                                String[] tagKeys = {"album", "contributing_artists_joined",
                                        "year_formatted"};
                                String[] tagValues = {trackInfo.album, trackInfo.artist,
                                        trackInfo.year};
                                for(int i = 0; i < tagKeys.length; i++) {
                                    if(tagValues[i] != null) {
                                        info.put(tagKeys[i], tagValues[i]);
                                    }
                                }
                                final StringBuilder builder = new StringBuilder();

                                Set<String> keys = info.keySet();
                                for(String key : keys) {
                                    if(key.equals("description")) {
                                        builder.append(key).append(":\n");
                                    }
                                    else {
                                        builder.append(key).append(": ");
                                    }                                    
                                    builder.append(info.get(key)).append('\n');                               
                                }
                                if(handler != null) {
                                    // Results are posted so dialog changes happen on the handler's
                                    // thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            loaderTask = null;
                                            pendingTrackInfoItem = null;                                            
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = info.get("album");
                                            trackInfoArtist = info.get("contributing_artists_joined");
                                            trackInfoYear = info.get("year_formatted");
                                            // The tag listing goes into the shoutcast field, so it
                                            // appears in that section of the dialog.
                                            trackInfoShoutcast = builder.toString();
                                            trackInfoDescription = item.description;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }                                        
                                    });                             
                                }                                
                            }

                            // The in-flight fields are cleared before posting, so a save in the
                            // meantime no longer records a pending lookup.
                            public void onError(final Throwable error) {
                                loaderTask = null;
                                pendingTrackInfoItem = null;
                                
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            String message = "Error getting track info:\n" + 
                                                    error.getMessage();
                                            Toast.makeText(Podcast20740.this, message,
                                                Toast.LENGTH_LONG).show();                                            
                                        }                                        
                                    });                             
                                }
                            }
                        };
                        // Asset path is the playlist folder plus "/" plus the item uri; with no
                        // playlist the folder is "Podcast20740", and an empty folder leaves the
                        // uri as is. Example: "Podcast20740" and "ep1.mp3" give
                        // "Podcast20740/ep1.mp3".
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            loaderTask = task;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Podcast20740";
                                if(folder != null && !"".equals(folder)) {                                    
                                    filename = folder + "/" + filename;                                    
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                loaderTask = null;
                                pendingTrackInfoItem = null;
                                
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Podcast20740.this, "Error reading track: " +
                                                item.uri, Toast.LENGTH_LONG).show();                                            
                                        }                                        
                                    });
                                }                                
                            }                    
                        }                
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            loaderTask = task;
                            task.execute(new String[]{item.uri});
                        } 
                    }                    
                }
                else if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Podcast20740.this, "Pending track info item was null!",
                                    Toast.LENGTH_LONG).show();                                            
                        }
                    });
                }  
                break;
        }
    }
    
    /**
     * Request codes 1 to 3 are the ringtone types set by requestStorageAndSetRingtone. A denial or
     * an empty result array sets nothing, and both pending fields are cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {        
        // Marks that the activity is being recreated with a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Writes the dialog, menu and status fields under the keys onCreate reads. The scroll offset
     * is captured only while the info dialog shows; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {        
        super.onSaveInstanceState(outState);       
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);     
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }  
       
    /**
     * Play sends the playlist's current index (0 without a playlist) to the service. Prev and next
     * go to the service only while it plays this playlist; otherwise they move the local playlist
     * cursor and redraw the list. Shuffle flips between SEQUENTIAL and SHUFFLE on the playlist
     * only, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each
     * change.
     */
    @Override
    public void onClick(View v) {        
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;                                                    
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                        audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);                   
                    startService(intent);                    
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20740");
                }
            }            
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, 
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev) {
                if(isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, 
                        audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }  
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }
            }
            else if(id == R.id.next) {
                if(isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, 
                        audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }  
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                            show();
                }                
            }
            else if(id == R.id.indicator_shuffle) {               
                Playlist.ShuffleMode mode;
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) { 
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
                }
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                }
            }
                         
            else if(id == R.id.indicator_repeat) {                
                // A missing playlist or a null repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                switch(mode) {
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
    }    
    
    /**
     * Binds the player, starts and binds the cache service, and registers the four local
     * receivers. The cache service is also started so it keeps running after onStop unbinds it;
     * when it is already bound, only its cache files are selected again. Each receiver is
     * registered only when its field is null, and onStop nulls them, so one start/stop pair
     * registers each once.
     */
    @Override
    public void onStart() {
        super.onStart();                
        
        playerType = PodcastPreferences.getPlayMode(this);        
        
        if(!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);            
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE); 
        }
        
        if(!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);            
            startService(intent);            
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | 
                Context.BIND_IMPORTANT);
        }
        else if(cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");        
            audioCacheService.preloadFile("Podcast20740_cache.dat");
        }
        
        if(audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);        
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }    
        }
        
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }        
        }
        
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }       
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, then unbinds and unregisters everything. The adapter drops its cache source and
     * the cache save is requested before the cache connection and field are cleared, so the save
     * still sees the service.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        if(playlistExpandable && !Podcast20740_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            adapter.setCacheSource(null);
        }
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if(audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        hideRefreshAnimation();
    }
    
    @Override
    public void onResume()
    {       
        super.onResume();              
    }
    
    /**
     * Only expandable playlists react. An EXPANDED status expands again and a SAVED status reloads
     * the file with a one-day age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if(playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast20740_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {            
                loadPlaylistInBackground(86400000L);
            }
        }        
    }
        
    @Override
    public void onPause()
    {        
        super.onPause();
        // Runs on every pause so the scroll row survives even if the activity is killed
        // afterwards.
        savePlaybackState();
        retainingInstance = false;
    }    
   
    /**
     * Keeps the refresh item only when refresh is available and replays an animation requested
     * before the menu existed; the share item is removed unless shareMenuVisible is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshAnimating) {
                showRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }        
        return super.onCreateOptionsMenu(inflater, menu, true);       
    }        
  
    @Override
    public void onDestroy() {       
        // A running lookup is cancelled here so its callbacks do not post dialog changes after the
        // activity is gone.
        if(loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();       
    }    
    
    /**
     * Go-to-current-track shows only when the service holds this playlist and the playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {        
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if(gotoCurrentTrackItem != null) {
            boolean enabled = false;    
            if(playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if(playlistMatches && currentTrack != -1) {
                    enabled = true;
                }
            }
            gotoCurrentTrackItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, and shuffle or repeat items chosen with no playlist, fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Intent intent = null;
                int currentIndex = -1;
                
                if (playlist != null && audioService != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                    
                    // The episode screen gets the index in the intent and the playlist through the
                    // manager's static slot; CLEAR_TOP reuses an existing episode screen in the
                    // task.
                    if (playlistMatches && currentIndex != -1) {  
                        intent = new Intent(this, Podcast20740_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast20740_PlaylistManager.setCurrentPlaylist(playlist);                        
                    }
                }                
                if(intent != null) {
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                
                result = true;
            } break;
            
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                
                result = true;
            } break;
            
            case R.id.refresh: {
                // The scroll row is saved before expanding, so the reloaded list can scroll back
                // to it.
                savePlaybackState();                
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20740");
                
                result = true;
            } break;
                   
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    result = true;
                }
            } break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    result = true;
                }
            } break;
            
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK; // Repeat current

                    setRepeatMode(mode, null);  

                    result = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS; // Repeat all 

                    setRepeatMode(mode, null);   

                    result = true;
                }
            } break;
            
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF; // No repeat

                    setRepeatMode(mode, null);   

                    result = true;
                }
            } break;
            
            // Share text comes from the service's now-playing text, skipped when it equals the
            // no_track string, plus the current uri. Example: "Ep 1" and uri "u" give
            // listening_to("Ep 1") followed by " u". Without a service track, the playlist's
            // current item is used; an empty result falls back to the app name.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }                
                else if (playlist != null && playlist.getCurrentIndex() != -1) {                    
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);                
                
                result = true;
            } break;
            
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            } break;                     
        }

        return result || super.onOptionsItemSelected(item);
    }
    
    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored. The playlist goes through
     * the manager's static slot, and AdLoader may show an interstitial before the episode screen
     * opens.
     */
    @Override
    public void onItemClick(final int position) {
        if(position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast20740_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast20740_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Each entry is added with the list position as its item id and the action as its group id,
     * which onContextItemSelected decodes. Remote items not yet cached get download and stream
     * entries; all others get play, pause, stop, rewind and delete entries. Nothing is added
     * without a cache service except share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            int groupId;
            AudioItem item = playlist.getItem(position);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }          
            
            if (audioCacheService != null) {
                boolean sameItem;
                
                // Downloadable remote item that is not cached yet.
                if (item != null && item.isRemote() && !item.isLocal() &&
                        !audioCacheService.isAvailable(item.uri)) 
                {
                    // Download entries need offline caching on and a status other than queued,
                    // downloading, downloaded or playing; download-and-play is also left out while
                    // the item streams.
                    if (offlineCacheEnabled) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        boolean couldDownload = status != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                        if (couldDownload) {
                            if (audioCacheService.getStatus(item.uri) != 
                                    CacheItem.CacheStatus.STREAMING) {
                                groupId = 11;
                                menu.add(groupId, position, 0, 
                                        R.string.audio_context_menu_download_and_play);
                            }
                            groupId = 12;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_download);
                        }
                    }      
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        groupId = 13;                        
                        menu.add(groupId, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean couldStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING;                            
                    if (couldStream) {
                        groupId = 14;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_stream);
                    }                    
                    // sameItem means the service holds this playlist and this position is its
                    // current index, so pause, stop and rewind act on the real playback.
                    sameItem = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (sameItem && audioService.isPlaying()) {
                        groupId = 16;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (sameItem && (audioService.isPlaying() || audioService.isPaused())) {
                        groupId = 17;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_stop);
                        
                        if (audioService != null && audioService.getPosition() > 0) {
                            groupId = 18;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_rewind);
                        }    
                    }
                    // A partially played item can be rewound through the cache.
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        groupId = 18;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_rewind);
                    }
                }                
                else {                    
                    sameItem = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    // Here the playback state is read from the playlist object rather than queried
                    // from the service.
                    AudioService.PlaybackState state = playlist.state;
                    if (!sameItem || state != AudioService.PlaybackState.Playing) {
                        groupId = 15;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_play);
                    }                    
                    if (sameItem) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) 
                        {
                            groupId = 16;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_pause);
                        }                        
                        if (state != AudioService.PlaybackState.Stopped) {
                            groupId = 17;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_stop);
                        }    
                        if (audioService != null && audioService.getPosition() > 0) {
                            groupId = 18;
                            menu.add(groupId, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // A partially played item can be rewound through the cache.
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        groupId = 18;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache reports the file available.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        groupId = 19;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_delete);                    
                    } 
                }
            }           
            
            if (shareEnabled) {
                groupId = 4;
                menu.add(groupId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }    

    /**
     * The item id is the list position and the group id the action; an id of -1 goes straight to
     * the superclass. Groups 1 to 3 run the ringtone chain, checking write-settings permission
     * first and storage permission after. Handled groups return true even when a precondition
     * fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            Intent intent = null;
            String message = null;
            int groupId = item.getGroupId();            
            
            switch (groupId) {
                case 1: {
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            requestStorageAndSetRingtone(1, index);                                
                        }
                        else {
                            requestWriteSettingsAndSetRingtone(1, index);
                        }
                    }
                } break;

                case 2: {
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            requestStorageAndSetRingtone(2, index);
                        }
                        else {
                            requestWriteSettingsAndSetRingtone(2, index);
                        }
                    }
                } break;

                case 3: {
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            requestStorageAndSetRingtone(3, index);
                        }
                        else {
                            requestWriteSettingsAndSetRingtone(3, index);
                        }
                    }
                } break;

                case 4: {
                    if(shareEnabled) {
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);                            
                            if(audioItem != null) {
                                // buildNowPlayingText always wraps its result in listening_to, so
                                // the app-name fallback applies only if that string comes out
                                // empty.
                                message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                } break;
                
                case 6: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            // Setting the item before showDialog(3) matters, since onPrepareDialog
                            // starts the lookup for whatever item is stored.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);                            
                        }
                    }     
                } break;               
                
                case 11: { // download and play                
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && 
                                audioItem.isRemote() && 
                                !audioItem.type.isLiveStream()) 
                        {
                            // The play PendingIntent is handed to the cache so playback can start
                            // when the download ends; without a bound cache service the same
                            // request goes out as a DOWNLOAD intent.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(this, 
                                    playlist, index, audioItem.title, requestCode);
                            if (playIntent != null) {                            
                                if (audioCacheService != null) {
                                    boolean autoPlay = true;
                                    audioCacheService.startDownload(audioItem.uri, 
                                            false, autoPlay, 
                                            playIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
                                            audioItem.uri);     
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", 
                                            playIntent);                                    
                                    startService(intent);
                                }                                
                                buildAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast20740");
                            }
                            else {
                                Toast.makeText(this, 
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }                                            
                        }
                    }    
                } break;   
                
                case 12: { // download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && 
                                audioItem.isRemote() && 
                                !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri, 
                                        false);
                            }    
                            else {
                                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
                                        audioItem.uri);     
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);                                                                        
                                startService(intent);
                            }    
                        }
                    }    
                } break;   
                
                case 13: { // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                } break;
                
                // Stream and play both go through playTrack, which resumes from any saved cache
                // position.
                case 14: // Stream
                case 15: { // Play    
                    playTrack(index);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast20740");
                } break;
                
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        // Pause and stop act only when this position is the service's current
                        // track, so a stale menu on another row does nothing.
                        if (sameItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                            startService(intent);
                        }                            
                    }
                } break;
                
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        if (sameItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;
                
                case 18: { // Rewind to start
                    if (audioService != null && playlist != null) {
                        boolean changed = false;                            
                        boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        
                        // Rewind the playing or paused item; otherwise only reset the
                        // position stored in the cache.
                        if (sameItem) {                            
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {                            
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }                                        
                } break;                      
                
                case 19: { // delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes through the bound service when connected, otherwise through
                            // a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                } break;

                default: return super.onContextItemSelected(item);
            }            
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Reacts to cache broadcasts: status changes redraw the list, a deletion toasts only when the
     * uri is in this playlist, a load of either cache file used here starts a resync and redraw,
     * and an error toasts any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {            
            String action = intent.getAction();
                                    
            if("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }            
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");               
                if(fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if(playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast20740.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");           
                if(fileName != null && (fileName.equals("audio_cache.dat") ||
                    fileName.equals("Podcast20740_cache.dat"))) 
                {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }                                
                }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {               
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if(message != null && message.length() > 0) {                                       
                    Toast.makeText(Podcast20740.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }       
    }
    
    /**
     * Handles the manager's results. A loaded or expanded list replaces the activity's playlist
     * with repeat set to OFF and the current shuffle mode kept, is attached to the service and
     * shown; a loaded list is also saved. A list that could not be loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {                
                // Computed before the playlist is replaced, so it compares the service with the
                // old list; a service with no list counts as matching.
                boolean playlistMatches = audioService != null && 
                        (audioService.getPlaylist() == null || 
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Podcast20740_PlaylistManager.getCurrentPlaylist();                
                
                if(newList != null) {                    
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();
                    if(playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }                
            }
            else if("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {                
                boolean playlistMatches = audioService != null && 
                        (audioService.getPlaylist() == null || 
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Podcast20740_PlaylistManager.getCurrentPlaylist();
                
                if(newList != null) {                    
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    if(playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAnimation();
            }
            else if("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {                
            }
            else if("com.mivorio.dev430593.app476307.Podcast20740.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (message == null) {
                    return;
                }
                
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other value.
                PlaylistStatus status = PlaylistStatus.valueOf(message);
                switch (status) {
                        
                    case ERROR_EXPANDING: {
                        hideRefreshAnimation();
                    } break;
                    
                    default: {                        
                    } break;                      
                }                                
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
            }            
        }               
    }
    
    /**
     * Ignores every broadcast unless the service plays this playlist. State changes redraw the
     * rows, position changes update the seek bar and time text while the bar is set, and errors
     * replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {            
            String action = intent.getAction();                   
            
            if(!isPlaybackActive()) return;
                       
            if("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");           
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                if(progressBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }                        
            else if("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {                
            }
            else if("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if(message != null) {
                    setStatusText(message);
                }
            }                
        }               
    }           
            
    /**
     * Walks the playlist in the background and reconciles cache entries with storage: a kept entry
     * whose file is gone loses its keep flag, a downloaded entry becomes kept if the file exists
     * or resets to NONE otherwise, and queued entries restart downloading when allowed. With the
     * service connected, stale playing or streaming entries become STOPPED and the service's
     * current item gets its live status. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {            
        }

        @Override
        protected void onCancelled() {
        }                
        
        @Override
        protected Object doInBackground(Object... params)
        {            
            boolean dataChanged = false;                   
            
            // The service is read once, so onStop clearing the field cannot affect this run.
            final AudioCacheService audioCacheService = Podcast20740.this.audioCacheService;
            if(playlist != null && audioCacheService != null) {
                boolean storageAllowed = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();                

                if(audioService != null) {
                    boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem serviceItem = matched ? audioService.getCurrentItem() : 
                            AudioItem.empty();
                    
                    int size = playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the walk
                    // at the next item.
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            boolean sameItem = item.isSameAs(serviceItem);

                            if(audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);

                                if(cacheItem.keep) {
                                    // Clear the keep flag if the cached file is gone.
                                    if(!(storageAllowed && isCachedFile(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKeep(fromUri, false);
                                        dataChanged = true;
                                    }
                                }
                                // Keep downloaded files that still exist, otherwise reset them.
                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {                                   
                                    if(storageAllowed && isCachedFile(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeep(fromUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                if(downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if((status == CacheItem.CacheStatus.PLAYING || 
                                        status == CacheItem.CacheStatus.STREAMING) && !(matched && sameItem))
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }   

                            // Only the service's current item of this playlist gets STREAMING,
                            // PLAYING or PAUSED; a stopped service leaves its status untouched.
                            if(matched && sameItem) {
                                if(audioService.isPlaying()) {
                                    audioCacheService.setStatus(fromUri,
                                        audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING :
                                                CacheItem.CacheStatus.PLAYING);
                                    dataChanged = true;                                
                                }
                                else if(audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri
                                            , CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }                            
                        }
                    }                    
                }
                else { // audioService is null.                    
                    int size = playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            
                            if(audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);

                                if(cacheItem.keep) {
                                    if(!(storageAllowed && isCachedFile(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKeep(fromUri, false);
                                        dataChanged = true;
                                    }
                                }                                   
                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {                                   
                                    if(storageAllowed && isCachedFile(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeep(fromUri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }                               
                        }
                    }
                }
            }           
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }        
            
            return dataChanged;
        }       
           
        @Override
        protected void onPostExecute(Object result)
        {            
            boolean dataChanged = (Boolean)result;
            // Redraws only when the walk changed something and the task was not cancelled.
            if(!isCancelled() && dataChanged) {
                if(recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }               
                }
            }
        }
    }
}
