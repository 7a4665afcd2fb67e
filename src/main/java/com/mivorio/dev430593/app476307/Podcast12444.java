/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService for playback and AudioCacheService for cached files. The playlist
 * is either built at once from resource arrays or, when those arrays need expanding, loaded or
 * expanded by the playlist manager service, which answers with local broadcasts that replace the
 * playlist and redraw the list. Both services are bound in onStart and released in onStop, and the
 * four broadcast receivers follow the same cycle, so the service fields can be null at any time
 * and almost every action checks them. Options menu, context menu, buttons and item clicks all
 * become intents or direct calls on those services. A track-info dialog fetches details on
 * background tasks and posts the results back through mainHandler. CacheRefreshTask brings cache
 * entries in line with the files on storage and with the current playback state.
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
 * The adapter built in refreshList receives this activity as its item-click and context-menu
 * listener, and the player buttons use it as their click listener, so all of these callbacks
 * arrive on the methods below.
 */
public class Podcast12444 extends MivorioActivity
	implements View.OnClickListener
	, PlaylistAdapter.ItemClickListener
    , PlaylistAdapter.ContextMenuListener
	{
	/**
	 * Static, so its value is shared by every instance; onCreateItemContextMenu offers the
	 * download and download-and-play entries only while it is true.
	 */
	private static boolean allowDownloads;
	/**
	 * Shared by all instances and consulted only by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@SuppressWarnings("FieldCanBeLocal")
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by the adapter. onServiceConnected may swap it for the service's own instance
	 * when both hold the same playlist, so that later changes to it are seen by the service too.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Set before bindService is called, so onStart does not issue a second bind while the first
	 * connection is still pending.
	 */
	private boolean audioServiceBinding;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
	 * only while this is false.
	 */
	private boolean audioServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Set just before the cache service is started and bound, for the same reason as
	 * audioServiceBinding; onStop clears it again.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	private CacheSource cacheSource;
	/**
	 * At most one reconciliation task runs at a time: every place that starts one first cancels
	 * the previous one, and onStop cancels it.
	 */
	private CacheRefreshTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Request code of a ringtone choice still waiting for a permission answer or the
	 * write-settings screen; -1 means nothing is pending.
	 */
	private int pendingGroupId = -1;
	/**
	 * Playlist index that goes with pendingGroupId; the two are set and cleared together.
	 */
	private int pendingItemId = -1;
	/**
	 * Passed to AppUtils.getAppName when share text has to fall back to the app name.
	 */
	int sourceResId = -1;

	/**
	 * Scroll offset of the info dialog's description, captured in onSaveInstanceState and applied
	 * again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved with the instance state, so a recreated
	 * activity reopens the progress dialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task. The result listeners treat null as cancelled or already handled and
	 * drop late results.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose info fetch failed, used by isNewBadHtml. It is written
	 * from a task listener, and volatile makes that write visible to reads on other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Set false in onCreate; when true, refreshList and onServiceConnected start the first track.
	 */
	private boolean autoPlayPending;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand,
	 * rather than one built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; only expandable playlists get
	 * one.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress made before the menu existed;
	 * onCreateOptionsMenu replays it, and it is kept in the saved state.
	 */
	private boolean progressStartPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
	 * configuration change in progress.
	 */
	private boolean retainingConfig;
	private boolean shareEnabled;
	private boolean showShareAction;
	private String statusText;
	private TextView timeCurrentView;
	private View trackInfoView;

	private int toolbarSwatch;
	/**
	 * Replaced in onStart with the play mode read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView titleView;
	/**
	 * A single Toast is reused so that repeated taps on shuffle or repeat replace the shown text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int unsetMarkerA = -536870913;
	private int unsetMarkerB = -536870913;
	/**
	 * Gates the ringtone entry in onContextItemSelected; the notification and alarm flags below do
	 * the same for their groups.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private MenuItem refreshMenuItem;
    private boolean timeBlinkOn = false;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * reset to -1 once it has been played.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Both share flags start true, so the share action shows in the toolbar and a share entry
	 * appears in each item's context menu.
	 */
	public Podcast12444() {
    	shareEnabled = true;
    	showShareAction = true;
	}

	// Player type the audio service uses for playlists
	private static final int PLAYER_TYPE_PLAYLIST = 2;

	/**
	 * These request codes serve as the runtime-permission request codes and as the values held in
	 * pendingGroupId; onRequestPermissionsResult switches on the same three values.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Context-menu group ids. onCreateItemContextMenu adds each entry with the playlist index as
	 * its item id, and onContextItemSelected picks the action from the group and the track from
	 * the item id.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_PLAY_AND_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Wraps the play intent as a service PendingIntent. With flags 0, Android returns any existing
	 * PendingIntent whose intent and request code match, keeping its old extras, so callers pass a
	 * distinct request code for each track.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int which, String itemName, int requestCode) {
		Intent result = createPlayIntent(context, playlist, which, itemName);

		return PendingIntent.getService(context, requestCode, result, 0);
	}

	/**
	 * Builds the PLAY command for AudioService. It carries the track index, the playlist player
	 * type, the playlist id when there is one, the manager prefix, an optional title, and a nested
	 * pending intent that asks the playlist manager to load the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int which, String itemName) {
		Intent result = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY"
				, null, context, AudioService.class);
		result.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", which);
		result.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);

		if (playlist != null)
			result.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);

		String prefix = Podcast12444_PlaylistManager.getPrefix();
		result.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", prefix);

		// The title extra is added only when it is non-empty; null and "" both leave it out.
		if (itemName != null && !itemName.isEmpty())
			result.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", itemName);

		Intent loadIntent = Podcast12444_PlaylistManager.createLoadIntent(context, "Podcast12444_playlist.json");
		// The nested load intent gets its own request code from RequestCodes.next(), so it is kept
		// apart from other pending intents of the same service.
		result.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT"
				, PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return result;
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int CONTEXT_DLG_TRACK_INFO = 2;
	static final int CONTEXT_DLG_GETTING_TRACK_INFO = 3;
    /**
     * Built on the thread that constructs the activity, so posted Runnables run on that thread's
     * looper; task callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();
	private static final int REQUEST_SETTINGS = 50;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;

    /**
     * Builds share text for an item as title, then a parenthesised part made of album, artist and
     * date joined by ", ", then the uri. For example, title "Ep 1", album "Show", no artist and a
     * date give "Ep 1 (Show, <short date>) <uri>". With no title the result is just the uri, and
     * with neither it is "". The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
    	String result = "";

    	if (item != null) {
    		String itemName = item.title;

    		// The parenthesised details and the uri suffix are produced only when the item has a
    		// non-empty title.
    		if (itemName != null && itemName.length() > 0) {
    			String trackAlbum = item.album;
    			String trackArtist = item.artist;
    			String trackDateText = item.date;

    			boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
    			boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
    			boolean haveDate = trackDateText != null && trackDateText.length() > 0;

    			// The parentheses are added only when at least one of album, artist or date is
    			// present, so a bare title comes out as "title uri".
    			if (haveAlbum || haveArtist || haveDate) {
    				itemName += " (";

    				if (haveAlbum) {
    					itemName += trackAlbum;

    					if (haveArtist)
    						itemName += ", " + trackArtist;

    					if (haveDate) {
    						// The date text is parsed and then formatted for the device locale as
    						// a date with abbreviated month and weekday names.
    						Date trackDate = DateParser.parse(trackDateText);
    						itemName += ", " + DateUtils.formatDateTime(this, trackDate.getTime()
									, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
    				} else if (haveArtist) {
    					itemName += trackArtist;

    					if (haveDate) {
    						Date trackDate = DateParser.parse(trackDateText);
							itemName += ", " + DateUtils.formatDateTime(this, trackDate.getTime()
									, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						// Reached only when the date is the sole detail, so it is written without
						// a leading comma.
						Date trackDate = DateParser.parse(trackDateText);
						itemName += DateUtils.formatDateTime(this, trackDate.getTime()
								, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

    				itemName += ")";
				}

				if (itemName.length() > 0)
					itemName += " ";

	    		itemName += item.uri;
				result = itemName;
    		} else if (item.uri != null && item.uri.length() > 0) {
    			result = item.uri;
    		}
		}

		return getString(R.string.listening_to, result);
	}

    /**
     * Records the choice, then sets the sound at once if storage write permission is held,
     * clearing the pending choice. Otherwise it asks for the permission, with or without an
     * explanation first, and onRequestPermissionsResult finishes the job using pendingItemId.
     * Request 1, 2 or 3 maps to RingtoneManager's ringtone, notification or alarm type.
     */
    private void setPendingChoice(int request, int playlistIndex) {
        pendingGroupId = request;
        pendingItemId = playlistIndex;

        boolean granted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				== PackageManager.PERMISSION_GRANTED;

        if (granted) {
            switch (request) {
                case REQUEST_RINGTONE:
                    setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_RINGTONE); break;

                case REQUEST_NOTIFICATION:
                    setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_NOTIFICATION); break;

				case REQUEST_ALARM:
                    setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_ALARM); break;
            }

        	pendingGroupId = -1;
			pendingItemId = -1;
        } else {
			// The explanation dialog is shown only when Android reports that the user has already
			// refused once; otherwise the system prompt is shown directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingGroupId still holds the request passed in, so the
										// permission result comes back with the matching code.
										ActivityCompat.requestPermissions(Podcast12444.this
												, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingGroupId);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or any other button drops the pending choice,
										// so a later permission result has nothing to act on.
										pendingGroupId = -1;
										pendingItemId = -1;
										break;
								}
							}
						}
						, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGroupId = -1;
								pendingItemId = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Podcast12444.this
						, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
			}
		}
    }

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
	 * PlaylistManagerReceiver. Callers pass 86400000, which is 24 × 60 × 60 × 1000 ms, or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.action.LOAD", null
                , this, Podcast12444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12444_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * May be called from task listeners off the main thread, so the pending state is cleared at
	 * once while all dialog work is posted to mainHandler. The progress dialog is removed first,
	 * then the info fields are filled and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
			mainHandler.post(new Runnable() {
				public void run() {
					removeDialog(CONTEXT_DLG_GETTING_TRACK_INFO);

					// StreamInfo.empty() is compared by identity, so only that exact object counts
					// as no info; any other object is treated as real stream data.
					if (info != null && info != StreamInfo.empty()) {
						String crlf = System.getProperty("line.separator");
						String shoutcastInfo;

						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Builds the stream statistics text: online or offline by whether status
						// is non-zero, current and unique listeners, peak listeners, maximum
						// listeners and bitrate, one per line.
						shoutcastInfo = getString(info.status != 0
										? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ crlf
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ crlf
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ crlf
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ crlf
								+ getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = shoutcastInfo;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections of the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(CONTEXT_DLG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
	}

	/**
	 * True when the uri is non-null and differs from the last live stream whose fetch failed. For
	 * example, with lastBadHtml "s1", "s1" gives false and "s2" gives true. A null uri gives
	 * false.
	 */
	private boolean isNewBadHtml(String itemName) {
		return itemName != null && !itemName.equals(lastBadHtml);
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, stores its enum name under
	 * "REPEAT_MODE" in a private preferences file, and optionally shows info in the reused toast.
	 * commit writes synchronously before returning.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (info != null && info.length() > 0) {
			if (info != null && info.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null) {
					toast.setText(info);
					toast.show();
				}
			}
		}
    }

	/**
	 * Always returns "podcast_event", the lower-cased activity type followed by "_event".
	 */
	private static String getEventName() {
		String activityName = "Podcast";

		return activityName.toLowerCase() + "_event";
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog, which would otherwise leave the
	 * pending choice set.
	 */
	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * this package with REQUEST_SETTINGS, and onActivityResult resumes the pending choice if
	 * permission was given. Declining or cancelling clears it.
	 */
	private void requestWriteSettings(int request, int playlistIndex) {
		pendingGroupId = request;
		pendingItemId = playlistIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
							startActivityForResult(intent, REQUEST_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingGroupId = -1;
							pendingItemId = -1;
							break;
					}
				}
			};

		showPermissionDialog(getString(R.string.write_settings_permission_request)
				, listener
				, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				});
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless the service is bound and a new list is given. When the service
		// already holds a list, its current track is carried into the new list before the
		// hand-over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// The callers shown assign the field before calling, so this compares the
				// service's list with the new list itself; when they are equal the index is kept
				// as it is.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A different playlist belongs to other content; the service keeps its own
					// list and is not given this one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();

					// The service's index is kept only if the new list has the same item at that
					// index. Otherwise the item is found by equality and then by uri. For example,
					// if an episode is inserted at the top and the current item moves from 3 to 4,
					// getItem(3) no longer matches and indexOf returns 4.
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(servicePlaylistIndex)
							, audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							servicePlaylistIndex = newPlaylist.indexOf(item);

							if (servicePlaylistIndex == -1)
								servicePlaylistIndex = newPlaylist.indexOfUri(item.uri);
						} else {
							servicePlaylistIndex = -1;
						}
					}

					// An index of -1 or one outside the new list leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(servicePlaylistIndex))
						newPlaylist.setCurrentIndex(servicePlaylistIndex);
				}

				// The new list takes over the service's playback state, which
				// onCreateItemContextMenu later reads from playlist.state.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the result is true;
     * from API 23 on it depends on the user's grant.
     */
    private boolean canWriteSettings() {
    	boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);

		return result;
	}

    /**
     * Returns true when the phone type is anything other than PHONE_TYPE_NONE, and also when no
     * TelephonyManager is available. A false result blocks setting a call ringtone.
     */
    private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Keeps the text for onSaveInstanceState and looks up the title view lazily; playTrack and
     * onStop clear the cached view so it is looked up again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(statusText);
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been built yet,
     * the request is kept in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
    	boolean startPending = true;

    	if (refreshMenuItem != null) {
    		refreshMenuItem.expandActionView();
			startPending = false;
		}

		progressStartPending = startPending;
    }

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			refreshMenuItem.collapseActionView();

		progressStartPending = false;
	}

    /**
     * Moves the playlist cursor, reads the track through the adapter, hands the playlist to the
     * service and sends a play command. A saved cache position of 0 or more becomes SEEK_TO, so
     * playback resumes where it stopped; -1 sends no seek. recyclerView must already exist.
     */
    private void playTrack(int which) {
        if (playlist != null)
            playlist.setCurrentIndex(which);

        AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
			track = (AudioItem)adapter.getItem(which);

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast12444.this
                    , audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", which);

            if (audioCacheService != null) {
                int seekToPosition = audioCacheService.getProgress(track.uri);

                if (seekToPosition >= 0)
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekToPosition);
            }

            startService(intent);
            titleView = null;

            // Binding with the same play intent lets the service connection arrive even when
            // onStart's bind has not completed.
            if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
        }
    }

	/**
	 * Takes the shuffle mode from the local playlist, then from the service, and otherwise uses
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentPlaylistType() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

    /**
     * The playlist is handed to the manager's static holder before the SAVE command starts, so the
     * service finds it when it handles the command.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.action.SAVE", null
                , this, Podcast12444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12444_playlist.json");

        Podcast12444_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Creates the adapter on first use, otherwise gives it the current playlist and cache, then
	 * restores the scroll position. Once both the playlist and the service exist, an auto-play
	 * request starts only if the service is stopped, or paused on another playlist, so a paused
	 * session of this same playlist is not restarted.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		PlaylistAdapter adapter;

		if (recyclerView.getAdapter() == null) {
	        adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12444);
	        recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
					adapter.setCacheSource(audioCacheService);
			}
		}

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

				// The explicit track request is used up even when the service was busy, so it
				// never fires twice.
				autoPlayTrack = -1;
            } else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			} else {
            	return;
			}

			autoPlayPending = false;
        }
    }

	/**
	 * Builds an empty shell playlist with the name, source, modes and item class that expanded
	 * items should have, publishes it through the manager's static holder, and asks the manager to
	 * expand it from the four resource arrays and save the result. Progress stays visible until
	 * the PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.action.EXPAND"
				, null, getApplicationContext()
                , Podcast12444_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast12444/podcast_playlist_38";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = currentPlaylistType();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12444_Episode";
		Playlist forExpansion = expander.build();
		Podcast12444_PlaylistManager.setPlaylist(forExpansion);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12444_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12444_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12444_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12444_track_types);

        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12444_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

		showRefreshAction();
	}

    /**
     * Scrolls to the index saved by saveListPosition in this activity's preferences, or to 0 if
     * none was saved.
     */
    private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list or no row fully
     * visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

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
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
    	int descriptionResId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				descriptionResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				descriptionResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				descriptionResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(descriptionResId);
	}

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for call ringtones only, that the device has
     * phone service. Each failure shows a long toast. On success SetRingtoneService receives the
     * item, folder and type, and later reports back through the SetRingtoneReceiver broadcasts.
     */
    private void setRingtoneFromItem(int playlistIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
            	AudioItem item = null;

            	if (playlist.isValidIndex(playlistIndex))
            		item = playlist.getItem(playlistIndex);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this
                                , getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                        return;
					}

					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
					}

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item
                            ,Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType))
                    , Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * True whenever the service holds this same playlist, whatever its playback state; the
     * receivers and the prev and next buttons use it.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen returns here. If permission is now granted, the pending
		// choice resumes through setPendingChoice, which may still ask for storage permission.
		if (requestCode == REQUEST_SETTINGS) {
			if (canWriteSettings()) {
					if (pendingGroupId != -1 && pendingItemId != -1)
						setPendingChoice(pendingGroupId, pendingItemId);
			} else {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The saved dialog state is restored before any loading starts, because the load age chosen
	 * below depends on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast12444_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean createTrackInfoDialog = false;

        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState, or the values come
			// back as null or false.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means the progress dialog was open; the activity's managed
			// dialogs reopen it, and onPrepareDialog then starts a new fetch.
			if (pendingTrackItem != null)
				createTrackInfoDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setStatusText(statusText);

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // Auto-play comes from the intent only on a fresh start; on recreation it is -1, so
            // the track does not restart after a rotation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
			autoPlayPending = false;
		} else {
        	autoPlayPending = false;
		}

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Only the expanding case shows refresh progress.
        if (Podcast12444_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12444_track_types
                        , R.array.Podcast12444_track_files);
                needRefreshAction = playlistExpandable;
            }

			if (Podcast12444_PlaylistManager.isExpanding(this))
				showRefreshAction();
        } else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12444_track_types
					, R.array.Podcast12444_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes 0 as the maximum age when the info dialog is open or being restored, and
				// 86400000 ms otherwise.
				loadPlaylist(showingTrackInfo || createTrackInfoDialog ? 0 : 86400000);
			} else {
				// A non-expandable playlist is built here synchronously from the resource arrays
				// and shown at once, with no manager round-trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast12444/podcast_playlist_38";
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast12444_track_files
						, R.array.Podcast12444_track_titles, R.array.Podcast12444_track_descriptions
						, R.array.Podcast12444_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = currentPlaylistType();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.itemClassName = "com.mivorio.dev430593.app476307.Podcast12444_Episode";
				playlist = loaded.build();
				refreshList();
			}
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and both OK and cancel clear showingTrackInfo. The progress dialog's
	 * cancel handler stops the running fetch and removes the dialog, so the next showDialog builds
	 * a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case CONTEXT_DLG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
                break;

            case CONTEXT_DLG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task still set does nothing, which leaves a finished
                        // result to close the dialog itself.
                        if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(CONTEXT_DLG_GETTING_TRACK_INFO);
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
	 * The share item is forced to show as an action or removed. The refresh item is kept only for
	 * expandable playlists, and a deferred progress request is replayed now that the item exists.
	 * The three-argument super call comes from MivorioActivity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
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

			if (progressStartPending)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The fetch task is cancelled so its listener does not touch dialogs after destruction.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Opens the episode screen at the service's current track. The playlist is published
			// through the manager's holder first so the new screen can read it. Otherwise a toast
			// says there is no current track.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();

					if (isCurrentPlaylist && currentTrack != -1) {
						Intent intent = new Intent(this, Podcast12444_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast12444_PlaylistManager.setPlaylist(playlist);
						startActivity(intent);
						return true;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			case R.id.refresh:
				// The scroll position is saved before expanding, because refreshList restores it
				// when the new list arrives.
				saveListPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast12444");
				return true;

			// Without a playlist the repeat and shuffle items fall through to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;

			case R.id.share: {
				String trackInfo = "";

				// The service's now-playing text is used unless it is empty or the no_track
				// placeholder, and the current uri is appended. Without a current track in the
				// service, the playlist's current item is described instead, and the app name is
				// the last fallback.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
						trackInfo = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null) {
						if (trackInfo.length() > 0)
							trackInfo += " ";

						trackInfo += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = describeItem(playlist.getCurrentItem());
				}

				if (trackInfo.length() == 0)
					trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, sourceResId));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(intent);
				return true;
			}

			// Shuffle changes from the menu apply only to the local playlist object.
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					return true;
				}
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
					return true;
				}
				break;
			}

			// Reports the item as handled even when no service is bound and nothing is sent.
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this
							, audioService.getClass()));
				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * The item id carries the playlist index set in onCreateItemContextMenu, and -1 means no
     * index, which goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
            	// Ringtone
                case GROUP_RINGTONE:
                    // Setting a sound needs two grants: system write settings first through
                    // requestWriteSettings, then storage through setPendingChoice.
                    if (canSetRingtone) {
						if (canWriteSettings())
							setPendingChoice(REQUEST_RINGTONE, index);
						else
							requestWriteSettings(REQUEST_RINGTONE, index);
					}
                    break;

                // Sound Alert
                case GROUP_NOTIFICATION:
                    if (canSetNotification) {
						if (canWriteSettings())
							setPendingChoice(REQUEST_NOTIFICATION, index);
						else
							requestWriteSettings(REQUEST_NOTIFICATION, index);
					}
                    break;

                // Alarm Sound
                case GROUP_ALARM:
                    if (canSetAlarm) {
						if (canWriteSettings())
							setPendingChoice(REQUEST_ALARM, index);
						else
							requestWriteSettings(REQUEST_ALARM, index);
                    }
                    break;

                // Only remote, non-live tracks qualify. The play intent is handed over as a
                // PendingIntent so the cache can start playback once the download finishes.
                // Without a bound cache the same request goes through a DOWNLOAD intent with the
                // AUTOPLAY extras.
                case GROUP_PLAY_AND_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                        	if (track.isRemote()) {
								if (!track.type.isLiveStream()) {
                                    Context context = this;
                                    int requestCode = RequestCodes.next();

                                    PendingIntent pendingIntent = getPlayPendingIntent(context
                                            , playlist, index, track.title, requestCode);

                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD"
                                                    , null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", track.uri);
                                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Podcast", "Play", "Podcast12444");
                                    } else {
                                        Toast.makeText(Podcast12444.this
                                                , R.string.error_unable_to_start_audio_service
                                                , Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

				// The same as above but without auto-play: the bound cache downloads directly, or
				// a DOWNLOAD intent with AUTOPLAY false is sent.
				case GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							if (track.isRemote()) {
								if (!track.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(track.uri, false);
									} else {
										Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD"
												, null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", track.uri);
										intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;

				// Cancelling needs the bound cache; without it the selection does nothing.
				case GROUP_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null)
							audioCacheService.cancelDownload(track.uri);
					}
					break;

				// Streaming and playing both go through playTrack.
				case GROUP_STREAM:
                case GROUP_PLAY:
                	playTrack(index);
                	getEventName();
                	getActivityTitleForAnalytics();
                	Analytics.trackEvent("Podcast", "Play", "Podcast12444");
                    break;

	            // Pause and stop act only on the service's current track of this same playlist, so
	            // choosing them on another row does nothing.
	            case GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
                    	audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this
                                , audioService.getClass()));
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this
                                , audioService.getClass()));
                    }
                    break;

                // On the current track, playback seeks to 0 and the saved position is reset. On
                // any other track only the saved cache position is reset. Rows are redrawn when
                // something changed.
                case GROUP_REWIND:
                    boolean doUpdate = false;

                    if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							doUpdate = true;
							audioService.playerType = PLAYER_TYPE_PLAYLIST;
							audioService.setActive(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(index), 0);
						} else if (audioCacheService != null) {
							doUpdate = true;
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						if (doUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
                    }
                    break;
				// Deletes through the bound cache, or through a DELETE intent when the cache is
				// not bound.
				case GROUP_DELETE:
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteDownload(track.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE"
										, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;

				// Shares one item's description as plain text; failures show a toast and start
				// nothing.
				case GROUP_SHARE:
	            	if (shareEnabled) {
						Intent intent = null;
						AudioItem track = null;

						if (playlist != null) {
							track = playlist.getItem(index);

							if (track != null) {
								String trackInfo = describeItem(track);

								if (trackInfo.length() == 0)
									trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, sourceResId));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
					break;

				// Only records the item and opens the progress dialog; onPrepareDialog chooses and
				// starts the fetch task.
				case GROUP_VIEW_TRACK_INFO:
                	AudioItem track = null;

                	if (playlist != null) {
						track = playlist.getItem(index);

						if (track != null) {
							pendingTrackItem = track;
							showDialog(CONTEXT_DLG_GETTING_TRACK_INFO);
						}
					}
					break;

				default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

	/**
	 * Group id whose context-menu entry opens the track-info dialog for the item.
	 */
	private static final int GROUP_VIEW_TRACK_INFO = 6;

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Hands the playlist to the service and plays its current index, or 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this
                            , audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast12444");
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this
                            , audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this
                            , audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves the track itself. Otherwise only
                // the local cursor moves and the rows are redrawn, with no playback.
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this
                            , audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this
                            , audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String toastText;
                Playlist.ShuffleMode shuffleMode;
                // Toggles between SEQUENTIAL and SHUFFLE based on the current mode; only the local
                // playlist is changed.
                if (currentPlaylistType() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }

                if (playlist != null)
                    playlist.shuffleMode = shuffleMode;

                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                toast.setText(toastText);
                toast.show();
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist
                // it starts from OFF, and setRepeatMode still updates the service and the
                // preferences.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Opens the episode screen for the row after any interstitial ad, with the playlist published
     * through the manager's holder. CLEAR_TOP brings back an existing episode activity in the task
     * instead of stacking another.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast12444_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast12444_PlaylistManager.setPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * For a remote track that is neither local nor available in the cache, the entries offer
     * download and streaming. For any other track they offer play, pause, stop, rewind and delete.
     * Each entry carries the row index as its item id, and share is added to both when enabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);

            if (track != null)
				menu.setHeaderTitle(track.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                if (track != null && track.isRemote() && !track.isLocal()
                        && !audioCacheService.isAvailable(track.uri)) {
                    if (allowDownloads) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(track.uri);

                        // Download entries are hidden once the track is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        if (status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(GROUP_PLAY_AND_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING)
                        menu.add(GROUP_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(track.uri);

                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING)
                        menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);

                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (isCurrent && audioService.isPlaying())
                        menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);

                    // Stop applies while playing or paused, and rewind only past position 0. A
                    // track that is not current can still be rewound when the cache holds a saved
                    // position above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null) {
                            if (audioService.getPosition() > 0)
                                menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    // Reads the state stored on the playlist, which syncServicePlaylist copies
                    // from the service.
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this row is the current track and is already playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        // Pause is offered while the current track is playing or preparing, and
                        // stop in any state except Stopped.
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null) {
                            if (audioService.getPosition() > 0)
                                menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items the cache has available.
                    if (track != null) {
                        if (audioCacheService.isAvailable(track.uri))
                            menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12444_activity_title);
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
		// The possible parent activities come from the string array resource activity_000_classes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The result is whatever the shared checker reports for "material".
		return true & parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onPause() {
		// Saving the scroll position here means it survives leaving the screen as well as a
		// refresh.
		super.onPause();
		saveListPosition();
        retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

		// The title falls back to track_has_no_title. Each further section, with its heading,
		// divider and text, shows only when its value is non-empty and is otherwise GONE, so empty
		// fields take no space.
		if (id == CONTEXT_DLG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					String text;

					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					else
						text = getString(R.string.track_has_no_title);

					titleText.setText(text);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text;
							// before layout the scroll view has no range to scroll into.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}

				return;
			}
		} else if (id == CONTEXT_DLG_GETTING_TRACK_INFO) {
			AudioItem item = pendingTrackItem;

			if (item != null) {
				// Live streams use StreamInfoTask. An asset uses AssetInfoTask with a file
				// descriptor from the assets folder, and any other item uses RemoteInfoTask. Every
				// result ends in showTrackInfo or in closing the dialogs.
				if (item.type.isLiveStream()) {
					// A stream that failed last time skips the network and shows the dialog with
					// empty statistics.
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
								@Override
								public void onStreamInfo(StreamInfo info) {
                                    // Locks on the activity and checks pendingTask, so a result
                                    // that arrives after a cancel, when pendingTask was set to
                                    // null, is dropped.
                                    synchronized (Podcast12444.this) {
                                        if (pendingTask != null) {
                                            pendingTask = null;
                                            showTrackInfo(item, info != null ? info : StreamInfo.empty());
                                        }
                                    }
                                }

								public void onTrackInfoCancelled(AudioItem item) {
									if (mainHandler != null) {
										mainHandler.post(new Runnable() {
											public void run() {
												removeDialog(CONTEXT_DLG_GETTING_TRACK_INFO);
											}
										});
									}
								}

								@Override
								public void onError(String errorMessage, int errorCode) {
									// Remembering the failing uri makes the next request for the
									// same stream skip the fetch.
									lastBadHtml = item.uri;
									showTrackInfo(item, StreamInfo.empty());
								}
							};
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							public void onTrackInfoCancelled(AudioItem item) {
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										public void run() {
											removeDialog(CONTEXT_DLG_GETTING_TRACK_INFO);
										}
									});
								}
							}

							// On failure both dialogs close and no info is shown.
							public void onTrackInfoFailed(AudioItem item, int errorCode, String errorMessage) {
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {
										public void run() {
											removeDialog(CONTEXT_DLG_GETTING_TRACK_INFO);
											pendingTrackItem = null;
											showingTrackInfo = false;
											removeDialog(CONTEXT_DLG_TRACK_INFO);
										}
									});
								}
							}

							@Override
							public void onTrackInfo(StreamInfo info) {
								synchronized (Podcast12444.this) {
									if (pendingTask != null) {
										pendingTask = null;

										if (mainHandler != null) {
											final AudioItem finalItem = item;
											mainHandler.post(new Runnable() {
												public void run() {
													showTrackInfo(finalItem, StreamInfo.empty());
												}
											});
										}
									}
								}
							}
						};

					// The asset path is the playlist folder joined to the uri with "/"; with the
					// default folder and uri "ep1.mp3" it becomes "Podcast12444/ep1.mp3". An empty
					// or null folder leaves the uri unchanged.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;

						try {
							String itemName = item.uri;
							String folder = playlist != null ? playlist.folder : "Podcast12444";
							if (folder != null && !"".equals(folder))
								itemName = folder + "/" + itemName;
							AssetFileDescriptor descriptor = getAssets().openFd(itemName);
							task.execute(descriptor);
						} catch (IOException ioe) {
							ioe.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;

							if (mainHandler != null) {
								final AudioItem finalItem = item;
								mainHandler.post(new Runnable() {
									public void run() {
										removeDialog(CONTEXT_DLG_GETTING_TRACK_INFO);
										showTrackInfo(finalItem, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}

				return;
			} else {
				// With no pending item, for example after a restore without one, the progress
				// dialog is removed; the removal is posted because the dialog is still being
				// prepared.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						public void run() {
							removeDialog(CONTEXT_DLG_GETTING_TRACK_INFO);
						}
					});
				}

				return;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The jump-to-current-track item shows only when the service holds this playlist and it
		// has a current index. supportInvalidateOptionsMenu after a connect or a playlist change
		// runs this again.
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			boolean enabled = false;

			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				if (isCurrentPlaylist && currentTrack != -1)
					enabled = true;
			}

			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted result for codes 1, 2 or 3 sets the matching sound type for pendingItemId; a
        // denial does nothing further.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case REQUEST_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending choice is cleared after every result, granted or not, and for unrelated
        // codes too.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. A manager status of EXPANDED leads to
		// a new expansion, SAVED to a reload with a 24-hour maximum age, and any other status to
		// no request.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus playlistStatus = Podcast12444_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks a configuration change in progress; onPause clears it.
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        // Only a non-null pending item is stored; onCreate uses its presence to reopen the
        // progress dialog.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is open; otherwise the last
		// known value is saved.
		if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
        // The player type is read again on each start, so preference changes made on another
        // screen take effect.
        playerType = PodcastPreferences.getPlayMode(this);

        // Binds with a START command, not a PLAY command. onServiceConnected adopts or supplies
        // the playlist and handles auto-play.
        if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START"
                    , null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // If it is already bound, only the current and preloaded cache files are selected again.
        if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null
                    , getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12444_cache.dat");
        }

		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so the registrations stay paired.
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

			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

	@Override
	public void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding, since an
		// expansion saves its own result.
		if (playlistExpandable && !Podcast12444_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBinding = false;
            audioServiceBound = false;
        }

        // The adapter drops its cache source before the cache is unbound, so rows never read from
        // a service that has gone away.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            adapter.setCacheSource(null);

        // Asks the cache to save its state while the service reference is still held; after the
        // unbind below the field is null.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
			cacheStarted = false;
            cacheBound = false;
            audioCacheService = null;
        }

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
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

        // View references are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A swatch of -1 keeps the previous color.
		if (swatch != -1)
			toolbarSwatch = swatch;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The service instance is taken from the binder's reference. An empty service gets this
	 * playlist; a service holding the same playlist has its instance adopted, so activity and
	 * service share one list object. Cache reconciliation then restarts, any auto-play request
	 * runs, and the menu is rebuilt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on, playlist and the adapter's list are the service's own object.
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setActive(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				if (cacheTask != null)
					cacheTask.cancel(true);

				cacheTask = new CacheRefreshTask();

				if (cacheTask != null)
					cacheTask.execute();

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		// Only the bound flag changes; audioService keeps its last reference.
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Selects the shared cache file and preloads the podcast's own file, gives the adapter the
        // cache, and restarts reconciliation against the new service.
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast12444_cache.dat");

            if (audioService != null && playlist != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // A service already holding this playlist is marked active.
                if (sameList)
                    audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCacheSource(audioCacheService);

            if (cacheTask != null)
                cacheTask.cancel(true);

            cacheTask = new CacheRefreshTask();

            if (cacheTask != null)
                cacheTask.execute();
        }

		// The adapter stops reading cached status, while the audioCacheService field keeps its
		// last reference.
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCacheSource(null);
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the elapsed-time text. A position of -1
     * shows "0:00". While playing, it runs again every 1000 ms through seekBar.postDelayed, and it
     * stops once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);

                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);

                    if (timeCurrentView != null)
                        timeCurrentView.setText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

	/**
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast when the uri belongs to this playlist.
	 * LOADED for either cache file restarts reconciliation and redraws. ERROR shows any non-empty
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals((action))) {
                String itemName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

                if (itemName != null && itemName.length() > 0 && playlist != null)
                    playlist.indexOfUri(itemName);
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
                String itemName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

                if (itemName != null && itemName.length() > 0 && playlist != null) {
                    if (playlist.indexOfUri(itemName) != -1) {
                        Toast.makeText(Podcast12444.this
                                , R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");

                // Only the two files this screen selects, the shared "audio_cache.dat" and
                // "Podcast12444_cache.dat", trigger a refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast12444_cache.dat"))) {
                    if (cacheTask != null)
                        cacheTask.cancel(true);

                    cacheTask = new CacheRefreshTask();

                    if (cacheTask != null)
                        cacheTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast12444.this
							, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so other playlists'
     * events leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingThisPlaylist())
                return;

            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when a seek bar exists; the elapsed-time view is
                // looked up lazily.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);

                    if (timeCurrentView != null)
                        timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");

				// Player errors replace the status text in the title view.
				if (errorMessage != null)
					setStatusText(errorMessage);
			}
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat reset to OFF and the
     * current shuffle mode kept, sync it into the service, redraw, and rebuild the menu. Only
     * LOADED saves again, since an expansion is saved by the manager itself. NOT_LOADED starts an
     * expansion from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			PlaylistStatus playlistStatus;

			if ("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the list
                // shown until now; a service with no playlist counts as playing it.
                boolean isPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlaylistType();
				Playlist newPlaylist = Podcast12444_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();

					if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}

					supportInvalidateOptionsMenu();
				}
            } else if ("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlaylistType();
				Playlist newPlaylist = Podcast12444_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}

					supportInvalidateOptionsMenu();
				}

				// Refresh progress is hidden even when no new playlist came back.
				hideRefreshAction();
            } else if ("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev430593.app476307.Podcast12444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");

                if (playlistStatusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    playlistStatus = PlaylistStatus.valueOf(playlistStatusText);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
							hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {

			}
		}
    }

	/**
	 * Runs off the main thread and returns a Boolean telling whether any cache entry changed;
	 * onPostExecute redraws the rows only when it did and the task was not cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
	    public CacheRefreshTask() {
	    }

		protected final void onCancelled() {
		}

		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// The field is copied to a local, so onStop setting it to null on the main thread does
			// not change the reference this loop uses.
			final AudioCacheService audioCacheService = Podcast12444.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
				boolean cacheOnStorage = StorageUtils.isStorageAvailable();
				boolean offlineAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, tracks are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentTrack = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						// Checked once per track, so a cancel from onStop or a reconnect ends the
						// loop early.
						if (isCancelled())
							break;

						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String itemName = track.uri;
							boolean matchesCurrent = track.isSameAs(currentTrack);

							if (audioCacheService.hasItem(itemName)) {
								CacheItem item = audioCacheService.getItem(itemName);

								// A kept entry loses its keep flag when its file is missing; with
								// storage unavailable the file counts as missing.
								if (item.keep) {
									// the cached file must exist on storage to stay kept
									boolean fileExists = false;

									if (cacheOnStorage) {
										String fileName = item.fileName;

										if (audioCacheService != null
												&& fileName != null && fileName.length() > 0)
											fileExists = new File(audioCacheService.getFilePath(fileName)).exists();
									}

									if (!fileExists) {
										audioCacheService.setKeep(itemName, false);
										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = false;

									if (cacheOnStorage) {
										String fileName = item.fileName;

										if (audioCacheService != null
												&& fileName != null && fileName.length() > 0)
											fileExists = new File(audioCacheService.getFilePath(fileName)).exists();
									}

									if (fileExists) {
										audioCacheService.setKeep(itemName, true);
									} else {
										audioCacheService.setStatus(itemName, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus status = item.status;

								// If downloads are allowed, queued remote non-live tracks are
								// downloaded again. A PLAYING or STREAMING status left on a track
								// that is not the service's current one in this playlist becomes
								// STOPPED.
								if (offlineAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (track.isRemote() && !track.type.isLiveStream())
										audioCacheService.download(track.uri, false);
								} else if ((status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING)
										&& (!matchesCurrent || !isPlayingPlaylist)) {
									audioCacheService.setStatus(itemName, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while it plays, depending on whether it streams, and PAUSED while
							// paused.
							if (isPlayingPlaylist && matchesCurrent) {
								CacheItem.CacheStatus status;

								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										status = CacheItem.CacheStatus.STREAMING;
									else
										status = CacheItem.CacheStatus.PLAYING;

									audioCacheService.setStatus(itemName, status);
									changed = true;
								} else if (audioService.isPaused()) {
									status = CacheItem.CacheStatus.PAUSED;
									audioCacheService.setStatus(itemName, status);
									changed = true;
								}
							}
						}
					}
                } else {
					// With no bound audio service, only the file checks are made; playback
					// statuses are left as they are.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled())
							break;

						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String itemName = track.uri;

							if (audioCacheService.hasItem(itemName)) {
								CacheItem item = audioCacheService.getItem(itemName);

								if (item.keep) {
									boolean fileExists = false;

									if (cacheOnStorage) {
										String fileName = item.fileName;

										if (audioCacheService != null
												&& fileName != null && fileName.length() > 0)
											fileExists = new File(audioCacheService.getFilePath(fileName)).exists();
									}

									if (!fileExists) {
										audioCacheService.setKeep(itemName, false);
										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = false;

									if (cacheOnStorage) {
										String fileName = item.fileName;

										if (audioCacheService != null
												&& fileName != null && fileName.length() > 0)
											fileExists = new File(audioCacheService.getFilePath(fileName)).exists();
									}

									if (fileExists) {
										audioCacheService.setKeep(itemName, true);
									} else {
										audioCacheService.setStatus(itemName, CacheItem.CacheStatus.NONE);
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

	    protected final void onPostExecute(Object result) {
            // A null result counts as no change.
            boolean changed = result != null ? ((Boolean)result).booleanValue() : false;

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
	    }
	}
}
