/*
 * Shows one episode of a podcast playlist (title, relative date, position in the list,
 * description, seek bar and play/pause controls) and lets the user play, stream, download, cancel,
 * delete, rewind, stop or share it. onStart binds to AudioService for playback and to
 * AudioCacheService for downloads and saved positions, and registers three local broadcast
 * receivers; onStop unbinds both services and unregisters the receivers. The shared state is the
 * playlist and trackIndex: loadTrack fills the views for one index. Each play path, menu and
 * receiver compares the service's playlist and current track with that pair before touching the
 * seek bar or status line.
 */
package com.mivorio.dev430593.app476307;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev430593.app476307.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast21645_Episode extends MivorioActivity {

  // ================================================= Android Callbacks =================================================

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched before onStart runs, because onStart registers all three receivers through it and
    // onStop unregisters them.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast21645_activity_title);

    // The controls layout is inflated into the stub at runtime. With NO_ID the inflated root keeps
    // the id its own layout gives it, and the stub leaves the hierarchy once inflated, so later
    // code finds the buttons, seek bar and texts by their own ids.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.episode_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View stubView = controlsStub.inflate();
      if (stubView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Initializing variables, listeners, etc.
    if (playButton == null) {
      // Both buttons also get a context menu, so a long press offers the entries that
      // onCreateContextMenu builds for the shown track.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (controlsView == null) {
      // The container around the buttons takes clicks too; updatePlayControls later swaps its
      // listener between play and pause.
      controlsView = findViewById(R.id.buttons);
    }
    if (controlsView != null) {
      registerForContextMenu(controlsView);
    }

    if (podcastId == -1) {
      // The index is looked up only once; loadTrack uses it to name the podcast in its analytics
      // event.
      podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast21645");
    }

    if (savedInstanceState != null) {
      // The index saved under "Track" in onSaveInstanceState comes back here; onStart passes it to
      // loadTrack once a playlist is available.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        loadTrack(trackIndex);
      }
    }

    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast21645_PlaylistManager.getCurrentPlaylist();
        loadTrack(trackIndex);
      }
    }

    // onDelayedAdLoad loads the same banner again into the same layout.
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Hardware volume keys adjust the music stream while this screen is in front, even when
    // nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 means no swatch colour, so applyToolbarColor falls back to the text colour of the toolbar
    // theme.
    applyToolbarColor(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // These items are kept in fields so that updateGotoTrackItem and updateDownloadMenuItems can
    // toggle them outside onPrepareOptionsMenu. They stay null until the menu is created, and both
    // methods check for that.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // When sharing is on, the share item is pinned to the toolbar with its own icon; otherwise it
    // is removed from the inflated menu.
    if (shareEnabled) {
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

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      // The activity is reused for a new episode request. A null playlist from the manager keeps
      // the current one, and an intent without TRACK_INDEX leaves the shown episode unchanged.
      setIntent(intent);
      Playlist playlist = Podcast21645_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        this.playlist = playlist;
      }
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        loadTrack(trackIndex);
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        // The item is visible only when the service holds this playlist, that playlist has a
        // current track, and that track is not the one shown. Example: the service is on index 4
        // while index 2 is shown, so the item appears and selecting it loads index 4.
        boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        gotoTrackItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }

    // All three download entries need the downloads flag and a bound cache service; otherwise
    // every one is hidden.
    if (downloadsEnabled && audioCacheService != null && playlist != null) {
      String currentFile = getCurrentFileUri();

      AudioItem currentAudioItem = playlist.getItem(trackIndex);
      // Only remote items that are not yet available in the cache get the download and cancel entries.
      boolean audioItemDownloadable = currentAudioItem != null && currentAudioItem.isRemote() && !audioCacheService.isAvailable(currentFile);

      if (downloadItem != null) {
        // Download needs a cache status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
        // Cancel needs QUEUED or DOWNLOADING. Both also need the file to be missing from the
        // cache.
        downloadItem.setVisible(audioItemDownloadable && canDownload(currentFile));
      }

      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(audioItemDownloadable && isQueuedOrDownloading(currentFile));
      }

      if (deleteItem != null) {
        // Delete needs the remote file to be present in the cache, so it never shows together with
        // download or cancel.
        deleteItem.setVisible(currentAudioItem != null && currentAudioItem.isRemote() && audioCacheService.isAvailable(currentFile));
      }
    } else {
      if (downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if (deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;

    switch (item.getItemId()) {
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;

      case R.id.goto_current_track:
        if (playlist != null) {
          int index = playlist.getCurrentIndex();
          if (index != -1) {
            loadTrack(index);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      case R.id.download:
        if (audioCacheService != null) {
          // Without a bound cache service, the same request goes out as a DOWNLOAD intent so the
          // service starts and handles it itself. AUTOPLAY false means the file is fetched but not
          // played.
          audioCacheService.download(getCurrentFileUri(), false);
        } else {
          intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case R.id.cancel_download:
        // Cancel has no intent fallback; without a bound cache service nothing is sent.
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUri());
        }
        return true;

      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteDownload(getCurrentFileUri());
        } else {
          intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
        }
        return true;

      case R.id.stop:
        // STOP is sent only when the service holds this playlist, so this screen does not stop
        // audio started from another playlist.
        if (isPlaylistActive()) {
          intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      case R.id.rewind:
        if (isPlaylistActive()) {
          // isPlaylistActive has already checked that audioService is set. The saved position is
          // cleared for the playlist's current item, the one the service is on, which may differ
          // from the episode shown. The seek bar resets only if the shown episode is that item.
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null) {
            if (isPlayingThisTrack()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;

      case R.id.share:
        // The share text is the episode title followed by whichever of album, artist and publish
        // date exist, in parentheses, then a space and the item uri. Example: album "Show", no
        // artist and a parseable date give "Ep 5 (Show, <abbreviated date>) <uri>". If the only
        // field is a date that does not parse, the result is "Ep 5 () <uri>".
        String share = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String name = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String publishDate = audioItem.date;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = publishDate != null && publishDate.length() > 0;

            if (hasAlbum || hasArtist || hasDate) {
              share = name + " (";

              if (hasAlbum) {
                share += album;

                if (hasArtist)
                  share += ", " + artist;

                if (hasDate) {
                  Date date = DateParser.parse(publishDate);
                  if (date != null) {
                    share += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasArtist) {
                share += artist;

                if (hasDate) {
                  Date date = DateParser.parse(publishDate);
                  if (date != null) {
                    share += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                Date date = DateParser.parse(publishDate);
                if (date != null) {
                  share += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }

              share += ")";
            } else {
              share = name;
            }

            share += " ";
            share += audioItem.uri;
          }

          // When the playlist exists but has no item at trackIndex, share is still empty, so the
          // activity title is replaced by an empty string.
          title = share;
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // listening_to is a format string that takes the built text as its argument.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(intent);
        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    // The menu is rebuilt on each long press. addMenuItem skips ids that are already present, so
    // an entry is never added twice.
    super.onCreateContextMenu(menu, view, menuInfo);

    if (menu == null)
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (audioCacheService != null) {
      if (playlist != null) {
        AudioItem currentAudioItem = playlist.getItem(trackIndex);
        // For a remote file not yet in the cache, the menu offers download entries (when allowed),
        // cancel, stream, and pause or stop for this track. For a local or cached file, it offers
        // play, pause or stop instead.
        if ((currentAudioItem != null && currentAudioItem.isRemote()) && !audioCacheService.isAvailable(getCurrentFileUri())) {
          if (downloadsEnabled && canDownload(getCurrentFileUri())) {
            addMenuItem(menu, MENU_ITEM_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, MENU_ITEM_ID_DOWNLOAD, R.string.audio_context_menu_download);
          }
          if (isQueuedOrDownloading(getCurrentFileUri())) {
            addMenuItem(menu, MENU_ITEM_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
          }
          if (isCurrentFileStreamable()) {
            addMenuItem(menu, MENU_ITEM_ID_STREAM, R.string.audio_context_menu_stream);
          }
          if (isPlayingThisTrack() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
          }
          if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_ITEM_ID_STOP, R.string.audio_context_menu_stop);
          }
        } else {
          if (audioService == null) {
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
              addMenuItem(menu, MENU_ITEM_ID_PLAY, R.string.audio_context_menu_play);
            }
          } else {
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
              addMenuItem(menu, MENU_ITEM_ID_PLAY, R.string.audio_context_menu_play);
            }

            if (isPlayingThisTrack() && audioService.isPlaying()) {
              addMenuItem(menu, MENU_ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
              addMenuItem(menu, MENU_ITEM_ID_STOP, R.string.audio_context_menu_stop);
            }
          }
        }

        // Rewind is offered only when the seek bar is past zero. Delete is offered only when the
        // file is in the cache, whatever its playback state.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItem(menu, MENU_ITEM_ID_REWIND, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isAvailable(getCurrentFileUri())) {
          addMenuItem(menu, MENU_ITEM_ID_DELETE, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case MENU_ITEM_ID_DOWNLOAD_AND_PLAY:
        if (playlist == null)
          return true;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
          return true;

        // Each request gets a fresh request code. PendingIntents that differ only in extras are
        // otherwise treated as the same one, and an earlier autoplay target could be reused.
        int requestCode = RequestCodes.next();
        String title = audioItem.title;
        PendingIntent autoplayIntent = Podcast21645.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
        if (audioCacheService != null) {
          audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
        } else {
          intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
          // The intent fallback carries the same autoplay PendingIntent, so the service can start
          // playback once the file is stored.
          intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoplayIntent);
          startService(intent);
        }

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21645");
        return true;

      case MENU_ITEM_ID_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.download(getCurrentFileUri(), false);
        } else {
          intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
          intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;

      case MENU_ITEM_ID_CANCEL_DOWNLOAD:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUri());
        }
        return true;

      case MENU_ITEM_ID_PLAY:
        // Play follows the play-mode preference that onStart reads; the stream entry below always
        // forces STREAM.
        playTrack(playMode);

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21645");

        return true;
      case MENU_ITEM_ID_STREAM:
        playTrack(PlayerType.STREAM);

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21645");
        return true;

      case MENU_ITEM_ID_PAUSE:
        // Pausing only applies when the service is on this playlist and this track; pausePlayback
        // checks the same condition again.
        if (isPlayingThisTrack()) {
          pausePlayback();
        }

        return true;

      case MENU_ITEM_ID_STOP:
        // Same rule as the toolbar stop item: only the playlist this screen shows is stopped.
        if (isPlaylistActive()) {
          intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;

      case MENU_ITEM_ID_DELETE:
        if (audioCacheService != null) {
          audioCacheService.deleteDownload(getCurrentFileUri());
        } else {
          intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileUri());
          startService(intent);
        }
        return true;

      case MENU_ITEM_ID_REWIND:
        // Same steps as the toolbar rewind item, including clearing the saved position of the
        // service's current item.
        if (isPlaylistActive()) {
          audioService.seekTo(0);

          if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null) {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }

          if (getSeekBar() != null) {
            if (isPlayingThisTrack()) {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // onCreate reads this back from savedInstanceState, and onStart reloads that index.
    outState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();

    // The manager's playlist is used only if none is set yet, so a playlist adopted from the bound
    // service in audioConnection is kept across restarts.
    if (playlist == null) {
      playlist = Podcast21645_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      // A previously loaded index wins over the intent's TRACK_INDEX; the intent is read only
      // while trackIndex is still -1.
      int index = trackIndex;
      if (index != -1) {
        loadTrack(index);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1) {
            loadTrack(index);
          }
        }
      }
    }

    // Read on every start, so a change made in PodcastPreferences applies when the user comes
    // back.
    playMode = PodcastPreferences.getPlayMode(this);

    // audioServiceBinding prevents a second bindService while the first connection is still
    // pending; onStop clears both flags. Player type 2 is the value every play intent here sends
    // and the receivers compare against.
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;

      Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

    }

    // The cache service is both started and bound, so it keeps running after onStop unbinds it. If
    // it is already bound, only the cache files are selected again.
    if (!cacheServiceBound && !cacheServiceStarted) {
      cacheServiceStarted = true;

      Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheServiceBound && audioCacheService != null) {
      // These are the same two file names that cacheConnection selects and that the LOADED
      // broadcast is checked against.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadFile("Podcast21645_cache.dat");
    }

    // A receiver is created and registered only while its field is null, and onStop unregisters it
    // and sets the field back to null, so repeated starts never register twice.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (downloadReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();

      if (downloadReceiver != null) {
        localBroadcastManager.registerReceiver(downloadReceiver, filter);
      }
    }

    if (audioCacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();

      if (audioCacheReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
      }
    }

    // The audio service is usually not bound yet at this point. In that case this only looks up
    // the seek bar, and the connection callback calls updateSeekBar again.
    updateSeekBar();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The cache is asked to save before the binding below is dropped, while audioCacheService
    // still refers to the bound service (it may be null).
    AudioCacheService.requestCacheSave(this, audioCacheService);

    if (audioServiceBound) {
      unbindService(audioConnection);
      // Clearing both flags lets the next onStart bind again.
      audioServiceBound = audioServiceBinding = false;
      audioService = null;
    }

    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
      audioCacheService = null;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (downloadReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }

    if (audioCacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // The seek bar and status text are looked up again on the next use. The progress runnable
    // checks seekBar, so it stops rescheduling once the screen is stopped.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
    // -1 means no colour was extracted. The title colour fills the controls and header
    // backgrounds; the body colour, or the theme colour, tints the icons and texts.
    if (swatchTitleColor != -1) {
      toolbarColor = swatchTitleColor;

      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }

      LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
      if (header != null) {
        header.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(swatchBodyTextColor);
  }

  private void applyToolbarColor(int swatchBodyTextColor) {
    if (swatchBodyTextColor == -1) {
      // When the theme attribute resolves to 0, toolbarTint keeps its previous value, which is the
      // field's initial value on first use.
      int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (theme != 0) {
        swatchBodyTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
        toolbarTint = swatchBodyTextColor;
      }
    } else {
      toolbarTint = swatchBodyTextColor;
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    // SRC_IN keeps the icon's shape and replaces its colour with the tint.
    if (playImage != null)
      playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null)
      pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

    TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
    if (currentTimeTextView != null) {
      currentTimeTextView.setTextColor(toolbarTint);
    }
    TextView statusTextView = (TextView) findViewById(R.id.status_text);
    if (statusTextView != null) {
      statusTextView.setTextColor(toolbarTint);
    }
    TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
    if (totalTimeTextView != null) {
      totalTimeTextView.setTextColor(toolbarTint);
    }
    TextView trackTextView = (TextView) findViewById(R.id.track_text);
    if (trackTextView != null) {
      trackTextView.setTextColor(toolbarTint);
    }
    TextView dateTextView = (TextView) findViewById(R.id.date_text);
    if (dateTextView != null) {
      dateTextView.setTextColor(toolbarTint);
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  // ================================================= Getters =================================================

  private CacheStatus getCacheStatus(String uri) {
    // NONE stands in for every uri while the cache service is unbound.
    return audioCacheService == null ? CacheStatus.NONE : audioCacheService.getStatus(uri);
  }

  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean isCurrentTrack() {
    // This compares only the playlist's own current index; it does not check that the service
    // holds the playlist. updateGotoTrackItem combines it with isPlaylistActive.
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  private boolean isPlayingThisTrack() {
    // True when the service holds this playlist and its current index is the shown one, whether or
    // not audio is actually playing.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
  }

  private boolean isCurrentItem(String filename) {
    // An empty or null name never matches. This keeps a broadcast without a name from matching the
    // empty string that getCurrentFileUri returns when no item is loaded.
    return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri());
  }

  private boolean isDownloading(String uri) {
    if (audioCacheService == null)
      return false;

    return audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
  }

  private boolean isQueuedOrDownloading(String uri) {
    if (audioCacheService == null)
      return false;

    CacheStatus status = audioCacheService.getStatus(uri);
    return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
  }

  private boolean canDownload(String uri) {
    if (audioCacheService == null)
      return false;

    CacheStatus status = audioCacheService.getStatus(uri);
    // Any other status, such as NONE, ERROR or CANCELLED, allows a new download.
    return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
  }

  private CacheStatus resolveCacheStatus(String uri, CacheStatus status) {
    // The cache's own status wins whenever it is not NONE. Example: playing a file the cache
    // reports as DOWNLOADING shows DOWNLOADING, not PLAYING; the given default is used only for
    // NONE.
    CacheStatus realStatus = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
    if (realStatus != CacheStatus.NONE)
      return realStatus;

    return status;
  }

  private boolean isCurrentFileStreamable() {
    if (audioCacheService == null)
      return false;

    CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
    // Streaming is offered only when the file is not already streaming, downloading, downloaded,
    // playing or paused.
    return status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
  }

  private String getCurrentFileUri() {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        return audioItem.uri;
      }
    }
    // Returns an empty string when there is no playlist or no item at trackIndex, and callers pass
    // that value straight to the cache service.
    return "";
  }

  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }
    return 0;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast21645_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean isVisible = gotoTrackItem.isVisible();
      // The item should show only when the service holds this playlist and its current index
      // differs from the shown track. The menu is invalidated only on a change, and
      // onPrepareOptionsMenu then reapplies its own rule.
      boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

      if (isVisible != shouldBeVisible) {
        gotoTrackItem.setVisible(shouldBeVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void updateDownloadMenuItems() {
    // Recomputes the three download entries the same way onPrepareOptionsMenu does, except that
    // cancel here follows isDownloading only. Each item's visibility is changed only when it
    // differs.
    boolean changed = false;

    if (audioCacheService != null && playlist != null) {
      String currentFile = getCurrentFileUri();

      AudioItem currentAudioItem = playlist.getItem(trackIndex);
      boolean audioItemDownloadable = currentAudioItem != null && currentAudioItem.isRemote() && !audioCacheService.isAvailable(currentFile);

      if (downloadItem != null) {
        boolean isVisible = downloadItem.isVisible();
        boolean shouldBeVisible = audioItemDownloadable && canDownload(currentFile);

        if (isVisible != shouldBeVisible) {
          downloadItem.setVisible(shouldBeVisible);
          changed = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean isVisible = cancelDownloadItem.isVisible();
        boolean shouldBeVisible = audioItemDownloadable && isDownloading(currentFile);

        if (isVisible != shouldBeVisible) {
          cancelDownloadItem.setVisible(shouldBeVisible);
          changed = true;
        }
      }

      if (deleteItem != null) {
        boolean isVisible = deleteItem.isVisible();
        boolean shouldBeVisible = currentAudioItem != null && currentAudioItem.isRemote() && audioCacheService.isAvailable(currentFile);

        if (isVisible != shouldBeVisible) {
          deleteItem.setVisible(shouldBeVisible);
          changed = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);

        changed = true;
      }

      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);

        changed = true;
      }

      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);

        changed = true;
      }
    }

    // PROGRESS broadcasts call this method repeatedly, so the menu is rebuilt only when some
    // visibility actually changed.
    if (changed) {
      supportInvalidateOptionsMenu();
    }
  }

  private SeekBar getSeekBar() {
    // Looked up lazily, because onStop clears the field.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    return seekBar;
  }

  private void setCurrentTime(String text) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  private void resetProgress() {
    if (getSeekBar() != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void setTotalTime(String text) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }

  private void setStatusText(CacheStatus effectiveStatus) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY show a blank line; every other status shows its label.
      if (effectiveStatus == CacheStatus.STOPPED || effectiveStatus == CacheStatus.READY)
        statusText.setText("");
      else
        statusText.setText(effectiveStatus.getLabel(this));
    }
  }

  private void setStatusMessage(String message) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(message);
    }
  }

  /**
   * An index with no item is ignored, and trackIndex keeps its old value. Otherwise the views,
   * status, progress and menus are all refreshed for the new track.
   */
  private void loadTrack(int index) {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        trackIndex = index;

        String title = audioItem.title;
        String description = audioItem.description;
        String publishedDate = audioItem.date;
        String relativeDate = "";

        if (publishedDate != null && publishedDate.length() > 0) {
          Date date = DateParser.parse(publishedDate);
          Date current = new Date();

          if (date != null) {
            // Gives a short relative span such as minutes or days ago, in minute steps. A date
            // that DateParser cannot read is shown as the raw string instead.
            relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), current.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            relativeDate = publishedDate;
          }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(title);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // Positions are shown one-based: index 0 in a 12-item playlist is shown with the values
          // 1 and 12.
          String trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
          if (trackTextView != null) {
            trackTextView.setText(trackStr);
            trackTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
          }
        }

        TextView publishedDateView = (TextView) findViewById(R.id.date_text);

        if (relativeDate != null && relativeDate.length() > 0) {
          if (publishedDateView != null) {
            publishedDateView.setText(relativeDate);
            publishedDateView.setVisibility(View.VISIBLE);
          }
        } else {
          if (publishedDateView != null) {
            publishedDateView.setVisibility(View.GONE);
          }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
          descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(artist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        updateStatusFor(audioItem.uri);

        // The download bar stays visible only while this file is downloading; PROGRESS broadcasts
        // show it again.
        if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }

        if (audioItem.duration > 0) {
          setTotalTime(TimeFormatter.formatDuration(audioItem.duration));

          if (getSeekBar() != null) {
            // The seek bar maximum is the item duration times 1000; for example, a duration of 90
            // gives a maximum of 90000.
            seekBar.setMax(audioItem.duration * 1000);
          }
        }

        // The reset comes first, so a track with no saved position shows 0:00 instead of the
        // previous track's position.
        resetProgress();
        restoreDownloadProgress(audioItem.uri);

        updateGotoTrackItem();
        updateDownloadMenuItems();
        updatePlaybackState();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
      }
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  private void restoreDownloadProgress(String uri) {
    if (audioCacheService != null) {
      // The cache keeps one position per uri through setProgress. Only a value above zero is
      // applied; zero leaves the reset state.
      int progress = audioCacheService.getProgress(uri);
      if (progress > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.formatTime(progress));
        }
      }
    }
  }

  private void updateStatusFor(String uri) {
    if (audioCacheService != null) {
      CacheStatus status = audioCacheService.getStatus(uri);
      setStatusText(status);
    }
  }

  private void updateSeekBar() {
    // Always looked up again, so the seek bar is re-attached after onStop cleared it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null) {
      boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;

      // Live values come from the service only when it is prepared and on this track; otherwise
      // the cached position for the item is shown.
      if (audioService.isPrepared() && isCurrentTrack) {
        seekBar.setMax(audioService.getDuration());

        int positionInTrack = audioService.getPosition();
        if (positionInTrack > 0) {
          seekBar.setProgress(positionInTrack);
          setCurrentTime(TimeFormatter.formatTime(positionInTrack));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        if (duration > 0) {
          setTotalTime(TimeFormatter.formatTime(duration));
        } else {
          setTotalTime("0:00");
        }

        if (audioService.isPlaying()) {
          // The one-second progress loop starts here only while playing; progressUpdater keeps
          // posting itself after that.
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        AudioItem audioItem = (playlist != null ? playlist.getItem(trackIndex) : null);
        if (audioCacheService != null && audioItem != null) {
          int savedProgress = audioCacheService.getProgress(audioItem.uri);

          if (savedProgress > 0) {
            seekBar.setProgress(savedProgress);
            setCurrentTime(TimeFormatter.formatTime(savedProgress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        } else {
          seekBar.setProgress(0);
        }
      }

      // The listener is replaced on each call. Only user drags act: the service seeks only when it
      // is on this track, but the position is always saved, so the next play starts there through
      // getSeekPosition.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;

            if (isCurrentTrack) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.formatTime(progress));
            if (audioCacheService != null) {
              audioCacheService.setProgress(getCurrentFileUri(), progress);
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

      });

      // isCurrentTrack here is the local value computed above, not the method of the same name.
      updatePlayControls(audioService.isPlaying() && isCurrentTrack);
    }
  }

  /**
   * Applies the same per-state display rules as the STATE_CHANGED broadcast, but reads the state
   * directly from the bound service.
   */
  private void updatePlaybackState() {
    if (audioService != null) {
      if (!isPlayingThisTrack()) {
        // The service is on another track; this one shows as not playing.
        updatePlayControls(false);
        startBlink();
        return;
      }
      updatePlayControls(audioService.isPlaying());

      AudioService.PlaybackState state = audioService.getState();

      // The time text blinks while Playing, Stopped and Preparing, and blinking stops in Paused.
      if (state == AudioService.PlaybackState.Playing) {
        updateSeekBar();
        startBlink();

        String uri = getCurrentFileUri();
        CacheStatus defaultStatus = CacheStatus.PLAYING;
        CacheStatus effectiveStatus = resolveCacheStatus(uri, defaultStatus);

        setStatusText(effectiveStatus);
      } else if (state == AudioService.PlaybackState.Paused) {

        stopBlink();

        setStatusText(CacheStatus.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped) {
        resetProgress();
        startBlink();

        String uri = getCurrentFileUri();
        CacheStatus defaultStatus = CacheStatus.STOPPED;
        CacheStatus effectiveStatus = resolveCacheStatus(uri, defaultStatus);

        setStatusText(effectiveStatus);
      } else if (state == AudioService.PlaybackState.Preparing) {

        startBlink();

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          // Buffering is shown only for a remote item that is not cached, or when the cache
          // service is unbound.
          if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(audioItem.uri))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }
  }

  private void updatePlayControls(boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (controlsView == null) {
      controlsView = findViewById(R.id.buttons);
    }

    if (controlsView != null) {
      // Exactly one of the two buttons is visible, and the container's click matches the visible
      // one.
      controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  // ================================================= ClickListeners =================================================

  final class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      pausePlayback();
    }
  }

  final class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      playTrack(playMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast21645");
    }
  }

  /**
   * Context menu ids, added in group 0 by addMenuItem and matched in onContextItemSelected.
   */
  private static final int MENU_ITEM_ID_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_ITEM_ID_DOWNLOAD = 12;
  private static final int MENU_ITEM_ID_CANCEL_DOWNLOAD = 13;
  private static final int MENU_ITEM_ID_STREAM = 14;
  private static final int MENU_ITEM_ID_PLAY = 15;
  private static final int MENU_ITEM_ID_PAUSE = 16;
  private static final int MENU_ITEM_ID_STOP = 17;
  private static final int MENU_ITEM_ID_REWIND = 18;
  private static final int MENU_ITEM_ID_DELETE = 19;

  /**
   * Static, so one value is shared by every instance of this activity.
   */
  private static boolean downloadsEnabled;

  int podcastId = -1;
  /**
   * -1 means no track is loaded; onSaveInstanceState and the goto-item rules depend on that.
   */
  private int trackIndex = -1;

  private Playlist playlist;

  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;

  private TextView totalTimeText;
  private TextView currentTimeText;
  private SeekBar seekBar;
  private ProgressBar downloadProgress;
  private TextView statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View controlsView;

  private boolean shareEnabled = false;

  /**
   * Replaced in onStart by the play-mode preference.
   */
  private PlayerType playMode = PlayerType.STREAM;

  /**
   * Used only to restore the status line a while after a deletion broadcast.
   */
  private final Handler handler = new Handler();

  private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return navigationChecker.isReachable(this, "material");
  }

  private boolean audioServiceBound;
  private boolean audioServiceBinding;
  private boolean cacheServiceBound;
  private boolean cacheServiceStarted;
  private boolean statusBlinkOn;

  private int toolbarTint = -536870913;
  private int toolbarColor;

  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private LocalBroadcastManager localBroadcastManager;

  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /**
   * Each run flips the current time text between visible and invisible; nothing happens until
   * setCurrentTime has looked that view up.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
        statusBlinkOn = !statusBlinkOn;
      }
    }
  });

  /**
   * On connect, this screen either adopts the service's playlist, when it is the same one, or
   * hands its own playlist to the service. It hands it over only when the service is empty or not
   * preparing, playing or paused, so opening an episode does not interrupt other audio.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder's reference can yield null; in that case the connection is not marked bound.
      audioService = (AudioService) binder.serviceReference.get();
      if (audioService == null) {
        return;
      }
      audioServiceBound = true;
      updateSeekBar();

      if (playlist != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(audioServicePlaylist)) {
            playlist = audioServicePlaylist;
          } else {
            if (audioServicePlaylist.state != AudioService.PlaybackState.Preparing && audioServicePlaylist.state != AudioService.PlaybackState.Playing && audioServicePlaylist.state != AudioService.PlaybackState.Paused) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        supportInvalidateOptionsMenu();

        // When the service is paused on exactly the shown item, the time text stops blinking.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
          AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
            stopBlink();
          }
        }
      } else {
        // With no playlist of its own, the screen adopts the service's playlist only when it uses
        // player type 2 and belongs to this activity class, then shows the service's current
        // track.
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null && audioServicePlaylist.size() > 0) {
          if (audioService.getPlayerType() == 2) {
            String thisClassName = getClass().getName();
            boolean sameActivityType = thisClassName.equals(audioServicePlaylist.activityClassName) || thisClassName.contains(audioServicePlaylist.classNameFragment);
            if (sameActivityType) {
              playlist = audioServicePlaylist;
              loadTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioServiceBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The bound flag is set even when the reference yields null; the steps below run only with a
      // live service.
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;

      if (audioCacheService != null) {
        // The cache files are selected before any status is read, so the status and saved position
        // below come from these files.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preloadFile("Podcast21645_cache.dat");

        if (playlist != null) {
          AudioItem currentItem = playlist.getItem(trackIndex);
          if (currentItem != null) {
            updateStatusFor(currentItem.uri);

            boolean correctPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            // Restore the saved position unless the audio service is on this very track.
            if (!correctPlaylist) {
              restoreDownloadProgress(currentItem.uri);
            }
          }

          updateDownloadMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };

  /**
   * The runnable reschedules itself every second only while playing. A pause or stop, or the seek
   * bar being cleared in onStop, ends the loop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
          boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;

          if (isCurrentTrack) {
            int progress = audioService.getPosition();
            if (progress > 0) {
              seekBar.setProgress(progress);
              setCurrentTime(TimeFormatter.formatTime(progress));
            } else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private void startAudioService(Intent intent) {
    // The service is started as well as bound, so playback continues after onStop unbinds. When
    // already bound, only the seek bar is refreshed.
    startService(intent);

    if (!audioServiceBound) {
      audioServiceBinding = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekBar();
    }
  }

  private static void addMenuItem(ContextMenu menu, int id, int titleStringResourceId) {
    // Existing ids are skipped, so calling this again for the same entry adds nothing.
    MenuItem menuItem = menu.findItem(id);
    if (menuItem == null) {
      menu.add(0, id, 0, titleStringResourceId);
    }
  }

  private void playTrack(PlayerType playMode) {
    // Play path: local or asset files play at once; live streams and other non-remote items do
    // nothing. A cached remote file plays from the cache; an uncached one streams in STREAM mode.
    // In any other mode it is downloaded with autoplay.
    boolean validTrack = playlist != null && playlist.isValidIndex(trackIndex);

    if (validTrack) {
      if (audioService != null) {
        // Handing over the playlist first makes the TRACK_INDEX in the PLAY intent refer to this
        // playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
      }

      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        if (audioItem.isLocal() || audioItem.isAsset()) {
          Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

          // The seek bar position becomes the start offset and is also saved, so a later restore
          // shows the same point.
          int seekPosition = getSeekPosition();
          intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

          if (audioCacheService != null) {
            audioCacheService.setProgress(audioItem.uri, seekPosition);
          }

          setStatusText(CacheStatus.PLAYING);

          startAudioService(intent);
        } else if (audioItem.type.isLiveStream() || !audioItem.isRemote()) {
          // no-op
        } else {
          if (audioCacheService != null) {
            if (audioCacheService.isAvailable(audioItem.uri)) {
              Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
              intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
              intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

              int seekPosition = getSeekPosition();
              intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

              audioCacheService.setProgress(audioItem.uri, seekPosition);

              // The status shows STREAMING only when the service is already on this uri and
              // streaming from the network; otherwise it shows PLAYING.
              CacheStatus status = audioService == null ? CacheStatus.PLAYING : isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING;
              setStatusText(status);

              startAudioService(intent);
            } else {
              if (playMode == PlayerType.STREAM) {
                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);

                audioCacheService.setProgress(audioItem.uri, seekPosition);

                // Mirrors the case above: it shows PLAYING only when the service is already on
                // this uri and playing from the cache.
                CacheStatus status = audioService == null ? CacheStatus.STREAMING : isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                setStatusText(status);

                startAudioService(intent);
              } else {
                if (canDownload(audioItem.uri)) {
                  String uri = audioItem.uri;
                  if (uri != null && uri.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                      // The position is saved before the download starts, so autoplay can resume
                      // from it.
                      audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                      // A false result means the download could not be started, and the user is
                      // told with a toast.
                      boolean available = audioCacheService.download(uri, true);
                      if (!available) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                      }
                    } else {
                      Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                  }
                }
              }
            }
          } else {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  private void pausePlayback() {
    boolean isPlayingThisTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

    if (isPlayingThisTrack) {
      if (audioCacheService != null) {
        // The cache status is set to PAUSED before the PAUSE intent, so status reads in between
        // already show the pause.
        audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
      }

      Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
      startService(intent);
    }
  }

  private void startBlink() {
    // Blinking needs the current time view, which setCurrentTime looks up lazily; until then this
    // does nothing.
    if (blinker != null && currentTimeText != null) {
      blinker.start();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  private void stopBlink() {
    if (blinker != null) {
      blinker.stop();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");

        int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");

        // A state change applies only for player type 2 with a current item, and only when the
        // shown index is the playlist's current one and the same item. Otherwise the screen falls
        // back to the saved position and the play button.
        boolean correctPlayerType = playerType == 2;
        boolean correctPlaylist = playlist != null && currentItem != null;
        boolean correctTrack = correctPlaylist && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());

        if (correctPlayerType && correctPlaylist && correctTrack) {
          // valueOf needs the STATE extra to name an existing constant.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

          updatePlayControls(state == AudioService.PlaybackState.Playing);

          if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();

            String uri = getCurrentFileUri();
            CacheStatus defaultStatus = CacheStatus.PLAYING;
            CacheStatus effectiveStatus = resolveCacheStatus(uri, defaultStatus);

            setStatusText(effectiveStatus);
          } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();

            setStatusText(CacheStatus.PAUSED);
          } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();

            String uri = getCurrentFileUri();
            CacheStatus defaultStatus = CacheStatus.STOPPED;
            CacheStatus effectiveStatus = resolveCacheStatus(uri, defaultStatus);

            setStatusText(effectiveStatus);
          } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(audioItem.uri))) {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }

          // After Playing, the goto item may need to appear or disappear.
          if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        } else {
          resetProgress();
          restoreDownloadProgress(getCurrentFileUri());
          updatePlayControls(false);
          startBlink();
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");

        // Positions are matched by file uri, and each one is also saved to the cache so reopening
        // the episode restores it.
        if (isCurrentItem(filename)) {
          int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatTime(position));
          }
          if (audioCacheService != null) {
            audioCacheService.setProgress(filename, position);
          }
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // The episode screen shows no now-playing text.
      } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
        int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);

        // The local variable shadows the field, hence the qualified name. The screen follows the
        // service to a new track only when the service holds this playlist.
        if (trackIndex != Podcast21645_Episode.this.trackIndex && isPlaylistActive()) {
          loadTrack(trackIndex);
        }
      } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
        // The error label is shown only while the audio service is bound.
        if (audioService != null) {
          setStatusText(CacheStatus.ERROR);
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

        if (name != null && name.length() > 0 && name.equals(getCurrentFileUri())) {
          long downloadedBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0L);

          // With a known total, the text shows downloaded and total sizes, and the bar hides once
          // downloaded reaches the total. Without a total, only the downloaded size is shown.
          if (totalBytes > 0) {
            setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

            // Byte counts are longs but ProgressBar takes ints, so both are scaled into the same
            // units first.
            int downloadedValue = TimeFormatter.toProgressUnits(downloadedBytes);
            int totalValue = TimeFormatter.toProgressUnits(totalBytes);

            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }

            if (downloadProgress != null) {
              downloadProgress.setMax(totalValue);
              downloadProgress.setProgress(downloadedValue);

              downloadProgress.setVisibility(downloadedValue < totalValue ? View.VISIBLE : View.GONE);
            }
          } else {
            setStatusMessage(TimeFormatter.formatProgress(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
          }

          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (name != null && name.length() > 0 && name.equals(getCurrentFileUri())) {
          setStatusText(CacheStatus.CANCELLED);

          hideDownloadProgress();
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (name != null && name.length() > 0 && name.equals(getCurrentFileUri())) {

          String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusText(CacheStatus.ERROR);
          }

          hideDownloadProgress();
          updateDownloadMenuItems();
        }
      }
    }
  }

  ;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");

        // Either of the two cache files selected in onStart and cacheConnection finishing its load
        // can change which download entries apply.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21645_cache.dat"))) {
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (name != null && name.length() > 0 && name.equals(getCurrentFileUri())) {
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (name != null && name.length() > 0 && name.equals(getCurrentFileUri())) {
          hideDownloadProgress();
          updateDownloadMenuItems();

          setStatusText(CacheStatus.DOWNLOADED);

          String uri = name;

          if (uri != null) {
            if (audioCacheService != null && playlist != null) {
              // The service position is saved with the DOWNLOADED status. Without a bound service
              // on this track, only the status is set.
              int progress = isPlayingThisTrack() ? audioService.getPosition() : -1;
              if (progress != -1) {
                // The service position is saved together with the DOWNLOADED status. Without a
                // playing-this-track service, only the status is set.
                audioCacheService.updateProgress(uri, progress, CacheStatus.DOWNLOADED);
              } else {
                audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
              }
            }
          }
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (name != null && name.length() > 0 && name.equals(getCurrentFileUri())) {
          // The deletion message stays for 4.5 seconds. Then the status returns to PLAYING or
          // PAUSED from the service, or to the cache's status, using whatever services are bound
          // at that moment.
          setStatusMessage(context.getString(R.string.status_deleted));

          if (handler != null) {
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    setStatusText(CacheStatus.PLAYING);
                  } else if (audioService.isPaused()) {
                    setStatusText(CacheStatus.PAUSED);
                  } else {
                    if (audioCacheService != null) {
                      setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                    }
                  }
                } else {
                  if (audioCacheService != null) {
                    setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                  }
                }
                updateDownloadMenuItems();
              }
            }, 4500);
          }

          Toast.makeText(Podcast21645_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (name != null && name.length() > 0 && name.equals(getCurrentFileUri())) {

          setStatusText(CacheStatus.CANCELLED);
          updateDownloadMenuItems();
        }
      } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
        if (name != null && name.length() > 0 && name.equals(getCurrentFileUri())) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          } else {
            setStatusText(CacheStatus.ERROR);
          }
          updateDownloadMenuItems();
        }
      }
      // This is a separate if rather than an else-if. Since an intent carries a single action, at
      // most one branch runs either way.
      if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
        if (name != null && name.length() > 0 && name.equals(getCurrentFileUri())) {
          String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
          if (state != null) {
            // valueOf needs the STATUS extra to name an existing CacheStatus constant.
            CacheStatus status = CacheStatus.valueOf(state);
            setStatusText(status);
            updateDownloadMenuItems();
          }
        }
      }
    }
  }

  ;
}
