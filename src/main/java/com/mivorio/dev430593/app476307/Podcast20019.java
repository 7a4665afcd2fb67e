/*
 * Shows one podcast's episode list and drives playback, downloads, sharing, track details and
 * ringtone setting for its rows. In onStart the activity binds to AudioService for playback and to
 * AudioCacheService for downloads, and registers four local broadcast receivers; onStop undoes all
 * of this. The playlist either comes from Podcast20019_PlaylistManager, through LOAD or EXPAND
 * intents whose result arrives as a broadcast and is read from the manager's static
 * loaded-playlist handoff, or, when it is not expandable, is built directly from resource arrays
 * in onCreate. CacheSyncTask reconciles cache entries with files on disk and with the service's
 * playback state, and refreshes the rows only when something changed. Context-menu entries carry
 * the row position as item id and the action as group id, and onContextItemSelected dispatches on
 * that group.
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
 * The two PlaylistAdapter listener interfaces let the adapter send row taps and context-menu
 * creation back here, and View.OnClickListener handles the transport and mode buttons by view id.
 */
public class Podcast20019 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone action that was waiting for that grant.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Gates the download entries (groups 11 and 12) in the item context menu; it is static, so its
	 * value is shared by every instance of this screen.
	 */
	private static boolean downloadEnabled;
	/**
	 * Shared helper that answers isParentReachable for every instance.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	/**
	 * Null until audioConnection fires and reset in onDestroy, so every use below checks it first.
	 */
	private AudioService audioService;
	/**
	 * On connect, reconciles playlists: if the service holds a non-empty playlist that is the same
	 * playlist, the activity adopts the service's instance; if the service holds none, ours is
	 * pushed to it; if it holds a different non-empty playlist, both are left as they are. It then
	 * resyncs the cache and runs any pending autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						final Playlist newPlaylist = servicePlaylist;
						playlist = newPlaylist; // Replace the old playlist with the one the audio service is up to date with
						// Every path that hands this activity's playlist to the service also sets
						// playerType to 2 and, in most cases, activates the service.
						audioService.playerType = 2;
						audioService.setActive(true);
						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				else
				{
					// Copy our playlist to audio service playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// A new task is needed on every sync because an AsyncTask instance can be executed
				// only once.
				syncTask = new CacheSyncTask();
				if (syncTask != null)
				{
					syncTask.execute();
				}
				if (autoPlayTrack >= 0) // We were called with an explicit track to start playing
				{
					// autoPlayTrack wins over autoPlayPending, and both are reset so the autoplay
					// fires only once per request.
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
			// Rebuilds the options menu so onPrepareOptionsMenu can now show goto_current_track
			// against the bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};
	/**
	 * The pair of flags stops onStart and playTrack from binding a second time while a bind
	 * request is still waiting for its callback.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * On connect, points the cache service at its two data files, gives the adapter a cache source
	 * so rows can show download state, and starts a sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and preloads this podcast's own file; the cache
			// receiver later reacts to LOADED only for these two names.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20019_cache.dat");
			// Activates the service again if it is already playing this same playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(audioCacheService);
			}
			syncTask = new CacheSyncTask();
			if (syncTask != null)
			{
				syncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			// audioCacheService itself is kept; it is cleared only when onStop unbinds.
			cacheSource = null;
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(null);
			}
		}
	};
	/**
	 * The receiver fields are created and registered in onStart and unregistered and nulled in
	 * onStop; the null checks in onStart keep each one registered once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSource cacheSource;

	// Toggles the current time label on and off
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkOn)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and time label once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					// A position of -1 means the service has no position, so the label falls back
					// to 0:00 instead of formatting -1.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Podcast20019.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
	 * broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Reacts to AudioCacheService broadcasts, registered in onStart: status changes refresh the
	 * rows, a deletion toasts only when the URI belongs to this playlist, loading either of this
	 * screen's cache files triggers a resync, and errors with a non-empty message are toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI"); 
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					playlist.indexOfUri(uri);
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
			{
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI"); 
				if (uri != null && uri.length() > 0 && playlist != null)
				{
					final int index = playlist.indexOfUri(uri);
					// indexOfUri returns -1 for URIs outside this playlist, so deletions caused by
					// other screens stay silent.
					if (index != -1) // only toast if the deleted item was part of this playlist
					{
						Toast.makeText(Podcast20019.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
				// Only the two files requested in cacheConnection and onStart count; LOADED
				// broadcasts for other screens' files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast20019_cache.dat")))
				{
					syncTask = new CacheSyncTask();
					if (syncTask != null)
					{
						syncTask.execute();
					}
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast20019.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * cacheBound and cacheBinding mirror audioServiceBound and audioServiceBinding for the cache
	 * service connection.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * The most recent sync task; onStop cancels it and clears the field.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Background pass over every playlist row that returns true when any cache entry was changed;
	 * onPostExecute refreshes the adapter only in that case. The loop checks isCancelled on each
	 * step, so the cancel in onStop ends it early.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Boolean doInBackground(final Void... params)
		{
			// Local copy, since onStop may clear the field on the main thread while this runs.
			final AudioCacheService audioCacheService = Podcast20019.this.audioCacheService;
			boolean result = false;
			if (playlist != null && audioCacheService != null)
			{
				// Both storage checks are made once per run and used for every row.
				final boolean canCreate = StorageUtils.isStorageAvailable();
				final boolean canDownload = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					// When the service holds another playlist, an empty item stands in for the
					// current one; isCurrent is read only together with isPlaylist, so it cannot
					// affect rows of a playlist that is not playing.
					final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem currentItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(uri))
							{
								final CacheItem cacheItem = audioCacheService.getItem(uri);
								// A kept entry whose file is gone, or whose storage is
								// unavailable, loses its keep flag. A DOWNLOADED entry not yet
								// kept is kept when its file exists, or reset to NONE when it does
								// not. Each of these outcomes counts as a change.
								if (cacheItem.keep)
								{
									// See if the file has been deleted in the meantime
									if (!(canCreate && cachedFileExists(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setKeep(uri, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (canCreate && cachedFileExists(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setKeep(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
								final CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries are started only when downloads are allowed, and
								// only for remote items that are not live streams.
								if (canDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									// A row still marked PLAYING or STREAMING that is no longer
									// the service's current track is set to STOPPED.
									if (!isPlaylist || !isCurrent)
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										result = true;
									}
								}
							}
							// Mirrors the service onto the current row, playing and streaming
							// giving STREAMING, playing from a file giving PLAYING, paused giving
							// PAUSED; a stopped service leaves the status alone. This runs even
							// when the row had no cache entry.
							if (isPlaylist && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										result = true;
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										result = true;
									}
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						final AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							if (audioCacheService.hasItem(uri))
							{
								final CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.keep)
								{
									// See if the file has been deleted in the meantime
									if (!(canCreate && cachedFileExists(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setKeep(uri, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (canCreate && cachedFileExists(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setKeep(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
			return result;
		}

		@Override
		protected void onCancelled()
		{
			
		}

		@Override
		protected void onPostExecute(final Boolean result)
		{
			// result is the boxed primitive from doInBackground, so it is never null; a task
			// cancelled after finishing its loop still skips the refresh.
			if (!isCancelled() && result.booleanValue() && recyclerView != null)
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * The activity's current playlist; it is replaced when the service already holds a newer copy
	 * and on each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
	 */
	private Playlist playlist;
	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * A single toast reused by setRepeatMode, so quick taps replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;
	private int textColor = -536870913;
	private int secondaryTextColor = -536870913;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 means no track to autoplay; it is set from the launching intent only when the activity is
	 * not being recreated.
	 */
	private int autoPlayTrack = -1;
	private boolean retainedConfig;
	
	/**
	 * The showingTrackInfo and trackInfo fields feed dialog 2 in onPrepareDialog and are saved and
	 * restored across recreation.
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
	 * -1 means the theme color has not been read yet; onCreate fills it once.
	 */
	int themeId = -1;
	/**
	 * -1 means nothing is pending; otherwise 1, 2 or 3 select the ringtone, notification or alarm
	 * target used by prepareRingtoneSet, with pendingItemId holding the row position.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemId = -1;
	/**
	 * Compared with an item's URI in isNewHtml to decide whether stream info is fetched again.
	 */
	volatile String lastBadHtml;
	private String statusText;
	private View trackInfoView;
	/**
	 * The item whose details are being fetched and the task fetching them; both are cleared when
	 * the result arrives or the progress dialog is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * needRefreshAction keeps the refresh menu entry in the menu; progressActive remembers a
	 * request to show its progress before the menu exists.
	 */
	private boolean needRefreshAction;
	private boolean progressActive;
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private int toolbarColor;
	
	/**
	 * The caller supplies a distinct request code because a PendingIntent with flags 0 and a
	 * matching request code, action and component reuses an existing one, so without it a second
	 * download would fire the first one's extras.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex,
			final String title, final int requestCode)
	{
		final Intent intent = createPlayIntent(context, playlist, trackIndex, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	
	/**
	 * Builds the PLAY intent for AudioService. Besides track index, player type, playlist id and
	 * title, it carries a nested PendingIntent that starts a load of the saved playlist file, with
	 * its own request code from RequestCodes.next.
	 */
	private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex,
			final String title)
	{
		final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		final String playlistManagerPrefix = Podcast20019_PlaylistManager.getPrefix();
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
		}
		final Intent loadIntent = Podcast20019_PlaylistManager.createLoadIntent(context, "Podcast20019_playlist.json");
		final int code = RequestCodes.next();
		final PendingIntent pendingIntent = PendingIntent.getService(context, code, loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * For a titled item with artist Host, album Season and no date, the label is "Intro (Host,
	 * Season) " followed by the URI, then formatted into the listening_to string. An untitled item
	 * uses its URI alone, and a null item uses an empty string.
	 */
	private String buildTrackLabel(final AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			result = item.title;
			if (result == null || result.length() <= 0)
			{
				result = item.uri;
				if (result != null && result.length() > 0)
				{
					result = item.uri;
				}
				else
				{
					result = "";
				}
			}
			else
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.date;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Fields are joined by ", " inside parentheses in the order artist, album, date;
				// the date string is parsed with DateParser and formatted as an abbreviated date
				// for the current locale.
				if (hasArtist || hasAlbum || hasYear)
				{
					result += " (";
					if (hasArtist)
					{
						result += artist;
						if (hasAlbum)
						{
							result += ", " + album;
						}
						if (hasYear)
						{
							final Date date = DateParser.parse(year);
							final String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							result += ", " + formattedDate;
						}
					}
					else if (hasAlbum)
					{
						result += album;
						if (hasYear)
						{
							final Date date = DateParser.parse(year);
							final String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							result += ", " + formattedDate;
						}
					}
					else if (hasYear)
					{
						final Date date = DateParser.parse(year);
						final String formattedDate = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						result += formattedDate;
					}
					result += ")";
				}
				// The title is non-empty on this branch, so a space always separates the label
				// from the appended URI.
				if (result.length() > 0)
				{
					result += " ";
				}
				result += item.uri;
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Records the pending action and then checks storage permission. When the permission is
	 * missing it shows a rationale dialog or asks directly, using the type as request code, and
	 * returns; onRequestPermissionsResult then finishes the job. When the permission is granted it
	 * sets the sound at once, and in every case on this path the pending state is cleared.
	 */
	private void prepareRingtoneSet(final int type, final int pos)
	{
		pendingPermissionType = type;
		pendingItemId = pos;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) // Make sure they know what they're allowing
			{
				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton)
					{
						switch (whichButton)
						{
						case DialogInterface.BUTTON_POSITIVE: // Okay button
							ActivityCompat.requestPermissions(Podcast20019.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE: // Cancel button
							// A declined or dismissed rationale clears the pending action so a
							// later settings result does not replay it.
							pendingPermissionType = -1;
							pendingItemId = -1;
							break;
							
						default:
							pendingPermissionType = -1;
							pendingItemId = -1;
							break;
						}
					}
				};
				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				};
				final String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			return;
		}
		// A type outside 1 to 3 does nothing except clear the pending state.
		switch (type)
		{
		case 1:
			setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
			break;
			
		case 2:
			setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
			break;
			
		case 3:
			setRingtone(pos, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	/**
	 * Adds entries whose item id is the row position and whose group id is the action handled in
	 * onContextItemSelected. Remote items that are not yet available get download, stream and
	 * transport entries based on cache status; other items get play, pause, stop, rewind and
	 * delete entries based on the playlist state. Share is added in either case, and an invalid
	 * position adds nothing at all.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// The group ids used here are handled in onContextItemSelected
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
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
				if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isAvailable(item.uri))
				{
					if (downloadEnabled)
					{
						final String uri = item.uri;
						boolean downloadable = false;
						if (audioCacheService != null)
						{
							final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
							// Downloading is offered unless the item is queued, downloading,
							// downloaded or playing; the download-and-play variant is also
							// withheld while the item streams.
							downloadable = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
									status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
						}
						if (downloadable)
						{
							if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					final String uri = item.uri;
					boolean downloading = false;
					if (audioCacheService != null)
					{
						downloading = audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
					}
					if (downloading)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean streamable = false;
					if (audioCacheService != null)
					{
						final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
						// Streaming is offered only when the item is not already streaming,
						// downloading, downloaded or playing.
						streamable = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
					}
					if (streamable)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// A row is current only when the service holds this same playlist and the row
					// is that playlist's current index; pause needs playing, stop needs playing or
					// paused, and rewind then needs a position above 0.
					final boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Here the menu is driven by playlist.state rather than by service queries:
					// play is offered unless the current row is Playing, pause when Playing or
					// Preparing, and stop whenever the state is not Stopped.
					final boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					final AudioService.PlaybackState state = playlist.state;
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only when the cache reports a local copy of the item.
					if (item != null && audioCacheService.isAvailable(item.uri))
					{
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The episode screen reads the playlist handed over through setLoadedPlaylist, so it is set
	 * before launch. The launch runs through AdLoader.showInterstitial, and negative positions
	 * are ignored.
	 */
	@Override
	public final void onItemClick(final int position)
	{
		if (position >= 0)
		{
			final ActivityLauncher launcher;
			final Intent intent = new Intent(this, Podcast20019_Episode.class);
			// CLEAR_TOP reuses an episode screen already on the back stack and removes the screens
			// above it, instead of stacking a second copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast20019_PlaylistManager.setLoadedPlaylist(playlist);
			launcher = new ActivityLauncher(this, intent);
			AdLoader.showInterstitial(this, launcher);
		}
	}
	
	/**
	 * Asks the manager service to load the saved playlist file if it is no older than
	 * maxAgeInMillis; the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * makes PlaylistManagerReceiver expand a fresh playlist.
	 */
	private void loadPlaylist(final long maxAgeInMillis)
	{
		final Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.action.LOAD", null, this, Podcast20019_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20019_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * May be called from a task callback, so the dialog work is posted to the handler, which was
	 * created on the main thread; the pending fields are cleared first so a later cancel finds no
	 * task to cancel.
	 */
	void onStreamInfoAvailable(final AudioItem item, final StreamInfo info)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					// The progress dialog is removed, not dismissed, so the next showDialog(3)
					// builds a new one, and the info dialog then opens scrolled to the top.
					removeDialog(3);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With a song title, the dialog title becomes the item title, two line separators, then the
	 * song title. The listener block shows online when status is non-zero, followed by current and
	 * unique listeners, peak, maximum and bitrate. Artist, album and year are emptied so
	 * onPrepareDialog hides those sections.
	 */
	private void setStreamTrackInfo(final AudioItem item, final StreamInfo info)
	{
		final String shoutcast;
		if (info != null && info != StreamInfo.empty())
		{
			final String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
							Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False for a null service or an empty or null file name, otherwise whether the cache
	 * service's path for that name exists on disk.
	 */
	private boolean cachedFileExists(final AudioCacheService audioCacheService, final String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null value other than lastBadHtml; onPrepareDialog uses it on the URI to
	 * choose between fetching stream info and showing empty info.
	 */
	private boolean isNewHtml(final String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Writing system sound settings needs a user grant given in a system screen, so this asks
	 * first and, on OK, opens that screen for this package; onActivityResult checks the grant
	 * again and continues.
	 */
	private void requestWriteSettings(final int type, final int position)
	{
		pendingPermissionType = type;
		pendingItemId = position;
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton)
			{
				switch (whichButton)
				{
				case DialogInterface.BUTTON_POSITIVE: // Okay button
	                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
	                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
	                break;
					
				case DialogInterface.BUTTON_NEGATIVE: // Cancel button
					pendingPermissionType = -1;
					pendingItemId = -1;
					break;
					
				default:
					pendingPermissionType = -1;
					pendingItemId = -1;
					break;
				}
			}
		};
		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		};
		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * When the service holds a playlist that differs from ours but is the same playlist, the
	 * service's current track is carried over to the new copy: it is found by equality first, then
	 * by URI. For example, if the service's index 3 no longer matches but the same item now sits
	 * at 5, the new copy becomes current at 5. The playback state is then copied over and the new
	 * copy is handed to the service.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.ensureInitialized();
				// Callers set the playlist field to newPlaylist just before calling, so this
				// compares the service's copy with the new one.
				if (!currentPlaylist.isEqualTo(playlist))
				{
					if (!currentPlaylist.isSamePlaylist(newPlaylist))
					{
						// The service is busy with another playlist, so it is left untouched.
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						final AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index in place.
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private void showStatusText(final String text)
	{
		// The text is stored so onSaveInstanceState can restore it; the view is looked up lazily
		// because onStop and playTrack drop the cached reference.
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

	private void setTimeText(final String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Hands the manager a skeleton playlist holding name, source, shuffle and repeat mode and item
	 * class, then starts EXPAND with the resource array ids to fill in and save it. The refresh
	 * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20019_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast20019/podcast_playlist_39";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20019_Episode";
		Podcast20019_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20019_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20019_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20019_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20019_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20019_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use or updates the existing one, restores the saved scroll
	 * position, then handles pending autoplay.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast20019));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
			boolean handled = false;
			if (autoPlayTrack >= 0) // We were called with an explicit track to start playing
			{
				final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so a paused track of this playlist is not restarted; the request is consumed
				// either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				handled = true;
			}
			else if (autoPlayPending)
			{
				final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist))
				{
					playTrack(0);
				}
				handled = true;
			}
			if (handled)
			{
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Sets the current index, pushes the playlist to the service and sends the play intent, adding
	 * SEEK_TO when the cache holds progress of 0 or more so playback resumes where it stopped. The
	 * same intent is then used to bind when no binding exists yet.
	 */
	private void playTrack(final int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so a position the adapter cannot resolve, or a missing
		// adapter, ends the call silently.
		final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
			if (audioCacheService != null)
			{
				final String uri = item.uri;
				final int progress = audioCacheService.getProgress(uri);
				if (progress >= 0)
				{
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Dropped so the next showStatusText looks the view up again.
			trackTitleView = null;
			if (!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * and telephony present when the target is the ringtone. Each failure shows its own toast;
	 * success hands the item, its folder and the type to SetRingtoneService.
	 */
	private void setRingtone(final int position, final int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				final AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) // Ringtones can't be set on devices without telephony
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
							final String folder = playlist.folder;
							intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", folder);
							intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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
			final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any value other than the three RingtoneManager types, so callers must map group
	 * ids to those types first.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		int nameId = 0;
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(nameId);
	}
	
	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Applies the mode to the service and to the playlist, and stores its enum name under
	 * REPEAT_MODE in the SoundBoardActivity preferences; commit writes synchronously. A null or
	 * empty message skips the toast, which the options-menu paths rely on.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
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
	 * Pins share to the action bar with an icon, or removes it when sharing is off. Refresh is
	 * kept only when needRefreshAction is set, and a progress request made before the menu existed
	 * (progressActive) is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (showShareAction)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Back from the system write-settings screen: if the grant is now present, the pending
	 * ringtone action resumes through prepareRingtoneSet, which checks storage permission next;
	 * otherwise the pending state is cleared.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingItemId != -1)
				{
					prepareRingtoneSet(pendingPermissionType, pendingItemId);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play pushes our playlist to the service and starts it at the playlist's current index, or 0
	 * when there is none. Previous and next go to the service only when it plays this playlist;
	 * otherwise they move the playlist's own index and refresh the rows.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Copy our playlist to audio service playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast20019");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				if (isPlayingCurrentPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				// Toggles between SEQUENTIAL and SHUFFLE; only the playlist is updated, not the
				// service.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
				// playlist or mode as OFF.
				final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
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

				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id the action from onCreateItemContextMenu; an
	 * id of -1 or an unknown group falls through to super. Groups 1 to 3 first need the
	 * write-settings grant. Every handled group returns true, even when its guards did nothing.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId)
		{
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					prepareRingtoneSet(1, position);
				}
				else
				{
					requestWriteSettings(1, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					prepareRingtoneSet(2, position);
				}
				else
				{
					requestWriteSettings(2, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					prepareRingtoneSet(3, position);
				}
				else
				{
					requestWriteSettings(3, position);
				}
			}
			break;

		case 19:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					// With the cache bound the call goes directly; otherwise a DELETE intent
					// starts the cache service, so the action still works before binding
					// completes.
					if (audioCacheService != null)
					{
						final String uri = audioItem.uri;
						audioCacheService.deleteDownload(uri);
					}
					else
					{
						final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
			
		case 6: // Track details
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					// Only the progress dialog is shown here; onPrepareDialog case 3 starts the
					// actual fetch for pendingItem.
					showDialog(3);
				}
			}
			break;
			
		case 12:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) // Streams can't be downloaded
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(audioItem.uri, false);
					}
					else
					{
						// Same fallback as delete, asking for a plain download without autoplay.
						final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
			
		case 13:
			if (playlist != null)
			{
				if (audioCacheService != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			
		// Stream and play both go through playTrack.
		case 14:
			// Fall down to play
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast20019");
			break;
			
		case 16:
			if (audioService != null && playlist != null)
			{
				final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Pause and stop act only on the row the service is currently playing from this
				// playlist.
				if (isPlaylist && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		case 17:
			if (audioService != null && playlist != null)
			{
				final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaylist && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		// On the current row this seeks to 0 and clears saved progress; on any other row it only
		// resets the saved progress to 0, so the next playTrack sends SEEK_TO 0 and starts from
		// the beginning.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean update = false;
				final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaylist && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					update = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getUri(position), 0);
					update = true;
				}
				if (update)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
	 	// Download and play: a PendingIntent with a fresh request code lets the cache service
	 	// start playback of this row once the download finishes.
	 	case 11:
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) // Streams can't be downloaded
				{
					PendingIntent pendingIntent = null;
					final int code = RequestCodes.next();
					pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, code);
					if (pendingIntent != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast20019");
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		// Shares the row's label as plain text; if the label is empty the app name is used in the
		// listening_to string.
		case 4:
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String text = buildTrackLabel(audioItem);
						if (text.length() == 0)
						{
							final String appName = AppUtils.getAppName(this, themeId);
							text = getString(R.string.listening_to, appName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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
			
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * A pending item is saved so the fetch is repeated after recreation. The dialog's scroll
	 * offset is read live only while it is showing; otherwise the stored trackInfoScrollY is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Order matters: views and theme first, then saved state, then autoplay from the intent, then
	 * the playlist source. If the manager is idle, an expandable playlist is loaded from its saved
	 * file and a fixed one is built from resource arrays and shown at once; if the manager is
	 * busy, only the flags are restored and the refresh progress is shown while expanding.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast20019_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeId == -1)
		{
			themeId = AppUtils.getThemeColor(this);
		}
		boolean showedTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showedTrackInfo = true; // Repeat the get info task.
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				showStatusText(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		if (intent != null)
		{
			// Ignored on recreation so a rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Podcast20019_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20019_track_types, R.array.Podcast20019_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				if (!showingTrackInfo && !showedTrackInfo)
				{
					// A saved playlist up to one day old is reused; when a track-info dialog is
					// being restored the age limit is 0.
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
				else
				{
					loadPlaylist(0);
				}
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Podcast20019/podcast_playlist_39";
				final Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast20019_track_files, R.array.Podcast20019_track_titles, R.array.Podcast20019_track_descriptions,
						R.array.Podcast20019_track_types);
				loaded.source = Playlist.PlaylistSource.MANUAL;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.itemClassName = "com.mivorio.dev430593.app476307.Podcast20019_Episode";
				playlist = loaded.build();
				updateAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20019_track_types, R.array.Podcast20019_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast20019_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation at creation is recorded in displayRotation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 is the track-info view, and both OK and cancel clear showingTrackInfo so it is not
	 * restored later. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
	 * and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog result = null;
		switch (id)
		{
		case 2: // Track info
			{
				final LayoutInflater inflater = LayoutInflater.from(this); 
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			break;
			
		case 3:
			{
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}						
					}
				});
				result = dialog;
			}
			break;
			
		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Case 2 fills the title, falling back to track_has_no_title, then handles five sections the
	 * same way: heading, divider and text are shown when the value is non-empty and set to GONE
	 * otherwise. Case 3 starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View heading;
		View line;
		switch (id)
		{
		case 2: // Track info
			if (showingTrackInfo && trackInfoView != null)
			{
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					String nameToUse = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : null;
					if (nameToUse == null)
					{
						nameToUse = getString(R.string.track_has_no_title);
					}
					textView.setText(nameToUse);
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null)
						{
							// Posted so the scroll runs after layout, when the new description's
							// height is known.
							scroller.post(new Runnable() {
								@Override
								public void run()
								{
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case 3: // getting track info
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;
				// Live streams get StreamInfoTask unless the URI equals lastBadHtml, in which case
				// empty info is shown directly.
				if (item.type.isLiveStream()) // It's a radio station - get status info
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						final Podcast20019_StreamInfoListener callback = new Podcast20019_StreamInfoListener(this, item);
						final StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
					else
					{
						onStreamInfoAvailable(item, StreamInfo.empty());
					}
				}
				else // track info
				{
					pendingItem = item;
					final Podcast20019_TrackInfoListener callback = new Podcast20019_TrackInfoListener(this, item);
					if (item.isAsset())
					{
						final AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{
							final String uri = item.uri;
							final String folder = playlist != null ? playlist.folder : "Podcast20019";
							// Assets are opened relative to the playlist folder: folder
							// Podcast20019 and URI ep1.mp3 give Podcast20019/ep1.mp3, and an empty
							// folder uses the URI alone. If opening fails, the fetch is abandoned
							// and a runnable shows what is known about the item.
							final String fileName = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
							final AssetFileDescriptor desc = getAssets().openFd(fileName);
							task.execute(desc);
						}
						catch (final IOException ex)
						{
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Podcast20019_ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item, for example after a cancel, an error runnable is posted
				// instead.
				if (handler != null)
				{
					handler.post(new Podcast20019_TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}
	
	/**
	 * Cancels any running detail fetch and drops the service reference before the activity is
	 * destroyed.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;
        final int id = item.getItemId();
        switch (id)
        {
			// Opens the current episode only when the service holds this playlist and it has a
			// current index; unlike onItemClick, this skips the interstitial.
			case R.id.goto_current_track:
				{
					boolean opened = false;
					if (playlist != null && audioService != null)
					{
						final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						final int index = playlist.getCurrentIndex();
						if (isPlaylist && index != -1)
						{
							final Intent intent = new Intent(this, Podcast20019_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", index);
							Podcast20019_PlaylistManager.setLoadedPlaylist(playlist);
							startActivity(intent);
							opened = true;
						}
					}
					if (!opened)
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				break;

	        case R.id.preferences:
	        {
	        	final Intent intent = new Intent(this, PodcastPreferences.class);
	        	startActivity(intent);
	        }
	        break;
	        
	        case R.id.refresh:
	        {
	        	// Scroll and playback state are saved before the playlist is rebuilt.
	        	savePlaybackState();
	        	expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast20019");
	        }
	        break;
	        
            // Prefers the service's now-playing text, unless it is the no_track placeholder,
            // followed by the current URI. Without a service track it uses the label of the
            // playlist's current item, and as a last resort the app name.
            case R.id.share:
        		{
					String shareMessage = "";
					if (audioService != null && audioService.hasCurrentTrack())
					{
						final String text = audioService.getNowPlayingText();
						if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
						{
							shareMessage = getString(R.string.listening_to, text);
						}
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							if (shareMessage.length() > 0)
							{
								shareMessage += " ";
							}
							final String link = currentItem.uri;
							shareMessage += link;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						shareMessage = buildTrackLabel(currentItem);
					}
					if (shareMessage.length() == 0)
					{
						final String appName = AppUtils.getAppName(this, themeId);
						shareMessage = getString(R.string.listening_to, appName);
					}
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					startActivity(intent);
        		}
        		break;
	        
	        // The shuffle and repeat entries act only when a playlist exists and are passed to
	        // super otherwise.
	        case R.id.shuffle_mode_on:
	        	if (playlist != null)
	        	{
	        		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	        	}
	        	else
	        	{
	        		result = super.onOptionsItemSelected(item);
	        	}
	        	break;
	        	
	        case R.id.shuffle_mode_off:
	        	if (playlist != null)
	        	{
	        		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        	}
	        	else
	        	{
	        		result = super.onOptionsItemSelected(item);
	        	}
	        	break;
	        	
	        case R.id.repeat_mode_off:
	        	if (playlist != null)
	        	{
		        	setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	}
	        	else
	        	{
	        		result = super.onOptionsItemSelected(item);
	        	}
	        	break;
	        	
	        case R.id.repeat_mode_single:
	        	if (playlist != null)
	        	{
		        	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	}
	        	else
	        	{
	        		result = super.onOptionsItemSelected(item);
	        	}
	        	break;
	        	
	        case R.id.repeat_mode_all:
	        	if (playlist != null)
	        	{
		        	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	}
	        	else
	        	{
	        		result = super.onOptionsItemSelected(item);
	        	}
	        	break;
	        	
            case R.id.stop:
            	if (audioService != null)
            	{
    				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(intent);
            	}
            	break;
        	
	        default:
	        	result = super.onOptionsItemSelected(item);
	        	break;
        }
   		return result;
	}
	
	/**
	 * Saves scroll and playback state each time the screen loses focus, and clears retainedConfig.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
    	retainedConfig = false;
	}

	/**
	 * The request code is the ringtone type set by prepareRingtoneSet; the pending state is
	 * cleared whatever the result, including a denial.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;			
			
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;			
			
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	/**
	 * goto_current_track is visible under the same test that onOptionsItemSelected uses to open
	 * the current episode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
            boolean enabled = false;
			if (playlist != null && audioService != null)
			{
				final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int index = playlist.getCurrentIndex();
				if (isPlaylist && index != -1)
				{
					enabled = true;
				}
			}
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For expandable playlists, re-reads the manager's status: EXPANDED expands again, SAVED
	 * reloads a file up to one day old, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.reset();
			final PlaylistStatus status = Podcast20019_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds the audio service and starts and binds the cache service unless a binding exists or is
	 * under way. If the cache is already bound, its files are requested again. Each receiver is
	 * registered only when its field is null, and onStop reverses all of this.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			final Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after onStop unbinds,
			// until it is stopped.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast20019_cache.dat");
		}
		if (audioCacheReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, and unbinds both services. The cache save is requested before audioCacheService is
	 * nulled so it still receives the live instance. All receivers are unregistered and the cached
	 * views dropped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Podcast20019_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSource(null);
		}
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		Object result;
		retainedConfig = true;
		result = super.onRetainCustomNonConfigurationInstance();
		return result;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Takes the playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}
	
	/**
	 * Reads listIndex, default 0, from this activity's private preferences, which are keyed by
	 * activity class.
	 */
	private void restoreScrollPosition()
	{
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible and the method
	 * reports -1, plus the playlist's state name and current index. The playlist's state must be
	 * non-null here, since name() is called on it.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			final int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int index = (firstVisibleItemIndex != -1) ? firstVisibleItemIndex : 0;
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						final AudioService.PlaybackState state = playlist.state;
						final String stateAsString = state.name();
						editor.putString("playerState", stateAsString);
						final int current = playlist.getCurrentIndex();
						editor.putInt("currentTrack", current);
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service holds this same playlist; the transport buttons and
	 * AudioServiceReceiver rely on it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist; state changes refresh the
	 * rows, position changes move the seek bar and time label, and errors with text are shown in
	 * the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{}
		
		@Override
		public void onReceive(final Context ctx, final Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
			{
				final String text = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (text != null)
				{
					showStatusText(text);
				}
			}
		}
	}
	
	/**
	 * LOADED and EXPANDED adopt the handed-off playlist with repeat forced OFF and the current
	 * shuffle mode, sync it into the service and refresh the list; LOADED also saves it back.
	 * NOT_LOADED falls back to expanding, and an ERROR whose status is ERROR_EXPANDING ends the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}
		
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the new playlist to the audio service if it isn't busy with another playlist
				final boolean isPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Podcast20019_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (isPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Didn't load the existing saved playlist, so expand a new one.
				expandPlaylist();
			}
			else if ("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Podcast20019_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (isPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusAsString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
				if (statusAsString != null)
				{
					// valueOf throws IllegalArgumentException for a name outside the
					// PlaylistStatus enum.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
	                switch (status)
	                {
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
	 * The same click listener serves OK and Cancel and tells them apart by the button argument,
	 * while cancelling the dialog goes to onCancelListener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * The playlist is handed over through the manager's static slot before SAVE starts; the
	 * PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20019.PlaylistManager.action.SAVE", null, this, Podcast20019_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20019_playlist.json");
		Podcast20019_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * On Android 6.0 and later the user's grant is checked; earlier versions grant writing
	 * settings at install time, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * A missing telephony service counts as capable; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhoneCapable()
	{
		final TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * progressActive so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			progressActive = false;
		}
		else
		{
			// Show it once the menu has been created
			progressActive = true;
		}
	}
	
	/**
	 * Clears progressActive even without a menu, so a deferred show is also cancelled.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}
		progressActive = false;
	}

	@Override protected String getActivityTypeForAnalytics() { return "Podcast"; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast20019_activity_title); }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * A color of -1 is ignored, so the last valid swatch color is kept.
     */
    @Override protected void onToolbarSwatchReady(final int color, final int darkColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
		}
	}
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * Delegates to the shared navigationHelper with the "material" key.
     */
    @Override protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
}
