/*
 * Shows a list of audio tracks, built from resource arrays or loaded and expanded by a playlist
 * manager service, and drives playback, download caching and sharing through bound audio and cache
 * services. onCreate obtains the playlist, onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters. The playlist field is either handed to the
 * audio service or replaced by the service's own instance, and CacheStatusTask reconciles cache
 * entries against both. Menu selections become service intents, and setting a track as a sound
 * runs a write-settings, then storage, permission chain.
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

public class Podcast12455 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast12455_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }
    /**
     * Left with an empty body, so the superclass's handling of a user-initiated leave does not run
     * for this activity.
     */
    @Override
    protected void onUserLeaveHint() {}

	/**
	 * Gates the download-and-play and download context entries. Being static, its value is shared
	 * by every instance of this activity, and it starts false.
	 */
	private static boolean cacheDownloadsEnabled;
	/**
	 * These three flags gate context groups 1, 2 and 3 in onContextItemSelected. Each starts
	 * false, so those selections do nothing until the flag is set.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled gates the per-track share entry and its handler (group 4). shareMenuVisible
	 * decides in onCreateOptionsMenu whether the toolbar share item is kept or removed.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	
	/**
	 * Auto-play requests are consumed once, either in onServiceConnected or in refreshList. An
	 * autoPlayTrack of -1 means no explicit track, and an explicit track wins over
	 * pendingAutoPlay.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
	
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * target.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * Set when the framework asks for a retained non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;
		
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * track-info callbacks post their dialog changes onto the UI thread through it.
     */
    private final Handler mainHandler = new Handler();
	
	/**
	 * The list the adapter shows. It can be replaced by the manager's loaded or expanded list, or
	 * by the audio service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	private int toolbarColor;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private String statusText;
	/**
	 * True when the track resources describe a playlist the manager must expand. It selects
	 * loading over building in place, and it makes onStop save and onRestart reload.
	 */
	private boolean playlistExpandable;
	int activityColor = -1;
	/**
	 * Keeps the refresh item in the options menu; it is persisted across recreation together with
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * State of the track-info dialog (id 2). All of it is written to the instance state and read
     * back in onCreate, so the dialog can be rebuilt after a rotation.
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
     * Item whose info is being fetched while progress dialog 3 is up. If it survives a recreate,
     * onCreate loads the playlist with age 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it skips the stream info fetch.
     * Volatile, so a value written off the main thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * Set when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu then shows the progress.
     */
    private boolean progressWhenReady;
    
    /**
     * The pending permission step: the request code (1 ringtone, 2 notification, 3 alarm) and the
     * track index it applies to. -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    
    /**
     * Finishes the storage permission request begun in requestStoragePermission. The request code
     * picks the RingtoneManager type, and only a non-empty result whose first entry is granted
     * calls setAsSound with the stored track index. The pending pair is cleared afterwards on
     * every path, including codes this activity does not own, so a later denial cannot reuse a
     * stale track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a step is pending, the
     * chain continues to the storage permission; otherwise the pending pair is dropped. Every
     * code, 50 included, also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
    
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist, keep the old shuffle mode, reset repeat to OFF and sync the audio service,
     * but only LOADED saves the list. NOT_LOADED falls back to expanding from resources, and an
     * expansion error just hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist: true when the service is idle or playing that same list. The
                // shuffle mode is read at the same point, so it also comes from the old list.
                boolean iconSwitcherPlaying = audioService != null && (
                		audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast12455_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (iconSwitcherPlaying) {
                        // When the service was idle or on the old list, the new list is handed to
                        // it again with player type 2, the value every playback path in this
                        // activity sets.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A missing or too old saved list is rebuilt by expanding; the EXPANDED broadcast
            	// follows later.
            	expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean iconSwitcherPlaying = audioService != null && (
                		audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast12455_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                	playlist = newPlaylist;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                    // No save here, because expandPlaylist asks the manager to save after
                    // expanding.
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (iconSwitcherPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager has no current playlist, so the progress indicator
                // always ends with this broadcast.
                hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException when the extra is not the name
                    // of a constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
	 * Every loaded or expanded list starts with repeat off, whatever the previous list used.
	 */
	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * and playback state when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a list. When the service has no playlist, the
		// new list is set without copied state. When the service list is equal to the current
		// field, only the playback state is copied. Otherwise a service list that is not the same
		// playlist as the new one is left alone by returning early, and a same playlist has its
		// current index realigned to the track still playing.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Realigns by content. Example: the service is at index 3 playing track X, but
					// a refresh moved X to index 4. getItem(3) differs, indexOf (then indexOfUri)
					// finds 4, and that becomes the new current index. A track no longer in the
					// list leaves -1, and the index is untouched.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, which onCreateItemContextMenu
				// later reads to choose the play, pause and stop entries.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Receives cache service broadcasts. Status changes redraw the list; a deletion toasts only if
	 * the uri belongs to this playlist; a load of either cache file reruns CacheStatusTask and
	 * redraws; an error toasts its message when it is non-empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null &&
                		playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast12455.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                // These are the two names this activity gives to setCurrentFile and preloadFile,
                // so loads of any other cache file are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                		filename.equals("Podcast12455_cache.dat"))) {
					// An AsyncTask can execute only once, so each reconciliation needs a new
					// instance. The field then refers to the latest task, which onStop cancels.
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null) {
						cacheStatusTask.execute();
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast12455.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Receives audio service broadcasts, all dropped unless the service is playing this playlist.
	 * A state change redraws the rows, a position change moves the seek bar and time text, and an
	 * error message replaces the title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Defaults to 0 when the extra is missing, which shows as the start of the
					// track.
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatPosition(seekPosition));
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null) {
				    // Goes through setStatusText so the message is also kept for
				    // onSaveInstanceState.
				    setStatusText(message);
				}
			}
		}
	}
	
	/**
	 * Records the pending step, then ensures WRITE_EXTERNAL_STORAGE. If it is not yet held and the
	 * platform says a rationale is due, a dialog explains and only OK sends the request; otherwise
	 * the request goes straight out. Either way the answer arrives in onRequestPermissionsResult.
	 * If it is already held, the sound is set at once for request codes 1 to 3 and the pending
	 * pair is cleared. Example: requestStoragePermission(3, 5) with the permission held calls
	 * setAsSound(5, TYPE_ALARM).
	 */
	private void requestStoragePermission(int requestCode, int pendingType) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = pendingType;
	    if (ContextCompat.checkSelfPermission(this,
	            Manifest.permission.WRITE_EXTERNAL_STORAGE)
	            != PackageManager.PERMISSION_GRANTED) {

	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // One listener serves both buttons (see showPermissionDialog), so the
                          // button constant decides. Only the positive button keeps the pending
                          // pair for the result callback.
                          switch (which) {
                              case DialogInterface.BUTTON_NEGATIVE:
                                  pendingPermissionRequest = -1;
                                  pendingPermissionType = -1;
                                  return;
                              case DialogInterface.BUTTON_POSITIVE:
                                  final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                  // Uses the stored field, which still equals requestCode unless
                                  // another request replaced it while the dialog was up.
                                  ActivityCompat.requestPermissions(Podcast12455.this,
                                    new String[]{permission}, pendingPermissionRequest);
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

	            // No explanation needed, we can request the permission.

	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    requestCode);

	        }
	    } else {
	        switch (requestCode) {
	        case 1:
	            setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
	            break;
	        case 2:
	            setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
	            break;
	        case 3:
	            setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
	            break;
            default:
                break;
	        }
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
	    }
	}
	
	/**
	 * Wraps the play intent in a service PendingIntent. PendingIntents with equal intents and the
	 * same request code are reused with their first extras, so the caller passes a fresh code from
	 * RequestCodes.next for each track.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
		int track, String title, int requestCode) {
		return PendingIntent.getService(context, requestCode,
				createPlayIntent(context, playlist, track, title), 0);
	}
	
	/**
	 * Builds an explicit PLAY intent for AudioService with the track index and player type 2. It
	 * adds the playlist id when there is a list, the manager's action prefix, and the title when
	 * it is non-empty. It also carries a second service PendingIntent that wraps the manager's
	 * load intent for the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int track, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", track);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast12455_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
		}

		Intent loadIntent = Podcast12455_PlaylistManager.createLoadIntent(context, "Podcast12455_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
    		PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}
	
	/**
	 * Applies the mode to the service and the playlist, persists its name under REPEAT_MODE with a
	 * synchronous commit, then shows the message if it is non-empty. One Toast is kept and
	 * re-texted, so quick repeated taps update the visible toast instead of queuing new ones. Menu
	 * selections pass null and show nothing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
	if (audioService != null) {
        audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
		playlist.repeatMode = repeatMode;
	}
	SharedPreferences settings = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
	if (settings != null) {
		SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}
	if (toastMessage != null && toastMessage.length() > 0) {
    	if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
    	}
	}
}

	/**
	 * Both buttons report to actionListener, which tells them apart by the button constant.
	 * Dismissing by back or by touching outside goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener actionListener,
			DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, actionListener)
          .setNegativeButton(android.R.string.cancel, actionListener)
          .setOnCancelListener(cancelListener)
          .create().show();
	}

	
	/**
	 * From API 23 the write-settings right is checked with Settings.System.canWrite; on older
	 * versions this returns true without a check.
	 */
	private boolean canWriteSettings() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Podcast12455.this);
        }
        return true;
	}
	
	/**
	 * Stores the pending step and asks the user first. OK opens the system write-settings screen
	 * for this package with request code 50, and the chain resumes in onActivityResult. Cancel,
	 * back or any other button clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int pendingType) {
		pendingPermissionRequest = requestCode;
		pendingPermissionType = pendingType;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, 50);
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
	 * Reports telephony unless the manager exists and says PHONE_TYPE_NONE, so a missing
	 * TelephonyManager counts as telephony present. setAsSound uses this to refuse ringtones on
	 * devices without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; a read-only or removed card returns false.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * The cache service maps the entry's file name to a path, and the file must exist on disk. A
	 * null service or a null or empty name returns false without touching the disk.
	 */
	private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private static String formatPosition(int position) {
		return TimeFormatter.formatTime(position);
	}

	/**
	 * Looks the view up once and caches it. If the layout has no such view, the text is silently
	 * dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The text is stored before the view lookup, so it is kept for onSaveInstanceState even when
	 * no title view exists. playTrack and onStop clear the cached view, so the next call looks it
	 * up again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/** Brings the cache entries of the playlist's tracks in line with the cached files and the player. */
	final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {
		
		public CacheStatusTask() {
		}

		/**
		 * Walks every track that has a cache entry and reconciles it. A kept entry loses keep when
		 * storage is unavailable or its file is gone. A downloaded, unkept entry becomes kept if
		 * its file exists, or is reset to NONE otherwise. With the audio service bound, it also
		 * restarts queued downloads and moves playing markers to the track the service plays. The
		 * loop stops early when cancelled, and the result says whether any entry changed.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			final AudioCacheService audioCacheService = Podcast12455.this.audioCacheService;
			boolean changed = false;
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null && audioCacheService != null) {

				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isCurrentPlaylist =
							(playlist.isSamePlaylist(audioService.getPlaylist()));
					AudioItem playingItem =
						isCurrentPlaylist? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}
						String fileName = playlistItem.uri;

						boolean isPlaylistItemForCacheItem = playlistItem.isSameAs(playingItem);
						if (audioCacheService.hasItem(fileName)) {
							CacheItem cacheItem = audioCacheService.getItem(fileName);
							if (cacheItem.keep) {
								// Example: a kept episode whose cached file was deleted fails
								// isCachedFileAvailable, so keep is cleared and the row is redrawn
								// after the task.
								if (!(storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName))) {
									audioCacheService.setKeep(fileName, false);
									changed = true;
								}
							} else {
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeep(fileName, true);
									} else {
										audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued downloads are restarted only when downloads are allowed and
							// the track is remote and not a live stream. When downloads are not
							// allowed, a queued entry falls to the else branch, which leaves it as
							// it is.
							if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
								if (playlistItem.isRemote() && !playlistItem.type.isLiveStream()) {
									audioCacheService.download(playlistItem.uri, false);
								}
							} else {
								if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {
									if (!isCurrentPlaylist || !isPlaylistItemForCacheItem) {
										audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
						}
						// Runs whether or not the track had a cache entry, so the played track
						// gets STREAMING, PLAYING or PAUSED from the live service. A stopped
						// service changes nothing.
						if (isCurrentPlaylist && isPlaylistItemForCacheItem) {
							if (audioService.isPlaying()) {
								audioCacheService.setStatus(fileName,
									audioService.isStreaming()? CacheItem.CacheStatus.STREAMING
											: CacheItem.CacheStatus.PLAYING);
								changed = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the keep and downloaded reconciliation runs,
					// and play markers stay as they are.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem playlistItem = playlist.getItem(i);
						if (playlistItem == null) continue;
						String fileName = playlistItem.uri;
						if (audioCacheService.hasItem(fileName)) {
							CacheItem cacheItem = audioCacheService.getItem(fileName);
							if (cacheItem.keep) {
								if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
									// An intact kept entry is skipped, so it does not set changed.
									continue;
								}
								audioCacheService.setKeep(fileName, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName)) {
									audioCacheService.setKeep(fileName, true);
								} else {
									audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService acs = audioCacheService;
			}
			return changed;
		}

		/**
		 * Runs on the main thread. A cancelled task (onStop cancels it) or one that changed
		 * nothing leaves the list alone.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	private AudioService audioService;
	/**
	 * When the audio service connects, an empty or missing service list gets this playlist. A
	 * service already on the same playlist is kept, and its instance is adopted here and in the
	 * adapter, so both share one current index and state. A different playlist is left playing.
	 * The cache reconciliation then reruns, any auto-play request is consumed, and the menu is
	 * always refreshed so goto_current_track visibility follows.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// called when the connection is made
            ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
				    // Adopting the service's object means later changes to shuffle mode or current
				    // index made through this field reach the service as well.
				    playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute();
				}
				// An explicit track from the launching intent wins. onCreate sets pendingAutoPlay
				// to false, so track 0 plays only if something sets the flag later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
            supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; the audioService field keeps the old reference until
			// onDestroy.
			audioServiceBound = false;
		}
	};
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	private AudioCacheService audioCacheService;
	/**
	 * When the cache service connects, it is pointed at the shared cache file and this activity's
	 * own file is preloaded; the LOADED broadcast for either one reruns reconciliation. The
	 * adapter gets the service as its cache source, and a first reconciliation runs at once.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// called when the connection is made
            ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast12455_cache.dat");

			// A service already on this playlist is marked active again, as the audio connection
			// does.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute();
			}
		}

		// Clears the bound flag and detaches the adapter's cache source. The audioCacheService
		// field itself is cleared only in onStop.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};
	/**
	 * Once a Requested flag is set, a bind is in flight, so onStart does not bind twice before the
	 * connection arrives. onStop resets both pairs.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time view between visible and invisible; the flag only advances
	 * when the view exists.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}});
	/**
	 * Moves the seek bar to the service position, showing 0:00 when the service reports -1. It
	 * reposts itself every 1000 ms only while the service is playing, so it stops on pause or stop
	 * and must be posted again to resume.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(formatPosition(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(Podcast12455.this.seekBarUpdater, 1000L);
				}
			}
		}
	};
	private int unsetMarkerA = -536870913;
	private int unsetMarkerB = -536870913;
	/**
	 * Rotation of the default display, captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
    private View trackInfoView;

	/**
	 * Builds the share label: the title, followed in parentheses by any of artist, album and
	 * formatted date, then a space and the uri; with no title, the uri alone. Example: title
	 * "Episode 5", artist "Host", album "Show", no date and uri "ep5.mp3" give "Episode 5 (Host,
	 * Show) ep5.mp3". The result always goes through the listening_to string, even when the label
	 * is empty.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							Date date = DateParser.parse(year);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						// With only a date, the date follows the opening parenthesis directly,
						// without a comma.
						if (hasYear) {
							Date date = DateParser.parse(year);
							text += DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title = text + ")";
				}
				label = (title.length() > 0 ? title + " " : title) + item.uri;
			} else if (item.uri != null && item.uri.length() > 0) {
				label = item.uri;
			}
		}
		return getString(R.string.listening_to, label);
	}
	
	/**
	 * Sets track pos as the given RingtoneManager type by handing the item, the playlist folder
	 * and the type to SetRingtoneService. It refuses with a toast when external storage is not
	 * mounted, there is no playlist, the index is out of range, the item is a live stream, or a
	 * ringtone is asked for on a device without telephony.
	 */
	private void setAsSound(int pos, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(pos)? playlist.getItem(pos) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Podcast12455.this,
							getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Podcast12455.this,
											R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
												.show();
					} else {
						Intent intent = new Intent(Podcast12455.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Podcast12455.this,
											R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
												.show();
				}
			} else {
				Toast.makeText(Podcast12455.this,
										R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			
		} else {
			Toast.makeText(Podcast12455.this,
									getString(R.string.unable_to_set_no_external_storage,
											soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Only the three RingtoneManager types used by this activity are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		final int id;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	/**
	 * Always returns "podcast_event".
	 */
	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Sets up the list, restores saved state, then obtains the playlist. When the manager is idle,
	 * an expandable list is loaded from its saved file and arrives later through
	 * PlaylistManagerReceiver, while a fixed list is built here from the resource arrays and shown
	 * at once. When the manager is busy, the flags are only recomputed on a fresh start, and
	 * progress is shown if it is expanding. localBroadcastManager is fetched first because onStart
	 * registers receivers with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Podcast12455_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
    	// -1 means the colour is not yet resolved, so the theme colour is read only once.
    	if (activityColor == -1) {
    		activityColor = AppUtils.getThemeColor(this);
    	}

        boolean savedNeedList = false;
    	if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		// A track-info fetch cut short by recreation still needs a playlist to match against,
    		// so it forces the unexpired load below.
    		savedNeedList = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0 /* top */);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
            	setStatusText(statusText);
        	}
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
        Intent intent = getIntent();
        if (intent != null) {
        	// Auto-play is taken from the launching intent only on a fresh start, so a rotation
        	// does not replay the track; after a recreate it is always -1.
        	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
		pendingAutoPlay = false;
    	Context context = Podcast12455.this;
    	if (!Podcast12455_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(context, R.array.Podcast12455_track_types, R.array.Podcast12455_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Restored track-info state selects age 0. Any other start accepts a saved file up
				// to 86400000 ms, one day, old.
				loadPlaylist(showingTrackInfo || savedNeedList? 0 /* Never expired */ :
						86400000L);
			} else {
            	// Non-expandable lists are built in place with tracks from the resource arrays,
            	// the carried-over shuffle mode, and repeat off.
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            	expander.name = "Podcast12455/podcast_playlist_49";
            	expander = expander.addTracks(this, R.array.Podcast12455_track_files, R.array.Podcast12455_track_titles,
            			R.array.Podcast12455_track_descriptions, R.array.Podcast12455_track_types);
				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12455_Episode";
				playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(context, R.array.Podcast12455_track_types, R.array.Podcast12455_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast12455_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(Podcast12455.this, layout);
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the managed dialogs. Id 2 shows track info in an inflated view kept in trackInfoView,
	 * and its OK or cancel clears showingTrackInfo. Id 3 is an indeterminate progress dialog whose
	 * cancel stops the running info task and removes the dialog, so the next show builds it
	 * afresh. The framework calls this once per id until removeDialog, and onPrepareDialog on
	 * every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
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
								});
			dialog = builder.create();
			break;
		}
		case 3: {
			ProgressDialog gatheringInfoDialog = new ProgressDialog(this);
			dialog = gatheringInfoDialog;
			gatheringInfoDialog.setMessage(this.getString(R.string.getting_track_info));
			gatheringInfoDialog.setIndeterminate(true);
			gatheringInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every show. For id 2 it fills the info view from the saved fields, hiding each
	 * section's heading, rule and text with GONE when its value is empty. For id 3 it starts the
	 * info fetch: live streams use StreamInfoTask, assets use AssetInfoTask, and other tracks use
	 * RemoteInfoTask, each ending in showTrackInfo. With no pending item, the dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Filling is skipped unless the dialog is meant to be showing and its view has been
			// inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String text;
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						text = this.getString(R.string.track_has_no_title);
					} else {
						text = trackInfoTitle;
					}
					titleView.setText(text);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the scroll view has laid
							// out the new description text.
							scrollView.post(new Runnable(){
								@Override
								public void run(){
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case 3: {
            final AudioItem infoItem = pendingTrackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // A stream whose uri matches lastBadHtml skips the network fetch and shows its
                    // info with StreamInfo.empty().
                    if (isNewHtml(infoItem.uri)) {
                        pendingTrackInfoItem = infoItem;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(infoItem, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        String[] args = new String[] { infoItem.uri };
                        task.execute(args);
                    } else {
                        showTrackInfo(infoItem, StreamInfo.empty());
                    }
                    break;
                }
                pendingTrackInfoItem = infoItem;
                // The listener for non-stream tracks passes StreamInfo.empty(), so setTrackInfo
                // shows only the title and description for them.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        showTrackInfo(infoItem, StreamInfo.empty());
                    }
                };
                if (infoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = infoItem.uri;
                        // Example: folder "Podcast12455" and uri "ep1.mp3" open
                        // "Podcast12455/ep1.mp3"; an empty or null folder opens "ep1.mp3"
                        // directly.
                        String folder = playlist != null ? playlist.folder : "Podcast12455";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException e) {
                        // An asset that cannot be opened lands here. The pending state is cleared,
                        // and the dialog removal and error toast are posted to the main thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        final Handler handler = mainHandler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Podcast12455.this,
                                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    String[] args = new String[] { infoItem.uri };
                    task.execute(args);
                }
            } else {
            	// Reached when the dialog is shown with nothing to fetch. The removal is posted,
            	// so it runs after this method returns.
            	Handler handler = mainHandler;
            	if (handler != null) {
    				handler.post(new Runnable() {
    					public void run() {
    			            removeDialog(3);
    					}
    				});
    			}
			}
			break;
		}
		}
	}

	/**
	 * A null url is never new; any other url is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(Podcast12455.this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected void setContentView() {
        Podcast12455.this.setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Opens the episode screen for the tapped index, clearing activities above an existing
	 * instance. The playlist travels through the manager's static current playlist rather than the
	 * intent, and the launch is handed to AdLoader together with an interstitial. Negative indexes
	 * are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) return;

		Intent intent = new Intent(Podcast12455.this, Podcast12455_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("TRACK_INDEX", trackIndex);
    	Podcast12455_PlaylistManager.setCurrentPlaylist(playlist);
		ActivityLauncher activityLauncher = new ActivityLauncher(this, intent);
		AdLoader.showInterstitial(this, activityLauncher);
	}

    /**
     * Builds the per-track menu; each entry's group id names the action, and its item id is the
     * track index. A remote, non-live track not yet cached gets download, cancel, stream and
     * live-state entries. Any other track gets play, state entries taken from playlist.state, and
     * delete when it is cached. Without a bound cache service, only the header and the share entry
     * appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
	    boolean isCurrentPlaylist;
		if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			if (audioCacheService != null) {
				if (item != null && item.isRemote() && !item.type.isLiveStream() &&
						!audioCacheService.isAvailable(item.uri)) {
					if (cacheDownloadsEnabled) {
						CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(item.uri);
						// Example: a track in status NONE gets both download entries, one in
						// STREAMING gets only plain download, and one in QUEUED gets neither.
						boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
								&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
								&& downloadStatus != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
					if (streamStatus != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// Current means the service plays this playlist and this row is its current
					// index.
					isCurrentPlaylist =
						audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);
					if (isCurrentPlaylist && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentPlaylist &&
						(audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						// Rewind appears when the player has moved past the start or, for other
						// tracks, when the cache holds saved progress beyond 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrentPlaylist =
						audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);
					// This branch reads the state copied into the playlist rather than asking the
					// service, so pause also shows while Preparing.
					AudioService.PlaybackState playbackState = playlist.state;
					if (!(isCurrentPlaylist &&
							playbackState == AudioService.PlaybackState.Playing)) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentPlaylist) {
						if (playbackState == AudioService.PlaybackState.Playing ||
								playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isAvailable(item.uri)) {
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
     * Dispatches by group: 1 to 3 start the set-as-sound permission chain, 4 shares, 11 to 19
     * drive downloads and playback, and 6 fetches track info by showing dialog 3. An item id of -1
     * and unknown groups go to the superclass; everything else returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
	    final int id = item.getItemId();
	    if (id != (-1)) {
		    final int group = item.getGroupId();
		    if (group != 6) {
			    Intent intent = null;
			    switch (group) {
				    case 1: {
					    // Example: group 2 on track 7 with write-settings not granted runs
					    // requestWriteSettingsPermission(2, 7), then the settings screen,
					    // onActivityResult(50), requestStoragePermission(2, 7),
					    // onRequestPermissionsResult(2), and finally setAsSound(7,
					    // TYPE_NOTIFICATION).
					    if (ringtoneAllowed) {
						    if (canWriteSettings()) {
							    requestStoragePermission(1, id);
						    } else {
							    requestWriteSettingsPermission(1, id);
						    }
					    }
					    break;
				    }
				    case 2: {
					    if (notificationAllowed) {
						    if (canWriteSettings()) {
							    requestStoragePermission(2, id);
						    } else {
							    requestWriteSettingsPermission(2, id);
						    }
					    }
					    break;
				    }
				    case 3: {
					    if (alarmAllowed) {
						    if (canWriteSettings()) {
							    requestStoragePermission(3, id);
						    } else {
							    requestWriteSettingsPermission(3, id);
						    }
					    }
					    break;
				    }
				    case 4: {
					    if (shareEnabled) {
						    int errorId = -1;
						    if (playlist != null) {
							    AudioItem sharedItem = playlist.getItem(id);
							    if (sharedItem != null) {
								    String shareText = buildTrackLabel(sharedItem);
								    // If the label ever comes back empty, the share text falls
								    // back to naming the app.
								    if (shareText.length() == 0) {
									    shareText = getString(R.string.listening_to,
											    AppUtils.getAppName(this, activityColor));
								    }
								    intent = new Intent(Intent.ACTION_SEND);
								    intent.setType("text/plain");
								    intent.putExtra(Intent.EXTRA_TEXT, shareText);
							    } else {
								    errorId = R.string.error_could_not_get_selected_item;
							    }
						    } else {
							    errorId = R.string.error_no_playlist;
						    }
						    if (errorId != -1) {
							    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						    }
						    if (intent != null) {
							    startActivity(intent);
						    }
					    }
					    break;
				    }
				    case 11: {
					    if (playlist != null) {
						    AudioItem audioItem = playlist.getItem(id);
						    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							    // Each pending intent gets a fresh request code, so its extras are
							    // not merged with an earlier one.
							    final int requestCode = RequestCodes.next();
							    PendingIntent autoPlayIntent =
								    createPlayPendingIntent(Podcast12455.this, playlist,
									    id, audioItem.title,
									    requestCode);
							    if (autoPlayIntent != null) {
								    // Talks to the bound cache service directly. Without it, the
								    // same request goes out as a DOWNLOAD intent to the service,
								    // with the uri, the auto-play flag and the play pending intent
								    // as extras.
								    if (audioCacheService != null) {
									    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								    } else {
									    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
										    getApplicationContext(), AudioCacheService.class);
									    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
									    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
									    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
										    autoPlayIntent);
									    startService(intent);
								    }
								    buildEventName();
								    getActivityTitleForAnalytics();
								    Analytics.trackEvent("Podcast", "Play", "Podcast12455");
							    } else {
								    Toast.makeText(Podcast12455.this,
											    R.string.error_unable_to_start_audio_service,
											    Toast.LENGTH_LONG)
										    .show();
							    }
						    }
					    }
					    break;
				    }
				    case 12: {
					    if (playlist != null) {
						    AudioItem audioItem = playlist.getItem(id);
						    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
							    if (audioCacheService != null) {
								    audioCacheService.download(audioItem.uri, false);
							    } else {
								    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
									    getApplicationContext(), AudioCacheService.class);
								    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
								    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
								    startService(intent);
							    }
						    }
					    }
					    break;
				    }
				    case 13: {
					    if (playlist != null && audioCacheService != null) {
						    AudioItem audioItem = playlist.getItem(id);
						    if (audioItem != null) {
							    audioCacheService.cancelDownload(audioItem.uri);
						    }
					    }
					    break;
				    }
				    case 14:
				    case 15: {
					    // Stream and play share one path, and playTrack resumes from any progress
					    // saved in the cache.
					    playTrack(id);
					    buildEventName();
					    getActivityTitleForAnalytics();
					    Analytics.trackEvent("Podcast", "Play", "Podcast12455");
					    break;
				    }
				    case 16: {
					    // Pause and stop are sent only for the row the service is currently on in
					    // this playlist; for other rows the selection does nothing.
					    final boolean isCurrentPlaylist = audioService != null && playlist != null &&
							    (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(id);
					    if (isCurrentPlaylist) {
						    audioService.playerType = 2;
						    audioService.setActive(true);
						    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						    startService(intent);
					    }
					    break;
				    }
				    case 17: {
					    final boolean isCurrentPlaylist = audioService != null && playlist != null &&
							    (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(id);
					    if (isCurrentPlaylist) {
						    audioService.playerType = 2;
						    audioService.setActive(true);
						    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						    startService(intent);
					    }
					    break;
				    }
				    case 18: {
					    // On the current track the player seeks to 0 and the saved progress is
					    // cleared; on any other track only the saved progress is cleared. The list
					    // redraws only if one of these happened.
					    if (audioService != null && playlist != null) {
						    final boolean isCurrentPlaylist =
								    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						    boolean changed = false;
						    if (isCurrentPlaylist) {
							    audioService.playerType = 2;
							    audioService.setActive(true);
							    audioService.seekTo(0);
							    if (audioCacheService != null) {
								    audioCacheService.setProgress(playlist.getUri(id), 0);
							    }
							    changed = true;
						    } else if (audioCacheService != null) {
							    audioCacheService.setProgress(playlist.getUri(id), 0);
							    changed = true;
						    }
						    if (changed) {
							    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							    if (adapter != null) {
								    adapter.notifyDataSetChanged();
							    }
						    }
					    }
					    break;
				    }
				    case 19: {
					    if (playlist != null) {
						    AudioItem audioItem = playlist.getItem(id);
						    if (audioItem != null) {
							    // Deletion goes to the bound service, or as a DELETE intent when
							    // none is bound. The DELETED broadcast then toasts if the track
							    // belongs to this list.
							    if (audioCacheService != null) {
								    audioCacheService.deleteDownload(audioItem.uri);
							    } else {
								    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
									    getApplicationContext(), AudioCacheService.class);
								    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
								    startService(intent);
							    }
						    }
					    }
					    break;
				    }
				    default: {
					    return super.onContextItemSelected(item);
				    }
			    }
		    } else if (playlist != null) {
			    // Group 6 keeps the item for onPrepareDialog, which starts the fetch once dialog 3
			    // is shown.
			    AudioItem infoItem = playlist.getItem(id);
			    if (infoItem != null) {
				    pendingTrackInfoItem = infoItem;
				    showDialog(3);
			    }
		    }
		    return true;
	    } else {
		    return super.onContextItemSelected(item);
	    }
    }

	/**
	 * Seeds the manager's current playlist with name, source, modes and item class, but without
	 * calling addTracks. The track resource ids travel as extras instead, and the manager expands
	 * them and saves the result to the playlist file. The answer comes back as PLAYLIST_EXPANDED
	 * or ERROR, and refresh progress is shown until then.
	 */
	private void expandPlaylist() {
        String action = "com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.action.EXPAND";
	    Intent i = new Intent(action, null, this.getApplicationContext(), Podcast12455_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast12455/podcast_playlist_49";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12455_Episode";
		Podcast12455_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12455_track_files);
        i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12455_track_titles);
        i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12455_track_descriptions);
		i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12455_track_types);
	    i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12455_playlist.json");
	    i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(i);

		showRefreshProgress();
	}
	
	/**
	 * Asks the manager to load the saved playlist file if it is no older than ageInMs. The answer
	 * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
	 */
	private void loadPlaylist(long ageInMs) {
		Intent i = new Intent("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.action.LOAD", null, this,
				Podcast12455_PlaylistManager.class);
	    i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12455_playlist.json");
	    i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMs);
	    startService(i);
	}
	
	/**
	 * Picks the current list's shuffle mode, then the service's, then SEQUENTIAL. A list whose own
	 * mode is null yields null.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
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
	 * Creates the adapter on the first call with the current playlist and cache service, which may
	 * still be null; later calls swap in the playlist and, when bound, the cache service. After
	 * the scroll position is restored, a pending auto-play runs only with a bound service that is
	 * stopped, or paused on another playlist, so ongoing playback is not interrupted. An explicit
	 * auto-play track is cleared whether or not it played.
	 */
	private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist, audioCacheService, R.layout.podcast_list_row_podcast12455);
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
        restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingAutoPlay = false;
		}
	}
	
	/**
	 * Scrolls to the first row saved by savePlaybackState in this activity's own preferences, or
	 * to row 0 when none was saved.
	 */
	private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
	}
	
	/**
	 * Marks the track as current, then looks the item up through the adapter. Only with a service
	 * is the playlist handed over and a PLAY intent started with the index and, when the cache has
	 * one, the saved position as SEEK_TO. Without a service, only the playlist's index changes.
	 * After onServiceDisconnected the field is still set but the bound flag is false, so the same
	 * intent is used to bind again.
	 */
	private void playTrack(final int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null? (AudioItem) adapter.getItem(trackNumber) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackNumber);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(audioItem.uri);
				// Progress 0 is sent too and starts from the beginning; only negative values are
				// left out.
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

    /**
     * Keeps the share item as an always-visible action with its icon only when shareMenuVisible;
     * otherwise it is removed. The refresh item is kept and remembered only when needRefreshAction
     * is set, and a progress request that arrived before the item existed is applied now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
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

	    if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
            	showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    /**
     * Expands the refresh item's action view when the item exists. Before the menu is created, it
     * only records the request, which onCreateOptionsMenu applies. Example: expandPlaylist called
     * from onCreate sets progressWhenReady, and the first menu inflation shows the progress.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        } else {
	    	progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a stale request is not replayed on the next menu
     * creation.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * Handles toolbar items. Unhandled ones, and shuffle or repeat selections made with no
     * playlist, fall through to the superclass.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // The break inside the check leaves the switch, so the toast shows only when
                    // the service is not on this playlist or there is no current track.
                    if (isCurrentPlaylist && currentTrackIndex != -1) {
                        Intent intent = new Intent(Podcast12455.this, Podcast12455_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast12455_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(Podcast12455.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
				}
			case R.id.shuffle_mode_on: {
				// Only the playlist object changes; when it is the instance the service holds, the
				// service sees the new mode too.
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				} else {
					handled = false;
				}
				break;
				}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				} else {
					handled = false;
				}
				break;
				}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
				}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
				}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
				}
			case R.id.refresh: {
				// The scroll position and player state are saved before expanding, so refreshList
				// can restore the scroll once the new list arrives.
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast12455");
				break;
				}
			case R.id.share: {
				String shareText = "";
				// With a current track, the text is listening_to around the now-playing text
				// (skipped when that equals the no_track text), then a space and the uri. Example:
				// now playing "Episode 5" with uri "ep5.mp3" gives the listening_to text for
				// "Episode 5", a space, then "ep5.mp3". Without a current track, the playlist's
				// current item label is used, and an empty text falls back to the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					    shareText = getString(R.string.listening_to, title);
					}
					AudioItem sharedItem = audioService.getCurrentItem();
					if (sharedItem != null) {
					    if (shareText.length() > 0) {
					        shareText += " ";
					    }
					    shareText += sharedItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildTrackLabel(playlist.getCurrentItem());
					}
				}

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppUtils.getAppName(this, activityColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
				break;
				}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast12455.this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Binds the audio service with a START intent and player type 2. The cache service is both
	 * started and bound, so it keeps running after this activity unbinds, and an already bound
	 * cache service is pointed at this activity's files again. Each of the four local receivers is
	 * registered only when its field is null, matching onStop, which unregisters and nulls them.
	 */
	@Override
	public void onStart() {
        super.onStart();

	    // The play mode is reread on every start, so preference changes made on the preferences
	    // screen take effect.
	    streamMode = PodcastPreferences.getPlayMode(Podcast12455.this);

        if (!audioServiceBound && !audioServiceBindRequested) {
        	audioServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested) {
        	cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to rank the cache service as highly as this
            // foreground client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
				Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
        	audioCacheService.setCurrentFile("audio_cache.dat");
        	audioCacheService.preloadFile("Podcast12455_cache.dat");
        }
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
	}

	/**
	 * Saves the playlist if needed, unbinds the services and unregisters the receivers.
	 */
	@Override
	public void onStop() {
        // Teardown order matters. The playlist is saved first, unless the manager is already
        // saving or expanding. The cache task is cancelled so its result is dropped, the audio
        // service is unbound, and the adapter loses its cache source. A cache save is requested
        // while the service reference still exists, then the cache service is unbound and the
        // reference cleared. Receivers are unregistered and view references dropped last.
        super.onStop();

	    if (playlistExpandable && !Podcast12455_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}

		// Must come before audioCacheService is set to null just below.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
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
		
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}
	
	/**
	 * True only with a bound service and a list that is the same playlist as the service's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Called from info task callbacks. Task state is cleared at once, and the dialog swap is
	 * posted to the main thread: the progress dialog is removed, the fields are filled, the scroll
	 * is reset, and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
					trackScrollReset();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

	/**
	 * Fills the dialog fields. Info other than StreamInfo.empty() (compared by identity) is stream
	 * metadata: the title gains the song title after a blank line, and a shoutcast section lists
	 * online status, current and unique listeners, peak, maximum and bitrate. Example: title
	 * "Radio" and song "Song A" give "Radio", a blank line, then "Song A". Artist, album and year
	 * are always set empty, so onPrepareDialog hides them.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcastText;
		if (info != null && info != StreamInfo.empty()) {
			// This is a stream
			String cr = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0?
				item.title + cr + cr + info.getSongTitle() : item.title;
			// Any non-zero status reads as online.
			shoutcastText = getString(info.status != 0?
					R.string.metadata_status_online : R.string.metadata_status_offline) + cr
								+ getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners) + cr
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + cr
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + cr
								+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void trackScrollReset() {
		// A newly fetched info dialog always opens at the top; only a recreated dialog restores
		// its offset.
		trackInfoScrollY = 0;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1). With a list, it
	 * also saves the player state name and current track. commit writes synchronously. Runs from
	 * onPause and before a refresh.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	 * The list is placed in the manager's static slot before the SAVE intent starts, because the
	 * intent itself carries only the file name.
	 */
	private void savePlaylist() {
		String action = "com.mivorio.dev430593.app476307.Podcast12455.PlaylistManager.action.SAVE";
	    Intent i = new Intent(action, null, this, Podcast12455_PlaylistManager.class);
	    i.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12455_playlist.json");
		Podcast12455_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(i);
	}

	private CacheSource cacheSource;


	/**
	 * Shows goto_current_track only when the service plays this playlist and the playlist has a
	 * current index. The supportInvalidateOptionsMenu calls elsewhere rerun this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    visible = true;
                }
            }
	    	item.setVisible(visible);
        }
		return super.onPrepareOptionsMenu(menu);
	}

	
    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read from the live view
     * only while the info dialog shows; otherwise the key is absent and onCreate defaults it to 0.
     * The pending info item is stored only when non-null, which is how onCreate detects an
     * interrupted fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
        super.onResume();
	}

	/**
	 * Marks that a retained instance was requested; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
        super.onPause();
		// Saving here stores the scroll position whenever the activity leaves the foreground,
		// ready for restoreScrollPosition.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart() {
        super.onRestart();
		// Returning to an expandable list resets the ad loader and repeats the manager's last
		// finished step from its stored status: EXPANDED expands again, and SAVED reloads with a
		// one-day age. Any other status does nothing.
		if (playlistExpandable) {
			AdLoader.reset();
			switch (Podcast12455_PlaylistManager.readStatus(this)) {
				case EXPANDED:
					expandPlaylist();
					break;
				case SAVED:
					loadPlaylist(86400000L);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onDestroy() {
        // The info task is cancelled with interruption, its item is dropped, and the service
        // reference is released before the superclass finishes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
		audioService = null;
        super.onDestroy();
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch colour was found, and the previous toolbar colour stays.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
    }

	/**
	 * Handles the transport and mode buttons. Play hands this playlist to the service and starts
	 * it at the current index, or at 0 without a list. Previous and next go through the service
	 * when it plays this playlist; otherwise they move only the local current index and redraw.
	 * Shuffle toggles and repeat cycles, each with a toast.
	 */
	@Override
	public void onClick(View v) {
	if (v != null) {
		Intent intent;
		switch (v.getId()) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				intent = new Intent(audioService.getPlayAction(), null, Podcast12455.this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
                		playlist != null? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast12455");
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, Podcast12455.this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, Podcast12455.this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			if (isPlayingCurrentPlaylist()) {
				Intent svcIntent = new Intent(audioService.getPreviousAction(), null,
						Podcast12455.this, audioService.getClass());
				startService(svcIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Podcast12455.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingCurrentPlaylist()) {
				Intent svcIntent = new Intent(audioService.getNextAction(), null,
						Podcast12455.this, audioService.getClass());
				startService(svcIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Podcast12455.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			String newShuffleMode = null;
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			// Anything other than SEQUENTIAL, including null, toggles to SEQUENTIAL.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				newShuffleMode = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				newShuffleMode = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
			}
			Toast.makeText(this, newShuffleMode, Toast.LENGTH_SHORT).show();
			break;
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode
			// counts as OFF, and setRepeatMode persists the choice.
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
				break;
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
			break;
		}
	}
	}

	/**
	 * Refreshed from the preferences in onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Each is null whenever unregistered. onStart creates and registers only null ones, and onStop
	 * unregisters and nulls them, so each is registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; broadcasts sent through it stay inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The most recently started reconciliation; onStop cancels it.
	 */
	private CacheStatusTask cacheStatusTask;
}
