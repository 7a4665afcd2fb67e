/*
 * Shows a podcast episode list in a RecyclerView, plays episodes through a bound AudioService and
 * manages downloads through a bound AudioCacheService. onCreate either builds the playlist
 * directly from resource arrays or asks Podcast21647_PlaylistManager to load or expand it, and the
 * manager answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both
 * services and registers four local receivers, and onStop saves, unbinds and unregisters them, so
 * audioService, audioCacheService and playlist can be null at many points and most methods check
 * them first. CacheSyncTask reconciles each item's cache status with the files on disk and with
 * the service's playback state. The context menu and options menu turn user choices into service
 * intents, and the track-info dialogs use the framework's managed-dialog calls with their text
 * held in fields that are saved to the instance bundle.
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
 * The activity is its own view click listener, row click listener and row context-menu listener,
 * which is why refreshAdapter passes this three times when it creates the PlaylistAdapter.
 */
public class Podcast21647 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Both are set up in onCreate; the layout manager is also read by restoreListPosition and
     * saveListState to restore and record the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG and kept so onPrepareDialog can fill its
     * sections on every show and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Looked up lazily with findViewById; playTrack and onStop set trackTitleView back to null so
     * the next status update finds the view again.
     */
    private TextView trackTitleView, timeCurrentView;
    /**
     * The progress runnable and the POSITION_CHANGED handler do nothing while this is null, and
     * onStop sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
     * none. refreshAdapter or onServiceConnected, whichever first has both a playlist and a
     * service, consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
	/**
	 * Texts shown in the track-info dialog. onTrackInfoLoaded or the asset error path fills them,
	 * onSaveInstanceState stores them and onCreate restores them, so a recreated activity can
	 * redraw the same dialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
	 * re-applied by a posted scrollTo in onPrepareDialog; onTrackInfoLoaded resets it to 0 for new
	 * content.
	 */
	int trackInfoScrollY;
	/**
	 * Last text shown in the title view through setStatusText, kept so it survives recreation.
	 */
	private String statusText;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * chooses the load path in onCreate, enables saving in onStop and reloading in onRestart, and
	 * is saved across recreation.
	 */
	private boolean playlistExpandable = false;
    /**
     * When set and no explicit autoPlayTrack is given, track 0 is played once both the playlist
     * and the service are available; both consumers clear it afterwards.
     */
    private boolean autoPlayPending = false;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls before a
     * configuration-change recreation, and cleared again in onPause.
     */
    private boolean retainingConfig = false;

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string-array resource, so the list can be changed
		// without touching code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * One checker shared by every instance of this screen because the field is static.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21647_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }

	/**
	 * Static switch for the download entries of the row context menu; when false,
	 * onCreateItemContextMenu skips both download items.
	 */
	private static boolean downloadMenuEnabled;
	/**
	 * Held only while the menu keeps the refresh action; null means the action view cannot be
	 * expanded yet, so showRefreshProgress records startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A deferred request to show the refresh spinner, honoured by onCreateOptionsMenu once the
	 * menu item exists and saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; onCreate sets it from
	 * whether the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * The playlist this screen shows; it is replaced when the manager reports a load or an
	 * expansion, and swapped for the service's own instance when the service already holds the
	 * same playlist.
	 */
	private Playlist playlist;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeColor, and the share fallbacks
	 * use it for the station name.
	 */
	int stationIndex = -1;
	/**
	 * Every playlist built or loaded here gets its repeat mode from this helper, so a new load
	 * always starts with repeat off.
	 */
	private static Playlist.RepeatMode RepeatMode_OFF() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Remember which sound type and row a permission or settings request was for, so the result
	 * callbacks can finish the job; -1 means nothing is pending and every cancel or deny path
	 * resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

    /**
     * Priority order: the shown playlist's mode, then the service's mode when no playlist is
     * loaded yet, then SEQUENTIAL when neither exists.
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
	 * References handed over by the service binders in the connection callbacks; onStop unbinds
	 * and clears audioCacheService, and onDestroy clears audioService.
	 */
	private AudioService audioService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource cacheSource;
	private AudioCacheService audioCacheService;
	/**
	 * audioServiceBinding stops onStart from issuing a second bindService while a bind is already
	 * under way; audioCacheStarted plays the same role for the cache service, and onStop resets
	 * all four.
	 */
	private boolean audioServiceBound = false, audioServiceBinding = false, audioCacheBound, audioCacheStarted;

	/**
	 * Compared by isNewErrorHtml against an item's uri and saved across recreation; volatile
	 * because it may be read from a thread other than the one that wrote it.
	 */
	volatile String lastErrorHtml;

	/**
	 * Wraps a play intent in a service PendingIntent; the system treats PendingIntents with equal
	 * intents and equal request codes as one, so callers pass a fresh code from
	 * RequestCodes.next() to keep each one distinct.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

    /**
     * Builds the PLAY intent for AudioService with the row index, player type 2, the playlist id
     * when known and the manager's preference name, and embeds a second PendingIntent for the
     * manager's load action on the playlist JSON under the PLAYLIST_LOAD_INTENT extra.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent audioServiceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
        audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast21647_PlaylistManager.getPrefsName());
        // The title extra is added only for a non-null, non-empty title.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast21647_PlaylistManager.createLoadIntent(context, "Podcast21647_playlist.json");
        // A fresh request code keeps this load PendingIntent from being merged with another one
        // built from an equal intent.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        audioServiceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return audioServiceIntent;
    }

    /**
     * The item whose details GETTING_TRACK_INFO_DIALOG is fetching; it is set before showDialog,
     * cleared when results arrive or the fetch is cancelled, and parcelled across recreation so
     * onCreate can tell a fetch was under way.
     */
    AudioItem pendingTrackItem;
	private AudioServiceReceiver audioServiceReceiver;
	private int unsetMarkerX = 0xdfffffff, unsetMarkerW = 0xdfffffff;
	private Toast toast = null;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The running info task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask loadTask;
	/**
	 * True while the track-info dialog should be shown; onPrepareDialog fills its views only when
	 * this is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Stored from the toolbar swatch callback, which passes -1 when there is no colour.
	 */
	private int toolbarColor;
	/**
	 * Menu switches: context-menu groups 1 to 4 act only when their flag is true, and
	 * shareOptionEnabled decides whether the toolbar share item is kept.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareOptionEnabled = false;

	/**
	 * Three outcomes once the pending request is recorded: permission missing with a rationale
	 * shows a confirm dialog whose OK asks for it, permission missing without a rationale asks at
	 * once, and permission already held calls setSound directly. The type constant doubles as the
	 * request code, so onRequestPermissionsResult can map the answer back.
	 */
	private void setSoundWithPermission(int type, int itemIndex) {
		pendingRequestType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is pendingRequestType, one of the three constants 1
							// to 3, which onRequestPermissionsResult switches on.
							ActivityCompat.requestPermissions(Podcast21647.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
							break;
						// showConfirmDialog installs this listener for both buttons, so every
						// answer except OK clears the pending request.
						default:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
                };
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Maps each request constant to its RingtoneManager type; any other value sets
			// nothing, but the pending request is still cleared.
			switch (type) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age it may
     * have; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.action.LOAD", null, this, Podcast21647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast21647_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by the info task listeners with the fetched details; the dialog work is posted to
     * mainHandler, which was created on the activity's thread, so the dialog calls run there
     * whichever thread delivered the result.
     */
    void onTrackInfoLoaded(final AudioItem track, final StreamInfo newInfo) {
        // Clearing these first keeps a later onSaveInstanceState from parcelling a fetch that has
        // already finished.
        loadTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            Runnable showResultsTask = new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        String trackTitle, trackDescription = "";
                        // With no info, or the shared empty info, only the item's title is shown
                        // and the stream section stays empty, so onPrepareDialog hides it.
                        if (newInfo != null && newInfo != StreamInfo.empty()) {
                            String endl = System.getProperty("line.separator");
                            String streamMetaData = newInfo.getSongTitle();
                            // The title "Episode 4" with the stream title "Live Show" becomes
                            // "Episode 4", two line separators, then "Live Show"; an empty stream
                            // title leaves the item title alone.
                            if (streamMetaData.length() > 0) {
                                trackTitle = track.title + endl + endl + streamMetaData;
                            } else {
                                trackTitle = track.title;
                            }
                            StringBuilder trackDescriptionBuilder = new StringBuilder();
                            // Any non-zero status counts as online.
                            int statusID = newInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                            String statusText = getString(statusID);
                            trackDescriptionBuilder.append(statusText).append(endl);
                            // The section gets five lines: status, current and unique listeners,
                            // peak, maximum and bitrate; the last line has no trailing separator.
                            String currentListenersText = getString(R.string.metadata_current_listeners, Integer.valueOf(newInfo.currentListeners),
                                    Integer.valueOf(newInfo.uniqueListeners));
                            trackDescriptionBuilder.append(currentListenersText).append(endl);
                            String peakListenersText = getString(R.string.metadata_peak_listeners, Integer.valueOf(newInfo.peakListeners));
                            trackDescriptionBuilder.append(peakListenersText).append(endl);
                            String maxListenersText = getString(R.string.metadata_max_listeners, Integer.valueOf(newInfo.maxListeners));
                            trackDescriptionBuilder.append(maxListenersText).append(endl);
                            String bitrateText = getString(R.string.metadata_bitrate, Integer.valueOf(newInfo.bitrate));
                            trackDescriptionBuilder.append(bitrateText);
                            trackDescription = trackDescriptionBuilder.toString();
                        } else {
                            trackTitle = track.title;
                        }

                        trackInfoShoutcast = trackDescription;
                        trackInfoTitle = trackTitle;
                        // Blank artist, album and year make onPrepareDialog hide those three
                        // sections.
                        trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                        trackInfoDescription = track.description;
                        // New content starts at the top of the scroll view.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        isNewErrorHtml(track.uri);
                    }
                };
            mainHandler.post(showResultsTask);
        }
    }

	/**
	 * The same listener serves OK and Cancel, so it must switch on the button it receives;
	 * dismissing with back or a touch outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		Dialog alert = builder.create();
		alert.show();
	}

	/**
	 * True for any non-null text that differs from lastErrorHtml; while lastErrorHtml is null,
	 * every non-null text counts as new.
	 */
	private boolean isNewErrorHtml(String htmlSource) {
		return htmlSource != null && !htmlSource.equals(lastErrorHtml);
	}

	/**
	 * Stores the text first so it survives recreation even when the title view is not in the
	 * layout; the view is looked up again if it was cleared.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Since Android 6 an app may write system settings only after the user allows it on a settings
	 * screen; OK opens that screen for this package with startActivityForResult, and
	 * onActivityResult re-checks the grant before continuing with setSoundWithPermission.
	 */
	private void promptWriteSettings(int type, int itemIndex) {
		pendingRequestType = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent buttonIntent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						buttonIntent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
						startActivityForResult(buttonIntent,
								REQUEST_CODE_WRITE_SETTINGS);
						break;
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Pushes the mode to the service and to the shown playlist, then stores its name under
	 * "REPEAT_MODE" in the named preference file; commit writes synchronously. A null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev430593.app476307.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				// One Toast is reused, so fast repeated taps replace its text instead of queueing
				// several toasts.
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
	 * Makes the row current, hands the playlist to the service and sends it a PLAY intent with the
	 * row index; a progress stored by the cache for that item, 0 included, is passed as SEEK_TO,
	 * while a negative value is left out.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is looked up through the adapter; with no adapter or no item nothing is sent,
		// although the current index has already moved.
		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem clickedItem = listAdapter != null ? (AudioItem)listAdapter.getItem(position) : null;
		if (clickedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(clickedItem.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			trackTitleView = null; // force lookup on next status update
			// startService alone hands back no binder, so the same intent is also bound to let
			// onServiceConnected fill audioService.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Obtained in onCreate; every receiver is registered and unregistered through it, so they
	 * receive only broadcasts sent inside this app.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Checks in order that storage is mounted, a playlist exists, the row is valid, the item is
	 * not a live stream, and that the device can ring or the type is not a ringtone; each failure
	 * shows its own toast, and success passes the item, folder and type to SetRingtoneService.
	 */
	private void setSound(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone needs a phone; notification and alarm sounds are allowed on
					// devices without one.
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reports false only when the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts
	 * as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API 23 no special grant exists, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Throws IllegalArgumentException for anything but the ringtone, notification and alarm types;
	 * every caller in this class passes one of those three.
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
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * Registered in onStart for the ringtone service's result and error actions and unregistered
	 * in onStop.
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
	 * Handles the cache service's broadcasts: status changes redraw the rows, a deletion toasts
	 * only for an item in this playlist, a finished load of either cache file starts a new sync
	 * pass, and errors with text are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (id != null && id.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(id);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String id = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (id != null && id.length() > 0) {
					// indexOfUri returns -1 for a uri outside this playlist, so deletions made for
					// other screens stay silent.
					if (playlist != null && playlist.indexOfUri(id) != -1) {
						Toast.makeText(Podcast21647.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
							.show();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (filename != null) {
					// These are the two files that onStart and cacheServiceConnection select and
					// preload, so a sync runs once their entries are available.
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast21647_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				// A missing or empty error message produces no toast.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast21647.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this same playlist, so playback
	 * started from another screen does not move this screen's rows or seek bar.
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
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0; the same value drives the seek bar and
					// the formatted time.
					final int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				// Error text replaces the title line through setStatusText.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

    /**
     * Applies the manager's results: a loaded or expanded playlist becomes the shown one, a failed
     * load triggers an expansion from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same one that was shown, so only then does it receive the
                // new list.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field; null leaves the
                // current playlist, adapter and menu untouched.
                Playlist loadedPlaylist = Podcast21647_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat goes back to off while the shuffle mode carries over from the
                    // previous playlist or the service.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateLoadedPlaylist(playlist);
                    refreshAdapter();
                    // After a load the playlist is saved again, which also stores it as the
                    // manager's loaded playlist.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Unlike the load branch this one does not save, because expandPlaylist already
                // asked the manager to save after expanding.
                Playlist loadedPlaylist = Podcast21647_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateLoadedPlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no playlist was handed over.
                hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException unless the extra is exactly the name
                    // of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    // Only an expansion error stops the refresh spinner; other errors leave the
                    // screen as it is.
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
	 * True only when both exist and the service's playlist is the same playlist as the shown one.
	 */
	private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Flipped on every blink; it starts false, so the first run hides the time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Recorded from the default display in onCreate; -1 means it was not read.
	 */
	private int displayRotation = -1;
	/**
	 * Each run toggles the current-time view between visible and invisible, which makes the time
	 * blink while the Blinker keeps scheduling it.
	 */
	private Blinker blinkScheduler = new Blinker(new Runnable() {
			@Override
			public void run() {
                if (timeCurrentView != null) {
                    int visibility;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    } else {
                        visibility = View.INVISIBLE;
                    }
                    timeCurrentView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
			}
        });

	// refreshes the seek bar and the current time once a second while playing
	private Runnable updateProgressTask = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatTime(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(Podcast21647.this.updateProgressTask, 1000L);
						}
					}
				}
			}
		};

	/**
	 * Looks the view up again when it was cleared and skips the update when the layout has no such
	 * view.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * On connect there are three cases: a service with no or an empty playlist receives the shown
	 * one, a service holding the same playlist has its instance adopted so indices and state
	 * match, and a service playing another playlist is left alone. A sync pass and any pending
	 * auto-play follow, and the options menu is rebuilt.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// The binder carries a reference to the service, and the null check below covers
				// an empty reference.
				audioService =
					(AudioService)(((ServiceBinder)binder).serviceReference.get());
				audioServiceBound = true;
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the rows show the service's
                        // current index and state instead of a stale copy.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
						PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
                    }
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					// An explicit row index wins over the pending play-first request, and both are
					// consumed so a later reconnection does not play again.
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

			@Override
			public void onServiceDisconnected(ComponentName className) {
				audioServiceBound = false;
			}
		};

	/**
	 * On connect the cache service selects "audio_cache.dat" as its current file and preloads
	 * "Podcast21647_cache.dat", reactivates the audio service when it plays this playlist, gives
	 * the adapter the cache for status display and starts a sync pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				audioCacheService =
					(AudioCacheService)(((ServiceBinder)binder).serviceReference.get());
				audioCacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast21647_cache.dat");
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            audioService.setActive(true);
                        }
					}
				}
				PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (listAdapter != null) {
                    listAdapter.setCacheSource(audioCacheService);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				audioCacheBound = false;
				// The adapter loses its cache source so the rows stop querying a service that is
				// gone.
				cacheSource = null;
                PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setCacheSource(null);
                }
			}
		};

	/**
	 * The latest sync pass; onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * A background pass over every playlist item that repairs cache entries whose file vanished or
	 * appeared and sets play status from the service; it returns a Boolean that tells
	 * onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// A local copy keeps the loop using one service object even if onStop clears the field
			// during the pass.
			final AudioCacheService audioCacheService = Podcast21647.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// Storage and download permission are read once per pass; with no external storage
				// every file check below counts as missing.
				boolean externalStorageAccess = StorageUtils.isExternalStorageAvailable();
				boolean downloadsAllowed = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// For another playlist the comparison item is the empty item, so isCurrentItem
					// is false for each row of this one.
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem serviceItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int index = 0; index < playlistSize; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String id = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(serviceItem);
							if (audioCacheService.hasItem(id)) {
								CacheItem item = audioCacheService.getItem(id);
								// A kept entry whose file is gone, whose name is empty or whose
								// storage is unavailable loses its keep flag.
								if (item.keep) {
									boolean isFileCached = false;
									if (externalStorageAccess && audioCacheService != null) {
										if (item.fileName != null && item.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(item.fileName));
											isFileCached = file.exists();
										}
									}
									if (!isFileCached) {
										audioCacheService.setKeep(id, false);
										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean isFileCached = false;
									if (externalStorageAccess && audioCacheService != null) {
										if (item.fileName != null && item.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(item.fileName));
											isFileCached = file.exists();
										}
									}
									if (isFileCached) {
										audioCacheService.setKeep(id, true);
									} else {
										audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = item.status;
								// Queued remote, non-live items restart their download only while
								// downloads are allowed.
								if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) {
									if (!isPlayingPlaylist || !isCurrentItem) {
										audioCacheService.setStatus(id, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current item takes its status from the service: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and no change
							// otherwise.
							if (isPlayingPlaylist) {
								if (isCurrentItem) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											audioCacheService.setStatus(id, CacheItem.CacheStatus.STREAMING);
										} else {
											audioCacheService.setStatus(id, CacheItem.CacheStatus.PLAYING);
										}
										changed = true;
									} else if (audioService.isPaused()) {
										audioCacheService.setStatus(id, CacheItem.CacheStatus.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					int playlistSize = playlist.size();
					for (int index = 0; index < playlistSize; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String id = audioItem.uri;
							if (audioCacheService.hasItem(id)) {
								CacheItem item = audioCacheService.getItem(id);
								if (item.keep) {
									boolean isFileCached = false;
									if (externalStorageAccess && audioCacheService != null) {
										if (item.fileName != null && item.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(item.fileName));
											isFileCached = file.exists();
										}
									}
									if (!isFileCached) {
										audioCacheService.setKeep(id, false);
										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean isFileCached = false;
									if (externalStorageAccess && audioCacheService != null) {
										if (item.fileName != null && item.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(item.fileName));
											isFileCached = file.exists();
										}
									}
									if (isFileCached) {
										audioCacheService.setKeep(id, true);
									} else {
										audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws the rows only when the pass changed at least one cache entry.
		 */
		@Override
		protected void onPostExecute(Object result) {
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				if (recyclerView != null) {
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static loaded-playlist field, not through the
	 * intent, so that field is set before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.action.SAVE", null, this, Podcast21647_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast21647_playlist.json");
        Podcast21647_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row with CLEAR_TOP, sharing the playlist through the
	 * manager's static field; the launch goes through AdLoader.showInterstitial, which receives an
	 * ActivityLauncher for it. Negative indices are ignored.
	 */
	@Override
	public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
		Intent intent = new Intent(this, Podcast21647_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast21647_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * The group id of each entry names the action and the item id is the row index, which
	 * onContextItemSelected reads back. Remote items that are not local and not yet cached get
	 * download, cancel, stream and playback entries, other items get play, pause, stop, rewind and
	 * delete, and share is added to any valid row when enabled.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Without the cache service no playback or download entries are added; only share
				// can appear.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isAvailable(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        String id = audioItem.uri;
                        boolean downloadAllowed = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(id);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; "download and play" is also hidden while
                            // streaming.
                            downloadAllowed = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (downloadAllowed) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String id = audioItem.uri;
                    boolean haltDownloadAllowed = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(id);
                        // Cancel appears only while a download is running.
                        haltDownloadAllowed = status == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (haltDownloadAllowed) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String trackId = audioItem.uri;
                    boolean streamAllowed = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(trackId);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        streamAllowed = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (streamAllowed) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(itemIndex);
                    }
                    // Pause needs the current track playing, stop needs it playing or paused, and
                    // rewind needs a position above 0; for any other row, rewind appears when the
                    // cache stored progress above 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(itemIndex);
                    }
                    // This branch judges play, pause and stop from the playlist's own state
                    // instead of asking the service.
                    AudioService.PlaybackState playerState = playlist.state;
                    // Play is offered unless this row is the current one and already playing.
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache reports a downloaded copy.
                    if (audioItem != null && audioCacheService.isAvailable(audioItem.uri)) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
			}
            if (shareMenuEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
    }

	/**
	 * Request code for the write-settings screen; it goes to onActivityResult, while codes 1 to 3
	 * go to onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Ids of the managed dialogs: the details dialog and the progress dialog shown while details
	 * are fetched.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
	 * before every show and fills or starts the work.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		LayoutInflater inflater;
		switch (id) {
		case TRACK_INFO_DIALOG:
			inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill the same instance on every
			// show.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the dialog either way clears the flag, so a recreated
							// activity does not show it again.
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
		case GETTING_TRACK_INFO_DIALOG:
			// Cancelling the progress dialog interrupts the fetch and removes the dialog, so the
			// next request builds it anew.
			ProgressDialog trackInfoDialog = new ProgressDialog(this);
			trackInfoDialog.setMessage(getString(R.string.getting_track_info));
			trackInfoDialog.setIndeterminate(true);
			trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
					}
				});
			result = trackInfoDialog;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * For the details dialog it fills five sections from the trackInfo fields; for the progress
	 * dialog it starts the fetch. Because the fetch starts here, every showing of the progress
	 * dialog, including the framework re-showing it after recreation, starts a fetch for
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headerView, lineView;
		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
                    String trackTitle = trackInfoTitle;
                    // An empty or missing title falls back to the "no title" string.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
				}
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section shows its heading, divider and text together when the
				// value is non-empty and hides all three with GONE otherwise, so an empty section
				// leaves no gap.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling at once could be clamped against the old content height.
						final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case GETTING_TRACK_INFO_DIALOG: {
			// Live streams are queried with StreamInfoTask only when isNewErrorHtml accepts the
			// uri; otherwise the dialog opens at once with empty stream info.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewErrorHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						TrackInfoTask.Listener tempListener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								onTrackInfoLoaded(audioItem, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(tempListener);
						loadTask = task;
						task.execute(audioItem.uri);
					} else {
						onTrackInfoLoaded(audioItem, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoTask.Listener tempListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(StreamInfo info) {
							onTrackInfoLoaded(audioItem, info);
						}
					};
					// Asset items are opened as file descriptors under the playlist folder, or
					// "Podcast21647" when no playlist is loaded; the uri "ep1.mp3" in folder
					// "Podcast21647" becomes "Podcast21647/ep1.mp3", and an empty folder leaves
					// the uri alone.
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(tempListener);
						loadTask = task;
						try {
							String filePath = audioItem.uri;
							String rootFolder = playlist != null ? playlist.folder : "Podcast21647";
							if (rootFolder != null && !"".equals(rootFolder)) {
								filePath = rootFolder + "/" + filePath;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor.
							AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(filePath);
							task.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								Runnable showErrorTask = new Runnable() {
										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											String info = new StringBuilder()
												.append(getString(R.string.track_has_no_title))
												.toString();
											trackInfoShoutcast = info;
											trackInfoTitle = audioItem.title;
											trackInfoDescription = audioItem.description;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(TRACK_INFO_DIALOG);
											setStatusText(audioItem.uri);
										}
									};
								mainHandler.post(showErrorTask);
							}
						}
					} else {
						// Any other item is queried by uri with RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(tempListener);
						loadTask = task;
						task.execute(audioItem.uri);
					}
				}
			} else {
				// With nothing to fetch the dialog is removed through a posted runnable, which
				// runs after the current showDialog call has returned.
				if (mainHandler != null) {
					Runnable removeDialogTask = new Runnable() {
							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						};
					mainHandler.post(removeDialogTask);
				}
			}
			break;
		}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Creates the adapter once with this screen as its three listeners and afterwards only swaps
     * playlist and cache source, then restores the scroll position. Pending auto-play runs only
     * when the service is stopped, or paused on another playlist; a pause on this playlist is left
     * for the user to resume. Both auto-play requests are consumed whenever a playlist and a
     * service exist, even if nothing played.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        if (recyclerAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    audioCacheService, R.layout.podcast_list_row_podcast21647);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerAdapter;
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    audioAdapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !isPlayingPlaylist) {
                        playTrack(0);
                    }
                }
            }
            autoPlayPending = false;
        }
    }

	private void restoreListPosition() {
		// Reads the row saved by saveListState from the activity's own preferences, defaulting to
		// the first row.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
			    layoutManager.scrollToPosition(listIndex);
            }
		}
	}

	/**
	 * Stores the first completely visible row, or 0 when there is none, together with the
	 * playlist's state name and current index; onPause and the refresh action call it.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int completelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisibleItem == RecyclerView.NO_POSITION) {
				completelyVisibleItem = 0;
			}

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisibleItem);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
		// -1 means no colour was found, so the previous toolbar colour stays.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Sets up the list, restores the dialog and refresh fields from the bundle, reads the
	 * auto-play request, then either starts a load, builds the playlist at once, or waits for a
	 * load the manager is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast21647_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1) {
			stationIndex = AppUtils.getThemeColor(this);
		}

		boolean configChange = false;
        Bundle bundle = savedInstanceState;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            lastErrorHtml = bundle.getString(LAST_ERROR_HTML);
            pendingTrackItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO_ITEM);
            // A saved pending item means a fetch was under way when the activity was destroyed.
            configChange = pendingTrackItem != null;
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = bundle.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

		Intent extras = getIntent();
		if (extras != null) {
			// The auto-play extra is honoured only on a fresh start, so a rotation does not play
			// the track again.
			autoPlayTrack = savedInstanceState == null ? extras.getIntExtra("AutoPlayTrack", -1) : -1;
            extras.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading or expanding no second request is sent; the result
		// still arrives through the receiver that onStart registers.
		if (!Podcast21647_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast21647_track_types, R.array.Podcast21647_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // Restoring a dialog or a pending fetch passes a maximum age of 0; otherwise one
                // day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                if (!showingTrackInfo && !configChange) {
                    maxAgeMillis = 24*60*60*1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with itemClassName naming the episode screen.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast21647/podcast_playlist_35";
                expander = expander.addTracks(this,
                        R.array.Podcast21647_track_files,
                        R.array.Podcast21647_track_titles,
                        R.array.Podcast21647_track_descriptions,
                        R.array.Podcast21647_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode_OFF();
                expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast21647_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast21647_track_types, R.array.Podcast21647_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast21647_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Keeps the share item as an always-visible action with its icon when enabled and removes it
	 * otherwise; the refresh item is kept only when needed, and a deferred spinner request starts
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareOptionEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Go-to-current-track is visible only when the service holds this playlist and it has a
	 * current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                visible = isPlayingPlaylist && currentTrack != -1;
            }
            gotoCurrentTrackItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Back from the write-settings screen, the pending sound request continues only if the grant
	 * is now present and both pending values are set; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id carries the row index, -1 goes to the superclass, and the group id picks the
	 * action; groups 1 to 3 first check the write-settings grant and take the settings detour when
	 * it is missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			result = true;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex);
					} else {
						promptWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
					} else {
						promptWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
					} else {
						promptWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					String shareText = null;
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			// Showing the progress dialog makes onPrepareDialog start the fetch for
			// pendingTrackItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
				// Download then play: a fresh PendingIntent that plays this row is handed to the
				// bound cache service, or sent inside a DOWNLOAD intent with AUTOPLAY set when the
				// service is not bound.
				case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
                                if (autoPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Podcast", "Play", "Podcast21647");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                    }
					break;
				// Download only, again through the bound service when available and otherwise a
				// DOWNLOAD intent with AUTOPLAY false.
				case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
					break;
				case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
					break;
				// Stream and play both start playback of the row through playTrack.
				case 14:
				case 15:
					playTrack(itemIndex);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast21647");
					break;
				// Pause and stop act only on the current row of the playlist the service is
				// playing.
				case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(itemIndex);
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
				}
				break;
				case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(itemIndex);
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
					break;
				// Rewinding the current track seeks the service to 0 and clears the stored
				// progress; for any other row only the stored progress is cleared. Either change
				// redraws the rows.
				case 18:
                    boolean dataChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentTrack = playlist.isCurrentIndex(itemIndex);
                        }
                        if (isCurrentTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            dataChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                dataChanged = true;
                            }
                        }
                        if (dataChanged) {
				            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
					}
					break;
				// Delete goes through the bound cache service, or a DELETE intent when it is not
				// bound.
				case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

    /**
     * Builds "Title (Artist, Album, Date) uri" and wraps it in the listening_to string. The title
     * "Ep 1" with artist "Ann", album "Show", no date and uri "ep1.mp3" gives "Ep 1 (Ann, Show)
     * ep1.mp3"; an item without a title uses its uri alone.
     */
    private String describeItem(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.date;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += trackArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            // The date text is parsed by DateParser and shown as an abbreviated
                            // date only.
                            Date trackYearDate = DateParser.parse(trackYear);
                            itemTitle += ", " + DateUtils.formatDateTime(this, trackYearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += trackAlbum;
                            if (hasYear) {
                                Date trackYearDate = DateParser.parse(trackYear);
                                itemTitle += ", " + DateUtils.formatDateTime(this, trackYearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (hasYear) {
                                Date trackYearDate = DateParser.parse(trackYear);
                                itemTitle += DateUtils.formatDateTime(this, trackYearDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    itemTitle += ")";
                }
                if (itemTitle.length() > 0) {
                    itemTitle += " ";
                }
                itemTitle += audioItem.uri;
                result = itemTitle;
            } else {
                String itemFilename = audioItem.uri;
                if (itemFilename != null && itemFilename.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

	/**
	 * Stops any running info fetch and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	public void onDestroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingTrackItem = null;
        audioService = null;
		super.onDestroy();
	}

    /**
     * When the service holds a different instance of the same playlist, carries its current track
     * into the new list, then copies the playback state and hands the new list to the service. If
     * the service plays another playlist it returns without touching the service.
     */
    private void updateLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the service's current track selected in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index still points at the same item it is reused; otherwise
                    // the item is searched by equality, then by uri. If an episode was inserted at
                    // the top, index 3 now holds another item, indexOf finds it at 4 and 4 becomes
                    // current.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied even when the two playlists are equal.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Expands the refresh action view, which shows the spinner; before the menu exists it only
     * records the request.
     */
    private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner and drops any deferred request.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Seeds the manager's loaded playlist with an expander carrying name, source and modes, then
	 * sends the resource array ids with SAVE_AFTER_EXPANDING set; the spinner stays until
	 * PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21647_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast21647/podcast_playlist_35";
        expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode_OFF();
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast21647_Episode";
        Podcast21647_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21647_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21647_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21647_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21647_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast21647_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * A true result marks the item handled, an intent set by a case is started after the switch,
	 * and anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent = null;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {

		// The shuffle items change only the shown playlist's mode.
		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				playlist.shuffleMode = shuffleMode;
				result = true;
			}
			break;

		case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = shuffleModeOn;
                result = true;
            }
            break;

		// The repeat items go through setRepeatMode without a toast and do nothing when no
		// playlist is loaded.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				result = true;
			}
			break;
		// Opens the episode screen for the current row of the playing playlist, or shows "no
		// current track"; the item counts as handled either way.
		case R.id.goto_current_track:
			boolean isPlayingPlaylist = false;
			int currentTrack = -1;
			if (playlist != null && audioService != null) {
				isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				currentTrack = playlist.getCurrentIndex();
				if (isPlayingPlaylist && currentTrack != -1) {
					intent = new Intent(this, Podcast21647_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast21647_PlaylistManager.setLoadedPlaylist(playlist);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			}
			result = true;
			break;
		// Share text prefers the service's now-playing text plus its current uri, then a
		// description of the playlist's current item, then the app name; now playing "Ep 2" at uri
		// "ep2.mp3" gives the listening_to text for "Ep 2", a space and "ep2.mp3".
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = describeItem(currentItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
        // The list position is saved first so refreshAdapter can restore it after the expansion.
        case R.id.refresh:
			saveListState();
			expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast21647");
            result = true;
            break;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			break;
		default:
        	break;
		}
		if (intent != null) {
			result = true;
			startActivity(intent);
		} else if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Play, pause and stop send intents to the service; previous and next go through the service
	 * only while it plays this playlist, otherwise they move the local current index and redraw;
	 * shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast for each
	 * step.
	 */
	@Override
	public void onClick(View view) {
		int viewID;
		if (view != null) {
			viewID = view.getId();
			if (viewID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked to play index 0.
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                    startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast21647");
				}
			} else if (viewID == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewID == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewID == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewID == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewID == R.id.indicator_shuffle) {
                // The toggle starts from getShuffleMode, and the new mode is stored only on the
                // shown playlist.
                Playlist.ShuffleMode oldMode = getShuffleMode();
                Playlist.ShuffleMode newMode;
				if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
				if (playlist != null) {
					playlist.shuffleMode = newMode;
				}
			} else if (viewID == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF, so the first tap selects
				// ONE_TRACK.
				Playlist.RepeatMode oldMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (oldMode) {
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
	 * The request code is the pending type, and the row comes from pendingItemIndex because the
	 * callback carries no row; the pending request is cleared afterwards whether or not the
	 * permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * The list position is saved each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * An expandable playlist is re-synced on return: a playlist left expanded is expanded again,
	 * and a saved one is reloaded with the same one-day maximum age, 86,400,000 ms, that onCreate
	 * uses.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast21647_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view here, because the field otherwise changes only
	 * when the dialog is filled.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable(GETTING_TRACK_INFO_ITEM, pendingTrackItem);
		}
		bundle.putString(LAST_ERROR_HTML, lastErrorHtml);
		bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
		bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
		bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		bundle.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		bundle.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		bundle.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service with a START intent without starting it, and both starts and binds
	 * the cache service, so the cache service keeps running after onStop unbinds it. If the cache
	 * service is still bound, only its files are selected again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayMode(this);
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast21647_cache.dat");
		}
		// Each receiver is created and registered only when its field is null; onStop nulls them,
		// so every start registers a fresh set.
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
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21647.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync pass, unbinds both services, asks the cache to save, unregisters all receivers and
	 * clears cached views. The adapter loses its cache source before the cache reference is
	 * dropped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast21647_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (listAdapter != null) {
			listAdapter.setCacheSource(null);
		}
		// Runs before the reference is cleared, so the save request still receives the bound
		// service when there is one.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Always returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * Permission request codes, also stored in pendingRequestType and mapped to RingtoneManager
	 * types by setSoundWithPermission and onRequestPermissionsResult.
	 */
	static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Bundle keys written by onSaveInstanceState and read by onCreate; each pair must use the same
	 * key or the value is lost on recreation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_ERROR_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
}
