/*
 * Runs a podcast episode list screen: it builds or loads a playlist from resource arrays, shows it
 * in a RecyclerView through PlaylistAdapter, and drives playback, downloads, ringtone setting and
 * a track-info dialog. Playback and caching live in AudioService and AudioCacheService, which are
 * bound in onStart and released in onStop; LocalBroadcastManager receivers are registered and
 * unregistered in the same pair, so their broadcasts refresh the list only while the screen is
 * started. Loading, expanding and saving the playlist go to Podcast12440_PlaylistManager as
 * service intents, and the Playlist object itself travels through that class's static
 * setLoadedPlaylist and getLoadedPlaylist. Ringtone requests survive permission prompts in
 * pendingGroupId and pendingItemId. Track info flows from showDialog(3), to the fetch started in
 * onPrepareDialog, to showTrackInfo, to showDialog(2).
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
import android.content.res.AssetManager;
import android.content.res.Resources;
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

/**
 * The activity is its own click handler for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshList passes `this` for both adapter listeners.
 */
public class Podcast12440 extends MivorioActivity
						   implements View.OnClickListener,
									  PlaylistAdapter.ItemClickListener,
									  PlaylistAdapter.ContextMenuListener
{
	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 marks the value as unset; onCreate fills it from AppUtils.getThemeColor, and it is later
	 * handed to AppUtils.getAppName when share text falls back to the app name.
	 */
	int artworkId = -1;
	/**
	 * True when the playlist comes from the manager's load or expand path rather than being built
	 * in onCreate; it is saved across recreation and gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once both the playlist and the audio service are
	 * ready; refreshList and onServiceConnected consume it and reset it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Group and item of a ringtone request waiting on a permission prompt or the write-settings
	 * screen; -1 in both means nothing is pending, and every outcome of the prompt resets them to
	 * -1.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spin was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spin when it sees this flag, and the flag is saved across
	 * recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh action in the options menu; it is only true for expandable playlists,
	 * since only those can be re-expanded through the manager.
	 */
	private boolean needRefreshAction;

	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;

	private int lastSeekValue = -536870913;
	private int lastSeekValueAlt = -536870913;

	private AudioService audioService;
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private RefreshCacheTask cacheRefreshTask;
	boolean showingTrackInfo;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareActionEnabled = false;

	private final Handler uiHandler = new Handler();
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	private String statusText;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched behind progress dialog 3; it is saved as a Parcelable so
	 * that after recreation onPrepareDialog(3) can start the fetch again.
	 */
	AudioItem pendingItem;

	private static boolean downloadEnabled;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private Playlist playlist;
	/**
	 * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it; showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask currentTask;
	private CacheSource infoTask;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private boolean blinkVisible = false;
	/**
	 * Each run flips currentTimeView between visible and invisible, so calling it repeatedly makes
	 * the time label blink; it does nothing until that view has been looked up.
	 */
	private final Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
	 * -1 means none, and it is reset after use so a later refresh or bind does not replay it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. Android does not count extras when it
	 * matches PendingIntents, so each caller passes a fresh uniqueCode, which keeps one track's
	 * intent from replacing another's.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int itemId, String title, int uniqueCode)
	{
		PendingIntent playPi = null;
		Intent playIntent = buildPlayIntent(context, playlist, itemId, title);
		playPi = PendingIntent.getService(context, uniqueCode, playIntent, 0);
		return playPi;
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index and player type 2, the playlist
	 * id when a playlist exists, and the title only when it is non-empty.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int itemId, String title)
	{
		Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", itemId);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast12440_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
		}
		// A second PendingIntent, aimed at the manager's load of the same JSON file that
		// savePlaylist writes, rides along as an extra; it gets its own request code from
		// RequestCodes.next() so it stays distinct from the play intent.
		Intent playlistIntent = Podcast12440_PlaylistManager.createLoadIntent(context, "Podcast12440_playlist.json");
		int requestCode = RequestCodes.next();
		PendingIntent playlistPi = PendingIntent.getService(context, requestCode, playlistIntent, 0);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", playlistPi);
		return playIntent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every receiver below is registered with this local manager, so the broadcasts stay
		// inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast12440_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the first creation of this instance fills the value; -1 is the unset marker.
		if (artworkId == -1) {
			artworkId = AppUtils.getThemeColor(this);
		}

		boolean restoringTrackInfo = false;
		// Each key read here is written by onSaveInstanceState; restoringTrackInfo becomes true
		// when the info dialog was open or a fetch was in flight.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent rotateIntent = getIntent();
		if (rotateIntent != null) {
			// The auto-play extra is honoured only when there is no saved state, so a rotation or
			// other recreation does not restart the requested track.
			autoPlayTrack = savedInstanceState == null ? rotateIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			rotateIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is busy loading or expanding, this branch creates nothing and waits for
		// its broadcast. Otherwise an expandable playlist is requested from the manager, and a
		// plain one is built here straight from the resource arrays.
		if (!Podcast12440_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12440_track_types, R.array.Podcast12440_track_files);
			if (playlistExpandable) {
				// Don't create the playlist yet, wait for it to be loaded from Podcast12440_PlaylistManager
				needRefreshAction = true;
				// The saved file may be up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000 ms)
				// on a normal start. A max age of 0 is passed while the track-info dialog is being
				// restored.
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.name = "Podcast12440/podcast_playlist_10";
				// The builder returned by addTracks, not the original expander, receives the
				// source, modes and item class before build().
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast12440_track_files, R.array.Podcast12440_track_titles, R.array.Podcast12440_track_descriptions, R.array.Podcast12440_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = resolveShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12440_Episode";
				playlist = resourceExpander.build();

				refreshList();
			}
		} else {
			// Either loading or expanding
			if (savedInstanceState == null) {
				// Activity is not restarting, so probably starting first time...
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12440_track_types, R.array.Podcast12440_track_files);
			}
			// An expand already in progress keeps the spinner going; if the menu does not exist
			// yet, startRefreshSpinner defers the spin.
			if (Podcast12440_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onStart() {
		super.onStart();
		final Context context = this;

		streamType = PodcastPreferences.getPlayMode(context);

		// Bind to AudioService during onStart()
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent service = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, context, AudioService.class);
			service.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds.
		// When it is already bound, only its current and preloaded cache files are set again.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent service = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, context.getApplicationContext(), AudioCacheService.class);
			startService(service);
			bindService(service, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast12440_cache.dat");
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so registrations always come in pairs.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.ERROR");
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

		// The playlist is written back only when the manager is not already saving or expanding,
		// so a save started here does not overlap one in progress.
		if (playlistExpandable && !Podcast12440_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling interrupts the background reconciliation; its loop checks isCancelled between
		// tracks, and onPostExecute skips the list refresh after a cancel.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// The adapter drops its cache source before the service reference below is nulled, so the
		// list stops asking the unbound service for state.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		// The cache save request is issued while cacheService is still set, before the unbind
		// clears it.
		AudioCacheService.requestCacheSave(this, cacheService);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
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
		// These views are looked up again lazily after a restart, through setStatusText and the
		// seek-bar code.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the permission was granted, the stored ringtone request resumes; otherwise it is
		// dropped.
		switch (requestCode) {
			// Returning from the write settings screen
			case 50:
				if (canWriteSettings()) {
					if (pendingGroupId != -1 && pendingItemId != -1) {
						setRingtoneWithPermission(pendingGroupId, pendingItemId);
					}
				} else {
					pendingGroupId = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position, playback state and current track are saved on every pause, so
		// restoreListPosition can scroll back after a reload.
		saveListState();
		retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the context-menu group ids that setRingtoneWithPermission
		// passes on, and each maps to one RingtoneManager type. The pending ids are cleared
		// whatever the result, including for codes this class does not handle.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingGroupId = -1;
		pendingItemId = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		MenuItem shareItem = null;
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When the share action is not enabled, the menu item is removed instead of hidden.
		if (shareActionEnabled) {
			shareItem = menu.findItem(R.id.share);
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
		// The refresh item is kept only for expandable playlists. A spin requested before the menu
		// existed is started here, now that refreshMenuItem exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The "go to current track" item is visible only when the service is playing this same
		// playlist and it has a current index; onServiceConnected invalidates the menu so this is
		// evaluated again.
		MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
		if (gotoCurrent != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				visible = isOurTrack && currentTrack != -1;
			}
			gotoCurrent.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
	        case R.id.goto_current_track:
	        	if (playlist != null && audioService != null) {
					boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isOurTrack && currentTrack != -1) {
						// The episode screen gets the playlist through the manager's static slot
						// rather than the intent, so setLoadedPlaylist must come before
						// startActivity.
						intent = new Intent(this, Podcast12440_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast12440_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						return true;
					}
	        	}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	return true;
	        case R.id.preferences:
	        	intent = new Intent(this, PodcastPreferences.class);
	        	startActivity(intent);
	        	return true;
	        case R.id.refresh:
	        	// The position is saved first, because the re-expanded list is rebuilt and then
	        	// scrolled back through restoreListPosition.
	        	saveListState();
	        	reloadPlaylist();
	        	analyticsEventName();
	        	getActivityTitleForAnalytics();
	        	Analytics.trackEvent("Podcast", "Refresh", "Podcast12440");
	        	return true;
	        // The repeat items change the mode without a toast, since the message argument is
	        // null.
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
	        case R.id.share:
	        	// Share text is built from the service's current track when there is one, then
	        	// from the local playlist's current item, and finally from the app name. For
	        	// example, now-playing text "Intro" with item uri "intro.mp3" gives the
	        	// listening_to string for "Intro" followed by " intro.mp3".
	        	String text = "";
	           	if (audioService != null && audioService.hasCurrentTrack()) {
	           		String trackTitle = audioService.getNowPlayingText();
	           		if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
	           			text = getString(R.string.listening_to, trackTitle);
	           		}
	           		AudioItem trackInfo = audioService.getCurrentItem();
	           		if (trackInfo != null) {
		           		if (text.length() > 0) {
		           			text += " ";
		           		}
		           		text += trackInfo.uri;
	           		}
	           	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	           		text = describeTrack(playlist.getCurrentItem());
	           	}
	        	if (text.length() == 0) {
	            	String appName = AppUtils.getAppName(this, artworkId);
	           		text = getString(R.string.listening_to, appName);
	        	}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
	        	return true;
	        // The shuffle items only set the local playlist's mode; nothing is stored in
	        // preferences, unlike setRepeatMode.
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
	        case R.id.stop:
	        	if (audioService != null) {
					// The stop action and class both come from the bound service instance, so the
					// intent reaches that same service.
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        	return true;
	        default:
	        	break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "Title (Artist, Album, date) uri" and keeps only the parts that are present, then
	 * wraps the result in the listening_to string. For example, title "Intro" with album "Season
	 * 1", no artist or date and uri "intro.mp3" gives "Intro (Season 1) intro.mp3". With no title
	 * only the uri is used; with no title or uri an empty string is wrapped.
	 */
	private String describeTrack(AudioItem track) {
		String trackTitle = "";
		if (track != null && track.title != null && track.title.length() > 0) {
			trackTitle = track.title;
			boolean hasArtistName = track.artist != null && track.artist.length() > 0;
			boolean hasAlbumTitle = track.album != null && track.album.length() > 0;
			String releaseDate = track.date;
			boolean hasReleaseDate = releaseDate != null && releaseDate.length() > 0;
			if (hasArtistName || hasAlbumTitle || hasReleaseDate) {
				trackTitle += " (";
				if (hasArtistName) {
					trackTitle += track.artist;
					if (hasAlbumTitle) {
						trackTitle += ", " + track.album;
					}
					if (hasReleaseDate) {
						// The date string is parsed by DateParser and printed with an abbreviated
						// month; the same formatting repeats in all three branches below.
						Date dateFrom = DateParser.parse(releaseDate);
						trackTitle += ", " + DateUtils.formatDateTime(this, dateFrom.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
					}
				} else {
					if (hasAlbumTitle) {
						trackTitle += track.album;
						if (hasReleaseDate) {
							Date dateFrom = DateParser.parse(releaseDate);
							trackTitle += ", " + DateUtils.formatDateTime(this, dateFrom.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					} else {
						if (hasReleaseDate) {
							Date dateFrom = DateParser.parse(releaseDate);
							trackTitle += DateUtils.formatDateTime(this, dateFrom.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
						}
					}
				}
				trackTitle += ")";
			}
			if (trackTitle.length() > 0) {
				trackTitle += " ";
			}
			trackTitle += track.uri;
		} else if (track != null && track.uri != null && track.uri.length() > 0) {
			trackTitle = track.uri;
		}
		return getString(R.string.listening_to, trackTitle);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 means the item is not a track entry; it goes to the base class unchanged.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 only records the track and opens the progress dialog; the actual info fetch
		// starts in onPrepareDialog(3).
		if (groupId == 6) {
			// Get track info
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		// The group ids match those added in onCreateItemContextMenu: 1–3 set ringtones, 4 shares,
		// 11–13 download, 14–15 play, 16–18 control playback and 19 deletes a download.
		switch (groupId) {
		case 1:
			// Ringtone, notification and alarm requests go straight to the storage-permission step
			// when the app can write system settings; otherwise the user is first sent to the
			// write-settings screen.
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		case 4:
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						String trackTitle = describeTrack(track);
						if (trackTitle.length() == 0) {
							trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, artworkId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
			return true;
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				// Only remote, non-live tracks can be downloaded. The play PendingIntent travels
				// with the download so that playback can begin once it completes.
				if (track != null && track.isRemote() && !track.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, track.title, requestCode);
					if (playIntent != null) {
						// A bound cache service is called directly; without one, the same request
						// is sent as a DOWNLOAD intent that starts the service.
						if (cacheService != null) {
							cacheService.startDownload(track.uri, false, true, playIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast12440");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		case 12:
			// Download
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null && track.isRemote() && !track.type.isLiveStream()) {
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.download(track.uri, false);
					}
				}
			}
			return true;
		case 13:
			// Cancel download
			if (playlist != null && cacheService != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					cacheService.cancelDownload(track.uri);
				}
			}
			return true;
		case 14:
		case 15:
			// Stream or play
			playTrackAt(itemId);
			analyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast12440");
			return true;
		case 16:
			// Pause
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case 17:
			// Stop
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;
		case 18:
			// Rewind
			if (audioService != null && playlist != null) {
				boolean rewound = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
					}
					rewound = true;
				} else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					rewound = true;
				}
				if (rewound) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19:
			// Delete download
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", track.uri);
						startService(intent);
					} else {
						cacheService.deleteDownload(track.uri);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Uri of the last live stream whose info fetch failed. It persists across recreation under
	 * "LastBad7Html" and is written by the fetch callback on a worker path, so it is volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * True for a uri other than the last failed one; onPrepareDialog uses it so a stream that just
	 * failed is not queried again.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill
		// it and onSaveInstanceState can read its scroll position. OK and cancel both clear
		// showingTrackInfo, so the dialog is not restored afterwards.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
				        }
			        }
				).setOnCancelListener(new DialogInterface.OnCancelListener() {
				    public void onCancel(DialogInterface dialog) {
				        showingTrackInfo = false;
				    }
				});
			dialog = builder.create();
			break;
		// Dialog 3 is the indeterminate "getting info" spinner. Cancelling it stops the running
		// task, forgets the pending item and removes the cached dialog.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    public void onCancel(DialogInterface dialog) {
			    	if (currentTask != null) {
			    		currentTask.cancel(true);
			    		currentTask = null;
			    		pendingItem = null;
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
	 * The text is stored before the view update, so it survives recreation even while the title
	 * view is missing; the view is looked up again after onStop clears it.
	 */
	private void setStatusText(final String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Reconciles cache entries for this playlist's tracks with the files on disk and the service's
	 * playback state, then refreshes the list if anything changed.
	 */
	final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		// Taken on the main thread when the task is made, so onStop clearing the activity's field
		// cannot null it under the worker.
		private final AudioCacheService cacheService = Podcast12440.this.cacheService;

		public RefreshCacheTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// For each track in the cache, a kept entry loses its keep flag when its file is
			// missing or storage is unmounted. A DOWNLOADED entry without keep becomes kept if its
			// file exists and returns to NONE if not. Both cases count as a change.
			boolean changed = false;
			Playlist localPlaylist = playlist;
			if (localPlaylist != null && cacheService != null) {
				boolean isExternalStorageMounted = StorageUtils.isStorageAvailable();
				boolean canDownload = StorageUtils.isDownloadAllowed();
				// With a bound audio service the loop also fixes playback statuses; without one
				// the loop further down only checks files.
				if (audioService != null) {
					boolean isOurTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in for the
					// current item, so no track here matches it.
					AudioItem current = isOurTrack ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isThisTrack = item.isSameAs(current);
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.keep) {
									boolean match = false;
									if (isExternalStorageMounted && cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getFilePath(cacheItem.fileName));
											match = file.exists();
										}
									}
									if (!match) {
										cacheService.setKeep(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean match = false;
										if (isExternalStorageMounted && cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File file = new File(cacheService.getFilePath(cacheItem.fileName));
												match = file.exists();
											}
										}
										if (match) {
											cacheService.setKeep(uri, true);
										} else {
											cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued remote non-live tracks are downloaded only when
								// StorageUtils allows downloads. A stale PLAYING or STREAMING mark
								// on a track the service is not playing becomes STOPPED.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!isOurTrack || !isThisTrack) {
										cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The track being played gets STREAMING or PLAYING, depending on the
							// service, or PAUSED when paused; a stopped service leaves its status
							// unchanged.
							if (isOurTrack && isThisTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.hasItem(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.keep) {
									boolean match = false;
									if (isExternalStorageMounted && cacheService != null) {
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(cacheService.getFilePath(cacheItem.fileName));
											match = file.exists();
										}
									}
									if (!match) {
										cacheService.setKeep(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean match = false;
										if (isExternalStorageMounted && cacheService != null) {
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
												File file = new File(cacheService.getFilePath(cacheItem.fileName));
												match = file.exists();
											}
										}
										if (match) {
											cacheService.setKeep(uri, true);
										} else {
											cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService localCacheService = cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A task cancelled by onStop does not touch the list, which may be detached by then.
			if (!isCancelled()) {
				if (result && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling the info task here keeps its callback from posting showTrackInfo into a
		// destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Each key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise the last
		// stored value is written.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// screen's playback does not change this list.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// A position update moves the seek bar and the elapsed-time label, but only after
				// seekBar has been set.
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
					}
				}
			} else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (error != null) {
					setStatusText(error);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service follows this screen is decided before the playlist is
				// replaced: it either has no playlist or has the one being swapped out. The
				// shuffle mode is also resolved from the old playlist, so it carries over.
				boolean matches = audioService != null
						            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				// The new playlist gets repeat OFF and the carried-over shuffle mode, is synced
				// with the service's current track, is shown, and is saved back to disk.
				Playlist newList = Podcast12440_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistTracking(playlist);
					refreshList();
					savePlaylist();
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
				    }
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Re-expand from the original track data.
				reloadPlaylist();
			} else if ("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except there is no save here, because reloadPlaylist
				// already asks the manager to save after expanding; the spinner stops here.
				boolean matches = audioService != null
						            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newList = Podcast12440_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistTracking(playlist);
					refreshList();
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
				    }
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the exact name of a PlaylistStatus constant, since
				// valueOf throws IllegalArgumentException for any other string; only
				// ERROR_EXPANDING stops the spinner.
				String status = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Any cache status change redraws the whole list, because rows show download state.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
				// The deletion toast appears only when the deleted uri belongs to this playlist.
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					if (playlist.indexOfUri(uri) != -1) {
						Toast.makeText(Podcast12440.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// Only the two cache files set up in onStart and onServiceConnected trigger a
				// reconciliation; other cache files loading are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast12440_cache.dat"))) {
					cacheRefreshTask = new RefreshCacheTask();
					if (cacheRefreshTask != null) {
						cacheRefreshTask.execute((Void[])null);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			    }
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					Toast.makeText(Podcast12440.this, error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance is taken from the binder's serviceReference, so this code
			// assumes AudioService is in the same process.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// When the service already holds the same non-empty playlist, the screen
						// adopts the service's object so both share one current index and state.
						// When the service has none, it is given this one. When it has a different
						// playlist, nothing is changed.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);
							// Let the list show the service's playlist object.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					// The cache statuses are reconciled now that the playback state is known.
					cacheRefreshTask = new RefreshCacheTask();
					if (cacheRefreshTask != null) {
						cacheRefreshTask.execute((Void[])null);
					}
					// An auto-play track from the intent takes precedence over a pending
					// play-from-start; both are cleared once used.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrackAt(0);
							autoPlayPending = false;
						}
					}
				}
			}
			// The menu is invalidated so onPrepareOptionsMenu can show the go-to-current item now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			audioBound = false;
		}
	};

	/**
	 * The track is looked up through the adapter, so nothing is played until refreshList has
	 * installed one; a bound service is also required.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			track = (AudioItem)adapter.getItem(trackIndex);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null) {
				// A stored progress of 0 or more becomes SEEK_TO, so play resumes where the track
				// was left; a negative value means no saved position.
				int seekTo = cacheService.getProgress(track.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekTo);
				}
			}
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind it, and
			// onServiceConnected then links it to this screen.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// These are the same two cache files that onStart sets when the service is already
			// bound.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast12440_cache.dat");
			if (audioService != null && playlist != null) {
				// The service is marked active only when it is playing this same playlist.
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setActive(true);
				}
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
				playlistAdapter.setCacheSource(cacheService);
			}
			cacheRefreshTask = new RefreshCacheTask();
			if (cacheRefreshTask != null) {
				cacheRefreshTask.execute((Void[])null);
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * The ids are stored before any prompt, because the dialog callbacks and
	 * onRequestPermissionsResult read them later. The permission request code is the group id
	 * (1–3), which onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void setRingtoneWithPermission(int groupId, int itemId)
	{
		pendingGroupId = groupId;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request)
						, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast12440.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingGroupId);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGroupId = -1;
										pendingItemId = -1;
										break;
									default:
										pendingGroupId = -1;
										pendingItemId = -1;
										break;
								}
							}
						}
						, new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								pendingGroupId = -1;
								pendingItemId = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
			}
		} else {
			// With the permission already held, the ringtone is set at once and the pending ids
			// are cleared.
			switch (groupId) {
			case 1:
				setRingtoneFor(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFor(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFor(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingGroupId = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * The current playlist's mode wins, then the service's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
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
	 * The mode is applied to both the service and the playlist and stored under "REPEAT_MODE" with
	 * a synchronous commit. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is reused, so quick repeated taps replace its text instead of queuing
				// a toast for each tap.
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

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();
			switch (id) {
		        // Play hands this playlist to the service and sends the current index, or 0 when
		        // there is no playlist.
		        case R.id.play:
		        	if (audioService != null) {
			        	audioService.setPlaylist(playlist);
			        	audioService.playerType = 2;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist.getCurrentIndex());
						} else {
							intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", 0);
						}
						intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
						startService(intent);
						analyticsEventName();
						getActivityTitleForAnalytics();
			        	Analytics.trackEvent("Podcast", "Play", "Podcast12440");
		        	}
		        	break;
		        case R.id.pause:
		        	if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
		        	}
		        	break;
		        case R.id.stop:
		        	if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
		        	}
		        	break;
		        case R.id.prev:
		        	// When the service plays this playlist, previous and next go to the service.
		        	// Otherwise only the local cursor moves and the list is redrawn, so the chosen
		        	// row is highlighted without starting playback.
		        	if (isPlayingThisPlaylist()) {
			        	Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			        	startService(intent);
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
		        	break;
		        case R.id.next:
		        	if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
		        	break;
		        case R.id.indicator_shuffle:
		        	// The shuffle toggle reads the resolved mode and flips it between SEQUENTIAL
		        	// and SHUFFLE. Any other mode counts as "on" and becomes SEQUENTIAL.
		        	Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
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
		        case R.id.indicator_repeat:
		        	// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
		        	// step; a missing playlist counts as OFF.
		        	Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
		        	switch (repeatMode) {
		        	case OFF:
		        		String message = getString(R.string.repeating_current_song);
			        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
			        	break;
		        	case ONE_TRACK:
		        		message = getString(R.string.repeating_all_songs);
			        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
		        		break;
		        	case ALL_TRACKS:
		        		message = getString(R.string.repeat_is_off);
			        	setRepeatMode(Playlist.RepeatMode.OFF, message);
		        		break;
		        	default:
		        		break;
		        	}
		        	break;
			}
		}
	}

	private static String analyticsEventName() {
		// Returns "podcast_event".
		String eventName = "Podcast".toLowerCase() + "_event";
		return eventName;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast12440_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings permission was granted at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The request is stored and the system write-settings screen is opened for this package with
	 * request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;
		showPermissionDialog(getString(R.string.write_settings_permission_request)
				, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
							default:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
						}
					}
				}
				, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by `which`; a back press
	 * goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int primaryColor) {
		// -1 means no colour was extracted, so the previous toolbarColor is kept.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. An EXPANDED status re-expands, and
		// SAVED reloads a file up to one day old.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast12440_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist is handed over through the static slot before the SAVE intent starts the
		// manager.
		Intent saveIntent = new Intent("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.action.SAVE", null, this, Podcast12440_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12440_playlist.json");
		Podcast12440_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void refreshList()
	{
		// The adapter is created on the first call and only updated later. The cache source is
		// reattached only when one is bound, so a missing service does not clear an attached one.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast12440);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			// The && binds tighter than ||, so a track plays when the service is stopped, or when
			// it is paused on a different playlist. Playback of this playlist that is running or
			// paused is left alone.
			if (autoPlayTrack >= 0) {
				boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no auto-play request the method returns without touching autoPlayPending.
				if (!autoPlayPending) {
					return;
				}
				boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void saveListState()
	{
		if (layoutManager != null) {
			// The first fully visible row is saved; -1, which means no row is fully visible, falls
			// back to 0.
			int lastRead = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastRead == -1) { // No completely visible items?
				lastRead = 0; // Start from the start of the list.
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastRead);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * An empty playlist carrying the name, source, modes and item class is published as the
	 * template. The intent carries the resource-array ids to expand from and asks the manager to
	 * save afterwards, and the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void reloadPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast12440_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Podcast12440/podcast_playlist_10";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12440_Episode";

		Podcast12440_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12440_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12440_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast12440_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12440_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12440_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * maxAge is passed to the manager as a number of milliseconds.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12440.PlaylistManager.action.LOAD", null, this, Podcast12440_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast12440_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Without a menu item the spin is recorded in refreshSpinning, and onCreateOptionsMenu starts
	 * it later.
	 */
	private void startRefreshSpinner()
	{
		boolean spinPending;
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			spinPending = false;
		} else {
			// Start it once the menu item exists
			spinPending = true;
		}
		refreshSpinning = spinPending;
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		refreshSpinning = false;
	}

	@Override
	public void onItemClick(int itemId) {
		// Negative ids are ignored, since they do not name a row.
		if (itemId < 0)
			return;
		Intent intent = new Intent(this, Podcast12440_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemId);
		// The playlist is published before the episode screen starts, because that screen reads it
		// from the same static slot.
		Podcast12440_PlaylistManager.setLoadedPlaylist(playlist);
		// An interstitial may be shown first; the episode screen starts through ActivityLauncher
		// afterwards.
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		if (playlist == null || !playlist.isValidIndex(itemId)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(itemId);
		if (audioItem != null)
			menu.setHeaderTitle(audioItem.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null) {
			boolean isThisTrack;
			// Remote tracks not yet available offline get download, stream and playback items.
			// Local or cached tracks get play and playback controls, plus delete when cached.
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !cacheService.isAvailable(audioItem.uri)) {
				String uri = audioItem.uri;
				if (downloadEnabled) {
					CacheItem.CacheStatus status = cacheService.getStatus(uri);
					// Download options appear only for tracks that are not queued, downloading,
					// downloaded or playing. Download-and-play is also hidden while the track is
					// streaming.
					boolean enabled = status != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;
					if (enabled) {
						if (cacheService.getStatus(uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, itemId, Menu.NONE, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, itemId, Menu.NONE, R.string.audio_context_menu_download);
					}
				}
				if (cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(13, itemId, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus status = cacheService.getStatus(uri);
				boolean enabled = status != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING;
				if (enabled) {
					menu.add(14, itemId, Menu.NONE, R.string.audio_context_menu_stream);
				}
				// Pause, stop and rewind apply only to the service's current track in this
				// playlist; any other track offers rewind only when it has saved progress above 0.
				isThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				if (isThisTrack && audioService.isPlaying()) {
					menu.add(16, itemId, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (isThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, itemId, Menu.NONE, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else {
				isThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
				AudioService.PlaybackState state = playlist.state;
				// Play is offered unless this is the current track and the playlist state is
				// Playing; pause also covers the Preparing state.
				if (!isThisTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(15, itemId, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (isThisTrack) {
					if (state == AudioService.PlaybackState.Playing
					|| state == AudioService.PlaybackState.Preparing) {
						menu.add(16, itemId, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, itemId, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (cacheService.getProgress(audioItem.uri) > 0) {
					menu.add(18, itemId, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				if (audioItem != null && cacheService.isAvailable(audioItem.uri)) {
					menu.add(19, itemId, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled) {
			menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Updates the seek bar and time label from the service's position and posts itself again after
	 * 1000 ms while the service is playing, so it stops once playback stops. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressTask = new Runnable()
	{
		public void run()
		{
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					String timeSeek = TimeFormatter.formatTime(progress);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(timeSeek);
					}
				} else {
					seekBar.setProgress(progress);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTask, 1000L);
				}
			}
		}
	};

	private TextView trackTitleView;
	private int toolbarColor;

	private void setRingtoneFor(int itemId, int ringtoneType)
	{
		// The checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and a phone radio for the ringtone type. Each failure shows its own toast, and
		// success hands the item and playlist folder to SetRingtoneService.
		if (isExternalStorageMounted())
		{
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed without telephony; only the
						// ringtone type needs a phone radio.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Context context = this;
							Intent intent = new Intent(context, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							context.startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String type = ringtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String type = ringtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Accepts only the three RingtoneManager types used by this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		final int stringId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}
	
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service, so only a device that reports
		// PHONE_TYPE_NONE is refused.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The task and pending item are cleared at once, so a recreation does not restart the fetch.
	 * The dialog work is posted to uiHandler, which runs it on the main thread when the call comes
	 * from a task callback.
	 */
	private void showTrackInfo(final AudioItem track, final StreamInfo streamInfo) {
		currentTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String trackInfoStatsAndComment = "";
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						StreamInfo info = streamInfo;
						String separator = System.getProperty("line.separator");
						// With stream info, the title is the track title, two line separators and
						// the current song title. The listener, peak, max and bitrate lines fill
						// the stats section, and status 0 counts as offline.
						String songTitleLine = track.title;
						if (info.getSongTitle().length() > 0) {
							songTitleLine += separator + separator + info.getSongTitle();
						}
						trackInfoTitle = songTitleLine;
						String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						trackInfoStatsAndComment = status + separator
							   	+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
							   	+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
							   	+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
							   	+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = track.title;
					}
					trackInfoShoutcast = trackInfoStatsAndComment;
					// Artist, album and year are emptied, so onPrepareDialog hides their sections;
					// the scroll position starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(track.uri);
				}
			});
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section, made of heading, divider and text, is shown only when its text is
			// non-empty. A missing title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position once the view has been laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted because the offset can only be applied after
							// the new text has been laid out.
							scrollView.post(new Runnable() {
								public void run() {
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem trackInfoItem = pendingItem;
			if (trackInfoItem != null) {
				// For live streams the stream info is fetched unless this uri failed last time; in
				// that case the dialog opens at once with empty info.
				if (trackInfoItem.type.isLiveStream()) {
					if (isNewBadHtml(trackInfoItem.uri)) {
						pendingItem = trackInfoItem;
						StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
							public void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(trackInfoItem, streamInfo);
							}

							// The uri is recorded so the next request for this stream skips the
							// network fetch.
							public void onError(String error, int code) {
								// Don't ask this stream for its info again; the empty info follows
								// through onStreamInfo.
								lastBadHtml = trackInfoItem.uri;
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						currentTask = task;
						task.execute(new String[] {trackInfoItem.uri});
					} else {
						showTrackInfo(trackInfoItem, StreamInfo.empty());
					}
				} else {
					pendingItem = trackInfoItem;
					// Both outcomes open the dialog with StreamInfo.empty(), so file tracks show
					// only their title and description.
					TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						public void onTrackInfo(StreamInfo info) {
							showTrackInfo(trackInfoItem, StreamInfo.empty());
						}

						public void onError(String error) {
							showTrackInfo(trackInfoItem, StreamInfo.empty());
						}
					};
					if (trackInfoItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try {
							AssetManager assets = getAssets();
					        String filename = trackInfoItem.uri;
							// Asset tracks are opened under the playlist folder, or "Podcast12440"
							// when there is no playlist; an empty folder leaves the uri as it is.
							String folder = playlist != null ? playlist.folder : "Podcast12440";
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
					        }
							AssetFileDescriptor afd = assets.openFd(filename);
							task.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										showTrackInfo(trackInfoItem, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						currentTask = task;
						task.execute(new String[] {trackInfoItem.uri});
					}
				}
			} else {
				// With no pending item there is nothing to fetch, so the spinner dialog is
				// removed.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Copies the service's position and state into a new playlist and makes it the service's
	 * playlist. When the service holds an unrelated playlist the method returns without changing
	 * it; with no service playlist the new one is simply handed over.
	 */
	private void updatePlaylistTracking(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the service's current track in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept when the new list has the same item there.
					// Otherwise the current item is searched for by identity and then by uri. For
					// example, if the service is on index 3 but that item moved to 5, indexOf
					// finds 5.
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied so rows and menus reflect what the service is
				// doing.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
}
