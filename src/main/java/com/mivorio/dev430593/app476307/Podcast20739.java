/*
 * Shows a podcast episode list and drives playback, caching, sharing and track-info dialogs
 * through two bound services and a playlist manager service. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers. onStop saves the playlist,
 * cancels the cache sync, unbinds both services and unregisters the receivers. The playlist comes
 * from one of two paths. It is either built at once from resource arrays, or, when those arrays
 * need expanding, loaded or expanded by Podcast20739_PlaylistManager, which reports back through
 * PLAYLIST_* broadcasts. The fields playlist, audioService and audioCacheService are shared by the
 * UI callbacks, the receivers and the background CacheSyncTask, and every user of them checks for
 * null because either service may be unbound at any moment.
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

public class Podcast20739 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one value serves every instance. It gates the download-and-play and download
	 * entries in the item context menu, and it starts false because nothing shown assigns it.
	 */
	private static boolean canDownload;
	/**
	 * Single shared checker used by isParentReachable with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means the colour has not been resolved yet. onCreate fills it from the theme only while
	 * it still holds -1, and it is later passed to AppUtils.getAppName when building share text.
	 */
	int accentColor = -1;
	private LocalBroadcastManager broadcastManager = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * The requested sound type, which is 1 for ringtone, 2 for notification or this class's own
	 * code 3 for alarm. It must survive the asynchronous settings and permission round trips, and
	 * -1 means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track index paired with pendingPermissionType. Every outcome, whether granted, denied or
	 * cancelled, resets both fields to -1 together.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * When true, track 0 is played once both the audio service and the adapter are ready. The flag
	 * is consumed and cleared by the service connection or by updateAdapter.
	 */
	private boolean pendingAutoPlay = false;
	/**
	 * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position from it.
	 */
	private View trackInfoView = null;
	/**
	 * Vertical scroll of the info dialog's ScrollView. It is saved across recreation and reapplied
	 * by a posted scrollTo after the text is set.
	 */
	int trackInfoScrollY = 0;
	/**
	 * Texts shown in the track-info dialog. All of them are saved in onSaveInstanceState and
	 * restored in onCreate, so an open dialog survives rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info is being fetched behind progress dialog 3. Restoring it in
	 * onCreate also counts as having shown track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Volatile because it may be read off the UI thread. hasNewHtml compares a candidate against
	 * it.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager. Such playlists are
	 * persisted to Podcast20739_playlist.json, reloaded on restart and given a refresh action.
	 */
	private boolean playlistExpandable = false;
	/**
	 * Set true when a non-config instance is retained for a configuration change, and reset to
	 * false in every onPause.
	 */
	private boolean retainingConfig;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast20739_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared checker under the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The toolbar refresh MenuItem. It holds a value only when onCreateOptionsMenu kept the
	 * refresh entry, and is null otherwise.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to show refresh progress that arrived before the menu existed.
	 * onCreateOptionsMenu honours it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh entry stays in the options menu. It is set for expandable
	 * playlists and restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo = false;

	/**
	 * Second step of the set-as-sound chain, after the write-settings step has passed. It records
	 * the request and then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, it asks
	 * for it, with a rationale dialog when the platform advises one. The type doubles as the
	 * request code, so onRequestPermissionsResult can route the answer. If already granted, it
	 * applies the sound at once; for example, type 3 with track 5 calls setAudioAs(5, TYPE_ALARM).
	 */
	private void requestStoragePermission(int type, int track)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// In the rationale case the system request is only sent after OK. Any other
				// button, or cancelling the dialog, drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast20739.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionType);
			}
		}
		else
		{
			// Code 3 is this class's own alarm code, and it is translated to
			// RingtoneManager.TYPE_ALARM here. getRingtoneTypeName accepts only the platform
			// constants, so the raw 3 must never reach setAudioAs.
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					setAudioAs(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					setAudioAs(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAs(track, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Cleared after acting, so a later permission result cannot replay this request.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Routes the answer by the request code chosen in requestStoragePermission. An empty
	 * grantResults array, which happens when the request is interrupted, is treated as a denial.
	 * Pending state is cleared after every code, including codes that are handed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case RingtoneManager.TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);

				}
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			// Local alarm code 3, mapped to TYPE_ALARM exactly as in requestStoragePermission.
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The superclass sets up the content view and toolbar, which findViewById and
		// setToolbarTitle below depend on.
		super.onCreate(savedInstanceState);

		// Local broadcasts are used for all four receivers registered in onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast20739_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once. A value already set is kept.
		if (accentColor == -1) {
			accentColor = AppUtils.getThemeColor(this);
		}

		boolean wasShowingTrackInfo = false;

		// Restores what onSaveInstanceState wrote. The keys must match it exactly, including
		// "LastBad7Html".
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was under way counts as showing info. This forces a playlist load with
			// no age limit below.
			if (trackInfoItem != null) wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Reapplies the last status or error text to the title view after recreation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null)
		{
			// Auto-play is honoured only on a fresh launch. After recreation it stays -1, so
			// rotating the screen does not restart the requested track.
			autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			i.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the manager is not already loading, the playlist is either fetched through the
		// manager (expandable resources) or built synchronously from the four resource arrays and
		// shown straight away.
		if (!Podcast20739_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20739_track_types, R.array.Podcast20739_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms. A saved playlist older than that is
				// reported as not loaded, which leads to a refresh.
				long maxAge = 1000L * 60L * 60L * 24L; // 1 day

				if (showingTrackInfo || wasShowingTrackInfo)
				{
					// While track info is or was on screen, the age limit drops to 0.
					maxAge = 0;
				}

				loadPlaylist(maxAge);
			} else {

				// Non-expandable path: the playlist is built in place with the Episode activity as
				// item class, shuffle taken from getShuffleMode and repeat off.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Podcast20739/podcast_playlist_24";

				Playlist.PlaylistExpander pe = expander.addTracks(this,
						R.array.Podcast20739_track_files,
						R.array.Podcast20739_track_titles,
						R.array.Podcast20739_track_descriptions,
						R.array.Podcast20739_track_types);

				pe.source = Playlist.PlaylistSource.MANUAL;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.itemClassName = "com.mivorio.dev430593.app476307.Podcast20739_Episode";

				playlist = pe.build();

				// Creates or refreshes the adapter and runs any pending auto-play.
				updateAdapter();

			}
		}
		else
		{
			// The manager is already loading, so a broadcast will deliver the playlist.
			// Expandability is recomputed only on a fresh start; after recreation the restored
			// values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20739_track_types, R.array.Podcast20739_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast20739_PlaylistManager.isExpanding(this)) {
				// Shows the refresh spinner now, or schedules it through startProgressWhenReady
				// when the menu is not built yet.
				showRefreshItem();
			}
		}

		// Hardware volume keys adjust media volume while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation at creation time. It stays -1 if no display is available.
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null)
		{
			initialRotation = d.getRotation();
		}
	}

	/**
	 * Opens the episode screen for the tapped row, and negative indices are ignored. The playlist
	 * is published through the manager's static holder before launch so the Episode activity can
	 * read it. The launch runs after an interstitial through ActivityLauncher. CLEAR_TOP reuses an
	 * existing Episode instance in the task.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast20739_Episode.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);

		Podcast20739_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the per-track menu. Each entry's item id is the track index and its group id is the
	 * action, and onContextItemSelected decodes both. Play-control entries need a bound cache
	 * service. A remote track that is not cached gets download, stream and progress options. A
	 * local or cached track gets play, pause, stop, rewind and delete. Share is added whenever
	 * shareEnabled is set.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {

			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {

				// The current track counts only when the service holds this same playlist and the
				// row is its current index.
				boolean isPlayingThisPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isPlayingThisTrack = (isPlayingThisPlaylist && playlist.isCurrentIndex(index));

				// Remote, not local and not yet in the cache, so the track can be downloaded or
				// streamed.
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri)) {

					if (canDownload) {
						CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
						// Download is offered only when the track is not already queued,
						// downloading, downloaded or playing. For example, status STOPPED shows
						// both entries, and STREAMING shows only plain download.
						boolean shouldDownloadAndRun = status != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (shouldDownloadAndRun) {

							CacheItem.CacheStatus avStatus =
									audioCacheService.getStatus(item.uri);
							if (avStatus != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index,
										0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					boolean isDownloading = (audioCacheService != null && audioCacheService.getStatus(item.uri) ==
							CacheItem.CacheStatus.DOWNLOADING);

					if (isDownloading) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}

					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
					boolean shouldStream = streamStatus != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;

					if (shouldStream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}

					// For the current track the live service state drives pause, stop and rewind.
					// For any other track, rewind appears only when the cache holds a saved
					// position above 0.
					if (isPlayingThisTrack) {
						if (audioService.isPlaying()) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (audioService.isPlaying() || audioService.isPaused()) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);

							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						} else {
							long position = audioCacheService.getProgress(item.uri);

							if (position > 0) {
								menu.add(18, index, 0, R.string.audio_context_menu_rewind);
							}
						}
					} else {
						long position = audioCacheService.getProgress(item.uri);

						if (position > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// Here the playlist's own recorded state is used rather than querying the
					// service.
					AudioService.PlaybackState state = playlist.state;

					// Play is shown for every track except the current one while it is playing.
					if (!isPlayingThisTrack || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}

					if (isPlayingThisTrack) {
						if (state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						long position = audioCacheService.getProgress(item.uri);

						if (position > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}

					// Delete is offered only when a cached copy exists.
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
	 * Wraps the play intent in a service PendingIntent. The cache service uses it to start
	 * playback once a download completes.
	 */
	static PendingIntent buildPlayPendingIntent(Context c, Playlist playlist, int index, String title, int requestCode) {

		Intent i = buildPlayIntent(c, playlist, index, title);

		return PendingIntent.getService(c, requestCode, i, 0);

	}

	/**
	 * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
	 * playlist id when known, the manager's package prefix and a non-empty title. It also nests a
	 * PendingIntent that asks the manager to load Podcast20739_playlist.json, so the service can
	 * rebuild the playlist itself. That nested PendingIntent gets a fresh request code from
	 * RequestCodes.next(), so separate calls do not resolve to the same PendingIntent.
	 */
	private static Intent buildPlayIntent(Context c, Playlist playlist, int index, String title) {
		Intent i = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null,
				c, AudioService.class);
		i.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
		i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

		if (playlist != null) {
			i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}

		i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast20739_PlaylistManager.getPackagePrefix());

		if (title != null && !title.isEmpty()) {
			i.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
		}

		Intent pi = Podcast20739_PlaylistManager.createLoadIntent(c, "Podcast20739_playlist.json");
		PendingIntent pendingIntent = PendingIntent.getService(c, RequestCodes.next(), pi, 0);

		i.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return i;
	}

	/**
	 * Once the audio service is bound, this reconciles playlists. If the service has none, it
	 * receives ours. If it holds the same playlist, the activity adopts the service's copy, which
	 * keeps its current index and state, and updates the adapter. A different playlist is left
	 * alone. Afterwards the cache sync runs, auto-play fires (an explicit track takes precedence
	 * over pendingAutoPlay), and the menu is rebuilt so goto_current_track can appear.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			audioBound = true;

			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					audioService.setActive(true);
				} else {
					if (playlist.isSamePlaylist(p)) {
						// Switching to the service's instance makes later index changes in this
						// activity visible to the player.
						playlist = p;
						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}

				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// autoPlayTrack is cleared after use, so reconnecting does not replay the track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else {
					if (pendingAutoPlay) {
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}

			supportInvalidateOptionsMenu();
		}

		// Only the flag is cleared. audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioBound = false;
		}
	};

	/**
	 * Starts playback of one track through the service. It sets the playlist cursor, resolves the
	 * item through the adapter, and does nothing when there is no adapter, no item or no service.
	 * A saved cache position of 0 or more is passed as SEEK_TO, so an episode resumes where it
	 * stopped.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = null;

		if (adapter != null) {
			ai = (AudioItem) adapter.getItem(index);
		}

		if (ai != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);

				if (audioCacheService != null) {
					int progress = audioCacheService.getProgress(ai.uri);
					if (progress >= 0) {
						intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
					}
				}

				startService(intent);

				// Cleared so the next setTrackTitle looks the view up again.
				titleView = null;

				// If the service is not bound yet, this binds it. The connection callback then
				// installs the playlist.
				if (!audioBound) {
					audioStarted = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Once the cache service is bound, this selects audio_cache.dat as the working file and
	 * preloads Podcast20739_cache.dat. The LOADED branch of AudioCacheServiceReceiver waits for
	 * exactly these two names. The service is then reactivated if it plays this playlist, the
	 * adapter gets the cache as its status source, and a sync reconciles statuses.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20739_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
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

		// Drops every cache reference so the adapter stops querying a dead service.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheState = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Returns false for a null service or a null or empty name. Otherwise it checks that the
	 * service's path for that name exists on disk.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache records with files on disk and with live playback off the UI thread. It
	 * returns a Boolean that is true when rows need redrawing. It reads the activity's playlist
	 * and audioService fields directly. onStop cancels it, and the loop checks isCancelled before
	 * each track.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// Snapshot of the field, so onStop setting it to null mid-run does not affect this
			// pass.
			AudioCacheService audioCacheService = Podcast20739.this.audioCacheService;

			Boolean adapterRefreshNeeded = false;

			if (playlist != null && audioCacheService != null) {
				boolean canWriteFiles = StorageUtils.isStorageAvailable();
				boolean allowDownloads = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// The current track is taken from the service only when it plays this
					// playlist. Otherwise AudioItem.empty() is compared against.
					AudioItem curTrack = isPlayingThisPlaylist
							? audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();

					for (int pos = 0; pos < count && !isCancelled(); pos++) {
						AudioItem ai = playlist.getItem(pos);

						if (ai != null) {
							String key = ai.uri;

							boolean isPlayingThisTrack = ai.isSameAs(curTrack);

							if (audioCacheService.hasItem(key)) {
								CacheItem item = audioCacheService.getItem(key);

								// A kept record is kept only while storage is writable and its
								// file still exists. Otherwise the flag is cleared.
								if (item.keep) {
									boolean keep = false;

									// Check for file
									keep = canWriteFiles && cachedFileExists(audioCacheService, item.fileName);

									// Update 'keep' flag if it is wrong
									if (!keep) {
										audioCacheService.setKeep(key, false);
										adapterRefreshNeeded = true;
									}
								} else {
									// A download that is not marked kept becomes kept when its
									// file exists, or is reset to NONE when the file is gone.
									// Example: DOWNLOADED, but the file was removed, gives NONE
									// plus a redraw.
									if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean canKeep = false;

										// Check for file
										canKeep = canWriteFiles && cachedFileExists(audioCacheService, item.fileName);

										if (canKeep)
										{
											audioCacheService.setKeep(key, true);
										}
										else {
											audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
										}

										adapterRefreshNeeded = true;
									}
								}

								CacheItem.CacheStatus status = item.status;

								// Queued remote items resume downloading when downloads are
								// allowed. Live streams are skipped.
								if (allowDownloads && status == CacheItem.CacheStatus.QUEUED) {
									if (ai.isRemote() && !ai.type.isLiveStream()) {
										audioCacheService.download(ai.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) &&
										(!isPlayingThisPlaylist || !isPlayingThisTrack)) {

									audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
									adapterRefreshNeeded = true;
								}
							}

							// The current track's status mirrors the service. Playing becomes
							// STREAMING or PLAYING, and paused becomes PAUSED. Any other state
							// leaves the record alone and, through continue, does not request a
							// redraw.
							if (isPlayingThisPlaylist && isPlayingThisTrack) {
								if (audioService.isPlaying()) {

									if (audioService.isStreaming()) {
										audioCacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
								} else {
									continue;
								}

								adapterRefreshNeeded = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the keep-flag and downloaded-file
					// reconciliation runs.
					int count = playlist.size();

					for (int pos = 0; pos < count && !isCancelled(); pos++) {
						AudioItem ai = playlist.getItem(pos);

						if (ai != null) {
							String key = ai.uri;

							if (audioCacheService.hasItem(key)) {
								CacheItem item = audioCacheService.getItem(key);

								if (item.keep) {
									boolean keep = false;

									// Check for file
									keep = canWriteFiles && cachedFileExists(audioCacheService, item.fileName);

									// Update 'keep' flag if it is wrong
									if (!keep) {
										audioCacheService.setKeep(key, false);
										adapterRefreshNeeded = true;
									}
								} else {
									if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean canKeep = false;

										// Check for file
										canKeep = canWriteFiles && cachedFileExists(audioCacheService, item.fileName);

										if (canKeep)
										{
											audioCacheService.setKeep(key, true);
										}
										else {
											audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
										}

										adapterRefreshNeeded = true;
									}
								}
							}
						}
					}
				}
			}

			return adapterRefreshNeeded;
		}

		@Override
		protected void onPostExecute(Object refreshNeeded) {
			// A cancelled task does not touch the views, which onStop may already have detached.
			if (isCancelled()) {
				return;
			}
			// The result is always the Boolean built in doInBackground.
			if ((Boolean) refreshNeeded) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	private CacheSyncTask cacheSyncTask;
	/**
	 * Track index to play once services are ready. -1 means none.
	 */
	private int autoPlayTrack = -1;
	private boolean audioBound = false;
	/**
	 * Marks that a bind was already requested, so onStart does not bind again before the
	 * connection callback arrives. onStop clears it.
	 */
	private boolean audioStarted = false;
	private boolean cacheBound;
	/**
	 * Same guard for the cache service, which is both started and bound.
	 */
	private boolean cacheStarted;

	/**
	 * Applies a repeat mode to the service and the playlist, then persists its name under
	 * REPEAT_MODE in the SoundBoardActivity preferences. commit writes synchronously. A null or
	 * empty message skips the toast. A single Toast is reused, so rapid taps replace its text
	 * rather than queueing new toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences pref = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);

		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(toastMsg);
				toast.show();
			}
		}
	}

	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource cacheState;
	private AudioService audioService;
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. Back or
	 * touch-outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * First step of the set-as-sound chain on devices that gate system settings. It records the
	 * request, then offers the system write-settings screen for this package, opened with request
	 * code 50. onActivityResult continues to the storage permission from there.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				}
		);
	}

	/**
	 * The settings screen's result code is not used. canWriteSettings is rechecked instead, and
	 * the chain continues only when both pending values are set. Every request is still passed to
	 * the superclass.
	 */
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		switch (request) {
			case 50:
				if (canWriteSettings()) {
					// Request File permission now
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}

		super.onActivityResult(request, result, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Retries the banner once the superclass signals that delayed ad loading may proceed.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * True only when the service is bound and holds the same playlist, as judged by
	 * isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() { return (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist())); }

	/**
	 * Each run flips the time view's visibility, so repeated runs make it blink. It does nothing
	 * until currentTimeView has been found.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	/**
	 * These flags start false. shareEnabled gates the share context entry, and shareVisible the
	 * toolbar share action.
	 */
	private boolean shareEnabled = false;
	private boolean shareVisible = false;
	/**
	 * Gate the alarm, notification and ringtone context actions (groups 3, 2 and 1).
	 */
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;

	/**
	 * Settings.System.canWrite exists only from API 23 (M). Older releases have no such gate, so
	 * the answer there is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Reports no telephony only when a TelephonyManager exists and says PHONE_TYPE_NONE. A missing
	 * manager counts as telephony present.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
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
	 * Final step of the set-as-sound chain. Checks run in this order: external storage mounted,
	 * playlist present, valid index, not a live stream, and telephony when the type is ringtone.
	 * Each failure shows its own toast. On success SetRingtoneService receives the item, the
	 * playlist folder and the platform type, and reports back through the RINGTONE_SET or ERROR
	 * broadcasts.
	 */
	private void setAudioAs(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
							i.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);

							startService(i);
						}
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
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager constants and throws IllegalArgumentException for
	 * anything else. For example, the local alarm code 3 would throw, which is why callers
	 * translate it to TYPE_ALARM first.
	 */
	private String getRingtoneTypeName(int type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Handles the transport and indicator buttons. Play, pause and stop go to the service as
	 * intents. Prev and next go to the service when it plays this playlist; otherwise they only
	 * move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();

			// Play restarts from the playlist's current index, or 0 with no playlist, after
			// handing the playlist to the service. Nothing happens while the service is unbound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackToPlay = 0;

					if (playlist != null) {
						trackToPlay = playlist.getCurrentIndex();
					}

					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackToPlay);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20739");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When another playlist, or none, is playing, the highlighted row moves without
				// starting audio.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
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
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE. Only the playlist is changed, not the
				// service or the stored preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
				if (playlist != null) {
					playlist.shuffleMode = shuffleMode;
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode reads as
				// OFF, so a tap selects ONE_TRACK.
				String msg = null;
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
					case OFF:
						msg = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
						break;
					case ONE_TRACK:
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
						break;
					case ALL_TRACKS:
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, msg);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Dispatches context actions by group id, with the item id carrying the track index. An id of
	 * -1 marks a menu item that is not tied to a track and goes to the superclass. Handled groups
	 * return true even when a guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Group ids must stay in step with those passed to menu.add in onCreateItemContextMenu.
		switch (groupId) {
			// Sound groups first need write-settings access, then storage permission, and only
			// then does setAudioAs run.
			case 1: {
				// Ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(RingtoneManager.TYPE_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(RingtoneManager.TYPE_RINGTONE, index);
					}
				}
				break;
			}

			case 2: {
				// Notification
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(RingtoneManager.TYPE_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(RingtoneManager.TYPE_NOTIFICATION, index);
					}
				}
				break;
			}

			case 3: {
				// Alarm
				if (alarmAllowed)
				{
					if (canWriteSettings()) {
						// Local alarm code, translated to TYPE_ALARM once permissions are settled.
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}

			// Sends the track description as plain text through ACTION_SEND. An empty description
			// falls back to a "listening to" line with the app name.
			case 4: {
				// Share
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);

						if (ai != null) {
							String message = buildTrackDescription(ai);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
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
			}

			// Stores the item and shows progress dialog 3. onPrepareDialog for id 3 starts the
			// actual fetch.
			case 6: {
				// Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			// Only remote, non-live tracks. The play PendingIntent goes to the cache service,
			// which fires it when the file is ready. If the cache service is not bound, the same
			// request is sent as a DOWNLOAD intent with AUTOPLAY extras.
			case 11:
				// download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						PendingIntent pendingIntent = buildPlayPendingIntent(this,
								playlist, index, audioItem.title, requestCode);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								// Start service and download this one normally
								Intent i = new Intent(
										"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class
								);
								i.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
								i.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(i);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast20739");
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Plain download with autoplay off. It goes through the bound service or a DOWNLOAD
			// intent.
			case 12:
				// download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent i = new Intent(
									"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class
							);
							i.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);

							startService(i);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service, and otherwise does nothing.
			case 13:
				// cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Stream and play share playTrack. The service decides how the source is played.
			case 14: // stream
			case 15: // play
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast20739");
				break;

			// Acts only when the row is the service's current track in this same playlist. The
			// service is marked active with player type 2 first.
			case 16:
				// pause
				if (audioService != null && playlist != null) {
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrent) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;

			case 17:
				// stop
				if (audioService != null && playlist != null) {
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
					if (isCurrent) {
						audioService.playerType = 2;
						audioService.setActive(true);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
				}
				break;

			// For the current track, seeks the player to 0 and clears the saved progress. For any
			// other track, clears the saved progress only, which requires a bound cache service.
			// The list is redrawn only when something changed.
			case 18:
				// rewind
				if (audioService != null && playlist != null) {

					boolean updated = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}

						updated = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							updated = true;
						}
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached copy through the bound service, or otherwise through a DELETE
			// intent.
			case 19:
				// delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.uri);
						} else {
							Intent i = new Intent(
									"com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class
							);
							i.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);

							startService(i);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	private static String getEventName() {
		// Always "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Carries live playback state into a freshly loaded or expanded playlist p, then hands p to
	 * the service. If the service playlist is not isEqualTo the current field but isSamePlaylist
	 * as p, the current index is carried across. The service's index is kept when its item still
	 * matches; otherwise the item is located by equality, then by URI. Example: the service is at
	 * index 4, a new episode is inserted at the top, the item at 4 differs, and the search finds
	 * it at 5. A service playlist that is a different list makes the method return without handing
	 * p over.
	 */
	private void setPlaylistBody(Playlist p) {
		if (audioService != null && p != null) {
			Playlist cur = audioService.getPlaylist();
			if (cur != null) {
				Playlist.ensureInitialized();

				// Take current state, if any
				if (!cur.isEqualTo(playlist)) {
					if (!cur.isSamePlaylist(p)) {
						return;
					}

					int idx = cur.getCurrentIndex();
					if (idx == -1 || !AudioItem.areSame(p.getItem(idx), audioService.getCurrentItem()))
					{
						AudioItem ai = audioService.getCurrentItem();
						if (ai != null)
						{
							idx = p.indexOf(ai);
							if (idx == -1) idx = p.indexOfUri(ai.uri);
						}
						else
						{
							idx = -1;
						}
					}

					if (p.isValidIndex(idx)) {
						p.setCurrentIndex(idx);
					}
				}

				// The playback state is copied whenever the service has a playlist, so rows show
				// the right play or pause icon.
				p.state = audioService.getState();
			}

			audioService.setPlaylist(p);
			audioService.playerType = 2;
		}

	}

	/**
	 * Presents the fetched info in dialog 2. It clears the in-progress state, then posts to the UI
	 * thread, because callers may run on a worker. For stream info other than the
	 * StreamInfo.empty() instance, compared by reference, the song title follows two line
	 * separators and a status block lists online state, listeners and bitrate. Otherwise only the
	 * title and the item description are shown, and the scroll position restarts at the top.
	 */
	void showTrackInfo(AudioItem ai, StreamInfo streamInfo)
	{
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Removes the progress dialog before the info dialog appears, so the two
						// never show together.
						removeDialog(3);

						String description;
						if (streamInfo != null && streamInfo != StreamInfo.empty()) {
							String separator = System.getProperty("line.separator");

							if (streamInfo.getSongTitle().length() > 0) {
								trackInfoTitle = ai.title + separator + separator + streamInfo.getSongTitle();
							} else {
								trackInfoTitle = ai.title;
							}

							description = getString(streamInfo.status != 0 ?
									R.string.metadata_status_online : R.string.metadata_status_offline) +
									separator + getString(R.string.metadata_current_listeners,
									streamInfo.currentListeners, streamInfo.uniqueListeners) +
									separator + getString(R.string.metadata_peak_listeners,
									streamInfo.peakListeners) +
									separator + getString(R.string.metadata_max_listeners,
									streamInfo.maxListeners) +
									separator + getString(R.string.metadata_bitrate,
									streamInfo.bitrate);
						} else {
							trackInfoTitle = ai.title;
							description = "";
						}

						trackInfoShoutcast = description;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = ai.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						hasNewHtml(ai.uri);
					}
				});
		}
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml. The id 3 path uses it to
	 * choose between fetching stream info and showing empty info.
	 */
	private boolean hasNewHtml(String html)
	{
		if (html != null && !html.equals(lastBadHtml))
		{
			return true;
		}

		return false;
	}

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int initialRotation = -1;

	/**
	 * Creates the adapter on first use, otherwise swaps in the current playlist and cache source,
	 * then restores the saved scroll. After any change it runs pending auto-play only when the
	 * service is stopped, or paused on a different playlist, so the user's current playback is not
	 * interrupted. autoPlayTrack is cleared whether or not it played. Example: the service is
	 * paused on this same playlist, so nothing starts.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null) return;
		boolean updated = false;

		if (recyclerView.getAdapter() == null)
		{
			// The cache source may still be null here. cacheConnection supplies it later.
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this,
					playlist, audioCacheService,
					R.layout.podcast_list_row_podcast20739));

			updated = true;
		}
		else
		{
			PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (audioCacheService != null)
				{
					adapter.setCacheSource(audioCacheService);
				}

				updated = true;
			}
		}

		restoreScrollPosition();

		if (updated && playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (pendingAutoPlay) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				}
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Priority order: the playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void restoreScrollPosition()
	{
		// Per-activity private preferences. listIndex defaults to the top of the list.
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// Reads the index written by saveListState.
			int idx = settings.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(idx);
			}
		}
	}

	/**
	 * Persists the first fully visible row. When no row is fully visible (-1), 0 is stored. The
	 * playlist's state name and current index are saved alongside, and commit writes synchronously
	 * because this runs in onPause and before a refresh.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstInView = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstInView == -1)
			{
				firstInView = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor se = settings.edit();
				if (se != null)
				{
					se.putInt("listIndex", firstInView);
					if (playlist != null) {
						se.putString("playerState", playlist.state.name());
						se.putInt("currentTrack", playlist.getCurrentIndex());
					}
					se.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh action view at once when the menu item exists. Otherwise it sets
	 * startProgressWhenReady, so onCreateOptionsMenu expands it later.
	 */
	private void showRefreshItem()
	{
		boolean needAction = true;

		if (refreshItem != null)
		{
			refreshItem.expandActionView();
			needAction = false;
		}

		startProgressWhenReady = needAction;
	}

	/**
	 * Also clears startProgressWhenReady, so a later menu rebuild does not restart the spinner.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			refreshItem.collapseActionView();
		}

		startProgressWhenReady = false;
	}

	/**
	 * The view is looked up lazily and cached. Both setters tolerate layouts that lack the view.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// Stored before display so onSaveInstanceState can restore the text.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Reacts to cache service broadcasts. A status change redraws the rows. A deletion toasts only
	 * when the URI belongs to this playlist. A LOADED report for either of the two cache files
	 * reruns the sync. An ERROR with a non-empty message is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Update adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri =
						intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
						Toast.makeText(Podcast20739.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");

				// Only the two files this screen selects in cacheConnection and onStart matter.
				// Their records are now in memory, so the reconciliation can run against them.
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast20739_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");

				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast20739.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Updates the seek bar and the current time while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms only while the service is playing. A position of -1
			// resets the bar and shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();

					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reacts to audio service broadcasts only while the service plays this playlist; everything
	 * else is dropped at once. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar
	 * and time text, and ERROR puts the message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			final boolean showUpdate = isPlayingThisPlaylist();

			if (!showUpdate) return;

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);

					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.formatTime(pos));
				}

			} else if (!"com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
					&& !"com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");

				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Created when the activity is constructed, so its posts run on the main thread. Background
	 * info callbacks use it to reach the views.
	 */
	private final Handler handler = new Handler();

	/**
	 * The teardown order matters. The playlist is saved first, unless a save is already running.
	 * The adapter drops its cache source and a cache save is requested before the cache service is
	 * unbound and its reference nulled. Receivers are unregistered and set to null so onStart
	 * registers fresh ones, and the view references are cleared so they are looked up again later.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast20739_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioStarted = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}

		// Runs while audioCacheService is still set, because the field is nulled just below.
		AudioCacheService.requestCacheSave(this, audioCacheService);

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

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

		titleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Builds a shareable line from the title, an optional "(album, artist, date)" part and the
	 * URI, all wrapped in the listening_to string. Example: title "Ep 1", artist "Host", no album
	 * and a date give "Ep 1 (Host, <short date>) <uri>". Without a title only the URI is used, and
	 * with neither the wrapper gets an empty string.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String toShare = "";

		if (item != null && item.title != null && item.title.length() > 0) {

			String album = item.album;
			String artist = item.artist;
			String year = item.date;

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;


			if (!hasAlbum && !hasArtist && !hasYear)
			{
				toShare = item.title;
			}
			else
			{
				String fullTrackName = item.title + " (";

				if (hasAlbum) {
					fullTrackName = fullTrackName + album;
				}

				if (hasArtist) {
					if (hasAlbum) {
						fullTrackName = fullTrackName + ", " + artist;
					} else {
						fullTrackName = fullTrackName + artist;
					}

				}

				if (hasYear) {
					// The date is parsed by DateParser and formatted with an abbreviated month.
					Date d = DateParser.parse(year);

					if (hasAlbum || hasArtist) {
						fullTrackName = fullTrackName + ", ";
					}

					fullTrackName = fullTrackName + DateUtils.formatDateTime(this,
							d.getTime(),
							DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_MONTH);
				}

				fullTrackName += ")";

				toShare = fullTrackName;
			}

			if (toShare.length() > 0) {
				toShare += " ";
			}

			toShare += item.uri;
		}
		else if (item != null && item.uri != null && item.uri.length() > 0)
		{
			toShare = item.uri;
		}

		return getString(R.string.listening_to, toShare);
	}

	/**
	 * Binds the audio service with a START intent and player type 2, binding only. Starts and
	 * binds the cache service with BIND_IMPORTANT, so it keeps running after unbind. When the
	 * cache service is already bound, this reselects its files instead. It then registers the four
	 * receivers, each only if onStop left it null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getPlayMode(this);

		if (!audioBound && !audioStarted) {
			audioStarted = true;

			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;

			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START",
					null, getApplicationContext(),
					AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (cacheBound && audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast20739_cache.dat");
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist if it is younger than maxAge. The answer comes
	 * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers refreshPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent =
			new Intent("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.action.LOAD",
					null,
					this,
					Podcast20739_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
				"Podcast20739_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and to save it
	 * afterwards. An empty template with this screen's name, source, modes and item class is
	 * published first. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast20739_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Podcast20739/podcast_playlist_24";

		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20739_Episode";

		Podcast20739_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast20739_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast20739_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast20739_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast20739_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
				"Podcast20739_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshItem();
	}

	/**
	 * The manager reads the playlist from its static holder, so it must be set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent =
				new Intent("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.action.SAVE",
						null,
						this,
						Podcast20739_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
				"Podcast20739_playlist.json");

		Podcast20739_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Handles manager results. LOADED and EXPANDED both adopt the manager's playlist with repeat
	 * reset to OFF and shuffle kept, merge live playback into it, rebind the adapter, and hand it
	 * to the service if that service had no playlist or the same one. Only LOADED writes it back,
	 * because expansion already saves. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service
				// against the previous playlist.
				boolean samePlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat =
						Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffle =
						getShuffleMode();

				Playlist p = Podcast20739_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					p.repeatMode = repeat;
					p.shuffleMode = shuffle;

					setPlaylistBody(p);

					updateAdapter();
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(p);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if ("com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeat =
						Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffle =
						getShuffleMode();

				Playlist p = Podcast20739_PlaylistManager.getCurrentPlaylist();

				if (p != null)
				{
					playlist = p;
					p.repeatMode = repeat;
					p.shuffleMode = shuffle;

					setPlaylistBody(p);

					updateAdapter();
					if (samePlaylist)
					{
						audioService.setPlaylist(p);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				hideRefreshItem();
			}
			else if (!"com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev430593.app476307.Podcast20739.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String ms = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				PlaylistStatus status;
				if (ms != null)
				{
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// IllegalArgumentException otherwise. Only ERROR_EXPANDING has an effect,
					// which is stopping the spinner.
					status = PlaylistStatus.valueOf(ms);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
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
			final String action = intent.getAction();

			if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A colour of -1 is ignored and the previous toolbar colour kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	/**
	 * The share action is pinned to the toolbar when shareVisible is set, and removed otherwise.
	 * The refresh entry is kept only when needRefreshAction is set. A spinner requested before the
	 * menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.podcast_list_options_menu, menu);

		// Enable or disable share button
		if (shareVisible) {
			MenuItem mii = menu.findItem(R.id.share);

			if (mii != null) {
				mii.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (mii != null) {
					mii.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					mii.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		boolean needItem = needRefreshAction;

		if (needItem)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// "Go to current track" is visible only while the service plays this playlist and has a
		// current index.
		MenuItem mi = menu.findItem(R.id.goto_current_track);
		if (mi != null)
		{
			boolean enable = (playlist != null && audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.getCurrentIndex() != -1);

			mi.setVisible(enable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle and repeat entries are handled only when a playlist exists. Unhandled ids fall
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.preferences:
				// Show preferences activity
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null &&
						audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					int index = playlist.getCurrentIndex();

					if (index != -1)
					{
						Intent i = new Intent(this, Podcast20739_Episode.class);

						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						i.putExtra("TRACK_INDEX", index);

						Podcast20739_PlaylistManager.setCurrentPlaylist(playlist);

						startActivity(i);
						handled = true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
						handled = true;
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;

			// The share text prefers the service's now-playing text, unless it equals the no_track
			// string, followed by the current URI. Otherwise it uses the playlist's current item,
			// and the final fallback names the app.
			case R.id.share:
			{
				String findPart = "";

				// Try to get current playing item
				if (audioService != null && audioService.hasCurrentTrack()) {
					String name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0) {
						if (!name.equals(getString(R.string.no_track))) {
							findPart = getString(R.string.listening_to, name);
						}
					}

					AudioItem ai = audioService.getCurrentItem();
					if (ai != null) {
						if (findPart.length() > 0) {
							findPart += " ";
						}

						findPart += ai.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();

					findPart = buildTrackDescription(ai);
				}

				if (findPart.length() == 0) {
					findPart = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, findPart);

				startActivity(intent);

				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position first, so updateAdapter returns to the same rows after
				// expansion.
				saveListState();
				refreshPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast20739");

				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so a later create or refresh can restore the list position.
		saveListState();

		retainingConfig = false;
	}

	/**
	 * Writes the keys read back in onCreate. The dialog's scroll offset is captured only while the
	 * info dialog and its view exist; otherwise no TrackInfoScrollY is written and onCreate uses
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outstate) {
		super.onSaveInstanceState(outstate);
		if (trackInfoItem != null) {
			outstate.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outstate.putString("LastBad7Html", lastBadHtml);
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);

		outstate.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outstate.putBoolean("NeedRefreshAction", needRefreshAction);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outstate.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Only expandable playlists are refreshed when the user returns. EXPANDED re-expands from
	 * resources, SAVED reloads with the one-day age limit, and any other status leaves things as
	 * they are.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdLoader.reset();

			PlaylistStatus pls = Podcast20739_PlaylistManager.getStatus(this);

			if (pls == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (pls == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	/**
	 * Id 2 fills the info view. Each of the artist, album, year, stream and description sections
	 * is visible only when its text is non-empty, and the saved scroll is reapplied after layout.
	 * Id 3 starts the fetch that later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (tv != null) {
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Update show / hide state
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (tv != null) tv.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				if (trackInfoItem != null) {
					final AudioItem ai = trackInfoItem;

					// Live streams query stream info only when hasNewHtml allows it. Otherwise the
					// dialog opens at once with empty stream data.
					if (ai.type.isLiveStream()) {

						if (hasNewHtml(ai.uri)) {
							trackInfoItem = ai;
							final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(final StreamInfo info) {
									if (handler == null) return;

									handler.post(new Runnable() {
										@Override
										public void run() {
											final StreamInfo si = info;

											showTrackInfo(ai, si);
										}
									});
								}
							};

							StreamInfoTask sit = new StreamInfoTask(callback);

							infoTask = sit;
							sit.execute(ai.uri);
						} else {
							showTrackInfo(ai, StreamInfo.empty());
						}
					} else {
						trackInfoItem = ai;

						// For non-live items the callback ignores the returned info and shows the
						// item's own fields.
						final TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								if (handler != null)
								{	handler.post(new Runnable() {
									@Override
									public void run() {
										Podcast20739.this.removeDialog(3);

										showTrackInfo(ai, StreamInfo.empty());
									}
								});
								}
							}
						};

						if (ai.isAsset()) {
							AssetInfoTask ait = new AssetInfoTask(cb);
							infoTask = ait;

							try {
								String path = ai.uri;

								// With no playlist the folder defaults to "Podcast20739", and an
								// empty folder leaves the URI as the path. Example: folder
								// "Podcast20739" and URI "ep1.mp3" open "Podcast20739/ep1.mp3".
								String folder = playlist != null ? playlist.folder : "Podcast20739";

								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								ait.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException ie) {
								ie.printStackTrace();

								infoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);

											showTrackInfo(ai, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask rit = new RemoteInfoTask(cb);
							infoTask = rit;

							rit.execute(ai.uri);
						}
					}
				} else {
					// Nothing to fetch, so the progress dialog is dismissed on the next loop pass.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}


	/**
	 * Managed dialogs are created once and reused until removed. Dialog 2 keeps trackInfoView for
	 * onPrepareDialog and for saving the scroll, and both its OK and cancel actions clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it stops the
	 * fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).

						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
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
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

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

	@Override
	public void onDestroy() {
		// Stops any info fetch, so its callback cannot post into a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}
}
