/*
 * Shows one podcast's episode list in a RecyclerView and lets the user play, download, share,
 * inspect or set episodes as phone sounds, acting as the front end for several background
 * services. The Playlist field is either built directly from resource arrays or obtained through
 * Podcast20732_PlaylistManager, whose local broadcasts replace it. AudioService and
 * AudioCacheService are bound in onStart and unbound in onStop, and their broadcasts redraw rows
 * or update the status text. Context menu entries carry the action in the group id and the track
 * index in the item id, and onContextItemSelected dispatches on them. CacheSyncTask runs in the
 * background to reconcile each track's cache entry with the disk and the playback state after the
 * services connect or a cache file finishes loading.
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
 * Implements View.OnClickListener for the transport and mode buttons, and PlaylistAdapter's row
 * click and context menu callbacks, so the adapter hands every row interaction back to this
 * activity.
 */
public class Podcast20732 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/* Constants:		*/

	static final int DIALOG_SHOWING_TRACK_INFO = 2;
	/**
	 * Dialog ids for the managed-dialog calls showDialog and removeDialog; onCreateDialog builds
	 * and onPrepareDialog fills each one, and DIALOG_GETTING_TRACK_INFO is the progress dialog
	 * shown while the details lookup task runs.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These values are used as the group id of context menu entries, which onContextItemSelected
	 * switches on, while the item id carries the track index. The sound branches also pass the
	 * literals 1, 2 and 3, equal to the first three values, as request codes to
	 * setRingtoneChecked.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_SHOW_DETAILS = 6;
	private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_PLAY_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;

	/* Static:			*/

	private static boolean downloadOptionsEnabled;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper =
			new MivorioActivity.ParentChecker();

	/* State:			*/

	int trackInfoScrollY;
	/**
	 * Text for the track details dialog: showTrackInfo fills these, onPrepareDialog copies them
	 * into the inflated view, and onSaveInstanceState and onCreate carry them across recreation so
	 * a rotated screen shows the same details. An empty or null optional value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being fetched. The show details context entry sets it before showing
	 * the progress dialog, onPrepareDialog reads it to pick a lookup task, and showTrackInfo or a
	 * cancel clears it; it is saved in the bundle so it survives recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it through
	 * this reference.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Address compared by isNewBadHtml: a live stream whose address equals it skips the network
	 * lookup and shows empty details. Declared volatile so a write from another thread is seen by
	 * the UI thread; it is kept in the bundle under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True while the details dialog is meant to be visible; its OK button and cancel clear it.
	 * onPrepareDialog fills the view only while it is true, and onCreate uses it to accept a saved
	 * playlist of any age.
	 */
	boolean trackInfoShowing;
	/**
	 * Whether the track resource arrays need expansion by the playlist manager. When true the
	 * playlist comes from load or expand broadcasts, onStop saves it and onRestart reloads or
	 * re-expands it; when false onCreate builds it directly from the arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once both the playlist and the audio service exist;
	 * refreshList and onServiceConnected consume it, and autoPlayTrack takes precedence over it.
	 */
	private boolean autoPlayPending;

	/**
	 * Last status or error text put into the title view, kept so onCreate can restore it after
	 * rotation.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate resolves it through AppUtils.getThemeColor, and the
	 * share paths pass it to AppUtils.getAppName.
	 */
	int themeResId = -1;

	/* UI:				*/

	protected RecyclerView recyclerView;
	/**
	 * Besides laying out rows, it gives savePlaybackState the first fully visible position and
	 * restoreListPosition its scroll target.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh entry, and null again when that entry is
	 * removed; while it is null startRefreshAnimation records a pending start instead of
	 * animating.
	 */
	private MenuItem refreshMenuItem;

	private SeekBar progressBar;
	/**
	 * The two text views are looked up lazily by setStatusText and setCurrentTimeText, and set
	 * back to null in onStop and playTrack so the next update finds them again with findViewById.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private View trackInfoView;


	/* Members:			*/

	private Toast toastMessage = null;
	/**
	 * Playlist shown in the list. Replaced by playlist manager broadcasts, or by the service's own
	 * instance in onServiceConnected when both describe the same playlist, so both sides then
	 * share one object.
	 */
	private Playlist playlist;
	private CacheSource cacheProvider;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Pending sound request kept while a permission rationale, a permission prompt or the system
	 * write-settings screen is up; -1 means nothing is pending. Grant, denial, cancel and
	 * settings-result paths all reset both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on first creation only,
	 * so a rotation does not replay it; -1 means none. Cleared once refreshList or
	 * onServiceConnected has acted on it.
	 */
	private int autoPlayTrack = -1;

	private int customColorPrimary = -536870913;
	private int customColorPrimaryDark = -536870913;

	/**
	 * shareEnabled decides whether the share context entry is added and whether its handler acts;
	 * the ringtone, notification and alarm flags below gate their handlers in
	 * onContextItemSelected the same way.
	 */
	private boolean shareEnabled = false;
	/**
	 * Chooses in onCreateOptionsMenu whether the toolbar share action is shown or removed.
	 */
	private boolean shareMenuEnabled = false;
	private boolean refreshVisible;
	private boolean refreshAnimating;
	/**
	 * serviceBound becomes true when the audio service connects; serviceBindRequested stops
	 * onStart and playTrack from issuing a second bind while one is in flight. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Same pairing for the cache service: audioCacheStarted marks that the start and bind were
	 * issued, audioCacheBound that the connection arrived.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private boolean retainingInstance;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Screen rotation read at the end of onCreate; stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread even when the poster is a background callback.
	 */
	private final Handler mainHandler = new Handler();

	/* Services:		*/

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;

	/* Broadcast receivers:		*/

	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null only while registered with broadcastManager: onStart registers
	 * those that are null and onStop unregisters and clears them, which keeps each registration
	 * single.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/* Broadcast receiver classes:		*/

	/**
	 * Respond to broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * LocalBroadcastManager delivers on the main thread, so the list adapter can be touched
		 * directly here.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// A status change may affect any row's cache indicator, so the whole list is
				// redrawn rather than one row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra(
							"com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 &&
						playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
			}

			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra(
							"com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 &&
						playlist != null)
				{
					// indexOfUri returns -1 for an address outside this playlist, so deletions of
					// other playlists' files raise no toast.
					int trackNum = playlist.indexOfUri(fromUri);
					if (trackNum != -1)
					{
						// Was downloaded, but now it isn't.

						Toast.makeText(Podcast20732.this,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			}

			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
			{
				// LOADED can name any cache file the service reads; only the two files this
				// activity selects in its connection callback and onStart trigger a resync and
				// redraw.
				final String filename = intent.getStringExtra(
						"com.mivorio.dev430593.app476307.extra.FILENAME");

				// Only react to the cache files this activity uses.

				if (filename != null &&
						(filename.equals(
								"audio_cache.dat") ||
								filename.equals(
										"Podcast20732_cache.dat")))
				{
					startCacheSync();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}

			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Nothing to do.
			}

			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
			{
				// Empty or missing messages are dropped; others show as a long toast.
				final String errorMessage = intent.getStringExtra(
						"com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast20732.this, errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Respond to broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Besides filtering out other playlists, this drops every broadcast while the audio
			// service is not yet bound, because isPlayingThisPlaylist needs a non-null
			// audioService.
			if (!isPlayingThisPlaylist())
			{
				// We're not playing this playlist, so ignore
				// the broadcast.

				return;
			}

			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
			{
				final String playbackStateName = intent.getStringExtra(
						"com.mivorio.dev430593.app476307.extra.STATE");

				final int playerType = intent.getIntExtra(
						"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra defaults to 0 when absent, which moves the bar to the start
				// and shows the time for 0.
				if (progressBar != null)
				{
					int position = intent.getIntExtra(
							"com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}

			else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action))
			{
				// Nothing to do.
			}

			else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do.
			}

			else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
			{
				// Routing the message through setStatusText also stores it in statusText, so it is
				// saved and shown again after rotation.
				final String errorMessage = intent.getStringExtra(
						"com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives results from SetRingtoneService; neither action changes any state here, but the
	 * receiver is still registered and unregistered along with the others.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do.
			}

			else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do.
			}
		}
	}

	/**
	 * Respond to broadcasts from PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, so it compares against the old
				// playlist: true when the bound service has no playlist or plays the same one, in
				// which case the new instance is handed to the service below.
				final boolean isPlaying = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				// getShuffleMode also runs before the replacement, so the new playlist inherits
				// the old playlist's shuffle mode, or the service's, or SEQUENTIAL; repeat always
				// starts OFF.
				final Playlist.RepeatMode defaultRepeatMode =
						Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode defaultShuffleMode =
						getShuffleMode();

				final Playlist loadedPlaylist =
						Podcast20732_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;

					// Syncing copies the service's current index and state into the new instance
					// before the list is redrawn from it; the result is then written back through
					// the manager.
					syncPlaylistWithService(playlist);

					refreshList();
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}

			else if ("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was accepted, so the tracks are expanded from the resource
				// arrays; that reply arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}

			else if ("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as PLAYLIST_LOADED except for the save, because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// animation stops even when no playlist is available.
				final boolean isPlaying =
						(audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));

				final Playlist.RepeatMode defaultRepeatMode =
						Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode defaultShuffleMode =
						getShuffleMode();

				final Playlist loadedPlaylist =
						Podcast20732_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}

			else if ("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}

			else if ("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// valueOf throws IllegalArgumentException for a string that is not a
				// PlaylistStatus constant name. Only ERROR_EXPANDING is acted on: it stops the
				// refresh animation started by expandPlaylist.
				final String statusString = intent.getStringExtra(
						"com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(statusString);

					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
					{
						stopRefreshAnimation();
					}
					break;

					default:
						break;
					}
				}
			}
		}
	}

	/* Services interface:		*/

	private ServiceConnection serviceConnection =
			new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// The binder's serviceReference yields the AudioService instance; a null result skips
			// the playlist exchange below.
			audioService = (AudioService)
					((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// Nothing is exchanged until a playlist exists; if the playlist arrives later,
			// refreshList performs the pending autoplay instead.
			if (playlist != null && audioService != null)
			{
				Playlist playingPlaylist =
						audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist wins: this activity
				// adopts the service's object and points the adapter at it, while a different
				// playlist is left alone. With no or an empty playlist, the service receives this
				// activity's playlist.
				if (playingPlaylist != null &&
						playingPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(playingPlaylist))
					{
						// Switch to the playing playlist.

						playlist = playingPlaylist;

						audioService.playerType = 2;
						audioService.setActive(true);

						PlaylistAdapter adapter = (PlaylistAdapter)
								recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playingPlaylist);
						}
					}
				}
				else
				{
					// Hand the loaded playlist to the service.

					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}

				// The service's current item now affects cache statuses, so a fresh sync runs.
				startCacheSync();

				// An explicit track from the launching intent beats the first-track request; both
				// are cleared so the autoplay happens once.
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

			// Visibility of goto_current_track depends on the bound service, so the menu is
			// rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is reset; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection =
			new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service)
		{
			audioCacheService = (AudioCacheService)
					((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;

			// Selects the main cache file and preloads this activity's own cache file; the LOADED
			// broadcast for either name later triggers a resync in AudioCacheServiceReceiver.
			audioCacheService.setCurrentFile(
					"audio_cache.dat");
			audioCacheService.preloadFile("Podcast20732_cache.dat");

			// Marks the audio service active again when it is already playing this playlist.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}

			// The adapter reads each row's download status from this cache source.
			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(audioCacheService);
			}

			// Get the status of all file transfers from the service
			// so we can update their status on the page.

			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The adapter's cache source is cleared as well so rows stop querying a disconnected
			// service.
			audioCacheBound = false;
			cacheProvider = null;

			PlaylistAdapter adapter = (PlaylistAdapter)
					recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(null);
			}
		}
	};

	/* Blinking timer text icon:		*/

	private Blinker blinkController = new Blinker(new Runnable()
	{
		// Each time the Blinker runs this, the time view flips between visible and invisible, so
		// repeated runs make it blink.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(
						blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Starts false, so the first run hides the time view.
	 */
	private boolean blinkOn = Boolean.FALSE;

	/* Periodic progress bar update: */

	private Runnable progressUpdater = new Runnable()
	{
		// Polls the service for the position and reschedules itself every 1000 ms through the
		// progress bar only while playing; once playback stops or pauses the chain ends until
		// something posts it again.
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (progressBar != null)
			{
				int position = audioService.getPosition();
				progressBar.setProgress(position);

				String currentTimeLabel;

				// The service reports -1 when it has no position, which is shown as 0:00.
				if (position == -1)
				{
					currentTimeLabel = "0:00";
				}
				else
				{
					currentTimeLabel = TimeFormatter.formatTime(position);
				}

				setCurrentTimeText(currentTimeLabel);

				// If player is actively playing, run again in 1 second.

				if (audioService.isPlaying())
				{
					progressBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent. PendingIntents that differ only in extras
	 * are treated as the same by Android, so the caller supplies a fresh code from
	 * RequestCodes.next() to keep them apart.
	 */
	static PendingIntent buildPlayPendingIntent(Context context,
			Playlist playlist, int trackIndex, String playlistTitle,
			int requestCode)
	{
		return PendingIntent.getService(context, requestCode,
				buildPlayIntent(context, playlist, trackIndex,
						playlistTitle), 0);
	}

	/**
	 * Builds the AudioService start intent with the track index, player type 2, the playlist id
	 * when there is a playlist, the playlist manager's action prefix and an optional title. It
	 * also nests a service PendingIntent wrapping Podcast20732_PlaylistManager.createLoadIntent
	 * for the playlist JSON file.
	 */
	private static Intent buildPlayIntent(Context context,
			Playlist playlist, int trackIndex, String playlistTitle)
	{
		Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY",
				null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}

		String playlistManagerPrefix =
				Podcast20732_PlaylistManager.getActionPrefix();
		playIntent.putExtra(
				"com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

		// A null or empty title leaves the extra out.
		if (playlistTitle != null && playlistTitle.isEmpty() == false)
		{
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", playlistTitle);
		}

		Intent playlistLoadIntent =
				Podcast20732_PlaylistManager.createLoadIntent(
						context, "Podcast20732_playlist.json");

		PendingIntent playlistLoad = PendingIntent.getService(
				context,
				RequestCodes.next(), playlistLoadIntent, 0);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", playlistLoad);

		return playIntent;
	}

	/**
	 * Builds the share text for a track. Without a title it is just the address; with a title, the
	 * present parts among artist, album and date are joined by ", " in brackets and the address
	 * follows after a space. For title "Intro", artist "Host", no album and no date it gives
	 * "Intro (Host) " plus the address, then formats that with R.string.listening_to, so a null
	 * item still yields that string with empty text.
	 */
	private String describeTrack(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.date;

			if (title == null || title.length() == 0)
			{
				String from = item.uri;
				if (from != null && from.length() > 0)
				{
					result = item.uri;
				}
			}
			else
			{
				boolean artistPresent = (artist != null &&
						artist.length() > 0);
				boolean albumPresent = (album != null &&
						album.length() > 0);
				boolean yearPresent = (year != null &&
						year.length() > 0);

				if (!(artistPresent || albumPresent || yearPresent))
				{
					result = title;
				}
				else
				{
					result = title + " (";

					if (artistPresent)
					{
						result += artist;

						if (albumPresent)
						{
							result += ", " + album;
						}

						if (yearPresent)
						{
							// The date string is parsed and shown through DateUtils as an
							// abbreviated date without a time, in the device locale.
							Date date = DateParser.parse(year);
							result += ", " + DateUtils.formatDateTime(
									this, date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (albumPresent)
					{
						result += album;

						if (yearPresent)
						{
							Date date = DateParser.parse(year);
							result += ", " + DateUtils.formatDateTime(
									this, date.getTime(),
									DateUtils.FORMAT_ABBREV_ALL |
											DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (yearPresent)
					{
						Date date = DateParser.parse(year);
						result += DateUtils.formatDateTime(
								this, date.getTime(),
								DateUtils.FORMAT_ABBREV_ALL |
										DateUtils.FORMAT_SHOW_DATE);
					}

					result += ")";
				}

				// Follow the description with the track's address.

				result = (result.length() > 0 ? result + " " : result) + item.uri;
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Records the request, then needs WRITE_EXTERNAL_STORAGE before setRingtone. If missing,
	 * either a rationale dialog asks first or the permission is requested directly; the code
	 * doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back
	 * to ringtone, notification and alarm. If already granted, the sound is set at once and the
	 * pending request cleared.
	 */
	private void setRingtoneChecked(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this,
				permission) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted

			// Should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission))
			{
				// Show an explanation to the user, then request the
				// permission if the user agrees.

				final String message = getString(
						R.string.file_save_permission_request);

				showPermissionRationale(message,
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Uses the stored pendingRequestCode because this runs later from the
							// dialog; it still holds the code saved at the top of the method.
							ActivityCompat.requestPermissions(
									Podcast20732.this,
									new String[]
									{ permission },
									pendingRequestCode); // See callback.
						}
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							// Declining or dismissing the rationale drops the pending request so a
							// later callback cannot act on it.
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
						break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(
						this,
						new String[]
						{ permission },
						requestCode); // Receive callback.
			}
		}
		else
		{
			switch (requestCode)
			{
			case 1:
			{
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case 2:
			{
				setRingtone(index,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case 3:
			{
				setRingtone(index,
						RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Ask PlaylistManager to attempt to load the playlist.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Asks the manager to load the saved playlist file with maxAge in milliseconds; the reply
		// comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.action.LOAD",
				null, this, Podcast20732_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
				"Podcast20732_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Completes a details lookup. The pending references are cleared at once so
	 * onSaveInstanceState no longer stores the item and a cancel finds no task, and the dialog
	 * work is posted to mainHandler so it runs on the UI thread whichever thread the task listener
	 * uses.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamInfo result)
	{
		// De-select the task, since it is complete.

		pendingTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A null or empty result shows only the item's title, with no stream section.
					if (result == null || result == StreamInfo.empty())
					{
						trackInfoTitle = item.title;

						trackInfoShoutcast = "";
					}
					else
					{
						String systemNewline =
								System.getProperty("line.separator");

						// When the stream reports a song title it is placed below the item title
						// after a blank line made of two platform line separators.
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + systemNewline + systemNewline +
									result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Builds the stream section one value per line: online or offline (status
						// 0 means offline), current and unique listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast =
								getString(result.status == 0
										? R.string.metadata_status_offline :
										R.string.metadata_status_online)
								+ systemNewline +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) + systemNewline +
								getString(R.string.metadata_peak_listeners,
										result.peakListeners) + systemNewline +
								getString(R.string.metadata_max_listeners,
										result.maxListeners) + systemNewline +
								getString(R.string.metadata_bitrate,
										result.bitrate);
					}

					// No lookup here fills artist, album or year, so those sections are hidden;
					// the description comes from the item and the scroll position restarts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(DIALOG_SHOWING_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service when bound and to the playlist, then stores its name
	 * under REPEAT_MODE in a separate preferences file with a synchronous commit. A null or empty
	 * description, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String description)
	{
		// Application can call setPlaylist before connecting
		// to service.

		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Remember it for later, too.

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev430593.app476307.SoundBoardActivity",
				MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE",
						repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (description != null && description.length() > 0 && description != null && description.length() > 0)
		{
			// One Toast is created lazily and reused, so quick taps replace the text of the
			// visible toast instead of queueing new ones.
			if (toastMessage == null)
			{
				toastMessage = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}

			if (toastMessage != null)
			{
				toastMessage.setText(description);
				toastMessage.show();
			}
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing by back or an outside tap goes to the cancel listener.
	 */
	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False for a missing service or an empty name; otherwise the name is resolved to a full path
	 * by the cache service and checked on disk.
	 */
	private boolean localFileExists(AudioCacheService audioCacheService, String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 &&
				new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Returns true if the address differs from the last one whose
	 * shoutcast details could not be read.
	 */
	private boolean isNewBadHtml(String url)
	{
		// A null address never counts as new, so a live stream without an address shows empty
		// details.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not change system settings. OK opens the system screen for this
	 * package with request code 50; onActivityResult then checks again and resumes through
	 * setRingtoneChecked, which adds the storage permission step.
	 */
	private void requestWriteSettingsThenSetRingtone(int requestCode,
			int index)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
				{
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse(
							"package:com.mivorio.dev430593.app476307"));
					startActivityForResult(intent, 50);
				}
				break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Bring the given playlist in line with the playlist the audio
	 * service is playing, then hand it to the service.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. A service with no playlist
		// receives newPlaylist directly; one holding a different playlist makes the method return
		// before any hand-over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playingPlaylist = audioService.getPlaylist();

			if (playingPlaylist != null)
			{
				Playlist.ensureInitialized();

				// The comparison uses the playlist field, which both callers have already set to
				// newPlaylist; when the service's copy is equal to it, no index repair is needed.
				if (!playingPlaylist.isEqualTo(playlist))
				{
					if (!playingPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Example: the service plays index 3, but the new playlist has one more
					// episode at the top, so index 3 holds a different item; indexOf then finds
					// the playing item at 4, with a match by address as fallback, and 4 becomes
					// the current index. The index is applied only when isValidIndex accepts the
					// search result.
					int trackIndex = playingPlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
							!AudioItem.areSame(
									newPlaylist.getItem(trackIndex),
									audioService.getCurrentItem()))
					{
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null)
						{
							trackIndex = newPlaylist.indexOf(curItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(curItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The playback state is copied even when no index repair ran.
				newPlaylist.state = audioService.getState();
			}

			// playerType 2 is the value every path in this activity assigns when handing over a
			// playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text for instance state, then shows it in the title view, looking the view up on
	 * first use.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Selects the track, then plays it only when the adapter returns an item and audioService is
	 * set; otherwise only the selection changes. The play intent uses the service's own action and
	 * class, and adds SEEK_TO when the cache service has a saved position of 0 or more.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(index);
		}
		else
		{
			item = null;
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);

			// Resume from the saved position, if any.

			if (audioCacheService != null)
			{
				int position = audioCacheService.getProgress(item.uri);
				if (position >= 0)
				{
					playIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
				}
			}

			startService(playIntent);

			// The view reference is dropped so the next status update looks it up again.
			trackTitleView = null;

			// audioService can still be set with serviceBound false after onServiceDisconnected or
			// onStop reset the flag; binding with the play intent restores the connection.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones a phone radio; each failure shows a toast and stops. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Without telephony a call ringtone is refused, while notification and alarm
					// sounds are still allowed.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, and every caller passes one of the three constants.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int resId;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Ask PlaylistManager to expand the playlist.
	 */
	private void expandPlaylist()
	{
		// The manager is first given a playlist built without tracks that carries the name, modes
		// and item class; then the service starts with the resource array ids and the file name,
		// asking for a save after expansion. The refresh animation starts here and stops on
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast20732_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast20732/podcast_playlist_18";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev430593.app476307.Podcast20732_Episode";
		Podcast20732_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast20732_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast20732_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast20732_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast20732_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
				"Podcast20732_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Populate the list from the current playlist and start any
	 * requested playback.
	 */
	private void refreshList()
	{
		// Before onCreate assigns the RecyclerView nothing can be shown. The first call creates
		// the adapter with the current cache service, which may still be null; later calls swap in
		// the playlist and reattach the cache service when bound.
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, audioCacheService,
					R.layout.podcast_list_row_podcast20732));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
				{
					adapter.setCacheSource(audioCacheService);
				}
			}
		}

		// Scrolls back to the position saved by savePlaybackState.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. Example: paused on this playlist
				// gives false || (true && false), so nothing plays.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				// The explicit track is consumed whether or not it played, so a later refresh
				// cannot start it again.
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing requested there is nothing more to do; without a bound service both
				// requests wait for onServiceConnected.
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Prefers the playlist's own mode, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves, in the activity's own preferences, the first fully visible row, storing -1 (no row
	 * fully visible) as 0, plus the playlist's state name and current index. Nothing is saved
	 * before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						prefsEditor.putString("playerState",
								playlist.state.name());
						prefsEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * False until the service is bound; true only when the service's playlist is the same playlist
	 * as the one shown.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M, write-settings access is granted at install time, so only M and later need
	 * the runtime check.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * An AsyncTask can execute only once, so each sync needs a new instance; the field keeps only
	 * the latest, which is the one onStop cancels.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.execute();
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE, as on
	 * Wi-Fi-only devices, returns false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the read-write mounted state counts; read-only media fails.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present the action view expands at once and nothing stays pending;
	 * otherwise refreshAnimating stays true so onCreateOptionsMenu starts it, and
	 * onSaveInstanceState keeps that flag across rotation.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;

		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			pending = false;
		}
		else
		{
			// Start it once the menu item exists.

			pending = true;
		}

		refreshAnimating = pending;
	}

	/**
	 * Clears the pending flag too, so a menu rebuilt later will not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}

		refreshAnimating = false;
	}

	/**
	 * Ask PlaylistManager to save the playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.action.SAVE",
				null, this, Podcast20732_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME",
				"Podcast20732_playlist.json");
		// The playlist is registered with the manager before the service starts, since the save
		// intent carries only the file name.
		Podcast20732_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Keeps the primary colour unless it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor,
			int statusBarColor)
	{
		if (primaryColor != -1)
		{
			toolbarSwatch = primaryColor;
		}
	}

	private int toolbarSwatch;

	/**
	 * Request code 50 comes from requestWriteSettingsThenSetRingtone. If access was granted and a
	 * request is pending, setRingtoneChecked resumes it; otherwise the pending request is dropped.
	 * The superclass still sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 &&
						pendingItemIndex != -1)
				{
					setRingtoneChecked(pendingRequestCode,
							pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands this playlist to the service and starts it at the current index, or 0
			// without a playlist; the analytics event is recorded only when audioService is set.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent startIntent = new Intent(
							audioService.getPlayAction(), null,
							this,
							audioService.getClass());
					startIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
							playlist != null ?
									playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE",
							2);
					startService(startIntent);

					// Only count it as "playing" if it got to the audio service.

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast",
							"Play", "Podcast20732");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this,
						audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When this playlist is playing the service skips; otherwise previous and next
				// only move the playlist's selection and redraw, without starting playback.
				if (isPlayingThisPlaylist())
				{
					// Skip to previous track.

					Intent prevIntent = new Intent(
							audioService.getPreviousAction(), null,
							this,
							audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					// Select previous track.

					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					// Skip to next track.

					Intent nextIntent = new Intent(
							audioService.getNextAction(), null,
							this,
							audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					// Select next track.

					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, stores the new
				// mode on the playlist and shows which mode is now active.
				Playlist.ShuffleMode requestedShuffleMode;
				int resId;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					requestedShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					resId = R.string.audio_shuffle_is_on;
				}
				else
				{
					requestedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					resId = R.string.audio_shuffle_is_off;
				}

				final String shuffleDescription =
						getString(resId);
				if (playlist != null)
				{
					playlist.shuffleMode = requestedShuffleMode;
				}
				Toast.makeText(this, shuffleDescription, Toast.LENGTH_SHORT).show();
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Without a playlist the mode reads
				// as OFF, so a tap selects ONE_TRACK; setRepeatMode still informs the service and
				// stores the mode in preferences.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
				{
				case ONE_TRACK:
				{
					// Repeat all tracks.

					Playlist.RepeatMode repeatMode =
							Playlist.RepeatMode.ALL_TRACKS;
					String repeatDescription = getString(
							R.string.repeating_all_songs);

					setRepeatMode(repeatMode, repeatDescription);
				}
				break;

				case ALL_TRACKS:
				{
					// No repeat.

					Playlist.RepeatMode repeatMode =
							Playlist.RepeatMode.OFF;
					String repeatDescription = getString(
							R.string.repeat_is_off);

					setRepeatMode(repeatMode, repeatDescription);
				}
				break;

				case OFF:
				{
					// Repeat Current Song.

					Playlist.RepeatMode repeatMode =
							Playlist.RepeatMode.ONE_TRACK;
					String repeatDescription = getString(
							R.string.repeating_current_song);

					setRepeatMode(repeatMode, repeatDescription);
				}
				break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		// The item id carries the track index and the group id the action, as built in
		// onCreateItemContextMenu.
		int index = item.getItemId();

		if (index != -1)
		{
			int itemId = item.getGroupId();
			switch (itemId)
			{
			// Download and play handles only remote, non-live items. The PendingIntent from
			// buildPlayPendingIntent goes to the cache service's startDownload, or, when that
			// service is not bound, into a DOWNLOAD intent as the AUTOPLAY_INTENT extra with
			// AUTOPLAY set.
			case MENU_ITEM_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem playItem = playlist.getItem(index);
					if (playItem != null && playItem.isRemote() &&
							!(playItem.type.isLiveStream()))
					{
						// Set up intent to start play service.

						int requestCode = RequestCodes.next();
						PendingIntent intent = buildPlayPendingIntent(
								this, playlist,
								index, playItem.title, requestCode);

						if (intent == null)
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(
										playItem.uri, false, true, intent);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
										playItem.uri);
								downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT",
										intent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast",
									"Play", "Podcast20732");
						}
					}
				}

				// Every recognised group reports handled even when its guard fails, so the
				// superclass sees only unknown groups or the index -1.
				handled = true;
			}
			break;

			// Plain download applies the same item checks, with no autoplay intent.
			case MENU_ITEM_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isRemote() &&
							!(downloadItem.type.isLiveStream()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(downloadItem.uri, false);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
									downloadItem.uri);
							downloadIntent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}

				handled = true;
			}
			break;

			case MENU_ITEM_PLAY_STREAM:
			case MENU_ITEM_PLAY:
			{
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast",
						"Play", "Podcast20732");

				handled = true;
			}
			break;

			// Shows the progress dialog; its onPrepareDialog starts the lookup for
			// pendingTrackItem.
			case MENU_ITEM_SHOW_DETAILS:
			{
				if (playlist != null)
				{
					AudioItem infoItem = playlist.getItem(index);
					if (infoItem != null)
					{
						pendingTrackItem = infoItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				handled = true;
			}
			break;

			// Pause and stop act only on the current track of the playlist the service is playing;
			// choosing the entry for another row does nothing.
			case MENU_ITEM_PAUSE:
			{
				if (audioService != null &&
						playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)))
				{
					audioService.playerType = 2;
					audioService.setActive(true);

					Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}

				handled = true;
			}
			break;

			case MENU_ITEM_STOP:
			{
				if (audioService != null &&
						playlist != null &&
						(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)))
				{
					// Stop playing track.

					audioService.playerType = 2;
					audioService.setActive(true);

					Intent stopIntent = new Intent(
						audioService.getStopAction(), null,
						this,
						audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
			}
			break;

			// The current playing track is sought to 0 and its saved progress reset; another track
			// only has its saved progress reset, which needs the cache service. The list is
			// redrawn only when something was reset.
			case MENU_ITEM_REWIND:
			{
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
					{
						// Rewind the current track.

						audioService.playerType = 2;
						audioService.setActive(true);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
									playlist.getUri(index), 0);
						}

						rewound = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(
								playlist.getUri(index), 0);

						rewound = true;
					}

					if (rewound)
					{
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				handled = true;
			}
			break;

			case MENU_ITEM_CANCEL_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cancelDownloadItem = playlist.getItem(index);
					if (cancelDownloadItem != null)
					{
						audioCacheService.cancelDownload(cancelDownloadItem.uri);
					}
				}

				handled = true;
			}
			break;

			// With the cache service bound the file is deleted directly; otherwise a DELETE intent
			// starts the service. The DELETED broadcast later shows a toast for tracks in this
			// playlist.
			case MENU_ITEM_DELETE:
			{
				if (playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(index);
					if (deleteItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteDownload(deleteItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
									"com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI",
									deleteItem.uri);
							startService(deleteIntent);
						}
					}
				}

				handled = true;
			}
			break;

			// Shares describeTrack's text for the row through a plain-text ACTION_SEND, falling
			// back to the app name when the text is empty.
			case MENU_ITEM_SHARE:
			{
				String message = "";

				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null)
						{
							message = describeTrack(shareItem);
							if (message.length() == 0)
							{
								final String appTitle =
										AppUtils.getAppName(this, themeResId);
								message = getString(
										R.string.listening_to, appTitle);
							}

							Intent shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									Intent.EXTRA_TEXT,
									message);

							startActivity(shareIntent);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

				handled = true;
			}
			break;

			// The three sound options share one path: with write-settings access go straight to
			// setRingtoneChecked with code 1, 2 or 3; otherwise ask for that access first with the
			// same code, which onActivityResult resumes.
			case MENU_ITEM_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneChecked(1, index);
					}
					else
					{
						requestWriteSettingsThenSetRingtone(1, index);
					}
				}

				handled = true;
			}
			break;

			case MENU_ITEM_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneChecked(2, index);
					}
					else
					{
						requestWriteSettingsThenSetRingtone(2, index);
					}
				}

				handled = true;
			}
			break;

			case MENU_ITEM_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneChecked(3, index);
					}
					else
					{
						requestWriteSettingsThenSetRingtone(3, index);
					}
				}

				handled = true;
			}
			break;

			default:
				break;
			}
		}

		// Not a recognized menu item.

		if (!handled)
		{
			// Unknown groups and the index -1 reach the superclass.
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the list, theme and restored state, then chooses how the playlist arrives: wait for
	 * a manager that is already busy, ask it to load, or build the playlist from resource arrays
	 * right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Prepare broadcast manager to receive broadcasts:		*/

		broadcastManager = LocalBroadcastManager.getInstance(this);

		/* Prepare toolbar:		*/

		setToolbarTitle(R.string.Podcast20732_activity_title);

		/* Set up list view:		*/

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Kept when already set, otherwise resolved once per instance.
		if (themeResId == -1)
		{
			themeResId = AppUtils.getThemeColor(this);
		}

		/* Retrieve saved state (stuff that changes on screen rotation):		*/

		boolean show_track_info;
		// Restores what onSaveInstanceState wrote; a saved pending item also counts as showing
		// track info, which affects the playlist age limit below.
		if (savedInstanceState != null)
		{
			show_track_info = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			trackInfoShowing = show_track_info;

			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");

			pendingTrackItem = (AudioItem)
					savedInstanceState.getParcelable(
							"GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				show_track_info = true;
			}

			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			// A restored message is put straight back into the title view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}

			// Progress indicator initial state.

			refreshAnimating = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");

			// Whether we can expand the playlist.

			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		else
		{
			show_track_info = false;
		}

		/* Get command intent from invoking component, if present:		*/

		final Intent intent = getIntent();
		if (intent != null)
		{
			// Only on first creation; after recreation the bundle is present and the request is
			// not repeated.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			intent.getBooleanExtra("fromNotification", false);
		}

		/* Initialize playlist:		*/

		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is sent because its
		// broadcast will arrive. Expandability is computed only on first creation since the bundle
		// restores it otherwise, and the refresh animation shows while expansion runs.
		if (Podcast20732_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast20732_track_types,
						R.array.Podcast20732_track_files);

				refreshVisible = playlistExpandable;
			}

			// If the playlist is expanding, show the progress indicator.

			if (Podcast20732_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// With expandable tracks a saved playlist is requested, and a PLAYLIST_NOT_LOADED
			// reply then triggers expansion; otherwise the playlist is built from the arrays below
			// and shown immediately.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast20732_track_types,
					R.array.Podcast20732_track_files);

			if (playlistExpandable)
			{
				refreshVisible = true;

				// Accept any saved playlist while track info is being
				// shown, otherwise only one up to a day old.

				loadPlaylist(!trackInfoShowing && !show_track_info ?
						DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Tracks are added from the four resource arrays here, so no manager round trip is
				// needed.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast20732/podcast_playlist_18";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Podcast20732_track_files,
						R.array.Podcast20732_track_titles,
						R.array.Podcast20732_track_descriptions,
						R.array.Podcast20732_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName =
						"com.mivorio.dev430593.app476307.Podcast20732_Episode";
				playlist = trackBuilder.build();

				// Populate the list adapter from the embedded
				// media list.

				refreshList();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(Podcast20732.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Each managed dialog is built once per id here, and onPrepareDialog fills it every time it is
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case DIALOG_SHOWING_TRACK_INFO:
		{
			final LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
					setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface
							.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,
						int whichButton)
				{
					trackInfoShowing = false;
				}
			}).setOnCancelListener(new DialogInterface
							.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					trackInfoShowing = false;
				}
			}).create();
		}
		break;

		case DIALOG_GETTING_TRACK_INFO:
		{
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(
					getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface
					.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Back cancels the running lookup task, clears the pending item and removes
					// the dialog so it is rebuilt next time.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			dialog = progress;
		}
		break;

		default:
		{
			dialog = super.onCreateDialog(id);
		}
		break;
		}

		return dialog;
	}

	/**
	 * Provide action menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share action is forced into the toolbar with an icon when enabled and removed
		// otherwise; the refresh item is kept only when refreshVisible, and a pending animation
		// starts now that the item exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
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

		if (refreshVisible)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Animate it if needed.

			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadBanner(Podcast20732.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running details lookup and drops the item and service references before the
	 * activity is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any pending track info lookup.

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		// Clear any references left over.

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;

		switch (item.getItemId())
		{
		// Opens the episode screen for the current track only when the service plays this playlist
		// and it has a current index; the playlist reaches that screen through
		// Podcast20732_PlaylistManager.setCurrentPlaylist.
		case R.id.goto_current_track:
		{
			boolean goToAnotherTrack = false;
			int id = -1;

			if (playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				id = playlist.getCurrentIndex();
				if (samePlaylist && id != -1)
				{
					goToAnotherTrack = true;
				}
			}

			if (goToAnotherTrack)
			{
				Intent episodeIntent = new Intent(this,
						Podcast20732_Episode.class);
				episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				episodeIntent.putExtra("TRACK_INDEX", id);

				Podcast20732_PlaylistManager.setCurrentPlaylist(playlist);

				startActivity(episodeIntent);
			}
			else
			{
				// Notify the user there is no current track.

				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}

			itemHandled = true;
		}
		break;

		case R.id.preferences:
		{
			// Launch preferences screen.

			Intent preferencesIntent = new Intent(
					this, PodcastPreferences.class);

			startActivity(preferencesIntent);

			itemHandled = true;
		}
		break;

		// The scroll position is saved first so the rebuilt list can return to it after expansion.
		case R.id.refresh:
		{
			savePlaybackState();

			expandPlaylist();

			itemHandled = true;

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast",
					"Refresh", "Podcast20732");
		}
		break;

		// The shuffle and repeat entries count as handled only with a playlist; without one the
		// superclass gets the item.
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null)
			{
				playlist.shuffleMode = shuffleMode;
				itemHandled = true;
			}
		}
		break;

		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
			{
				playlist.shuffleMode = shuffleMode;
				itemHandled = true;
			}
		}
		break;

		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

				setRepeatMode(repeatMode, null);

				itemHandled = true;
			}
		}
		break;

		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

				setRepeatMode(repeatMode, null);

				itemHandled = true;
			}
		}
		break;

		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				setRepeatMode(repeatMode, null);

				itemHandled = true;
			}
		}
		break;

		case R.id.stop:
		{
			if (audioService != null)
			{
				// Stop playing track.

				Intent stopIntent = new Intent(
					audioService.getStopAction(), null,
					this,
					audioService.getClass());
				startService(stopIntent);
			}

			itemHandled = true;
		}
		break;

		// Shares in order of preference: the service's now-playing text, unless it is the no_track
		// placeholder, followed by the playing item's address; else the selected track's
		// description; else the app name.
		case R.id.share:
		{
			String message = "";

			if (audioService != null && audioService.hasCurrentTrack())
			{
				// Share what is playing.

				String trackName = audioService.getNowPlayingText();

				if (trackName != null &&
						trackName.length() > 0 &&
						!trackName.equals(getString(R.string.no_track)))
				{
					message = getString(
							R.string.listening_to, trackName);
				}

				AudioItem track = audioService.getCurrentItem();
				if (track != null)
				{
					String url = track.uri;
					if (message.length() > 0) message += " ";
					message += url;
				}
			}
			else if (playlist != null &&
					playlist.getCurrentIndex() != -1)
			{
				// Share selected track.

				message = describeTrack(playlist.getCurrentItem());
			}

			if (message.length() == 0)
			{
				final String appTitle =
						AppUtils.getAppName(this, themeResId);
				message = getString(
						R.string.listening_to, appTitle);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);

			itemHandled = true;
		}
		break;

		default:
			break;
		}

		if (!itemHandled)
		{
			itemHandled = super.onOptionsItemSelected(item);
		}

		return itemHandled;
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground, and
	 * resets retainingInstance.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		// Save any needed data.

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Prepare a dialog before it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialogIfc)
	{
		// Fills the details dialog from the trackInfo fields, or starts the lookup behind the
		// progress dialog.
		super.onPrepareDialog(id, dialogIfc);

		switch (id)
		{
		case DIALOG_SHOWING_TRACK_INFO:
		{
			// Each optional section (artist, album, year, stream data, description) shows its
			// heading, divider and text together when the value is non-empty and hides all three
			// with GONE otherwise; the title falls back to track_has_no_title.
			if (trackInfoShowing && trackInfoView != null)
			{
				View heading;
				View divider;
				TextView valueTextView;
				String stringValue;

				// Title text.

				valueTextView = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (valueTextView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						valueTextView.setText(trackInfoTitle);
					}
					else
					{
						valueTextView.setText(
								getString(R.string.track_has_no_title));
					}
				}

				// Artist text.

				heading = trackInfoView.findViewById(
						R.id.artist_heading);
				divider = trackInfoView.findViewById(
						R.id.artist_line);
				valueTextView = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				stringValue = trackInfoArtist;

				if (stringValue != null && stringValue.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (valueTextView != null)
					{
						valueTextView.setText(stringValue);
						valueTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (valueTextView != null) valueTextView.setVisibility(View.GONE);
				}

				// Album text.

				heading = trackInfoView.findViewById(
						R.id.album_heading);
				divider = trackInfoView.findViewById(
						R.id.album_line);
				valueTextView = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				stringValue = trackInfoAlbum;

				if (stringValue != null && stringValue.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (valueTextView != null)
					{
						valueTextView.setText(stringValue);
						valueTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (valueTextView != null) valueTextView.setVisibility(View.GONE);
				}

				// Year text.

				heading = trackInfoView.findViewById(
						R.id.year_heading);
				divider = trackInfoView.findViewById(
						R.id.year_line);
				valueTextView = (TextView) trackInfoView.findViewById(
						R.id.year_text);
				stringValue = trackInfoYear;

				if (stringValue != null && stringValue.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (valueTextView != null)
					{
						valueTextView.setText(stringValue);
						valueTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (valueTextView != null) valueTextView.setVisibility(View.GONE);
				}

				// Shoutcast data.

				heading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(
						R.id.shoutcast_line);
				valueTextView = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				stringValue = trackInfoShoutcast;

				if (stringValue != null && stringValue.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (valueTextView != null)
					{
						valueTextView.setText(stringValue);
						valueTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (valueTextView != null) valueTextView.setVisibility(View.GONE);
				}

				// Description text.

				heading = trackInfoView.findViewById(
						R.id.description_heading);
				divider = trackInfoView.findViewById(
						R.id.description_line);
				valueTextView = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				stringValue = trackInfoDescription;

				if (stringValue != null && stringValue.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (valueTextView != null)
					{
						valueTextView.setText(stringValue);
						valueTextView.setVisibility(View.VISIBLE);

						// Scroll to proper position.

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
								R.id.scrollview);

						// The scroll is posted so it runs after the dialog has laid out the
						// description text.
						if (scroll != null)
						{
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (valueTextView != null) valueTextView.setVisibility(View.GONE);
				}
			}
		}
		break;

		case DIALOG_GETTING_TRACK_INFO:
		{
			// The lookup depends on the track: live streams use StreamInfoTask, assets use
			// AssetInfoTask, and anything else uses RemoteInfoTask. Each one reports back through
			// showTrackInfo.
			if (pendingTrackItem != null)
			{
				final AudioItem item = pendingTrackItem;

				if (item.type.isLiveStream())
				{
					// A live stream whose address equals lastBadHtml skips the network lookup and
					// shows empty details at once.
					if (isNewBadHtml(item.uri))
					{
						// Save the current item to look it up.

						pendingTrackItem = item;

						// Get the track info.

						final TrackInfoTask.Listener callback =
								new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo result)
							{
								showTrackInfo(item, result);
							}
						};

						final StreamInfoTask task =
								new StreamInfoTask(
										callback);
						pendingTask = task;

						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					// Save the current item to look it up.

					pendingTrackItem = item;

					final TrackInfoTask.Listener callback =
							new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo result)
						{
							showTrackInfo(item, result);
						}
					};

					// Asset paths are prefixed with the playlist folder, or with the section name
					// when there is no playlist; an empty folder adds no prefix. Opening the
					// descriptor may throw IOException, which clears the lookup and shows empty
					// details.
					if (item.isAsset())
					{
						final AssetInfoTask task =
								new AssetInfoTask(
										callback);
						pendingTask = task;

						// Get the track info.

						try
						{
							String sourceName = item.uri;
							String playlistPackage =
									playlist != null ? playlist.folder : "Podcast20732";
							if (playlistPackage != null &&
									!"".equals(playlistPackage))
							{
								sourceName = playlistPackage + "/" + sourceName;
							}

							task.execute(
									getAssets().openFd(sourceName));
						}
						catch (IOException ie)
						{
							ie.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						final RemoteInfoTask task =
								new RemoteInfoTask(
										callback);
						pendingTask = task;

						// Get the track info.

						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Just get rid of the dialog.

				if (mainHandler != null)
				{
					// Without a pending item there is nothing to look up, so the dialog is removed
					// on a later main-thread turn, after this prepare call returns.
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
		break;

		default:
			break;
		}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and it has a current
	 * index, matching the check in onOptionsItemSelected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean enabled = false;

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(currentPlaylist))
				{
					int index = playlist.getCurrentIndex();
					if (index != -1)
					{
						enabled = true;
					}
				}
			}

			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are the ones setRingtoneChecked passed; each maps to a RingtoneManager type
	 * and uses the stored pendingItemIndex. An empty result array, as for an interrupted request,
	 * counts as denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permission, int[] grantResult)
	{
		switch (requestCode)
		{
		case 1:
		{
			if (grantResult.length > 0 &&
					grantResult[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;

		case 2:
		{
			if (grantResult.length > 0 &&
					grantResult[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;

		case 3:
		{
			if (grantResult.length > 0 &&
					grantResult[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
		}
		break;

		default:
		{
			super.onRequestPermissionsResult(requestCode,
					permission, grantResult);
		}
		}

		// The pending request is cleared for every code, granted or not.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists the manager's last status decides what returning does: after
	 * EXPANDED the tracks are expanded again, after SAVED the saved playlist is loaded with a
	 * one-day limit; any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.reset();

			final PlaylistStatus playlistStatus =
					Podcast20732_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Load the playlist back into the activity.

				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Set to true when the framework asks for a retained instance; onPause sets it back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save current state if it might change across screen rotation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys must match those read in onCreate, including "LastBad7Html". The scroll offset is
		// measured only while the details dialog is showing; otherwise no offset is written and
		// onCreate reads 0.
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(
					R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();

				outState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Refresh progress indicator.

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshVisible);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, starts and binds the cache service once, then registers the
	 * four receivers; each step is guarded so repeated onStart calls without an onStop do nothing
	 * extra.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayMode(this);

		// Bind to audio service.

		if (!serviceBound && !serviceBindRequested)
		{
			// The bind intent carries the START action and player type 2; onServiceConnected then
			// exchanges playlists.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start audio cache service, if necessary.

		if (!audioCacheBound && !audioCacheStarted)
		{
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds; BIND_IMPORTANT raises its priority while bound.
			audioCacheStarted = true;
			Intent intent = new Intent(
					"com.mivorio.dev430593.app476307.AudioCache.action.START",
					null,
					this.getApplicationContext(),
					AudioCacheService.class);

			startService(intent);
			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			// Already bound: only the cache file selection and preload are repeated.
			audioCacheService.setCurrentFile(
					"audio_cache.dat");
			audioCacheService.preloadFile("Podcast20732_cache.dat");
		}

		// Register to receive cache service broadcasts.

		if (audioCacheReceiver == null)
		{
			IntentFilter actionFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			actionFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			actionFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			// Broadcasts with no category, or with only DEFAULT, match this filter.
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheReceiver, actionFilter);
			}
		}

		// Register to receive audio service broadcasts.

		if (audioServiceReceiver == null)
		{
			IntentFilter actionFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
			}
		}

		// Register to receive ringtone service broadcasts.

		if (ringtoneReceiver == null)
		{
			IntentFilter actionFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			actionFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, actionFilter);
			}
		}

		// Start listening for playlist broadcasts from
		// the playlist manager.

		if (playlistReceiver == null)
		{
			IntentFilter actionFilter = new IntentFilter(
					"com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actionFilter.addAction("com.mivorio.dev430593.app476307.Podcast20732.PlaylistManager.broadcast.ERROR");
			actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, actionFilter);
			}
		}
	}

	/**
	 * Tears down what onStart set up: the playlist is saved while the manager is idle, the sync is
	 * cancelled, the audio service unbound, and the cache state saved while the service reference
	 * still exists, before that reference is dropped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable &&
				!Podcast20732_PlaylistManager.isSavingOrExpanding(this))
		{
			// Only save if PlaylistManager is not already saving or
			// expanding the playlist.

			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheSource(null);
		}

		// Runs before the unbind below so the service reference is still set.
		AudioCacheService.requestCacheSave(
				this, audioCacheService);

		if (audioCacheBound)
		{
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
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

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped views are looked up again on next use; the refresh animation stops since the
		// menu may be rebuilt.
		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/* Events interface:		*/

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. The episode
		// screen is opened through AdLoader.showInterstitial with an ActivityLauncher for the
		// intent, and the playlist is passed through the manager.
		if (position < 0) return;

		// Bring up the episode details activity.

		Intent intent = new Intent(this,
				Podcast20732_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);

		Podcast20732_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/* Context menu creation:		*/

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Entries use the action constant as group id and the row index as item id, which
		// onContextItemSelected decodes. Without a bound cache service only the header and the
		// share entry appear.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				boolean isCurrentTrack = true;

				// First branch: a remote item with no local copy that the cache cannot provide, so
				// download, cancel and stream entries apply. Second branch: local or cached items
				// get play and delete entries.
				if (item != null && item.isRemote() &&
						!item.isLocal() &&
						!audioCacheService.isAvailable(item.uri))
				{
					if (downloadOptionsEnabled)
					{
						boolean visible = false;
						String fromUri = item.uri;
						if (audioCacheService != null)
						{
							CacheItem.CacheStatus status =
									audioCacheService.getStatus(fromUri);

							// Download entries are hidden while the item is queued, downloading,
							// downloaded or playing; download and play is also hidden while
							// streaming.
							visible = (status != CacheItem.CacheStatus.QUEUED &&
									status != CacheItem.CacheStatus.DOWNLOADING &&
									status != CacheItem.CacheStatus.DOWNLOADED &&
									status != CacheItem.CacheStatus.PLAYING);
						}

						if (visible)
						{
							if (audioCacheService.getStatus(item.uri) !=
									CacheItem.CacheStatus.STREAMING)
							{
								menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, index, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_ITEM_DOWNLOAD, index, 0,
									R.string.audio_context_menu_download);
						}
					}

					// Show the option for canceling any pending download.

					String fromUri = item.uri;
					// Cancel appears only during an active download.
					boolean visible = (audioCacheService != null &&
							(audioCacheService.getStatus(fromUri) ==
									CacheItem.CacheStatus.DOWNLOADING));
					if (visible)
					{
						menu.add(MENU_ITEM_CANCEL_DOWNLOAD, index, 0,
								R.string.audio_context_menu_cancel_download);
					}

					visible = false;
					fromUri = item.uri;
					if (audioCacheService != null)
					{
						CacheItem.CacheStatus status =
								audioCacheService.getStatus(fromUri);

						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						visible = (status != CacheItem.CacheStatus.STREAMING &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING);
					}

					if (visible)
					{
						menu.add(MENU_ITEM_PLAY_STREAM, index, 0,
								R.string.audio_context_menu_stream);
					}

					// isCurrentTrack stays true only when the service plays this playlist and the
					// row is its current index; since that needs a bound service, the audioService
					// calls below run only when it is non-null.
					if (!(audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist())) ||
							!playlist.isCurrentIndex(index))
					{
						isCurrentTrack = false;
					}

					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(MENU_ITEM_PAUSE, index, 0,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack &&
							(audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_ITEM_STOP, index, 0,
								R.string.audio_context_menu_stop);

						if (audioService != null &&
								audioService.getPosition() > 0)
						{
							menu.add(MENU_ITEM_REWIND, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_ITEM_REWIND, index, 0,
								R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					if (!(audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist())) ||
							!playlist.isCurrentIndex(index))
					{
						isCurrentTrack = false;
					}

					// Here the playback state comes from the playlist's state field, which
					// syncPlaylistWithService copies from the service.
					AudioService.PlaybackState playState =
							playlist.state;

					// Play appears unless this row is the current track and playing; pause while
					// playing or preparing; stop unless stopped; rewind when the player is past
					// position 0, or from a saved position for other rows.
					if (!isCurrentTrack ||
							playState != AudioService.PlaybackState.Playing)
					{
						// Offer the option to play it since it's not
						// playing now.

						menu.add(MENU_ITEM_PLAY, index, 0,
								R.string.audio_context_menu_play);
					}

					if (isCurrentTrack)
					{
						if (playState ==
								AudioService.PlaybackState.Playing ||
								playState ==
								AudioService.PlaybackState.Preparing)
						{
							menu.add(MENU_ITEM_PAUSE, index, 0,
									R.string.audio_context_menu_pause);
						}

						if (playState !=
								AudioService.PlaybackState.Stopped)
						{
							menu.add(MENU_ITEM_STOP, index, 0,
									R.string.audio_context_menu_stop);
						}

						if (audioService != null &&
								audioService.getPosition() > 0)
						{
							menu.add(MENU_ITEM_REWIND, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
					{
						// There is a saved position to go back from.

						menu.add(MENU_ITEM_REWIND, index, 0,
								R.string.audio_context_menu_rewind);
					}

					// Delete appears only for items the cache can provide.
					if (item != null &&
							audioCacheService.isAvailable(item.uri))
					{
						menu.add(MENU_ITEM_DELETE, index, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added whenever enabled, whatever the cache state.
			if (shareEnabled)
			{
				menu.add(MENU_ITEM_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Return the title of this section for analytics tracking.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast20732_activity_title);
	}

	/**
	 * Return a string to tag this section for analytics tracking.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ParentChecker with the "material" argument.
		return navigationHelper.isReachable(this,
				"material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Set the content layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Bring the cache status of every track in line with the files
	 * on disk and with the audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		/**
		 * Runs off the main thread and reads the activity's playlist and service fields directly.
		 * For each track until cancelled: a kept entry whose file is missing or whose storage is
		 * unavailable loses keep; a downloaded entry not kept gains keep if its file exists, else
		 * resets to NONE; queued entries download when allowed; PLAYING or STREAMING entries that
		 * are not the current track become STOPPED; the current track takes STREAMING, PLAYING or
		 * PAUSED from the service. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = playlist;
			final AudioCacheService audioCacheService = Podcast20732.this.audioCacheService;
			boolean changed = false;

			if (currentPlaylist != null && audioCacheService != null)
			{
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();

				if (audioService != null)
				{
					boolean isCurrentPlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ?
							audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;

					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);

							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.keep)
								{
									if (!(storageAvailable &&
											localFileExists(audioCacheService, cacheItem.fileName)))
									{
										audioCacheService.setKeep(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageAvailable &&
											localFileExists(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setKeep(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads resume only when downloads are allowed, and
								// only for remote items that are not live streams.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
								{
									if (track.isRemote() && !track.type.isLiveStream())
									{
										audioCacheService.download(track.uri, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentTrack))
								{
									// A track still marked as playing or streaming that the
									// service is no longer on is set to STOPPED.
									audioCacheService.setStatus(uri,
											CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							if (isCurrentPlaylist && isCurrentTrack)
							{
								AudioCacheService service;
								CacheItem.CacheStatus newStatus;

								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										service = audioCacheService;
										newStatus = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										service = audioCacheService;
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								}
								else
								{
									// When the service is neither playing nor paused, the current
									// track keeps its status and changed is left alone.
									if (!audioService.isPaused())
									{
										continue;
									}

									service = audioCacheService;
									newStatus = CacheItem.CacheStatus.PAUSED;
								}

								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the keep and downloaded flags are
					// reconciled with the disk; playback statuses are untouched.
					int count = playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;

							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.keep)
								{
									if (storageAvailable &&
											localFileExists(audioCacheService, cacheItem.fileName))
									{
										continue;
									}

									audioCacheService.setKeep(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if (storageAvailable &&
											localFileExists(audioCacheService, cacheItem.fileName))
									{
										audioCacheService.setKeep(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			// Redraws the list only when the sync reports a change and the task was not cancelled.
			if (!isCancelled() && changed && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
