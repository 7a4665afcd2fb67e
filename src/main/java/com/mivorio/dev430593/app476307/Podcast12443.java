/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, stream, download,
 * share or inspect episodes through a bound AudioService and a bound AudioCacheService. The
 * playlist comes either straight from resource arrays or, when it is expandable, from the
 * Podcast12443_PlaylistManager service. That service answers LOAD, EXPAND and SAVE requests with
 * local broadcasts, which PlaylistManagerReceiver applies. onStart binds both services and
 * registers four local receivers; onStop saves, unbinds and unregisters them, so code must
 * null-check both service fields. Playback, cache and playlist events arrive asynchronously and
 * refresh the adapter, while CacheSyncTask reconciles cache entries with the playlist off the UI
 * thread.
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
 * The activity is also the adapter's three listeners: row taps go to onItemClick and row
 * long-presses go to onCreateItemContextMenu. onClick handles the player control ids of the
 * layout.
 */
public class Podcast12443 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Gates the Download and Download-and-play entries that onCreateItemContextMenu builds for
	 * remote tracks not yet cached.
	 */
	private static boolean downloadEnabled;

	/**
	 * Context-menu group ids. The values 1, 2 and 3 double as runtime-permission request codes:
	 * setRingtoneWithPermission passes the group id to requestPermissions.
	 * onRequestPermissionsResult matches that id against the
	 * MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_* constants, which have the same numbers, so
	 * changing one set means changing the other.
	 */
	private static final int
			SHARE_MENU = 4,
			RINGTONE_MENU = 1,
			NOTIFICATION_MENU = 2,
			ALARM_MENU = 3,
			SHOW_INFO_MENU = 6;

	/**
	 * Group ids for per-track actions; they start at 11 so they never collide with the share,
	 * ringtone and info groups above. The menu item id carries the track index, which
	 * onContextItemSelected reads back.
	 */
	private static final int
			DOWNLOAD_AND_PLAY_CONTEXT = 11,
			DOWNLOAD_CONTEXT = 12,
			CANCEL_DOWNLOAD_CONTEXT = 13,
			STREAM_CONTEXT = 14,
			PLAY_CONTEXT = 15,
			PAUSE_CONTEXT = 16,
			STOP_CONTEXT = 17,
			RESTART_CONTEXT = 18,
			DELETE_CONTEXT = 19;

	/**
	 * Managed-dialog ids passed to showDialog; onCreateDialog builds each dialog once, and
	 * onPrepareDialog fills it or starts its work on every show.
	 */
	static final int SHOW_TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	private MenuItem mRefreshItem;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Refreshed from PodcastPreferences.getPlayMode in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private Toast toast = null;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int defaultFlags = 0xdfffffff;
	private int defaultMask = 0xdfffffff;
	/**
	 * audioServiceStarting is set whenever a bind is requested, in onStart or playTrack, and
	 * cleared in onStop after unbinding. Together with audioServiceBound it keeps onStart from
	 * issuing a second bind while the first connection is still pending.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;
	/**
	 * The same pair for the cache service: cacheStarted marks that the start-and-bind was issued,
	 * and cacheBound marks that onServiceConnected arrived. onStop resets both.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	/**
	 * The last CacheSyncTask started; onStop cancels it so its onPostExecute skips the adapter
	 * refresh.
	 */
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	/**
	 * Stays -1 until onCreate resolves the theme colour index through AppUtils; the share fallback
	 * text passes it to AppUtils.getAppName.
	 */
	private int themeIndex = -1;
	/**
	 * On connect, reconciles the two playlists. If the service already holds a non-empty playlist
	 * that is the same one, the activity adopts the service's instance, so both share its current
	 * index and state. If the service holds nothing, the activity hands over its own playlist. A
	 * different non-empty playlist in the service is left untouched, so its playback is not
	 * disturbed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;
			if ((playlist != null) && (audioService != null))
			{
				Playlist oldPlaylist = audioService.getPlaylist();
				if ((oldPlaylist != null) && (oldPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(oldPlaylist))
					{
						playlist = oldPlaylist;
						// Player type 2 is set wherever this activity hands a playlist to the
						// service, matching the PLAYER_TYPE extra 2 sent in the play intents.
						audioService.playerType = 2;
						audioService.setActive(true);
						// The adapter still points at the activity's previous Playlist object, so
						// it must be switched to the adopted instance or rows would show stale
						// state.
						PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// A fresh cache scan runs after every connect, because the service's current track
				// decides which cache entries are marked PLAYING, STREAMING or PAUSED.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}
				// An explicit track from the launch intent wins over autoPlayPending. Both are
				// consumed here so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can recompute whether
			// goto_current_track is visible now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
		}
	};
	/**
	 * On connect, points the cache service at the shared audio cache file, preloads this podcast's
	 * cache file, gives the adapter the service as its CacheSource and starts a scan. When the
	 * cache service later reports LOADED for either file, AudioCacheServiceReceiver scans again.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(PLAYLIST_CACHE_FILENAME);
			// Marks the audio service active only when it already holds this very playlist.
			if ((audioService != null) && (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist())))
			{
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(audioCacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		// Clears the adapter's cache source so row binding stops querying the lost service;
		// cacheSnapshot is dropped with it.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(null);
			}
		}
	};
	/**
	 * These gates decide whether the ringtone, notification and alarm selections in
	 * onContextItemSelected do anything; while a gate is false, its selection is consumed with no
	 * effect.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled adds the Share entry to each track's context menu; shareMenuShown keeps the
	 * toolbar share action instead of removing it.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	/**
	 * playlistExpandable means the playlist comes from the manager service rather than directly
	 * from resources; it decides whether onRestart reloads and onStop saves. autoPlayPending asks
	 * updateRecycler or the service connection to start track 0.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * setRepeatMode writes REPEAT_MODE to a named SharedPreferences file. saveListPosition writes
	 * PLAYER_STATE, CURRENT_TRACK and LIST_INDEX to this activity's own preferences.
	 */
	private static final String
			REPEAT_MODE = "REPEAT_MODE",
			PLAYER_STATE = "playerState",
			CURRENT_TRACK = "currentTrack";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. They let a rotation
	 * keep an open or pending track-info dialog, the status text and the refresh spinner state.
	 */
	private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String
			START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String LIST_INDEX = "listIndex";
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
	 * onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Display rotation recorded at the end of onCreate; stays -1 if no display was returned.
	 */
	private int screenRotationIndex = -1;

	/**
	 * The last text put in the track_title view, kept so it can be restored after recreation.
	 */
	private String statusText;
	/**
	 * True when a refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu then expands the refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it is set whenever onCreate finds the
	 * playlist expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be on screen; its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	private CacheSource cacheSnapshot;
	/**
	 * The inflated audio_track_info layout of the info dialog, kept so onPrepareDialog and
	 * onSaveInstanceState can reach its views.
	 */
	private View trackInfoView;

	/**
	 * Text for the track info dialog. fillTrackInfo or the metadata listener fills it, and it is
	 * saved in the Bundle so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Scroll offset of the info dialog, captured on save and reapplied after layout in
	 * onPrepareDialog; it is reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose metadata lookup is in progress. It is parcelled on save so that re-showing
	 * PROGRESS_DIALOG after recreation starts the lookup again, and it is cleared when the lookup
	 * ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewHtml compares a live stream's uri against this value; on a match the stream metadata
	 * request is skipped and empty stream info is shown.
	 */
	volatile String lastBadHtml;

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The file name the playlist manager loads from and saves to for this podcast; buildPlayIntent
	 * also embeds a load intent for it.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast12443_playlist.json";

	/**
	 * Lower-cases "Podcast" and appends the suffix, giving "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Track index from the AUTO_PLAY_TRACK launch extra, or -1 for none; it is read only on a
	 * fresh start, never after recreation.
	 */
	private int autoPlayTrack = -1;
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";

	/**
	 * The cache service's shared file and this podcast's own cache file; a LOADED broadcast naming
	 * either one triggers a new cache scan.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_CACHE_FILENAME =
			"Podcast12443_cache.dat";

	private boolean blinkOn = false;

	/**
	 * Each run switches currentTimeView between visible and invisible, so the time label blinks;
	 * it does nothing until that view has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time label. It then reposts itself after
	 * 1000 ms only while the service reports playing, so the loop ends by itself on pause or stop.
	 * A position of -1 shows as 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			if (progressSeekBar == null)
			{
				return;
			}
			int position = audioService.getPosition();
			if (position != -1)
			{
				progressSeekBar.setProgress(position);
				if (currentTimeView == null)
				{
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null)
				{
					currentTimeView.setText(TimeFormatter.formatTime(position));
				}
			}
			else
			{
				progressSeekBar.setProgress(position);
				if (currentTimeView == null)
				{
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null)
				{
					currentTimeView.setText(String.valueOf("0:00"));
				}
			}
			if (audioService.isPlaying())
			{
				progressSeekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	/**
	 * Only flags that a configuration change is under way; the retained object is whatever the
	 * superclass returns.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it from lookup
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Sets up the list and restores track-info and refresh state from the Bundle. It then gets the
	 * playlist one of three ways. When the playlist is expandable and the manager is idle, it
	 * starts a LOAD. When the playlist is not expandable, it builds it from resource arrays on the
	 * spot. When the manager is already busy, it waits for the broadcast and only restores the
	 * spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast12443_activity_title);


		mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (themeIndex == -1)
		{
			// themeIndex starts at -1 as a field, so this lookup runs once per instance.
			themeIndex = AppUtils.getThemeColor(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
			{
				// A lookup that was running at save time counts as pending info, even if the
				// dialog was not yet showing.
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}
		Intent restoreIntent = getIntent();
		if (restoreIntent != null)
		{
			// Auto-play is taken from the intent only on a fresh create; after recreation it is
			// -1, so a rotation does not restart the requested track.
			autoPlayTrack = savedInstanceState == null ? restoreIntent.getIntExtra(AUTO_PLAY_TRACK, -1) : -1;
			restoreIntent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;
		if (!Podcast12443_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12443_track_types, R.array.Podcast12443_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The load uses a max age of 86400000 ms (24 hours), or 0 when a track info dialog
				// is showing or pending; the manager receives the value unchanged.
				long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built here from the four parallel resource arrays,
				// with repeat off, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast12443/podcast_playlist_32";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Podcast12443_track_files,
						R.array.Podcast12443_track_titles, R.array.Podcast12443_track_descriptions,
						R.array.Podcast12443_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getPlaylistOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.itemClassName = "com.mivorio.dev430593.app476307.Podcast12443_Episode";
				playlist = resourceExpander.build();
				updateRecycler();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Both flags are recomputed only on a fresh create; after recreation the restored
				// Bundle values stay.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast12443_track_types,
						R.array.Podcast12443_track_files);
			}
			// If the manager is in the middle of an expand, the spinner is shown again; the
			// EXPANDED broadcast or an ERROR_EXPANDING status hides it.
			if (Podcast12443_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adLayout);

		WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null)
		{
			screenRotationIndex = display.getRotation();
		}
	}

	/**
	 * Asks the manager service to read PLAYLIST_FILENAME, passing maxAge in the MAX_AGE_MILLISECS
	 * extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
	 * latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.action.LOAD", null, this,
				Podcast12443_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Saves everything onCreate needs to rebuild an open or pending track info dialog. The scroll
	 * offset is read from the live view and written only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds share text of the form title (album, artist, date) followed by a space and the uri,
	 * wrapped in the listening_to string. Missing parts are dropped along with their commas; for
	 * example, title "Ep 1", album "A", artist "B" and no date give "Ep 1 (A, B)" and then the
	 * uri. If the title is empty, only the uri is used. A null item, or one with neither title nor
	 * uri, passes an empty argument to listening_to.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasAlbum) || (hasArtist) || (hasYear))
				{
					itemTitle += " (";
					if (hasAlbum)
					{
						itemTitle += album;
						if (hasArtist)
						{
							itemTitle += ", " + artist;
						}
						if (hasYear)
						{
							// DateParser parses the date string, and it is shown as an abbreviated
							// date; with no album or artist, the date stands alone in the
							// parentheses with no leading comma.
							Date date = DateParser.parse(year);
							itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasArtist)
					{
						itemTitle += artist;
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasYear)
					{
						Date date = DateParser.parse(year);
						itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					itemTitle += ")";
				}
				// itemTitle is non-empty here, so a single space always separates it from the uri.
				title = itemTitle + (itemTitle.length() > 0 ? " " : "") + item.uri;
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] {
				title});
	}

	/**
	 * These three must keep the values of RINGTONE_MENU, NOTIFICATION_MENU and ALARM_MENU, because
	 * the group id is used as the request code. 50 is the request code of the write-settings
	 * screen, which onActivityResult handles.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static final int MY_PERMISSIONS_REQUEST_SETTINGS = 50;
	/**
	 * The ringtone selection waiting on a permission or settings round trip: its group id and
	 * track index, or -1 for none. Every outcome path resets both to -1.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Called on return from the system write-settings screen. If the permission is now held, the
	 * saved selection moves on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == MY_PERMISSIONS_REQUEST_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1))
				{
					setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
				}
			}
			else
			{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the granted request code back to a ringtone type and applies it to the saved track
	 * index; a denial does nothing. The pending selection is cleared in every case, including
	 * codes the superclass handles.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Second step of setting a sound: makes sure WRITE_EXTERNAL_STORAGE is held. If Android asks
	 * for a rationale, a dialog explains first and OK sends the request; otherwise the request
	 * goes out directly. Either way the group id is the request code, and
	 * onRequestPermissionsResult finishes the job. With the permission already held, setRingtone
	 * runs at once.
	 */
	private void setRingtoneWithPermission(int groupId, int itemId)
	{
		// Stored before asking, so the asynchronous result and the dialog callbacks can find the
		// selection.
		pendingPermissionGroup = groupId;
		pendingPermissionItem = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String requestString = getString(R.string.file_save_permission_request);
				showPermissionRationale(requestString, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast12443.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
							default:
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
			return;
		}
		// Group ids other than the three sound menus fall through without an action.
		switch (groupId)
		{
			case RINGTONE_MENU:
				setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_MENU:
				setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_MENU:
				setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * parentChecker is static, so every instance of this activity shares it.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast12443_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Applies the mode to the service and to the local playlist, then stores its enum name under
	 * REPEAT_MODE using commit, which writes synchronously. A null or empty message skips the
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showMessage(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the current
	 * toast instead of queueing another.
	 */
	private void showMessage(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whether or not audio is actually playing.
	 * Prev, next and the audio receiver use it to decide whether the service owns playback.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Both buttons share the listener, which tells them apart by the which argument; cancelling
	 * the dialog goes to cancelListener.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener,
										 final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. With lastBadHtml null, for example,
	 * any non-null uri counts as new; a null uri never does.
	 */
	private boolean hasNewHtml(String lastHtml)
	{
		return (lastHtml != null) && (!lastHtml.equals(lastBadHtml));
	}

	/**
	 * First step when settings cannot be written: explains why, then opens the system
	 * write-settings screen for this package with request code 50. onActivityResult resumes the
	 * selection from the pending fields.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId)
	{
		pendingPermissionGroup = groupId;
		pendingPermissionItem = itemId;
		String requestString = getString(R.string.write_settings_permission_request);
		showPermissionRationale(requestString, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
						startActivityForResult(intent, MY_PERMISSIONS_REQUEST_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Stores the text before updating the view, so it is saved even when the track_title view is
	 * missing.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * metadata is compared by identity with the StreamInfo.empty() sentinel. A non-empty
	 * song title is appended after a blank line. Artist, album and year are always blanked. item
	 * must be non-null.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo metadata)
	{
		String shoutcastText;
		if ((metadata != null) && (metadata != StreamInfo.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			// With a song title, the dialog title becomes the item title, a blank line, then the
			// song; for example "Show" and "Song" give "Show", two line separators, then "Song".
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// Status 0 shows as offline and any other value as online. Lines for current and
			// unique listeners, peak, maximum and bitrate follow.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Lookup callback for live streams. The task and pending item are cleared first, so a
	 * recreation will not restart the finished lookup. Dialog work is posted to the main-thread
	 * handler, where the progress dialog is removed before the info dialog is shown.
	 */
	private void onTrackInfoReady(final AudioItem item, final StreamInfo metadata)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_DIALOG);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True only when the service is present, the name is non-empty and a file exists at the
	 * service's path for it.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Plays the track at index through the service. It sets the playlist index, hands the playlist
	 * to the service and sends the play action with TRACK_INDEX, plus SEEK_TO when the cache holds
	 * a saved position. Nothing is sent while the service or the adapter row is missing. If the
	 * service is not bound yet, the same intent is used to bind, and onServiceConnected then sees
	 * the playlist.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
		AudioItem item =
				adapter != null ? (AudioItem)adapter.getItem(index) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
			if (audioCacheService != null)
			{
				int seekPosition = audioCacheService.getProgress(item.uri);
				// A stored position of 0 is still sent, so after RESTART_CONTEXT sets progress to
				// 0 the next play starts from the beginning; negative values mean no saved
				// position.
				if (seekPosition >= 0)
				{
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			// Makes setStatusText look the view up again.
			trackTitleView = null;
			if (!audioServiceBound)
			{
				audioServiceStarting = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the item is valid,
	 * the item is not a live stream and, for ringtones, a phone radio is present. Each failure
	 * shows a long toast. On success the item, its folder and the type go to SetRingtoneService,
	 * which answers through SetRingtoneReceiver.
	 */
	private void setRingtone(int itemIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
								getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
					}
					else if ((!isPhoneAvailable()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android 6.0, writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int res = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(res);
	}

	/**
	 * Handles the player controls. Play, pause and stop go to the service as intents when the
	 * service is known. Previous and next go to the service only when it holds this playlist;
	 * otherwise they just move the local index and redraw the rows. Shuffle toggles between
	 * sequential and shuffle. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			Intent intent;
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Starts from the playlist's current index, or from 0 when there is no
					// playlist.
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex()
									: 0);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

					startService(intent);
					String eventName = getEventName();
					String activityTitle = getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast12443");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays another playlist, these buttons move this list's current
				// index without disturbing playback.
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode mode;
				// Shuffle is stored only on the local playlist; this handler neither persists it
				// nor sends it to the service.
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
				if (playlist != null)
				{
					playlist.shuffleMode = mode;
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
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
	 * Cancels a running metadata lookup, interrupting it, and clears the pending item and service
	 * reference before the superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * When a stopped screen comes back, an expandable playlist is refreshed by manager status.
	 * EXPANDED runs a new expand, SAVED reloads the file with a 24-hour max age, and other states
	 * change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast12443_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		// Saves the scroll position, state and current index each time the screen is paused.
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Hands the current playlist to the manager through its static setLoadedPlaylist slot rather
	 * than the intent, then asks it to write PLAYLIST_FILENAME.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.action.SAVE", null, this,
				Podcast12443_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Podcast12443_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Registers a playlist shell, without adding tracks, that has the same name, modes and item
	 * class as the resource-built one. It then asks the manager to fill the shell from the four
	 * resource arrays and to save it afterwards. The spinner stays expanded until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast12443_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.name = "Podcast12443/podcast_playlist_32";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast12443_Episode";

		Playlist newPlaylist = builder.build();
		Podcast12443_PlaylistManager.setLoadedPlaylist(newPlaylist);

		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast12443_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast12443_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast12443_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast12443_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionName = intent.getAction();
			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(actionName))
			{
			}
			else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(actionName))
			{
			}
		}
	}

	/**
	 * Ignores playback broadcasts unless the service holds this playlist. State changes redraw the
	 * rows, position updates move the seek bar and time label, and error messages become the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				int playerTypeOrdinal = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressSeekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(seekPosition);

					if (currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts. Status changes redraw the rows, and deleting a track in this
	 * playlist shows a toast. A LOADED report for one of this screen's cache files starts a new
	 * scan, and errors with a message are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action))
					|| ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
				{
					int trackId = playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
				{
					int trackId = playlist.indexOfUri(fromUri);
					if (trackId != -1)
					{
						Toast.makeText(Podcast12443.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				if ((fileName != null)
						&& ((fileName.equals(AUDIO_CACHE_FILENAME)) || (fileName.equals(PLAYLIST_CACHE_FILENAME))))
				{
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0))
				{
					Toast.makeText(Podcast12443.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Wraps buildPlayIntent in a service PendingIntent so the cache service can start playback
	 * once a download finishes. The caller supplies a distinct request code, because
	 * PendingIntents that differ only in extras would otherwise be matched to an existing one.
	 */
	static PendingIntent getPlayPendingIntent(final Context context,
											  final Playlist playlist, final int trackIndex, final String playlistTitle,
											  final int requestCode)
	{
		return PendingIntent.getService(context, requestCode, buildPlayIntent(
				context, playlist, trackIndex, playlistTitle), 0);
	}

	/**
	 * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
	 * playlist id, the manager preferences name, an optional title and a nested PendingIntent that
	 * reloads PLAYLIST_FILENAME through the manager. Static, so it needs no activity state.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String playlistTitle)
	{
		Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast12443_PlaylistManager.getPreferencesName());
		if ((playlistTitle != null) && (!playlistTitle.isEmpty()))
		{
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", playlistTitle);
		}
		Intent loadIntent = Podcast12443_PlaylistManager.buildLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * If the menu does not exist yet, the request is kept in startProgressWhenReady and replayed
	 * by onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		startProgressWhenReady = mRefreshItem == null;
		if (mRefreshItem != null)
		{
			mRefreshItem.expandActionView();
		}
	}

	private void hideRefreshAction()
	{
		if (mRefreshItem != null)
		{
			mRefreshItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	/**
	 * Opens the episode screen for the tapped row and ignores negative indices. The playlist is
	 * shared through the manager's static slot rather than the intent. The launch is passed to
	 * AdLoader.showInterstitial wrapped in an ActivityLauncher.
	 */
	@Override
	public void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}
		Intent intentLaunch = new Intent(this, Podcast12443_Episode.class);
		intentLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intentLaunch.putExtra("TRACK_INDEX", trackIndex);
		Podcast12443_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intentLaunch));
	}

	/**
	 * Context menu layout: the group id is the action (constants 4, 6 and 11–19) and the item id is
	 * the track index. onContextItemSelected relies on this split. The first branch covers remote
	 * tracks not yet available in the cache; the second covers local or cached tracks.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if ((playlist == null) || (!playlist.isValidIndex(trackIndex)))
		{
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null)
		{
			if ((item != null) && (item.isRemote()) && (!item.isLocal())
					&& (!audioCacheService.isAvailable(item.uri)))
			{
				if (downloadEnabled)
				{
					CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(item.uri);
					// For example, a STOPPED track offers both Download and Download and play,
					// while a STREAMING one offers only Download.
					boolean canDownload = (downloadStatus != CacheItem.CacheStatus.QUEUED)
							&& (downloadStatus != CacheItem.CacheStatus.DOWNLOADING)
							&& (downloadStatus != CacheItem.CacheStatus.DOWNLOADED)
							&& (downloadStatus != CacheItem.CacheStatus.PLAYING);
					if (canDownload)
					{
						if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
						{
							menu.add(DOWNLOAD_AND_PLAY_CONTEXT, trackIndex, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(DOWNLOAD_CONTEXT, trackIndex, 0, R.string.audio_context_menu_download);
					}
				}
				// Cancel appears only while a download is running.
				if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
				{
					menu.add(CANCEL_DOWNLOAD_CONTEXT, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
				boolean canStream = (streamStatus != CacheItem.CacheStatus.STREAMING)
						&& (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
						&& (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
						&& (streamStatus != CacheItem.CacheStatus.PLAYING);
				if (canStream)
				{
					menu.add(STREAM_CONTEXT, trackIndex, 0, R.string.audio_context_menu_stream);
				}
				// For remote tracks the play state comes from the service itself. Pause needs it
				// playing, Stop needs it playing or paused, and Rewind needs a position above 0. A
				// track that is not current gets Rewind when the cache holds saved progress for
				// it.
				boolean isPlaying = (audioService != null)
						&& (playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(trackIndex));
				if ((isPlaying) && (audioService.isPlaying()))
				{
					menu.add(PAUSE_CONTEXT, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if ((isPlaying) && ((audioService.isPlaying()) || (audioService.isPaused())))
				{
					menu.add(STOP_CONTEXT, trackIndex, 0, R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getPosition() > 0))
					{
						menu.add(RESTART_CONTEXT, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(RESTART_CONTEXT, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			}
			else
			{
				boolean isPlaying = (audioService != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& (playlist.isCurrentIndex(trackIndex));

				// In this branch the playback state comes from playlist.state, which
				// mergePlaylists copies from the service, rather than from the service itself.
				AudioService.PlaybackState state = playlist.state;
				// Play is offered unless this track is current and its state is Playing.
				if ((!isPlaying) || (state != AudioService.PlaybackState.Playing))
				{
					menu.add(PLAY_CONTEXT, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (isPlaying)
				{
					if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
					{
						menu.add(PAUSE_CONTEXT, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped)
					{
						menu.add(STOP_CONTEXT, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if ((audioService != null) && (audioService.getPosition() > 0))
					{
						menu.add(RESTART_CONTEXT, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else if (audioCacheService.getProgress(item.uri) > 0)
				{
					menu.add(RESTART_CONTEXT, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
				// Delete appears only when the cache reports the track as available.
				if ((item != null) && (audioCacheService.isAvailable(item.uri)))
				{
					menu.add(DELETE_CONTEXT, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareEnabled)
		{
			menu.add(SHARE_MENU, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id carries the track index and the group id the action, as laid out in
	 * onCreateItemContextMenu. Index -1 and unknown groups go to the superclass. Every known group
	 * returns true, even when a check skips its action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case SHOW_INFO_MENU:
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null)
						{
							pendingTrackItem = track;
							// Only records the track; the actual lookup starts when
							// onPrepareDialog runs for PROGRESS_DIALOG.
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				}
				case RINGTONE_MENU:
				{
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(RINGTONE_MENU, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(RINGTONE_MENU, trackIndex);
						}
					}
					break;
				}
				case NOTIFICATION_MENU:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(NOTIFICATION_MENU, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(NOTIFICATION_MENU, trackIndex);
						}
					}
					break;
				}
				case ALARM_MENU:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(ALARM_MENU, trackIndex);
						}
						else
						{
							requestWriteSettingsPermission(ALARM_MENU, trackIndex);
						}
					}
					break;
				}
				case SHARE_MENU:
				{
					// Shares the selected track's listening_to text as text/plain through
					// ACTION_SEND; a missing playlist or item shows a toast instead.
					if (shareEnabled)
					{
						intent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null)
							{
								String nowPlayingText = getNowPlayingText(selectedItem);
								if (nowPlayingText.length() == 0)
								{
									nowPlayingText = getString(R.string.listening_to, new Object[] {
											AppUtils.getAppName(this, themeIndex)});
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				default:
					AudioItem selectedItem;
					switch (item.getGroupId())
					{
						case DOWNLOAD_AND_PLAY_CONTEXT:
							if (playlist != null)
							{
								selectedItem = playlist.getItem(trackIndex);
								if ((selectedItem != null) && (selectedItem.isRemote()) && (!selectedItem.type.isLiveStream()))
								{
									// Each download gets a fresh request code, so each completion
									// PendingIntent stays distinct.
									int requestCode = RequestCodes.next();
									PendingIntent pendingPlayIntent = getPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, requestCode);
									if (pendingPlayIntent != null)
									{
										// With the cache service bound, the download starts
										// directly; otherwise the same request goes to
										// AudioCacheService as a DOWNLOAD intent that carries the
										// autoplay PendingIntent.
										if (audioCacheService != null)
										{
											audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
										}
										else
										{
											intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
											intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
											intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingPlayIntent);
											startService(intent);
										}

										String eventName = getEventName();
										String activityTitle = getActivityTitleForAnalytics();
										Analytics.trackEvent("Podcast", "Play", "Podcast12443");
									}
									else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
							break;
						case DOWNLOAD_CONTEXT:
							if (playlist != null)
							{
								selectedItem = playlist.getItem(trackIndex);
								if ((selectedItem != null) && (selectedItem.isRemote()) && (!selectedItem.type.isLiveStream()))
								{
									if (audioCacheService != null)
									{
										// A plain download without autoplay; it is sent as an
										// intent when the cache service is not bound.
										audioCacheService.download(selectedItem.uri, false);
									}
									else
									{
										intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selectedItem.uri);
										intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
							break;
						case CANCEL_DOWNLOAD_CONTEXT:
							if (playlist != null)
							{
								if (audioCacheService != null)
								{
									AudioItem cancelItem = playlist.getItem(trackIndex);
									if (cancelItem != null)
									{
										audioCacheService.cancelDownload(cancelItem.uri);
									}
								}
							}
							break;
						// Stream and Play share one path; playTrack picks the resume point from
						// the cache's saved progress.
						case STREAM_CONTEXT:
						case PLAY_CONTEXT:
							playTrack(trackIndex);
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast12443");
							break;
						// Pause and Stop act only when this track is the current one in the
						// service's playlist.
						case PAUSE_CONTEXT:
							if ((audioService != null) && (playlist != null)
									&& (playlist.isSamePlaylist(audioService.getPlaylist()))
									&& (playlist.isCurrentIndex(trackIndex)))
							{
								audioService.playerType = 2;
								audioService.setActive(true);
								intent = new Intent(audioService.getPauseAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
							break;
						case STOP_CONTEXT:
							if ((audioService != null) && (playlist != null)
									&& (playlist.isSamePlaylist(audioService.getPlaylist()))
									&& (playlist.isCurrentIndex(trackIndex)))
							{
								audioService.playerType = 2;
								audioService.setActive(true);
								intent = new Intent(audioService.getStopAction(), null, this,
										audioService.getClass());
								startService(intent);
							}
							break;
						// For the current track, seeks the service to 0 and zeroes the saved
						// progress. For any other track, it only zeroes the saved progress. Both
						// cases count as a change, so the rows are redrawn.
						case RESTART_CONTEXT:
							if ((audioService != null) && (playlist != null))
							{
								boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()))
										&& (playlist.isCurrentIndex(trackIndex));
								if (isPlaying)
								{
									audioService.playerType = 2;
									audioService.setActive(true);
									audioService.seekTo(0);
									if (audioCacheService != null)
									{
										audioCacheService.setProgress((playlist.getUri(trackIndex)), 0);
									}
								}
								else if (audioCacheService != null)
								{
									audioCacheService.setProgress((playlist.getUri(trackIndex)), 0);
									isPlaying = true;
								}
								if (isPlaying)
								{
									RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
									if (adapter != null)
									{
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;
						// Deletes the downloaded file, directly or through a DELETE intent; the
						// DELETED broadcast later triggers the toast in AudioCacheServiceReceiver.
						case DELETE_CONTEXT:
							if (playlist != null)
							{
								AudioItem deleteItem = playlist.getItem(trackIndex);
								if (deleteItem != null)
								{
									if (audioCacheService != null)
									{
										audioCacheService.deleteDownload(deleteItem.uri);
									}
									else
									{
										intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", deleteItem.uri);
										startService(intent);
									}
								}
							}
							break;
						default:
							return super.onContextItemSelected(item);
					}
					break;
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds each managed dialog once. The info dialog inflates trackInfoView for onPrepareDialog
	 * to fill, and OK or cancel clears showingTrackInfo so it is not re-shown after recreation.
	 * The progress dialog is indeterminate; cancelling it stops a running lookup and removes the
	 * dialog, so the next show rebuilds it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case SHOW_TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Preparing PROGRESS_DIALOG is what starts the metadata lookup. Re-showing the dialog after
	 * recreation restarts the lookup for the restored pendingTrackItem. Live streams use
	 * StreamInfoTask, assets use AssetInfoTask, and everything else uses
	 * RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO_DIALOG)
		{
			// Each section (artist, album, year, stream, description) shows with its heading and
			// divider only when its text is non-empty, and is set to GONE otherwise. An empty
			// title falls back to track_has_no_title.
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			// Copied into a final local so the callbacks below keep using this track after the
			// field is cleared.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				if (trackItem.type.isLiveStream())
				{
					if (hasNewHtml(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo metadata)
							{
								onTrackInfoReady(trackItem, metadata);
							}
						};
						StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {trackItem.uri});
						return;
					}
					// The uri matches lastBadHtml, so the lookup is skipped and the dialog opens
					// with empty stream info.
					onTrackInfoReady(trackItem, StreamInfo.empty());
					return;
				}
				pendingTrackItem = trackItem;
				// Callback for asset and remote lookups. Like onTrackInfoReady, it clears the task
				// first and posts the UI work; a null trackInfo leaves album, artist and year
				// empty.
				TrackInfoListener metadataListener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(final TrackInfo trackInfo)
					{
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(PROGRESS_DIALOG);
									trackInfoTitle = trackItem.title;
									trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
									trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
									trackInfoYear = trackInfo != null ? trackInfo.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = trackItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(SHOW_TRACK_INFO_DIALOG);
								}
							});
						}
					}
				};
				if (trackItem.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try
					{
						String uri = trackItem.uri;
						// The asset path is folder, a slash, then the uri; for example folder "ep"
						// and uri "a.mp3" give "ep/a.mp3". A null or empty folder uses the uri
						// alone, and without a playlist the folder "Podcast12443" is used.
						String folder = playlist != null ? playlist.folder : "Podcast12443";
						String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(PROGRESS_DIALOG);
									fillTrackInfo(trackItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(SHOW_TRACK_INFO_DIALOG);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] {trackItem.uri});
				return;
			}
			// With no pending item to look up, the progress dialog is removed on the next pass of
			// the main loop.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	/**
	 * Pins the share action to the toolbar, or removes it when shareMenuShown is false. The
	 * refresh item is kept only when needRefreshAction is set, and its reference is saved so the
	 * spinner can be expanded and collapsed. A spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			mRefreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Handles the toolbar actions. goto_current_track opens the episode screen only when the
	 * service holds this playlist and it has a current index; otherwise it toasts. Refresh saves
	 * the scroll position and re-expands the playlist. Repeat items also update the service and
	 * preferences through setRepeatMode, while shuffle items change only the local playlist. Stop
	 * goes to the service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if ((playlist != null) && (audioService != null))
				{
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if ((isPlaying) && (currentIndex != -1))
					{
						Intent intent = new Intent(this, Podcast12443_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast12443_PlaylistManager.setLoadedPlaylist(playlist);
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
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast12443");
				return true;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;
			case R.id.share:
			{
				String text = "";
				// Share text prefers the service's now-playing text plus the current item's uri,
				// but never shares the no_track placeholder. Without a current track in the
				// service, it falls back to the playlist's current item, and finally to the app
				// name.
				if ((audioService != null) && (audioService.hasCurrentTrack()))
				{
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0)
							&& (!nowPlaying.equals(getString(R.string.no_track))))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex)) : text;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				return true;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.shuffleMode = mode;
					return true;
				}
				break;
			}
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					playlist.shuffleMode = mode;
					return true;
				}
				break;
			}
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Undoes onStart. The playlist is saved only if it is expandable and the manager is idle. The
	 * adapter drops its cache source before the cache is asked to save and the service is unbound.
	 * Every receiver is unregistered and nulled, so onStart registers each one afresh. The cached
	 * views are cleared and the spinner collapsed.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if ((playlistExpandable) &&
				(!Podcast12443_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSource(null);
		}
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (cacheBound)
		{
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		progressSeekBar = null;
		hideRefreshAction();
	}

	/**
	 * Binds the audio service with a START action. It starts and then binds the cache service, so
	 * the cache service stays running after onStop unbinds it; if the cache service is already
	 * bound, it is just pointed at the cache files again. Each receiver is created and registered
	 * only when onStop has cleared it, so repeated starts do not register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if ((!audioServiceBound) && (!audioServiceStarting))
		{
			audioServiceStarting = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if ((!cacheBound) && (!cacheStarted))
		{
			cacheStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT asks the system to treat the cache service as important to this
			// client while the screen is in the foreground.
			bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if ((cacheBound) && (audioCacheService != null))
		{
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
			audioCacheService.preloadFile(PLAYLIST_CACHE_FILENAME);
		}
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter audioCacheIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			audioCacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			audioCacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			audioCacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			audioCacheIntentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			audioCacheIntentFilter.addCategory("android.intent.category.DEFAULT");
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheIntentFilter);
			}
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			audioIntentFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			// The local name is reused, but this filter carries the playlist manager's broadcasts
			// for PlaylistManagerReceiver.
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ringtoneIntentFilter.addAction("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ringtoneIntentFilter.addAction("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ringtoneIntentFilter.addAction("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ringtoneIntentFilter.addAction("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.ERROR");
			ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, ringtoneIntentFilter);
			}
		}
	}

	/**
	 * goto_current_track is visible only while the service holds this playlist and the playlist
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean enabled = false;
			if ((playlist != null) && (audioService != null))
			{
				boolean isPlaying =
						playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if ((isPlaying) && (currentIndex != -1))
				{
					enabled = true;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Takes the order from the local playlist first, then from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder()
	{
		Playlist.ShuffleMode order = null;
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				order = audioService.getShuffleMode();
			}
			else
			{
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Applies the manager's results. For a load or an expand, wasPlaying is true when the service
	 * has no playlist or holds this same one. The loaded playlist replaces the local one with
	 * repeat OFF and the old shuffle mode. It is then merged with the service's current track and
	 * state, shown, and handed back to the service when wasPlaying is true. A failed load falls
	 * back to expanding.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionName = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName))
			{
				boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the new list keeps the previous shuffle
				// mode.
				Playlist.ShuffleMode defaultShuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Podcast12443_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					mergePlaylists();
					updateRecycler();
					// Only the load path saves here; expandPlaylist already asked the manager to
					// save through SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName))
			{
				boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffleMode = getPlaylistOrder();
				Playlist loadedPlaylist = Podcast12443_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;
					mergePlaylists();
					updateRecycler();
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName))
			{
			}
			else if ("com.mivorio.dev430593.app476307.Podcast12443.PlaylistManager.broadcast.ERROR".equals(actionName))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The extra must be a PlaylistStatus constant name, because Enum.valueOf
					// throws IllegalArgumentException for anything else. Only ERROR_EXPANDING is
					// acted on, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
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
	 * Reconciles cache entries with the playlist in the background and returns whether anything
	 * changed; onPostExecute then redraws the rows unless cancelled. With the audio service known,
	 * it also repairs playback statuses; without it, only keep flags and downloaded entries are
	 * fixed.
	 */
	final class CacheSyncTask
			extends AsyncTask<Void, Object, Boolean>
	{
		public CacheSyncTask() {}

		@Override
		protected Boolean doInBackground(Void... args)
		{
			// Reads the field once, so the whole scan uses one service even if onStop nulls the
			// field meanwhile.
			AudioCacheService audioCacheService = Podcast12443.this.audioCacheService;
			boolean changed = false;
			if ((playlist != null) && (audioCacheService != null))
			{
				boolean keepCache = StorageUtils.isStorageAvailable();
				boolean autoDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean listeningToPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, every PLAYING or STREAMING entry of
					// this list is reset to STOPPED below.
					AudioItem currentItem = listeningToPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					int i = 0;
					while ((i < playlistSize) && (!isCancelled()))
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isPlayingTrackUri = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A kept entry whose file is gone, or whose storage is
								// unavailable, loses its keep flag.
								if (cacheItem.keep)
								{
									boolean keepState = keepCache && (cachedFileExists(audioCacheService, cacheItem.fileName));
									if (!keepState)
									{
										audioCacheService.setKeep(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									// A downloaded but unkept entry becomes kept when storage is
									// available and its file exists, and otherwise falls back to
									// NONE.
									boolean keepState = keepCache && (cachedFileExists(audioCacheService, cacheItem.fileName));
									if (keepState)
									{
										audioCacheService.setKeep(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With downloads allowed, queued remote tracks that are not live
								// streams start downloading here.
								if ((autoDownload) && (status == CacheItem.CacheStatus.QUEUED))
								{
									if ((item.isRemote()) && (!item.type.isLiveStream()))
									{
										audioCacheService.download(item.uri, false);
									}
								}
								else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!listeningToPlaylist) || (!isPlayingTrackUri)))
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The service's current track takes its cache status from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if ((listeningToPlaylist) && (isPlayingTrackUri))
							{
								if (audioService.isPlaying())
								{
									CacheItem.CacheStatus status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
									audioCacheService.setStatus(uri, status);
									changed = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					}
				}
				else
				{
					// Without the audio service, only the keep and downloaded rules run. Entries
					// that need no change skip straight to the next index, so changed is set only
					// when something was written.
					int playlistSize = playlist.size();
					int i = 0;
					while ((i < playlistSize) && (!isCancelled()))
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.keep)
								{
									boolean keepState = keepCache && (cachedFileExists(audioCacheService, cacheItem.fileName));
									if (!keepState)
									{
										audioCacheService.setKeep(uri, false);
									}
									else
									{
										i++;
										continue;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean keepState = keepCache && (cachedFileExists(audioCacheService, cacheItem.fileName));
									if (keepState)
									{
										audioCacheService.setKeep(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								else
								{
									i++;
									continue;
								}
								changed = true;
							}
						}
						i++;
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			if ((!isCancelled()) && (changed.booleanValue()) && (mRecyclerView != null))
			{
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Scrolls to the row index that saveListPosition stored, or to 0 if none was stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt(LIST_INDEX, 0);
			if (mLayoutManager != null)
			{
				mLayoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when the layout manager returns -1 because no row
	 * is fully visible. The playlist's state name and current index are stored with it.
	 */
	private void saveListPosition()
	{
		if (mLayoutManager != null)
		{
			int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, position);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.state.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the new playlist and cache
	 * source, then restores the scroll position. A pending auto-play starts only when the service
	 * is stopped, or paused on another playlist. For example, autoPlayTrack 3 with the service
	 * paused on this playlist plays nothing, yet autoPlayTrack is still reset to -1.
	 */
	private void updateRecycler()
	{
		if (mRecyclerView == null)
		{
			return;
		}
		if (mRecyclerView.getAdapter() == null)
		{
			mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast12443));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)mRecyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !wasPlaying))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean wasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !wasPlaying))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Carries the service's position into the newly loaded playlist. If the service has no
	 * playlist, this one is simply handed over. If the service holds a different playlist, the
	 * method returns before setPlaylist and nothing changes. If it holds the same playlist in a
	 * different form, the service's current item is looked up in the new list, first by identity
	 * and then by uri, and becomes its current index.
	 */
	private void mergePlaylists()
	{
		Playlist pl = this.playlist;
		if (audioService == null || pl == null)
		{
			return;
		}
		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			Playlist.ensureInitialized();
			if (!oldPlaylist.isEqualTo(pl))
			{
				if (!oldPlaylist.isSamePlaylist(pl))
				{
					return;
				}
				int trackIndex = oldPlaylist.getCurrentIndex();
				// Example: the old index is 4, but the new list's item 4 is not the service's
				// current item, so the item is searched for. If it is found at 6, index 6 is used;
				// if it is not found at all, the index is left unchanged.
				if (trackIndex == -1 || !AudioItem.areSame(pl.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem newItem = audioService.getCurrentItem();
					if (newItem != null)
					{
						trackIndex = pl.indexOf(newItem);
						if (trackIndex == -1)
						{
							trackIndex = pl.indexOfUri(newItem.uri);
						}
					}
					else
					{
						trackIndex = -1;
					}
				}
				if (pl.isValidIndex(trackIndex))
				{
					pl.setCurrentIndex(trackIndex);
				}
			}
			// The state is copied even when the playlists are identical, so context menus built
			// from playlist.state match the service.
			pl.state = audioService.getState();
		}
		audioService.setPlaylist(pl);
		audioService.playerType = 2;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
