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
 * Receives taps on the transport buttons through onClick, and receives row taps and row
 * context-menu requests from PlaylistAdapter through the two listener interfaces.
 */
public class Podcast18283 extends MivorioActivity
                          implements View.OnClickListener,
                                     PlaylistAdapter.ItemClickListener,
                                     PlaylistAdapter.ContextMenuListener
{
    /**
     * Wraps buildPlayIntent in a service PendingIntent. With flags 0, an existing PendingIntent
     * whose request code and intent match (the extras are not compared) is handed back with its
     * old extras. Callers therefore pass a fresh code from RequestCodes.next() for each track.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int index,
                                                String startingSubtitle,
                                                int pendingCode) {
        Intent playIntent = buildPlayIntent(context,
                playlist,
                index,
                startingSubtitle);

        // The returned PendingIntent starts AudioService with the PLAY action when it is sent, for
        // example by the cache service once a download completes.
        return PendingIntent.getService(context,
                pendingCode,
                playIntent,
                0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index and the player
     * type, the playlist id only when a playlist is given, the playlist manager's action prefix,
     * and a title only when it is non-empty. An absent extra is therefore possible for a null
     * playlist or a blank subtitle.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int index,
                                          String startingSubtitle) {

        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        // The prefix comes from Podcast18283_PlaylistManager, so the receiver of this intent gets
        // the manager's action namespace rather than a value fixed here.
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast18283_PlaylistManager.getActionPrefix());
        if (startingSubtitle != null && !startingSubtitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", startingSubtitle);
        }

        // A second, nested PendingIntent is built that asks the manager to load
        // "Podcast18283_playlist.json". It travels inside the play intent as an extra, so whoever
        // handles the play request can also start that load.
        Intent loadIntent = Podcast18283_PlaylistManager.createLoadIntent(context,
                "Podcast18283_playlist.json");
        // The nested load intent gets its own request code from RequestCodes.next(); reusing an
        // earlier code with flags 0 would return a previously created PendingIntent instead.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
                RequestCodes.next(),
                loadIntent,
                0);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Builds the "listening to" text for sharing a track. With a title, the result is the title,
     * an optional parenthesised list of album, artist and formatted date, a space and the item's
     * uri. Without a title, it is just the uri. For a null item, or one with neither title nor
     * uri, an empty string goes into the R.string.listening_to template.
     */
    private String getNowPlayingText(AudioItem currentItem) {

        String playing = "";

        // A null item skips everything, so only the template with an empty argument is returned.
        if (currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0) {
                String suffix = "";
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.date;

                // Each part counts only when it is non-null and non-empty. A blank album is
                // treated exactly like a missing one.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are opened only when at least one part exists. Parts are joined
                // with ", " in the fixed order album, artist, date. Example: title "Ep 1", album
                // "Show", artist "Host" and no date give "Ep 1 (Show, Host)" before the uri is
                // appended.
                if (hasAlbum || hasArtist || hasYear) {
                    suffix = suffix + " (";

                    // The three branches differ only in which part comes first, so that no leading
                    // ", " appears. Album leads when present, then artist, then the date alone.
                    if (hasAlbum) {
                        suffix = suffix + album;
                        if (hasArtist) {
                            suffix = suffix + ", " + artist;
                        }
                        if (hasYear) {
                            // The stored date string is parsed by DateParser and then rendered by
                            // DateUtils with the month abbreviated, using this activity's locale
                            // settings.
                            Date date = DateParser.parse(year);
                            final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                            suffix = suffix + ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    flags);
                        }
                    } else if (hasArtist) {
                        // With no album, the artist opens the parentheses and the date, if any,
                        // follows after ", ".
                        suffix = suffix + artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                            suffix = suffix + ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    flags);
                        }
                    } else if (hasYear) {
                        // With only a date, the formatted date is the sole content of the
                        // parentheses.
                        Date date = DateParser.parse(year);
                        final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
                        suffix = suffix + DateUtils.formatDateTime(this,
                                date.getTime(),
                                flags);
                    }
                    // Closing the parenthesis here keeps it paired with the " (" added above,
                    // because both happen inside the same hasAlbum || hasArtist || hasYear block.
                    suffix = suffix + ")";
                }
                // The suffix is non-empty only when the parenthesised block was built, so a title
                // with no metadata is used unchanged.
                if (suffix.length() > 0) {
                    playing = currentItem.title + suffix;
                }
                else {
                    playing = currentItem.title;
                }
                // The uri is always appended after a single space in the titled case, so the
                // shared text names both the episode and its location.
                playing = playing + " " + currentItem.uri;
            }
            else if (currentItem.uri != null && currentItem.uri.length() > 0)
            {
                // With no usable title, the uri alone stands for the track, and only when it is
                // non-empty.
                playing = currentItem.uri;
            }
        }

        // R.string.listening_to formats the assembled text as its argument; the caller decides
        // what to do if the result is considered empty.
        playing = getString(R.string.listening_to, playing);

        return playing;
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is not consulted; the permission is re-checked with canWriteSettings instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_WRITE_SETTINGS_ACTIVITY) {
            if (canWriteSettings()) {
                // The ringtone flow resumes only when both pending values were stored; -1 in
                // either means no request is outstanding.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else {
                // When the user came back without granting the permission, the pending request is
                // dropped so that a later result cannot act on it.
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        // The base class is always called after this, so results for other request codes still
        // reach it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop need a bound audioService
     * and do nothing without it. Previous and next fall back to moving the local playlist cursor
     * when the service is busy with another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist and the player type before the PLAY
                    // intent is sent, so the intent's track index refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // The index is the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18283");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as intents to the service's own class and actions, so
                // they act on whatever the service is currently playing, even if that is another
                // playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service owns this playlist, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the list is redrawn, and nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // With no playlist at all, the user gets an error toast instead of a silent
                    // no-op.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Mirrors the previous-button logic. The local fallback passes
                // AdvanceReason.MANUAL so that the playlist can tell a user skip from an automatic
                // advance.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE. getShuffleMode reads the playlist, then
                // the service, then falls back to SEQUENTIAL, so the first tap with nothing loaded
                // turns shuffle on.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist.ShuffleMode newMode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? Playlist.ShuffleMode.SHUFFLE
                        : Playlist.ShuffleMode.SEQUENTIAL;
                String newModeText = newMode == Playlist.ShuffleMode.SHUFFLE
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off);
                // The new mode is stored only on the playlist, not on the service. The toast below
                // is shown whether or not a playlist exists.
                if (playlist != null) {
                    playlist.shuffleMode = newMode;
                }
                Toast.makeText(this, newModeText, Toast.LENGTH_SHORT).show();
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or a null repeatMode counts as OFF, so the cycle starts from
                // the beginning.
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode
                        : Playlist.RepeatMode.OFF;
                String newModeText;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. setRepeatMode applies
                // each step to the service, the playlist and the saved preference, and shows the
                // message.
                switch (repeatMode)
                {
                    case OFF:
                        newModeText = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, newModeText);
                        break;

                    case ONE_TRACK:
                        newModeText = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, newModeText);
                        break;

                    case ALL_TRACKS:
                        newModeText = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, newModeText);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Request code for startActivityForResult on the write-settings screen. onActivityResult
     * matches it to resume a pending ringtone change.
     */
    private final static int REQ_CODE_WRITE_SETTINGS_ACTIVITY = 50;

    /**
     * Passed to AppUtils.getAppName for the fallback share text.
     */
    int shareIndex = -1;

    /**
     * The row position travels as the menu item id and the action as the group id, both set by
     * menu.add in onCreateItemContextMenu. Every recognised group returns true, even when a guard
     * skips the action. Unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int list = item.getGroupId();
            switch (list) {
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    // Download-and-play applies only to remote items that are not live streams;
                    // other rows are ignored silently.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            // A fresh request code makes the autoplay PendingIntent distinct from
                            // any earlier one, so its extras (this playlist, this position, this
                            // title) are the ones delivered.
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this,
                                    playlist,
                                    position,
                                    audioItem.title,
                                    requestCode);

                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise the
                                // same request goes out as a DOWNLOAD intent with AUTOPLAY true
                                // and the PendingIntent to send when the download finishes.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast18283");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_DOWNLOAD: {
                    // Plain download uses the same remote, non-live filter, but with AUTOPLAY
                    // false and no PendingIntent.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                startService(intent);

                            }
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_STOP_DOWNLOAD: {
                    // Cancelling needs a bound cache service; unlike the download cases, there is
                    // no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                // Streaming and playing both go through playTrack.
                case CONTEXT_MENU_STREAM: {
                    // FALLTHRU
                }
                // playTrack sets the current index, and it starts the service only when
                // audioService is bound and the adapter returns an item for the position.
                case CONTEXT_MENU_PLAY: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast18283");
                    return true;
                }
                case CONTEXT_MENU_PAUSE: {
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current index. A stale menu for another row does nothing.
                    if (audioService != null && playlist != null) {
                        final boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean playingThis = sameAsCurrent && playlist.isCurrentIndex(position);

                        if (playingThis) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pause = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pause);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        final boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean playingThis = sameAsCurrent && playlist.isCurrentIndex(position);

                        if (playingThis) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stop = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stop);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_REWIND: {
                    // Rewind resets the saved position so that the next playTrack starts at 0,
                    // because playTrack passes the cached progress as SEEK_TO.
                    if (audioService != null && playlist != null) {
                        final boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean playingThis = sameAsCurrent && playlist.isCurrentIndex(position);
                        boolean reset = false;

                        // For the row that is playing, the live player seeks to 0 and the cached
                        // progress is zeroed as well, so both agree.
                        if (playingThis) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // For any other row only the cached progress is cleared, which needs a
                            // bound cache service. Example: a row stopped at 120000 ms is reset to
                            // 0 without touching the player.
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                        // The list is redrawn only when a reset happened, so rows showing progress
                        // update.
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_DELETE: {
                    // Delete uses the bound service when available and otherwise sends a DELETE
                    // intent with the uri. The DELETED broadcast handled later shows the
                    // confirmation toast.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_TRACK_DETAILS: {
                    // The item is parked in pendingTrackItem before showDialog, because
                    // onPrepareDialog for DIALOG_PROGRESS_ID reads it to start the info task.
                    // Reversing the order would dismiss the dialog at once.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_SET_RINGTONE: {
                    // Each tone type is gated by its can-set flag. Without the write-settings
                    // permission, the request is first stored and the system settings screen is
                    // offered.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQ_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQ_CODE_SET_RINGTONE, position);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_SET_NOTIFICATION_TONE: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQ_CODE_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQ_CODE_SET_NOTIFICATION, position);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_SET_ALARM_TONE: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQ_CODE_SET_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQ_CODE_SET_ALARM, position);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_SHARE: {
                    // The share text comes from getNowPlayingText. When it is empty, the app name
                    // (looked up with shareIndex) is put into the same listening_to template.
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    String subTitle = AppUtils.getAppName(this, shareIndex);
                                    nowPlaying = getString(R.string.listening_to, subTitle);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    return true;
                }
            }
        }
        // Reached for an item id of -1 or a group not handled above.
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters here: the RecyclerView and layout manager are set up before any state is
     * restored or any adapter is created, because updateAdapter and restoreListPosition use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast18283_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // createDialog records that a track-info fetch was in progress when the activity was
        // destroyed; it forces a fresh playlist load below.
        boolean createDialog = false;
        // Restores the track-info dialog contents, the refresh flags and the status text that
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                createDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored status text is put back into the track title view straight away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        final Intent intent = getIntent();

        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch. After recreation it is -1, so
            // rotating the screen does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst is reset on every create, so only an explicit AutoPlayTrack extra triggers
        // autoplay.
        autoPlayFirst = false;

        // When the manager is idle, this activity decides how to obtain the playlist. When it is
        // busy, the result will arrive as a broadcast instead.
        if (!Podcast18283_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast18283_track_types,
                    R.array.Podcast18283_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The maximum age is 0 when track info is showing or was being fetched, and
                // otherwise 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
                long maxAge = (showingTrackInfo || createDialog)
                        ? 0L
                        : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and installed at once, so no manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast18283/podcast_playlist_47";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast18283_track_files,
                        R.array.Podcast18283_track_titles,
                        R.array.Podcast18283_track_descriptions,
                        R.array.Podcast18283_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                // playlist is still null here, so the shuffle mode comes from audioService if it
                // is already set, or else is SEQUENTIAL.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18283_Episode";
                playlist = resourceExpander.build();
                updateAdapter();
            }
        }
        else {
            // On a fresh create while the manager is busy, the expandable and refresh flags are
            // derived from the resources. After recreation, the restored values are kept.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast18283_track_types,
                        R.array.Podcast18283_track_files);
            }
            // A running expansion shows the refresh indicator, or queues it in refreshPending
            // until the menu exists.
            if (Podcast18283_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);
        // The display rotation is captured once at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Shared by all instances and false unless set elsewhere. It gates the download and
     * download-and-play entries of the context menu.
     */
    private static boolean downloadsEnabled;

    /**
     * Single checker shared by all instances, used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart registers
     * only null ones, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started reconciliation task. onStop cancels it.
     */
    private CacheSyncTask syncTask;

    /**
     * Created in onCreateDialog. onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    /**
     * The track-info dialog contents are held in these fields and saved in the instance state, so
     * the dialog can be rebuilt after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the menu choice until
     * showTrackInfo, the progress dialog's cancel handler or onDestroy clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, if any. Cancelling the progress dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask trackTask;
    /**
     * Volatile, so the value written on one thread is seen by others. isNotLastBad compares a live
     * stream's uri against it to decide whether to fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager (load or expand) rather than straight from
     * resources. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null until the options menu is built, and stays null when
     * refresh is not available.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefresh is called before the menu exists; onCreateOptionsMenu replays the
     * request.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean refreshAvailable;
    /**
     * True while the track-info dialog is up. Its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by the adapter. onServiceConnected may replace it with the service's
     * copy, and so may the manager broadcasts.
     */
    private Playlist playlist;

    /**
     * Negative positions are ignored. The episode screen receives only the index; the playlist
     * itself is passed through Podcast18283_PlaylistManager.setCurrentPlaylist, which must happen
     * before the launch. AdLoader.showInterstitial may show an ad first and then runs the
     * ActivityLauncher.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        final Intent intent = new Intent(this, Podcast18283_Episode.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, an episode screen already in the task is brought forward
        // and the activities above it are finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast18283_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this,
                new ActivityLauncher(this, intent));
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu at all, not even Share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header uses the item's title, or a generic title when the item is null.
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Downloadable means remote, not local, and not yet available in the cache. Such
                // rows get download, stream, pause, stop and rewind entries from the cache status
                // and the service. Other rows are driven by playlist.state instead.
                final boolean downloadable = item != null
                        && item.isRemote()
                        && !item.isLocal()
                        && !audioCacheService.isAvailable(item.uri);

                if (downloadable) {
                    // Download entries also require the static downloadsEnabled switch.
                    if (downloadsEnabled) {
                        // needsCredits is true for any status other than QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING, meaning no download is under way or finished.
                        boolean needsCredits = false;
                        if (audioCacheService != null) {
                            final String url = item.uri;
                            CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                            if (status == CacheItem.CacheStatus.QUEUED
                                    || status == CacheItem.CacheStatus.DOWNLOADING
                                    || status == CacheItem.CacheStatus.DOWNLOADED
                                    || status == CacheItem.CacheStatus.PLAYING) {
                                needsCredits = false;
                            } else {
                                needsCredits = true;
                            }
                        }
                        // Example: NONE gives both Download and play and Download; STREAMING gives
                        // only Download; DOWNLOADING gives neither.
                        if (needsCredits) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                        position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel download is offered only while the status is DOWNLOADING; a QUEUED
                    // item does not get it.
                    boolean canStopDownload = false;
                    if (audioCacheService != null) {
                        final String url = item.uri;
                        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                        if (status == CacheItem.CacheStatus.DOWNLOADING) {
                            canStopDownload = true;
                        }
                    }
                    if (canStopDownload) {
                        menu.add(CONTEXT_MENU_STOP_DOWNLOAD,
                                position,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING, so for example a QUEUED or PAUSED row can still be
                    // streamed.
                    boolean canStreamTrack = false;
                    if (audioCacheService != null) {
                        final String url = item.uri;
                        CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                        if (status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            canStreamTrack = true;
                        }
                    }
                    if (canStreamTrack) {
                        menu.add(CONTEXT_MENU_STREAM,
                                position,
                                0,
                                R.string.audio_context_menu_stream);
                    }
                    // A row counts as playing only when the service holds this playlist and the
                    // row is the current index.
                    boolean playingThis = false;
                    if (audioService != null) {
                        boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        playingThis = sameAsCurrent && playlist.isCurrentIndex(position);
                    }

                    // Pause appears only while the service reports isPlaying, not while it is
                    // paused.
                    if (playingThis
                            && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop appears while playing or paused. Rewind also needs a service position
                    // above 0.
                    if (playingThis
                            && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0){
                        // A row that is not the current one gets Rewind when the cache has a saved
                        // position above 0.
                        menu.add(CONTEXT_MENU_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Rows that are local or already cached are driven by playlist.state, which
                    // selectPlaylist copies from the service.
                    boolean playingThis = false;
                    if (audioService != null) {
                        boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        playingThis = sameAsCurrent && playlist.isCurrentIndex(position);
                    }
                    AudioService.PlaybackState state = playlist.state;
                    // Play is shown unless this row is current and the state is Playing. Example:
                    // the current row in Paused state shows Play, Stop and possibly Rewind, but no
                    // Pause.
                    if (!playingThis || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY,
                                position,
                                0,
                                R.string.audio_context_menu_play);
                    }
                    // Pause covers Preparing as well as Playing, so a track that is still
                    // buffering can be paused.
                    if (playingThis) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE,
                                    position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in every state except Stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP,
                                    position,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache service reports the uri as available.
                    if (item != null && audioCacheService.isAvailable(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE,
                                position,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is independent of the service state and is added last.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Lowercases "Podcast" and joins the parts with underscores, giving "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase()
                + "_"
                + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18283_activity_title);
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
     * Asks the manager service to load "Podcast18283_playlist.json" with the given maximum age.
     * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast18283_PlaylistManager.class);
        load.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
                "Podcast18283_playlist.json");
        load.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(load);

    }

    /**
     * Called from the info task's listener. The pending state is cleared first, so cancelling the
     * progress dialog afterwards no longer finds a task to cancel. The dialog work is posted to
     * handler so that it runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamInfo result)
    {
        trackTask = null;
        pendingTrackItem = null;
        // Without a handler, nothing is shown; handler is a final field, so it is set for the life
        // of the activity.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);
                    // A result identical to StreamInfo.empty() counts as no result: only the
                    // title is shown and the stream section stays empty. Otherwise a non-empty
                    // song title goes under the title after a blank line, as in "Title", blank
                    // line, "Song title".
                    if (result != null && result != StreamInfo.empty()) {
                        // The statistics text is assembled line by line with the platform line
                        // separator.
                        String shoutcast = "";
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + nl + nl + result.getSongTitle()
                                : item.title;
                        // A non-zero status gives the online text and zero gives the offline text.
                        // Then come the current and unique listeners, peak, maximum and bitrate,
                        // one line each.
                        shoutcast = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                          result.currentListeners,
                                          result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                          result.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                          result.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                          result.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared so that onPrepareDialog hides those
                    // sections; only title, description and stream statistics come from here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so that a new dialog opens at the top rather than
                    // at a previous description's offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog for DIALOG_TRACK_INFO_ID, which copies these
                    // fields into trackInfoView.
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Sets the current index first, so it changes even when playback cannot start. The item is
     * read from the adapter at the same index, and playback starts only when the adapter and
     * audioService are both present.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            // The service is given this playlist and made active before the PLAY intent, so the
            // TRACK_INDEX extra is read against this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent play = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                play.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);

                // Start from the position saved in the cache
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    // A progress of 0 or more is sent as SEEK_TO, including 0. A negative value
                    // sends no SEEK_TO extra.
                    if (progress >= 0) {
                        play.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO",
                                progress);
                    }
                }
                startService(play);
                // The cached title view is dropped so that setStatusText looks it up again.
                trackTitleView = null;
                // If the service is not yet bound, it is bound with the same intent, and
                // audioBindRequested stops onStart from binding again.
                if (audioBound == false) {
                    audioBindRequested = true;
                    bindService(play, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 signals that no colour was found; the previous swatch is kept.
        if (color != -1) {
            toolbarSwatch = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        // Saving on every pause means that restoreListPosition and the stored playerState and
        // currentTrack reflect the last time the screen was in front.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when a fetch was in progress, and onCreate treats its
        // presence as the cue to reload fresh.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshAvailable);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // playerType is re-read from preferences on every start, so a change made in
        // PodcastPreferences applies when returning.
        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with a START intent but not started; with BIND_AUTO_CREATE,
        // binding alone creates it.
        if (audioBound == false
                && audioBindRequested == false) {
            audioBindRequested = true;
            Intent start = new Intent("com.mivorio.dev430593.app476307.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            start.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(start, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound
        if (cacheBound == false
                && cacheBindRequested == false) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            // On a restart where the binding survived, the cache files are selected again, just as
            // onServiceConnected does on first connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast18283_cache.dat");
        }
        // All receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // app's process reach them.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Audio service broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver ignores them unless the service holds this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receives SetRingtoneService outcomes; the receiver currently performs no action for
        // either one.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager broadcasts for load, not-loaded, saved, expanded and error, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which avoids sending a second request while one is running.
        if (playlistExpandable) {
            if (!Podcast18283_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // cancel(true) sets the cancelled flag that the task's loops check, and onPostExecute then
        // skips its redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both flags are reset so that the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter is detached from the cache service before the service is unbound, so it
        // keeps no reference to it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource(null);
        }
        // The save request must come before audioCacheService is nulled below, or it would receive
        // null.
        AudioCacheService.requestCacheSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped and the refresh indicator is collapsed, so the next start
        // finds them fresh.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu passes them as groupId and
     * onContextItemSelected switches on them, so each must be distinct.
     */
    static final int CONTEXT_MENU_SET_RINGTONE = 1;
    static final int CONTEXT_MENU_SET_NOTIFICATION_TONE = 2;
    static final int CONTEXT_MENU_SET_ALARM_TONE = 3;
    static final int CONTEXT_MENU_SHARE = 4;
    static final int CONTEXT_MENU_TRACK_DETAILS = 6;
    static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    static final int CONTEXT_MENU_DOWNLOAD = 12;
    static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
    static final int CONTEXT_MENU_STREAM = 14;
    static final int CONTEXT_MENU_PLAY = 15;
    static final int CONTEXT_MENU_PAUSE = 16;
    static final int CONTEXT_MENU_STOP = 17;
    static final int CONTEXT_MENU_REWIND = 18;
    static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Expansion is handed to the manager service. The expand intent carries only resource ids and
     * the filename, while the playlist skeleton with its name and modes is passed beforehand
     * through setCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast18283_PlaylistManager.class);

        // The skeleton uses the same name, source, modes and item class as the resource-built
        // playlist in onCreate, so the two are set up the same way.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast18283/podcast_playlist_47";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18283_Episode";
        Playlist newPlaylist = expander.build();
        // This must happen before startService, because the EXPAND request does not contain the
        // playlist itself.
        Podcast18283_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18283_track_files);
        expand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18283_track_titles);
        expand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18283_track_descriptions);
        expand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18283_track_types);
        expand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18283_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the file once the expansion finishes,
        // which is why the PLAYLIST_EXPANDED handler does not call savePlaylist.
        expand.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopRefresh.
        startRefresh();
    }

    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, item-click listener
        // and context-menu listener. audioCacheService may still be null at this point.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast18283));
        }
        else {
            // Later calls swap in the new playlist. The cache source is replaced only when one is
            // bound, so an existing source is not cleared to null here.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // The saved scroll position is applied after the data changes, so it refers to the rows
        // that are now present.
        restoreListPosition();

        // Auto-play happens only while the service is stopped, or while it is paused on a
        // different playlist, so a session paused on this playlist is not restarted. A requested
        // autoPlayTrack is consumed either way. Without a bound service, both requests wait for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            // Example: with autoPlayTrack 3 and the service paused on another playlist, track 3
            // plays. If the service is playing anything, nothing starts, but autoPlayTrack still
            // becomes -1.
            if (autoPlayTrack >= 0) {
                final boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                final boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsCurrent)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The mode is taken from the playlist first, then from the service, then defaults to
     * SEQUENTIAL. The result is never null, as long as the playlist's or service's mode is not
     * null.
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
     * getPreferences stores values in a file private to this activity class. "listIndex" defaults
     * to 0, so the first visit shows the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list. That case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Decides whether Previous and Next go to the service and whether audio broadcasts are
     * handled. A null service playlist counts as not this playlist, as decided by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // This is a new permission in Marshmallow (SDK 23)
        // so for previous versions the check is always true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite reports the per-app toggle that the user sets on the system
            // write-settings screen.
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Shows the refresh item's action view when the menu exists. Otherwise the request is
     * remembered in refreshPending for onCreateOptionsMenu to replay.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even when the item is missing, so a later menu build does not
     * start the indicator.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshPending = false;
    }

    /**
     * Hands the current playlist to the manager and sends SAVE with the playlist filename. The
     * manager's PLAYLIST_SAVED broadcast requires no further action here.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast18283_PlaylistManager.class);
        save.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast18283_playlist.json");
        Podcast18283_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Turns manager results into playlist changes on the main thread: install and save a loaded
     * playlist, start an expansion when nothing could be loaded, install an expanded one, and stop
     * the refresh indicator on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service against the old
                // playlist. It is also true when the service has no playlist yet.
                boolean isPlayingThis = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is forced to OFF on each load. Shuffle is kept from the old playlist
                // because getShuffleMode runs before the assignment below.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromService = Podcast18283_PlaylistManager.getCurrentPlaylist();

                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // selectPlaylist moves the new playlist's cursor onto the service's current
                    // track and copies the playback state before the adapter redraws.
                    selectPlaylist(playlist);
                    updateAdapter();
                    // A loaded playlist is saved straight back, refreshing the stored file.
                    savePlaylist();

                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilding the menu re-runs onPrepareOptionsMenu, so the go-to-current-track
                    // item reflects the new playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable could be loaded, so the playlist is built from resources through
                // the manager instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same installation steps as for a load, except that no save is sent here,
                // because the expand request already asked for SAVE_AFTER_EXPANDING.
                boolean isPlayingThis = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistFromService = Podcast18283_PlaylistManager.getCurrentPlaylist();

                if (playlistFromService != null) {

                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylist(playlist);
                    updateAdapter();

                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The indicator stops even when no playlist came back, so a failed expansion does
                // not leave it running.
                stopRefresh();
            }
            else if ("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app476307.Podcast18283.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the exact name of a PlaylistStatus constant for valueOf
                // to accept it. Only ERROR_EXPANDING changes anything, by stopping the refresh
                // indicator.
                String error = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reconciles the cache with the playlist off the main thread and returns whether anything
     * changed. doInBackground reads the activity's playlist and audioService fields from the
     * worker thread. onPostExecute redraws the list on the main thread when the result is true.
     */
    final class CacheSyncTask extends AsyncTask {

        // Taken on the main thread when the task is created, so onStop clearing the activity's
        // field does not affect the background loop.
        private final AudioCacheService audioCacheService = Podcast18283.this.audioCacheService;

        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Any write to the cache service sets changed, and that single Boolean decides whether
            // the list is redrawn.
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                // Storage availability and download permission are sampled once per run, not per
                // item.
                boolean cacheMounted = StorageUtils.isStorageAvailable();
                boolean queueRestored = StorageUtils.isDownloadAllowed();

                final boolean isPlayingThis;
                if (audioService != null) {
                    // When the service holds this playlist, its current item is compared with each
                    // row; otherwise an empty AudioItem is compared.
                    isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = isPlayingThis
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int count = playlist.size();
                    // Each loop checks isCancelled, so a cancel from onStop ends the scan early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isTheCurrentItem = item.isSameAs(currentItem);

                            // Clear any items marked as kept whose file is missing
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // Kept items lose the keep flag when storage is unavailable or
                                // their file is gone. Unkept DOWNLOADED items are marked kept if
                                // their file is present, and otherwise are reset to NONE. Example:
                                // a DOWNLOADED entry whose file was removed becomes NONE, which
                                // brings back the download entries in its menu.
                                if (cacheItem.keep) {
                                    if (cacheMounted == false || isCachedFilePresent(audioCacheService, cacheItem.fileName) == false) {
                                        audioCacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Both outcomes count as a change, so even a plain re-marking
                                    // as kept triggers a redraw.
                                    if (cacheMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeep(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Restart QUEUED downloads and stop stale playing states
                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED downloads are restarted only when
                                // StorageUtils.isDownloadAllowed() is true and the item is remote and
                                // not live. PLAYING or STREAMING left on any item the service is
                                // not currently playing becomes STOPPED.
                                if (queueRestored && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING
                                        ) && (!isPlayingThis || !isTheCurrentItem)) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mirror the state of the item the service is playing
                            if (isPlayingThis && isTheCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the keep and download repair runs: queued downloads
                    // are not restarted and playing states are not rewritten.
                    isPlayingThis = false;
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            // Repair items whose cached file does not exist
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (cacheMounted == false || isCachedFilePresent(audioCacheService, cacheItem.fileName) == false) {
                                        audioCacheService.setKeep(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheMounted && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeep(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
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
        protected final void onPostExecute(Object changed) {
            // The redraw is skipped after a cancel, and when the scan wrote nothing.
            if (!isCancelled() && ((Boolean) changed) == true) {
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
     * Keeps the list in step with cache events: status changes and loaded cache files redraw the
     * rows, deletions of this playlist's files raise a toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Any status change redraws every row, because the broadcast is not mapped to a
                // single position here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // For DOWNLOADED and ALREADY_IN_CACHE, only the uri is looked up in the playlist;
                // the list is not redrawn in this branch.
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(url);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
            {
                String url = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(url);
                        // The toast appears only for URLs in this playlist; indexOfUri gives -1
                        // otherwise.
                        if (index != -1) {
                            Toast.makeText(Podcast18283.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (filename != null) {
                    // Only the two files selected in onStart and onServiceConnected trigger a
                    // reconciliation; other cache files are ignored.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast18283_cache.dat")) {

                        // A new task replaces the syncTask reference, and the list is redrawn
                        // right away and again once the task reports changes.
                        syncTask = new CacheSyncTask();
                        if (syncTask != null) {
                            syncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
            {
                // Error messages from the cache service are shown as given; an empty message shows
                // nothing.
                String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast18283.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Managed dialogs: the activity creates each id once and calls onPrepareDialog on every
     * showDialog, and removeDialog discards the instance so the next showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO_ID:
            {
                // The inflated view is kept in trackInfoView, so onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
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
            }
            case DIALOG_PROGRESS_ID:
            {
                // An indeterminate progress dialog stands for the running info task.
                ProgressDialog progressDialog = new ProgressDialog(Podcast18283.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, but only while a task
                        // exists. After showTrackInfo has cleared trackTask, cancelling changes
                        // nothing here.
                        if (trackTask != null) {
                            trackTask.cancel(true);
                            trackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                dialog = progressDialog;

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With showSharePlus, Share is pinned to the toolbar with its icon; otherwise the item is
        // removed from the menu.
        if (showSharePlus) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refresh is available. A request made before the menu
        // existed is replayed now through startRefresh.
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through a three-argument overload from the base class rather than the standard
        // one.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container, as in onCreate.
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContainer);
    }

    @Override
    public void onDestroy() {

        // The running info task is cancelled and the pending item dropped, so neither outlives
        // this instance.
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        pendingTrackItem = null;
        // audioService is nulled before super.onDestroy; the binding itself was already released
        // in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed is true for every recognised id except the repeat and shuffle entries when
        // there is no playlist; everything else falls through to the base class.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                boolean opened = false;
                // Opens the episode screen only when the service holds this playlist and an index
                // is selected, the same rule onPrepareOptionsMenu uses to show the item.
                if (playlist != null && audioService != null) {
                    final boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();

                    if (sameAsCurrent && position != -1) {
                        final Intent intent = new Intent(this, Podcast18283_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);

                        // The playlist must be handed over before startActivity, because the
                        // episode screen receives only the index.
                        Podcast18283_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            }
            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                processed = true;
                startActivity(intent);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so that updateAdapter after the expansion
                // restores the same row.
                saveListPosition();
                expandPlaylist();
                processed = true;

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18283");

                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    // Menu choices pass a null message, so setRepeatMode shows no toast; the
                    // toggle button passes one.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {

                // The shuffle entries change only the playlist's mode, not the service's.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    processed = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = mode;
                    processed = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stop);
                }
                processed = true;
                break;
            }
            case R.id.share:
            {
                String nowPlaying = "";

                // The service's now-playing text is used unless it is empty or equals the no_track
                // string, and the current uri follows after a space. Example: text "Ep 1" and uri
                // u give the listening_to text for "Ep 1", then " u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        // With no usable title, the uri alone is appended, without a leading
                        // space.
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a current service track, the playlist's current item is described by
                    // getNowPlayingText instead.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to the app name, looked up with shareIndex.
                if (nowPlaying.length() == 0) {
                    String subTitle = AppUtils.getAppName(this, shareIndex);
                    nowPlaying = getString(R.string.listening_to, subTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                processed = true;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog ( int id, Dialog dialog ){

        // For DIALOG_TRACK_INFO_ID the fields are copied into the view; for DIALOG_PROGRESS_ID the
        // info fetch for pendingTrackItem starts.
        super.onPrepareDialog(id,dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView title = ((TextView) trackInfoView.findViewById(R.id.title_text));

                if (title != null) {
                    // An empty title falls back to R.string.track_has_no_title, so the title row
                    // is never blank.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = ((TextView) trackInfoView.findViewById(R.id.artist_text));

                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when its field is non-empty; otherwise all three
                // are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = ((TextView) trackInfoView.findViewById(R.id.album_text));

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = ((TextView) trackInfoView.findViewById(R.id.year_text));

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = ((TextView) trackInfoView.findViewById(R.id.description_text));

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll position is restored in a posted Runnable, so it runs after
                        // the new text has been laid out. Scrolling before layout would have no
                        // content to scroll.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS_ID) {
            // With no pending item, for example after recreation without a fetch in progress, the
            // progress dialog is removed again below.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;

                // Live streams are queried for stream statistics, except when the uri equals
                // lastBadHtml; then the dialog opens at once with StreamInfo.empty().
                if (item.type.isLiveStream()) {
                    if (isNotLastBad(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    public void onTrackInfo(StreamInfo result)
                                    {
                                        showTrackInfo(item, result);
                                    }
                                };

                        // The task is kept in trackTask before execute, so the cancel handler and
                        // onDestroy can stop it.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                public void onTrackInfo(StreamInfo result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };

                    // Assets are opened as file descriptors under the playlist folder. Example:
                    // folder "Podcast18283" and uri "ep1.mp3" give "Podcast18283/ep1.mp3"; an
                    // empty folder uses the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackTask = task;
                        try {
                            String assetName = item.uri;
                            // Without a playlist, the folder defaults to "Podcast18283".
                            String audioFolder = playlist != null ? playlist.folder : "Podcast18283";
                            String assetFilename = (audioFolder != null && !"".equals(audioFolder))
                                    ? audioFolder + "/" + assetName
                                    : assetName;
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned: the task and
                            // pending item are cleared and the progress dialog is removed, with no
                            // message to the user.
                            e.printStackTrace();
                            trackTask = null;
                            pendingTrackItem = null;
                            // The removal is posted, so it runs after the current onPrepareDialog
                            // and showDialog calls return.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // All other items, local or remote, are queried with RemoteInfoTask on
                        // their uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu ( Menu menu ){

        // Go to current track is visible only when the service holds this playlist and its current
        // index is not -1. supportInvalidateOptionsMenu calls after connecting and after loading
        // re-run this check.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);

        if (gotoCurrentTrack != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                final boolean sameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (sameAsCurrent && position != -1) {
                    enabled = true;
                }
            }
            gotoCurrentTrack.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // requestCode is the REQ_CODE_SET_* value that was passed to requestPermissions, so it
        // selects the tone type. The position comes from pendingPosition.
        switch (requestCode) {
            case REQ_CODE_SET_RINGTONE:
            {
                // An empty grantResults array, as for an interrupted request, is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQ_CODE_SET_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQ_CODE_SET_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handled by the base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart; a resource-built playlist stays
        // as it is.
        if (playlistExpandable) {

            AdLoader.reset();

            // An EXPANDED status triggers a new expansion and a SAVED status a load with a one-day
            // maximum age; any other status leaves the playlist alone.
            PlaylistStatus status = Podcast18283_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliseconds = 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the request before showing the explanation, so onActivityResult can resume it after
     * the user returns from the settings screen.
     */
    private void requestWriteSettingsPermission(int code, int position) {
        pendingRequestCode = code;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {

                                // Opens the system write-settings page for this package. The
                                // result arrives in onActivityResult under
                                // REQ_CODE_WRITE_SETTINGS_ACTIVITY.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS_ACTIVITY);
                                break;
                            }
                            default:
                            {
                                // Declining through the negative button clears the pending
                                // request; the same listener serves both buttons.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing the dialog without a button also clears the pending request.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        // The mode goes to the service, the playlist and preferences, so playback, the list and
        // later sessions all agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Stored as the enum name under REPEAT_MODE in a named preferences file; commit writes it
        // synchronously.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created and reused, so quick repeated taps replace its text instead
                // of queueing several toasts.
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
     * These request codes travel through requestPermissions and come back in
     * onRequestPermissionsResult, where they select the tone type.
     */
    private final static int REQ_CODE_SET_RINGTONE = 1;
    private final static int REQ_CODE_SET_NOTIFICATION = 2;
    private final static int REQ_CODE_SET_ALARM = 3;

    /**
     * -1 means no ringtone request is pending. The values are set at the start of each permission
     * step and reset when the flow ends or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Checks the storage permission before setting a tone. If it is missing, a rationale dialog or
     * the system prompt is shown, and onRequestPermissionsResult finishes the job. If it is
     * granted, setRingtone runs now and the pending state is cleared.
     */
    private void setRingtoneWithPermission(int code, int position) {
        pendingRequestCode = code;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, an explanation is shown first, and the
            // permission is requested only after OK, using the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Podcast18283.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else
            {
                // Otherwise the system prompt is shown directly with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        code);
            }
        }
        else {
            // A code other than the three known ones does nothing, but the pending state is still
            // cleared.
            switch (code) {
                case REQ_CODE_SET_RINGTONE: { setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE); break; }
                case REQ_CODE_SET_NOTIFICATION: { setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION); break; }
                case REQ_CODE_SET_ALARM: { setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM); break; }
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    private void setRingtone(int position, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream.
        // Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    // Live streams cannot become tones; the message names the requested tone type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isOnCellular() || type != RingtoneManager.TYPE_RINGTONE) {

                        // A ringtone needs a device with telephony, while notification and alarm
                        // sounds are allowed on any device. Example: a device reporting
                        // PHONE_TYPE_NONE asking for TYPE_RINGTONE gets the
                        // unable_to_set_ringtone_on_wifi toast.
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                    else {
                        // The service receives the item, the playlist folder and the tone type,
                        // and reports back through the RINGTONE_SET and ERROR broadcasts.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isOnCellular() {
        // Defaults to true when no TelephonyManager is available. Only the radio type is checked,
        // not whether a network is connected.
        boolean onCellular = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            onCellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return onCellular;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts as mounted; a read-only mount is a different state and fails
        // this check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getRingtoneName(int type) {
        int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            // Any type other than ringtone, notification or alarm throws IllegalArgumentException;
            // the callers here pass only those three.
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(res);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * The parameter shadows the field, while this.playlist below reads the field. In both callers
     * the field has just been set to the same object. When the service has no playlist, it is
     * simply given this one.
     */
    private void selectPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's playlist equals the field, the cursor is left alone and only
                // the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A different playlist is left untouched, and the method returns without
                    // handing anything to the service.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there matches the service's
                    // current item. Otherwise the item is searched by identity, then by uri.
                    // Example: service at index 4 playing uri U, new list has U at index 5, so the
                    // cursor becomes 5.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the cursor where it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the context menu's Playing and Preparing checks see the
                // service's state.
                playlist.state = audioService.getState();
            }
            // The same playlist object now backs both the service and the adapter.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;
    /**
     * The last error text from the audio service. It is saved in the instance state and shown
     * again after recreation.
     */
    private String statusText;
    private int toolbarSwatch;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only act on broadcasts for this Activity's playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Every state change redraws all rows; the state and player type extras are read but
            // do not select rows.
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need a seek bar. The current-time view is looked up once and
                // then cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeText == null) {
                        currentTimeText = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText.setText(TimeFormatter.formatTime(position));
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                // Errors go through setStatusText, so the text replaces the track title and
                // survives recreation.
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one on a single side loses
     * that value on recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private CacheSource cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleView;

    /**
     * -1 means no autoplay request. It is consumed by updateAdapter or by the audio service
     * connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Both are null until their connection reports, taken from the binder's serviceReference.
     * onStop clears audioCacheService and onDestroy clears audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private int maskA = 0xdfffffff;
    private int maskB = 0xdfffffff;

    /**
     * shareEnabled gates the Share context entry; showSharePlus decides whether the toolbar Share
     * item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean showSharePlus = true;

    /**
     * Overwritten from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static final String KEY_STATUS_TEXT = "StatusText";

    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * The single reusable toast used by setRepeatMode.
     */
    private Toast toast = null;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * Connects the cache service to the screen: select its files, reactivate the audio service if
     * it holds this playlist, attach the service to the adapter and start a reconciliation.
     */
    class AudioCacheServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // On disconnect the adapter is detached, but audioCacheService keeps its reference
            // until onStop clears it.
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = ((AudioCacheService) binder.serviceReference.get());
            cacheBound = true;
            // The current file is set and the playlist's own cache file is preloaded. The LOADED
            // broadcast for either file starts another reconciliation.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast18283_cache.dat");
            // The audio service is reactivated only when it already holds this playlist.
            if (audioService != null) {
                if (playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        audioService.setActive(true);
                    }
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(audioCacheService);
            }

            // A reconciliation runs on every connection, so statuses left from an earlier session
            // are corrected.
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }
    }

    /**
     * The same connection object is used for bindService and unbindService, as the platform
     * requires.
     */
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Reconciles this screen's playlist with the service's on connect. An empty service takes
     * ours, a service on the same playlist gives us its copy, and a service on another playlist is
     * left as it is. After that, a reconciliation and any pending autoplay run.
     */
    class AudioServiceConnection implements ServiceConnection {

        /**
         * Only audioBound is cleared; audioBindRequested stays set.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's reference; a null result skips all of the
            // setup below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = ((AudioService) binder.serviceReference.get());
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Service has no playlist: give it this one
                if (audioServicePlaylist == null
                    || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Already playing this playlist: adopt the service's copy
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Adopting the service's own playlist object makes its index and state the
                    // ones the list shows.
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // The reconciliation and autoplay below run only when a playlist exists here.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }
                // Unlike updateAdapter, pending autoplay here starts regardless of what the
                // service is doing, then both requests are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }
    }

    private ServiceConnection audioConnection = new AudioServiceConnection();

    /**
     * audioBindRequested covers the gap between bindService and onServiceConnected, so onStart and
     * playTrack do not bind twice.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Each run flips the current-time view between visible and invisible, producing a blink when
     * run repeatedly.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity, so Runnables posted to it run on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and time text from the service position. While playing, it reposts
     * itself on the seek bar every 1000 ms, and it stops once playback stops or the service or
     * seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows "0:00"
                    // instead of a formatted value.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText(TimeFormatter.formatTime(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Takes the service as a parameter, so CacheSyncTask can pass the reference it captured on the
     * main thread. A null or empty file name counts as absent.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri returns false. Example: when lastBadHtml equals the uri, the result is false and
     * the live-stream fetch is skipped.
     */
    private boolean isNotLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The text is stored for saving first. The title view is then looked up once, cached, and
     * updated if found.
     */
    private void setStatusText(String error) {
        statusText = error;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(error);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers dismissal by back or outside tap.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(onCancelListener)
                        .create();
        dialog.show();
    }
}
