/*
 * Activity that lists a podcast playlist in a RecyclerView and drives playback through a bound
 * AudioService and episode downloads through a bound AudioCacheService. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves, unbinds and unregisters
 * them again, so everything wired to the services lives only between those two calls. The playlist
 * is either built at once from resource arrays or, when the resources say it is expandable,
 * requested from Podcast21645_PlaylistManager with LOAD and EXPAND intents, whose results come
 * back as broadcasts and through the manager's static current playlist. Context menu choices and
 * toolbar buttons become service intents, and CacheSyncTask reconciles cache entries with files on
 * disk and the player's state. The track info dialog and the ringtone permission flow keep their
 * pending work in fields, and the track info fields also pass through the saved instance Bundle.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Podcast21645 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	/**
	 * Passed to the playlist manager for every LOAD and SAVE and inside the load intent that
	 * createPlayIntent embeds, so all of them refer to the same file.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast21645_playlist.json";
	/**
	 * Both cache file names are loaded into the cache service whenever it connects or the activity
	 * restarts while bound; a LOADED broadcast naming either one starts a CacheSyncTask.
	 */
	private static final String CACHE_FILENAME = "Podcast21645_cache.dat";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Gates the two download entries in the item context menu. Because it is static, its value is
	 * shared by every instance of this activity.
	 */
	private static boolean downloadEnabled;

	/**
	 * Shared by all instances and consulted in isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private Playlist playlist;
	/**
	 * Only a starting value; onStart replaces it with the play mode read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	int accentColor = -1;
	private int toolbarSwatch;

	private Toast toast = null;
	private int savedTrackIndex = -536870913;
	private int savedSeekPosition = -536870913;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * audioBound becomes true in onServiceConnected; audioStarted is set as soon as a bind is
	 * requested, so onStart does not bind a second time while a connection is still pending.
	 * onStop clears both.
	 */
	private boolean audioBound = false;
	private boolean audioStarted = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Same pair of flags for the cache service: cacheServiceStarted covers the time between the
	 * bind request and onServiceConnected, cacheServiceBound the time after it.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Reconciliation task, cancelled in onStop; a new one is created on each service connection
	 * and on each LOADED cache broadcast.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSource dataSource;

	/**
	 * A value of -1 in either field means no ringtone request is pending. As the setters store
	 * them, pendingPermissionPosition holds the sound choice (1 ringtone, 2 notification, 3 alarm)
	 * and pendingPermissionType holds the playlist index of the track.
	 */
	private int pendingPermissionPosition = -1;
	private int pendingPermissionType = -1;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;

	/**
	 * playlistExpandable chooses between loading through the playlist manager and building from
	 * resources; pendingAutoPlay asks for track 0 once the service is ready; autoPlayTrack holds a
	 * requested start index, with -1 meaning none.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;

	/**
	 * Set when the framework asks for a retained instance and cleared again on every onPause.
	 */
	private boolean configurationRetained;
	/**
	 * refreshAnimating records that the refresh spinner was requested before the refresh menu item
	 * existed; refreshNeeded decides whether the refresh item stays in the options menu at all.
	 */
	private boolean refreshAnimating;
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog is meant to be visible; it is saved in the Bundle and
	 * cleared by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_CALCULATING_TRACK_INFO = 3;
	String trackInfoDescription;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoTitle;
	int trackInfoScrollY;
	/**
	 * The item whose track info is being fetched. It is saved as a Parcelable, so a fetch that was
	 * in progress is seen again after recreation.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask currentTask;
	/**
	 * URI of the last live stream whose info fetch returned null; such a stream is not fetched
	 * again while it stays the last bad one. Declared volatile, so a write made on one thread is
	 * visible to the others.
	 */
	volatile String lastBadHtml;

	// Controller
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private String statusText;

	private boolean blinkOn = false;
	/**
	 * Each run applies the current blinkOn value and then flips it, so successive runs alternate;
	 * since blinkOn starts false, the first run hides the time view.
	 */
	private final Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Created with no explicit Looper, so it posts to the thread that constructs the activity; the
	 * task callbacks use it to move dialog work onto that thread.
	 */
	private final Handler mainHandler = new Handler();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21645_activity_title);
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
	 * Negative positions are ignored. The playlist is published through the manager's static slot
	 * before the launch so the episode screen can read it, and the launch itself is handed to
	 * AdLoader wrapped in an ActivityLauncher.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast21645_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast21645_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Each added entry uses the playlist position as its item id and the action as its group id,
	 * which lets onContextItemSelected recover both. Nothing is added for an invalid index, and
	 * all playback and cache entries require a bound cache service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean isCurrentItem = true;
				// Remote items that are neither local nor already in the cache get download,
				// stream and transport entries; every other item takes the branch that offers
				// play, pause, stop, rewind and delete.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal()
					&& !audioCacheService.isAvailable(audioItem.uri))
				{
					if (downloadEnabled) {
						boolean canDownload = false;
						if (audioCacheService != null) {
							CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
							// Download is offered only when the item is not already queued,
							// downloading, downloaded or playing; download-and-play is also left
							// out while the item is streaming.
							canDownload = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						}
						if (canDownload) {
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only for an item whose cache status is DOWNLOADING.
					if (audioCacheService != null
						&& audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing. For example, an item with status QUEUED can still
						// be streamed.
						canStream = status != CacheItem.CacheStatus.STREAMING
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					}
					if (canStream) {
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}

					// An item counts as current only when the service holds this playlist and the
					// position is that playlist's current index.
					if (!isPlayingThisPlaylist() || !playlist.isCurrentIndex(position)) {
						isCurrentItem = false;
					}

					if (isCurrentItem && audioService.isPlaying()) {
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						// Items other than the current one get rewind when the cache has a saved
						// playback position greater than zero for them.
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					if (!isPlayingThisPlaylist() || !playlist.isCurrentIndex(position)) {
						isCurrentItem = false;
					}

					// This branch reads the playback state stored on the playlist rather than
					// asking the service.
					AudioService.PlaybackState state = playlist.state;
					if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentItem) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(audioItem.uri) > 0) {
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only when the cache service reports the item's file as
					// available.
					if (audioItem != null && audioCacheService.isAvailable(audioItem.uri)) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for any valid position whenever sharing is enabled, whether or not
			// the cache service is bound.
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. On return the stored choice and track index are retried only
	 * if the permission is now held; otherwise both pending fields are reset to -1.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: 
				if (canWriteSettings()) {
					if (pendingPermissionPosition != -1 && pendingPermissionType != -1) {
						setRingtoneWithPermission(pendingPermissionPosition, pendingPermissionType);
					}
				}
				else {
					pendingPermissionPosition = -1;
					pendingPermissionType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play hands this playlist to the service and starts the play action at the
	 * playlist's current index, or 0 without a playlist. Prev and next go through the service only
	 * while it holds this playlist; otherwise they just move the local current index and redraw
	 * the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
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

					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast21645");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL. The new mode is stored only on the playlist, and the toast is shown
				// even when there is no playlist.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				CharSequence message = "";

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
			else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
				// the cycle starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				CharSequence message = "";

				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, message);
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, message);
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, message);
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist position set when the menu was built, and the group id selects
	 * the action. An item id of -1 goes to the superclass, and group 6 is the track info request.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();

		if (position != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				switch (groupId) {
					// Groups 1 to 3 first need the system write-settings permission. Example:
					// group 2 at position 5 with the permission held calls
					// setRingtoneWithPermission(2, 5), which ends in setSoundAs(5,
					// TYPE_NOTIFICATION) once storage permission is also granted.
					case 1: // SET_RINGTONE:
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(1, position);
							}
							else {
								requestWriteSettingsPermission(1, position);
							}
						}
						handled = true;
						break;

					case 2: // SET_NOTIFICATION:
						if (notificationEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(2, position);
							}
							else {
								requestWriteSettingsPermission(2, position);
							}
						}
						handled = true;
						break;

					case 3: // SET_ALARM:
						if (alarmEnabled) {
							if (canWriteSettings()) {
								setRingtoneWithPermission(3, position);
							}
							else {
								requestWriteSettingsPermission(3, position);
							}
						}
						handled = true;
						break;

					case 4: // SHARE:
						if (shareEnabled) {
							Intent shareIntent = null;
							if (playlist != null) {
								AudioItem playingItem = playlist.getItem(position);
								if (playingItem != null) {
									// The shared text is built by describeNowPlaying; the app-name
									// text is used only if that result is empty.
									String shareText = describeNowPlaying(playingItem);
									if (shareText.length() == 0) {
										shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
								}
								else {
									Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(
									this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								startActivity(shareIntent);
							}
						}
						handled = true;
						break;

					case 11: // DOWNLOAD_AND_PLAY:
					{
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								// A fresh request code is taken for each pending intent.
								// PendingIntents whose request code and intent match are treated
								// as the same by the platform, so reusing a code could swap in an
								// earlier download's play intent.
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(
									this,
									playlist,
									position,
									audioItem.title,
									requestCode);

								if (pendingIntent != null) {
									// With the cache service bound the download starts directly
									// with the pending intent to run when it completes; otherwise
									// the same URI, autoplay flag and pending intent travel in a
									// DOWNLOAD intent that starts the service.
									if (audioCacheService != null) {
										audioCacheService.startDownload(
											audioItem.uri,
											false,
											true,
											pendingIntent);
									}
									else {
										Intent cacheIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);

										startService(cacheIntent);
									}

									String eventName = getEventName();
									String activityTitle = getActivityTitleForAnalytics();
									Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast21645");
								}
								else {
									Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
						handled = true;
						break;
					}
					case 12: // DOWNLOAD:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

								// Plain download: the same bound-or-intent split as above, but
								// with autoplay false and no pending intent.
								if (audioCacheService != null) {
									audioCacheService.download(
										audioItem.uri,
										false);
								}
								else {
									Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

									startService(intent);
								}
							}
						}
						handled = true;
						break;

					case 13: // CANCEL_DOWNLOAD:
						if (playlist != null) {
							if (audioCacheService != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									audioCacheService.cancelDownload(audioItem.uri);
								}
							}
						}
						handled = true;
						break;

					case 14: // STREAM:
					case 15: // PLAY:
					{
						playTrack(position);

						String eventName = getEventName();
						String activityTitle = getActivityTitleForAnalytics();
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Podcast21645");
						handled = true;
						break;
					}

					case 16: // PAUSE:
						if (audioService != null) {
							// Pause acts only on the current item of the playlist the service
							// holds; it marks the service active with player type 2 before sending
							// the pause action.
							boolean isPlayingItem = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
							if (isPlayingItem) {
								audioService.playerType = 2;
								audioService.setActive(true);

								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						handled = true;
						break;

					case 17: // STOP:
						if (audioService != null) {
							boolean isPlayingItem = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
							if (isPlayingItem) {
								audioService.playerType = 2;
								audioService.setActive(true);

								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						handled = true;
						break;

					// Rewind on the current item seeks the service to 0 and clears the saved cache
					// position; on any other item it only clears the saved position. The list is
					// redrawn whenever one of those happened, and the menu event counts as handled
					// either way.
					case 18: // REWIND:
						if (audioService != null) {
							if (playlist != null) {
								boolean isPlayingItem = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
								if (isPlayingItem) {
									audioService.playerType = 2;
									audioService.setActive(true);
									audioService.seekTo(0);
									if (audioCacheService != null) {
										String uri = playlist.getUri(position);
										audioCacheService.setProgress(uri, 0);
									}
									handled = true;
								}
								else if (audioCacheService != null) {
									String uri = playlist.getUri(position);
									audioCacheService.setProgress(uri, 0);
									handled = true;
								}

								if (handled) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
						handled = true;
						break;

					// Delete goes to the bound cache service, or else starts the service with a
					// DELETE intent carrying the item's URI.
					case 19: // DELETE:
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteDownload(audioItem.uri);
								}
								else {
									Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);

									startService(intent);
								}
							}
						}
						handled = true;
						break;

					default:
						return super.onContextItemSelected(item);
				}
			}
			else { // Track Info
				// Track info keeps the item and opens the progress dialog; onPrepareDialog for
				// that dialog starts the actual fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_CALCULATING_TRACK_INFO);
					}
				}
				handled = true;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views and the layout manager are set up before anything else because refreshAdapter,
		// called later in this method, attaches the adapter to them.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21645_activity_title);

		// Setup recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getThemeColor(this);
		}

		// Restore state
		boolean boolShowingTrackInfo = false;
		// Restored values must use the same keys that onSaveInstanceState writes.
		if (savedInstanceState != null) {
			boolShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = boolShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was running before recreation counts as showing track info, which
			// changes the maximum age used when loading the playlist below.
			if (pendingTrackItem != null) {
				boolShowingTrackInfo = true;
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
				setStatusText(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play index is taken from the launching intent only on first creation, so
			// recreating the activity does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			boolean loadedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// If we are automatically playing the track
		pendingAutoPlay = false;

		// When the manager is neither loading nor expanding, expandability is read from the track
		// type and file arrays. Expandable playlists are loaded from the saved file, allowing an
		// age of 86400000 ms (24 h) normally and 0 while track info is showing or pending; other
		// playlists are built from the four resource arrays at once.
		if (!Podcast21645_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Podcast21645_track_types,
				R.array.Podcast21645_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistFile(!showingTrackInfo && !boolShowingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast21645/podcast_playlist_30";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(
					this,
					R.array.Podcast21645_track_files,
					R.array.Podcast21645_track_titles,
					R.array.Podcast21645_track_descriptions,
					R.array.Podcast21645_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.mivorio.dev430593.app476307.Podcast21645_Episode";
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy, saved values are kept after recreation; on first creation
			// expandability is recomputed so the refresh item still appears.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast21645_track_types,
					R.array.Podcast21645_track_files);

				refreshNeeded = playlistExpandable;
			}
			// An expansion already in progress restarts the refresh indicator.
			if (Podcast21645_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored only when a default display is available; otherwise
		// displayRotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	private int displayRotation = -1;

	/**
	 * The progress dialog's cancel stops the running fetch and removes the dialog, so a later
	 * request builds a new one. The info dialog clears showingTrackInfo on OK or cancel, so it is
	 * not shown again after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case DIALOG_CALCULATING_TRACK_INFO:
				ProgressDialog progressBar = new ProgressDialog(this);
				progressBar.setMessage(getString(R.string.getting_track_info));
				progressBar.setIndeterminate(true);
				progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_CALCULATING_TRACK_INFO);
						}
					}
				});

				dialog = progressBar;
				break;

			case DIALOG_TRACK_INFO:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
					})
					.create();

			break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Share is pinned as an always-visible action with its icon only when showShareAction is set,
	 * and removed otherwise. The refresh item is kept only when refreshNeeded; a spinner requested
	 * before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				showRefreshing();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track info task and drops the pending item and service reference before
	 * the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Cases that set intent are started after the switch and count as handled; anything still
	 * unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		Intent intent = null;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

		switch(itemId) {
			// Jumping to the current track requires the service to hold this same playlist with a
			// current index other than -1; otherwise a toast explains that there is none.
			case R.id.goto_current_track:
			{
				boolean currentItemPresent = false;
				int trackIndex = -1;
				if (playlist != null && audioService != null) {
					currentItemPresent = playlist.isSamePlaylist(audioService.getPlaylist());
					trackIndex = playlist.getCurrentIndex();
				}

				if (currentItemPresent && trackIndex != -1) {
					intent = new Intent(this, Podcast21645_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("TRACK_INDEX", trackIndex);
					Podcast21645_PlaylistManager.setCurrentPlaylist(playlist);
				}
				else {
					Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}
				handled = true;
			}
			break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			// The scroll and playback state are saved before the expansion so the list position
			// can be restored once the new playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				refreshPlaylist();

				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Podcast21645");
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			// Share prefers the service's now-playing text plus the URI of its current item.
			// Example: text "Ep 3" and URI u give listening_to("Ep 3") followed by " u". Text
			// equal to the no_track string is skipped.
			case R.id.share:
				String shareText = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}

					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playingItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a current track in the service, the playlist's current item is
					// described instead; an empty result falls back to the app name.
					shareText = describeNowPlaying(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				intent = null;
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				intent = null;
				if (playlist != null) {
					playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					handled = true;
				}
				break;

			// Stop is sent to the service when bound, and the item counts as handled either way.
			case R.id.stop:
				if (audioService != null) {
					final Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				handled = true;
				break;
		}

		if (intent != null) {
			startActivity(intent);
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Scroll and playback state are saved on every pause, so restoreListPosition always has a
	 * recent value.
	 */
	@Override
	public void onPause() {
		super.onPause();

		savePlaybackState();
		configurationRetained = false;
	}

	/**
	 * The info dialog fills five sections; each section's heading, divider line and text are shown
	 * only when its value is non-empty and are set to GONE otherwise. A missing title falls back
	 * to the track_has_no_title string.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView view = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							// The scroll is posted rather than applied directly, so it runs after
							// the dialog's layout has given the ScrollView its content height.
							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
				}
				break;

			// The progress dialog is where the fetch starts. A null pendingTrackItem means there
			// is nothing to fetch, so the dialog is removed through the handler.
			case DIALOG_CALCULATING_TRACK_INFO:
				if (pendingTrackItem != null) {
					final AudioItem audioItem = pendingTrackItem;
					// Live streams are fetched only when their URI is not the last bad one; a null
					// result records the URI as bad and shows empty info, so a repeat request
					// skips the network.
					if (audioItem.type.isLiveStream()) {
						if (isNewHtml(audioItem.uri)) {
							pendingTrackItem = audioItem;

							TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamInfo info) {
									if (info == null) {
										lastBadHtml = audioItem.uri;
										info = StreamInfo.empty();
									}
									showTrackInfo(audioItem, info);
								}
							};
							StreamInfoTask task = new StreamInfoTask(streamCallback);
							currentTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, StreamInfo.empty());
						}
					}
					else {
						pendingTrackItem = audioItem;

						TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								showTrackInfo(audioItem, info);
							}
						};

						// Assets are opened under the playlist's folder: folder "Podcast21645" and
						// URI "ep1.mp3" open "Podcast21645/ep1.mp3", while a null or empty folder
						// uses the URI unchanged. Without a playlist the folder defaults to
						// "Podcast21645".
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
							currentTask = task;

							try {
								String assetURL = audioItem.uri;
								String folder = playlist != null ? playlist.folder : "Podcast21645";
								if (folder != null && !"".equals(folder)) {
									assetURL = folder + "/" + assetURL;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetURL)});
							} catch (IOException ex) {
								// When the asset cannot be opened, the pending state is cleared
								// and the dialog removal and toast are posted to the main handler.
								ex.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;
								if (mainHandler != null) mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_CALCULATING_TRACK_INFO);
										Toast.makeText(
											Podcast21645.this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
									}
								});
							}
						} else {
							// Any other item is treated as remote, and its URI is given to a
							// RemoteInfoTask.
							RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
							currentTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					if (mainHandler != null) mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_CALCULATING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}

	/**
	 * The go-to-current-track item is shown under the same condition that onOptionsItemSelected
	 * checks, so it appears only when it can act.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			boolean enableCurrentTrack = false;
			if (playlist != null && audioService != null) {
				boolean currentItemPresent = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				enableCurrentTrack = currentItemPresent && trackIndex != -1;
			}
			gotoCurrentTrackItem.setVisible(enableCurrentTrack);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound choice passed to requestPermissions and map to the
	 * matching RingtoneManager type, with pendingPermissionType supplying the track index. The
	 * pending fields are reset afterwards for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: { // set ringtone with permission
				if (grantResults.length > 0
					&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: // set notification with permission
				if (grantResults.length > 0
					&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3: // set alarm with permission
				if (grantResults.length > 0
					&& grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setSoundAs(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset values
		pendingPermissionPosition = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Only expandable playlists are refreshed on restart: EXPANDED status triggers a new
	 * expansion, and SAVED reloads the file if it is older than 24 hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.reset();

			PlaylistStatus status = Podcast21645_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000); // Only reload it if it's older than 24 hrs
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
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise no offset is stored and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		state.putBoolean("NeedRefreshAction", refreshNeeded);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/**
	 * The audio service is only bound, with BIND_AUTO_CREATE, while the cache service is both
	 * started and bound so it keeps running after onStop unbinds. A cache service that is still
	 * bound just reloads its two files.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioStarted) {
			audioStarted = true;

			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent(
				"com.mivorio.dev430593.app476307.AudioCache.action.START",
				null,
				getApplicationContext(),
				AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound) {
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
				audioCacheService.preloadFile(CACHE_FILENAME);
			}
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and resets the field, which keeps registrations one-to-one.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.ERROR");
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

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding it.
		if (playlistExpandable && !Podcast21645_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding resets both audio flags, so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioStarted = false;
		}

		// The adapter drops its cache source before the cache save is requested and the cache
		// service is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}

		AudioCacheService.requestCacheSave(this, audioCacheService);

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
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

		// Controller
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchIndex, int toolbarColorIndex) {
		// A swatch index of -1 leaves the previously stored swatch unchanged.
		if (swatchIndex != -1) {
			toolbarSwatch = swatchIndex;
		}
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static final String SETTING_PLAYLIST_listIndex = "listIndex";
	private static final String SETTING_PLAYLIST_currentIndex = "currentTrack";
	private static final String SETTING_PLAYLIST_state = "playerState";

	/**
	 * True only when both the service and the playlist exist and the service holds a playlist that
	 * isSamePlaylist reports as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds "title (artist, album, date) uri", leaving out empty parts and formatting the date
	 * with DateUtils as an abbreviated date. Example: title "Ep 1", album "S1", no artist or date
	 * and URI u give "Ep 1 (S1) u". Without a title only the URI is used, and the result is always
	 * wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem playingItem) {
		String text = "";
		if (playingItem != null) {
			String title = playingItem.title;

			if (title != null && title.length() > 0) {
				String trackArtist = playingItem.artist;
				String trackAlbum = playingItem.album;
				String trackYear = playingItem.date;
				boolean showArtist = trackArtist!=null && trackArtist.length() > 0;
				boolean showAlbum = trackAlbum!=null && trackAlbum.length() > 0;
				boolean showYear = trackYear!=null && trackYear.length() > 0;

				text = title;
				if (showArtist || showAlbum || showYear) {
					text = title + " (";

					if (showArtist) {
						text += trackArtist;
						if (showAlbum) {
							text += ", " + trackAlbum;
						}

						if (showYear) {
							Date date = DateParser.parse(trackYear);
							text += ", ";
							text += DateUtils.formatDateTime(
								this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (showAlbum) {
						text += trackAlbum;

						if (showYear) {
							Date date = DateParser.parse(trackYear);
							text += ", ";
							text += DateUtils.formatDateTime(
								this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE
									| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (showYear) {
						Date date = DateParser.parse(trackYear);
						text += DateUtils.formatDateTime(
							this,
							date.getTime(),
							DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}

					text += ")";
				}

				if (text.length() > 0) {
					text += " ";
				}
				text += playingItem.uri;
			}
			else {
				String uri = playingItem.uri;
				if (uri != null && uri.length() > 0) {
					text = playingItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Writing the sound file also needs WRITE_EXTERNAL_STORAGE. When it is missing, the request
	 * code passed to requestPermissions is the sound choice 1 to 3, which
	 * onRequestPermissionsResult maps back to a type; when it is held, the choice maps straight to
	 * a RingtoneManager type and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int ringtoneChoice, int trackIndex) {
		pendingPermissionPosition = ringtoneChoice;
		pendingPermissionType = trackIndex;

		if (ContextCompat.checkSelfPermission(
			this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Podcast21645.this,
										new String[] {
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionPosition);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionPosition = -1;
									pendingPermissionType = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionPosition = -1;
								pendingPermissionType = -1;
						}
					});

			} else {
				ActivityCompat.requestPermissions(
					this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneChoice);
			}
		}
		else {
			int type = RingtoneManager.TYPE_RINGTONE;

			switch (ringtoneChoice) {
				case 1:
					type = RingtoneManager.TYPE_RINGTONE;
					setSoundAs(pendingPermissionType, type);
					break;
				case 2:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setSoundAs(pendingPermissionType, type);
					break;
				case 3:
					type = RingtoneManager.TYPE_ALARM;
					setSoundAs(pendingPermissionType, type);
					break;
			}

			pendingPermissionPosition = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent with flags 0; the caller supplies the
	 * request code.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String message, int requestCode) {
		return PendingIntent.getService(
			context,
			requestCode,
			createPlayIntent(context, playlist, trackIndex, message),
			0);
	}

	/**
	 * The play intent carries the track index, player type 2, the playlist id when there is a
	 * playlist, the manager's action prefix and the title when it is non-empty. It also carries a
	 * PendingIntent that loads the saved playlist file, created with its own fresh request code.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String message) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast21645_PlaylistManager.getActionPrefix());
		if (message != null && !message.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", message);
		}

		Intent loadIntent = Podcast21645_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra(
			"com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return intent;
	}

	/**
	 * Only sends the LOAD request; the outcome arrives later as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.action.LOAD", null, this, Podcast21645_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

		startService(intent);
	}

	/**
	 * The task state is cleared on the caller's thread, and all dialog work is posted to the main
	 * handler. Info that is null, or that is the StreamInfo.empty() object by reference, gives
	 * just the item title and an empty stream section; artist, album and year are always blanked,
	 * and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clear task data
		currentTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) mainHandler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_CALCULATING_TRACK_INFO);

				if (info != null && info != StreamInfo.empty()) {
					String newLine = System.getProperty("line.separator");

					trackInfoTitle = item.title;
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle += newLine + newLine + info.getSongTitle();
					}
					String status = getString(info.status != 0
						? R.string.metadata_status_online
						: R.string.metadata_status_offline);

					trackInfoShoutcast = status + newLine +
						getString(R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners) + newLine +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
						getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
						getString(R.string.metadata_bitrate, info.bitrate);
				}
				else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(item.uri);
			}
		});
	}

	/**
	 * False for a null URL and for the URI last recorded as bad, true for any other.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only with a bound service and a non-empty path whose resolved file exists on disk.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String path) {
		return audioCacheService != null
			&& path != null
			&& path.length() > 0
			&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers dismissal by back press.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(rationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the choice and position first so that onActivityResult can retry after the settings
	 * screen (request 50) returns; declining or cancelling the rationale clears them.
	 */
	private void requestWriteSettingsPermission(int ringtoneChoice, int position) {
		pendingPermissionPosition = ringtoneChoice;
		pendingPermissionType = position;
		showPermissionRationale(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							i.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
							startActivityForResult(i, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionPosition = -1;
							pendingPermissionType = -1;
							break;

					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionPosition = -1;
					pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Prefers the playlist's mode, then the service's, and uses SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Always OFF, so each playlist delivered by the manager starts with repeat off.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The mode is applied to the service and the playlist and saved by name under REPEAT_MODE. One
	 * toast instance is reused, so quick repeated taps replace its text instead of queueing
	 * several toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, CharSequence message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences activityPreferences = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
		if (activityPreferences != null) {
			SharedPreferences.Editor editor = activityPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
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
	 * The manager's static playlist slot is set before the SAVE intent is sent, since that intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.action.SAVE", null, this, Podcast21645_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Podcast21645_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Keeps the text for onSaveInstanceState and looks the title view up lazily, because onStop
	 * and playTrack drop the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The local current index is set first, because the playlist object is then handed to the
	 * service. Playback needs both an adapter item at that index and a bound service; a saved
	 * cache position of 0 or more is passed as SEEK_TO, and the service is bound here if it is not
	 * bound yet.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (recyclerAdapter != null) {
			item = (AudioItem) recyclerAdapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);

				if (audioCacheService != null) {
					int startFrom = audioCacheService.getProgress(item.uri);
					if (startFrom >= 0) {
						intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", startFrom);
					}
				}

				startService(intent);
				trackTitleView = null;

				if (!audioBound) {
					audioStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony present for a ringtone. Only then does SetRingtoneService receive the item, the
	 * playlist folder and the type; its result comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setSoundAs(int index, int ringtone) {
		if (isStorageMounted()) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtone)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && ringtone == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtone);

						startService(intent);
					}
				}
				else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types that setSoundAs is called with; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtone) {
		int resId;
		switch (ringtone) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtone);
		}

		return getString(resId);
	}

	/**
	 * Always returns "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * The published builder has no tracks; it carries name, source, modes and item class, while
	 * the track arrays travel as resource ids. SAVE_AFTER_EXPANDING asks the manager to save the
	 * result, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21645_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast21645/podcast_playlist_30";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast21645_Episode";
		Podcast21645_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21645_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21645_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21645_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21645_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshing();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the playlist, and the cache
	 * source when bound. The list position is restored before any auto-play so playback starts
	 * against the restored view.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21645));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		// restore the current position in the list
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// The auto-play index is used up even when playback does not start. Since && binds
			// tighter than ||, a stopped service always triggers playback, while a paused one
			// does so only when it holds another playlist.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			else {
				// Returning here skips clearing pendingAutoPlay, which is already false on this
				// path.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * This keeps the track the service is on when the service receives a freshly loaded copy of
	 * the same playlist. If the service holds a playlist that is not isSamePlaylist with the new one, the
	 * method returns without handing anything over, and the service keeps its own list.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Runs only when the service holds a different playlist object than the activity's
				// field.
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept when the new playlist has the same item there;
					// otherwise the item is searched for, first as an item and then by URI.
					// Example: the service is at 3 and the episode now sits at 4 in the new list,
					// so indexOf returns 4; with no current item the index becomes -1 and is not
					// applied.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever it holds any playlist, even when
				// that playlist is the same object as the activity's.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Scrolls to the index saved by savePlaybackState, or to the top when none was saved.
	 */
	private void restoreListPosition() {
		// get the shared preferences
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt(SETTING_PLAYLIST_listIndex, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's state
	 * name and current index, in this activity's private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// first save the index of the top item
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// get the shared preferences
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// set the editor
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// set the list index
					editor.putInt(SETTING_PLAYLIST_listIndex, index);
					if (playlist != null) {
						editor.putString(SETTING_PLAYLIST_state, playlist.state.name());
						editor.putInt(SETTING_PLAYLIST_currentIndex, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the list; DELETED shows a toast only for URIs in this playlist; LOADED
	 * for either cache file starts a CacheSyncTask and redraws; ERROR shows its message when it is
	 * non-empty.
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
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int position = playlist.indexOfUri(fromUri);
						if (position != -1) {
							Toast.makeText(
								Podcast21645.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if (fileName != null && (fileName.equals(AUDIO_CACHE_FILENAME) || fileName.equals(CACHE_FILENAME))) {
					// A new task replaces the field without cancelling a previous one, so several
					// reconciliations may run.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)
				&& "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(
						Podcast21645.this,
						message,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reconciliation runs in the background over the playlist and writes its changes through the
	 * cache service; the list is redrawn on completion only if something changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		/**
		 * Brings the cache entries of the playlist's items in line with the
		 * files on disk and with the player's current state.
		 *
		 * @return whether anything changed, so that the list needs to be redrawn.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean refreshView = false;
			final AudioCacheService audioCacheService = Podcast21645.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// Storage availability decides whether cached files may count as present; when
				// storage is unavailable every keep flag is cleared and every DOWNLOADED entry is
				// reset to NONE.
				final boolean clearCacheFlags = StorageUtils.isStorageAvailable();
				final boolean autoQueueUnqueuedFiles = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isPlayingThisPlaylist
						? audioService.getCurrentItem()
						: AudioItem.empty();

					int count = playlist.size();
					// The loop also checks isCancelled, so cancelling in onStop ends it between
					// items.
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A kept entry loses its keep flag once its file is missing. A
								// downloaded entry that is not kept gains the flag when its file
								// exists and drops back to NONE when it does not.
								if (cacheItem.keep) {
									if (!(clearCacheFlags && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setKeep(uri, false);
										refreshView = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										if (clearCacheFlags && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
											audioCacheService.setKeep(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										refreshView = true;
									}
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Entries still QUEUED are started again when downloads are
								// allowed, but only for remote items that are not live streams.
								if (autoQueueUnqueuedFiles && status == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(
											audioItem.uri,
											false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									// A PLAYING or STREAMING status left on any item that is not
									// the service's current track is turned into STOPPED.
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										refreshView = true;
									}
								}
							}

							// The current item gets its live status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									audioCacheService.setStatus(uri, audioService.isStreaming()
										? CacheItem.CacheStatus.STREAMING
										: CacheItem.CacheStatus.PLAYING);
									refreshView = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									refreshView = true;
								}
							}
						}
					}
				}
				else {
					// Without a bound audio service only the keep and downloaded checks run; no
					// playing statuses change.
					int count = playlist.size();
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.keep) {
									if (!(clearCacheFlags && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setKeep(uri, false);
										refreshView = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										if (clearCacheFlags && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
											audioCacheService.setKeep(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										refreshView = true;
									}
								}
							}
						}
					}
				}
			}

			return refreshView;
		}

		/**
		 * Redraws the list if {@link #doInBackground} changed anything.
		 * This method won't be invoked if the task was cancelled.
		 *
		 * @param refreshView The result computed by {@link #doInBackground}.
		 */
		@Override
		protected void onPostExecute(Boolean refreshView) {
			if (!isCancelled() && refreshView && recyclerView != null) {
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

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED redraws the
	 * list, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message as the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates need a seek bar; when none is set, the time text is not updated
				// either.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);

					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatTime(pos));
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace the playlist with the manager's current one; NOT_LOADED falls
	 * back to expanding from resources, and an ERROR with status ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced, so it compares the service with the old
				// playlist; a service without a playlist also counts as a match.
				boolean isAudioServicePlaylist = false;
				if (audioService != null) {
					isAudioServicePlaylist =
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist);
				}

				Playlist.RepeatMode eventRepeatMode = getRepeatMode();
				// Read before the replacement, so the new playlist inherits the old playlist's
				// shuffle mode, while repeat is always OFF.
				Playlist.ShuffleMode eventShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast21645_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = eventRepeatMode;
					playlist.shuffleMode = eventShuffleMode;

					syncWithServicePlaylist(playlist);
					refreshAdapter();
					// The loaded playlist is saved straight away; after an expansion it is not
					// saved here because refreshPlaylist already asked the manager to save after
					// expanding.
					savePlaylist();

					if (isAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			}
			else if ("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isAudioServicePlaylist = false;
				if (audioService != null) {
					isAudioServicePlaylist =
						audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist);
				}

				Playlist.RepeatMode eventRepeatMode = getRepeatMode();
				Playlist.ShuffleMode eventShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast21645_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = eventRepeatMode;
					playlist.shuffleMode = eventShuffleMode;

					syncWithServicePlaylist(playlist);
					refreshAdapter();

					if (isAudioServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				hideRefreshing();
			}
			else if ("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app476307.Podcast21645.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must be a PlaylistStatus constant name, because valueOf
					// throws for any other text.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);

					switch (errorStatus) {
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Also true when no TelephonyManager is available; only a phone type of NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only while external storage is in the MEDIA_MOUNTED state.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item exists, the action view is expanded now and no deferred start is recorded.
	 */
	private void showRefreshing() {
		boolean animateNow = true;
		if (refreshMenuItem != null) {
			animateNow = false;
			refreshMenuItem.expandActionView();
		}

		// if the menu item isn't there yet, start the animation once it is created
		refreshAnimating = animateNow;
	}

	/**
	 * Always clears the deferred flag, so a spinner requested before the menu existed will not
	 * start later.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}

		refreshAnimating = false;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes from the reference held by ServiceBinder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;

			// If the service already holds a non-empty playlist that isSamePlaylist with ours, the service's
			// instance is adopted, so both share one current index and state. If the service has
			// no playlist or an empty one, ours is handed over. A different non-empty playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				boolean isAudioServicePlaylist = false;
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					isAudioServicePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
					if (isAudioServicePlaylist) {
						playlist = audioServicePlaylist;

						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// Cache statuses are reconciled against the newly connected player.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// An auto-play request waiting for the service is served here and consumed, so
				// refreshAdapter does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/**
	 * On connection the cache files are loaded, the adapter receives the cache source and a
	 * reconciliation runs; on disconnection the adapter's cache source is removed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(CACHE_FILENAME);

			if (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			dataSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Each run shows the service's position on the seek bar and as text, with -1 shown as "0:00",
	 * and posts itself again after 1000 ms while playback continues. It needs a seek bar and a
	 * bound service, and it stops rescheduling once playback is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) currentTimeView.setText(TimeFormatter.formatTime(pos));
					}
					else {
						seekBar.setProgress(pos);

						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) currentTimeView.setText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

}
