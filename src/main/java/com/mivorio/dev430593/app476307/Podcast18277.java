/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and per-track
 * actions through a bound audio playback service and a bound audio cache service. The playlist is
 * either built directly from resource arrays or loaded from a saved JSON file and expanded by the
 * playlist manager service, whose results come back as local broadcasts. Each new playlist is
 * handed to the adapter and synced into the playback service. onStart binds both services and
 * registers four local broadcast receivers; onStop saves state, unbinds, unregisters and drops
 * cached views, so the two must stay paired. A background CacheSyncTask reconciles each item's
 * cache status with the files on disk and with the track the service is playing, and the rows are
 * redrawn whenever anything changed.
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

/**
 * Serves as the click listener for the transport and indicator buttons and as the adapter's
 * item-click and context-menu listener. The adapter therefore calls back into onItemClick and
 * onCreateItemContextMenu, and the chosen entry returns through onContextItemSelected.
 */
public class Podcast18277 
	extends MivorioActivity 
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener
{
	/*
	 * context menu groups
	 */
	private static final int G_RINGTONE = 1;
	/**
	 * Groups 1 to 3 are also used as the runtime-permission request code in
	 * setSoundWithPermission, so onRequestPermissionsResult can tell from the code alone which
	 * sound type to set.
	 */
	private static final int G_NOTIFICATION = 2;
	private static final int G_ALARM = 3;
	private static final int G_SHARE = 4;
	private static final int G_DETAILS = 6;

	/**
	 * Groups 11 to 19 are the cache and playback entries added in onCreateItemContextMenu. Every
	 * entry uses the track index as its item id, and onContextItemSelected reads it back through
	 * getItemId.
	 */
	private static final int G_CACHE_AND_PLAY = 11;
	private static final int G_CACHE = 12;
	private static final int G_CANCEL_DOWNLOAD = 13;
	private static final int G_STREAM = 14;
	private static final int G_PLAY = 15;
	private static final int G_PAUSE = 16;
	private static final int G_STOP = 17;
	private static final int G_REWIND = 18;
	private static final int G_DELETE = 19;

	/*
	 * dialog ids
	 */
	static final int G_SHOW_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They share numeric values
	 * with the menu groups above but live in a separate id space, so the overlap has no effect.
	 */
	static final int G_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Gates the download and download-and-play entries in the item context menu. While it is
	 * false, remote uncached items offer only stream, cancel, playback and share entries.
	 */
	private static boolean offlineDownloadsEnabled;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached for the "material" theme.
	 */
	private static MivorioActivity.ParentChecker themeChecker 
		= new MivorioActivity.ParentChecker();

	// Audio service support
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Together with cacheServiceStarting, this keeps onStart from binding the cache service twice.
	 * The starting flag is set before bindService, and onStop clears both flags only after
	 * unbinding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarting;
	private AudioCacheService audioCache;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The latest sync run. Each new run overwrites this reference, and onStop cancels whatever run
	 * is held here.
	 */
	private CacheSyncTask cacheTask;

	/*
	 * track info dialog
	 */
    private View infoDialogView;
    /**
     * The track-info fields below hold the contents of the info dialog. showTrackInfo fills them,
     * and they go through onSaveInstanceState and onCreate so a recreated dialog shows the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * The item whose details are being fetched. While non-null, the progress dialog is in use; it
     * is saved under "GettingTrackInfo" so a restart knows a fetch was running.
     */
    AudioItem pendingItem;
	/**
	 * The running details fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask currentTask;
    /**
     * Compared against a live stream's URI in isDifferentFromLastHtml. A stream whose URI equals
     * this value skips the network fetch and shows empty stream info. Marked volatile because it
     * is read and written across threads.
     */
    volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a list that the playlist manager must load or expand.
	 * It selects the load, expand and save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshAdapter or service connection starts track 0 if the service is
	 * idle. onCreate clears it.
	 */
	private boolean playlistRefreshPending;
	/**
	 * Set while the framework asks for a retained non-configuration instance and cleared in
	 * onPause.
	 */
	private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu is built. progressActive records a progress request made before
	 * that moment, so onCreateOptionsMenu can replay it.
	 */
	private MenuItem refreshMenuItem; 
	private boolean progressActive;
	/**
	 * Decides whether the refresh entry stays in the options menu. It is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
    boolean showingTrackInfo;

	private Playlist playlist;
	private CacheSource infoTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView titleView;
	private int toolbarColor;
	private String statusText;

    /**
     * Stays -1 until onCreate reads the theme colour. It is passed to AppUtils.getAppName for the
     * share-text fallback.
     */
    int themeIndex = -1;
	/**
	 * requestGroup and requestTrack remember which sound action and track are waiting on a
	 * permission dialog or the settings screen. -1 in either means nothing is pending.
	 */
	private int requestGroup = -1;
	private int requestTrack = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created lazily in setRepeatMode and then reused, so quick repeated taps replace the visible
	 * message instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int unsetStateA = -536870913;
	private int unsetStateB = -536870913;
	/**
	 * audioServiceBinding is raised before bindService, so onStart and playTrackAt do not bind
	 * again while a connection is in flight. onStop clears both flags after unbinding.
	 */
	private boolean audioServiceConnected = false; 
	private boolean audioServiceBinding = false; 
	/**
	 * Each flag gates one context-menu action in onContextItemSelected. shareEnabled also decides
	 * whether the share entry is added to the menu at all.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	/**
	 * Flipped after each blink, so the time label alternates between visible and invisible.
	 */
	private boolean timeLabelVisible = false;	
	/**
	 * Created on the main thread when the activity is constructed. Runnables posted from task
	 * callbacks in showTrackInfo and onPrepareDialog therefore run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Captured once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Taken from the launching intent's "AutoPlayTrack" extra on a fresh start only. -1 means no
	 * autoplay, and the value is consumed once, either on service connection or in refreshAdapter.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connection, adopts the service's playlist when it is the same list, or pushes this
	 * activity's list when the service has none. It then starts a cache sync and any pending
	 * autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) 
        {
        	// we've bound to the service, cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceConnected = true;
            
            // When no playlist has arrived yet, nothing is pushed here. Autoplay then waits for
            // refreshAdapter, which runs once the playlist manager delivers the list.
            if (playlist != null && audioService != null) 
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) 
                {
                    // The activity takes over the service's own instance so that current index and
                    // play state stay shared, and points the adapter at it as well.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    	
                    	PlaylistAdapter adapter 
                    		= (PlaylistAdapter) recyclerView.getAdapter();

                    	if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        } 						
                    }
                } else {                	
                    // Reached when the service's playlist is missing or empty; the service is
                    // given this activity's list instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                
				// Sync now because the service's current item is finally known, which lets the
				// task mark the playing track's status.
				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}
				
				// A pending autoplay wins over a pending refresh. Both flags are cleared so that a
				// later refreshAdapter does not start playback a second time.
				if (autoPlayTrack >= 0) 
	        	{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;		
					playlistRefreshPending = false;
	        	} else if (playlistRefreshPending) {
	        		playTrackAt(0);
	        		playlistRefreshPending = false;
	        	}
            }

            // Rebuilds the options menu so the "go to current track" entry reflects the newly
            // connected service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) 
        {
        	// Only the connected flag is cleared. The service reference and audioServiceBinding
        	// keep their values until onStop or onDestroy.
        	audioServiceConnected = false; 
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() 
    {
        @Override
        public final void onServiceConnected(
    		ComponentName className,
    		IBinder service
    	) 
    	{
        	// we've bound to the service, cast the IBinder and get the service instance
        	audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheServiceBound = true;

        	// Selects the shared cache file and preloads this list's own file. A LOADED broadcast
        	// naming either file triggers another sync in AudioCacheServiceReceiver.
        	audioCache.setCurrentFile("audio_cache.dat");
        	audioCache.preloadFile("Podcast18277_cache.dat");
    		    	
			// Reactivates the playback service only when it is already playing this activity's
			// list.
			if (audioService != null && 
				playlist != null &&
        		playlist.isSamePlaylist(audioService.getPlaylist()))
    	    {
				audioService.setActive(true);
    	    }
    		
            PlaylistAdapter adapter 
            	= (PlaylistAdapter) recyclerView.getAdapter();
            
            if (adapter != null) {
            	// Gives the adapter the cache so each row can show its download and progress
            	// status.
            	adapter.setCacheSource(audioCache);
            } 
            	
			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
        }

		@Override
		public final void onServiceDisconnected(ComponentName className) 
		{
			cacheServiceBound = false;
			// Drops the cache-backed info source together with the binding.
			infoTask = null;

			PlaylistAdapter adapter = 
		    	(PlaylistAdapter) recyclerView.getAdapter();
				
			if (adapter != null) {
				// Detaches the cache so rows stop reading from a service that is no longer bound.
				adapter.setCacheSource((CacheSource) null);
			} 
		}
    };

	/**
	 * Each run applies the current flag to the time label and then inverts it. The label therefore
	 * blinks, and nothing happens until the label view has been found.
	 */
	private Blinker timeLabelBlinker =
		new Blinker(new Runnable() {
	            @Override
	            public final void run() {
	            	if (timeCurrentView != null) {
		            	timeCurrentView.setVisibility(
		            		timeLabelVisible ? 
		            			View.VISIBLE :
		            			View.INVISIBLE
		            	);
	            		timeLabelVisible = !timeLabelVisible;
	            	}
	            }
	        }
	);

    /**
     * Polls the service for its position, updates the seek bar and time label, and reposts itself
     * every 1000 ms while the service is playing. After a pause or stop it stops rescheduling, so
     * it has to be posted again to resume.
     */
    private Runnable progressRunnable = new Runnable() 
    {
        @Override
        public final void run() 
        {
        	if (audioService != null) {
        		if (seekBar != null) {
        			int currentPosition = audioService.getPosition();
    	        	// A position of -1 means the service has none. The bar is set to -1 and the
    	        	// label reset to "0:00" in the else branch.
    	        	if (currentPosition != -1) {
    	        		seekBar.setProgress(currentPosition);

						if (timeCurrentView == null) {
							timeCurrentView = (TextView)
							findViewById(R.id.time_current);
						}
						
						if (timeCurrentView != null) {
			        		timeCurrentView.setText(TimeFormatter.formatTime(currentPosition));
						}
	        		} else {
	            		seekBar.setProgress(currentPosition);

	            		if (timeCurrentView == null) {
	            			timeCurrentView = (TextView)
	            			findViewById(R.id.time_current);
	            		}

	            		if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
	            		}
	        		}
					// Posting on the seek bar ties the next run to that view; nothing runs while
					// audioService or seekBar is null.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
	                } 			        		
	        	}   		
        	}
        }
    };

    /**
     * Wraps the play intent as a PendingIntent aimed at the playback service. Callers pass a fresh
     * request code from RequestCodes.next(). Android reuses an existing PendingIntent when the
     * request code and intent match and ignores differing extras, so distinct codes keep each
     * track's extras.
     */
    static PendingIntent buildPlayPendingIntent(
    	Context context, 
    	Playlist playlist, 
    	int offset,
    	String title,
    	int requestCode
    )
    {
		return PendingIntent.getService(
			context, 
			requestCode, 
			buildPlayIntent(context, playlist, offset, title),
			0
		);
    }

    /**
     * Builds a PLAY intent carrying the track index, player type 2, the playlist id when known,
     * the playlist manager's action prefix, an optional title, and a PendingIntent that asks the
     * manager to load the saved playlist file.
     */
    private static Intent buildPlayIntent(
    	Context context, 
    	Playlist playlist, 
    	int offset,
    	String title
    )
    {
        Intent intent = new Intent(
            "com.mivorio.dev430593.app476307.audio.action.PLAY",
			null,
            context,
            AudioService.class
        );

		intent.putExtra(
			"com.mivorio.dev430593.app476307.extra.TRACK_INDEX",
			offset
		);
		
		intent.putExtra(
			"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 
			2
	    );

		// A null playlist simply omits the id; the index and the load intent are still attached.
		if (playlist != null) {
			intent.putExtra(
				"com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", 
				playlist.id
	    	);
		}

		intent.putExtra(
			"com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast18277_PlaylistManager.getActionPrefix()
		);
		
		// A null or empty title is left out rather than sent as an empty extra.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title); 
		}
		
		// Built for the playlist manager against this list's JSON file and wrapped below as a
		// PendingIntent under its own request code.
		Intent loadPlaylistIntent
			= Podcast18277_PlaylistManager.createLoadIntent(
				context,
				"Podcast18277_playlist.json"
			);

		// a PendingIntent survives in the extras where a plain Intent would not
		intent.putExtra(
			"com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", 
			PendingIntent.getService(
				context,
				RequestCodes.next(),
				loadPlaylistIntent,
				0
			)
		);

		return intent;
    }

	/**
	 * Builds share text as "title (details) uri", where details joins artist, album and an
	 * abbreviated date with ", ". Examples: title "Ep 1", artist "A" and a date give "Ep 1 (A,
	 * <date>) <uri>"; album and date with no artist give "Ep 1 (B, <date>) <uri>"; a title alone
	 * gives "Ep 1 <uri>"; no title gives just the URI. The result is wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				
				// Parentheses are added only when at least one detail exists, so a bare title
				// never gets an empty "()".
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasDate) {
							details = details + ", " 
								+ DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (!hasAlbum) {
						// Reached when the only detail is the date, so it follows "(" directly
						// with no separator.
						if (hasDate) {
							details = details 
								+ DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						details = details + album;
						if (hasDate) {
							details = details + ", " 
								+ DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					// The closing parenthesis is added once, after whichever branch assembled the
					// details.
					title = details + ")";
				}
				// The title is non-empty on this path, so a single space always separates it from
				// the URI.
				text = (title.length() > 0 ? title + " " : title) + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Even when no text could be built, the empty string is still passed through the
		// listening_to format.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the pending group and track, then makes sure external-storage write permission is
	 * held. If it is missing, either a rationale dialog or the system request is shown and the
	 * method returns; the result arrives in onRequestPermissionsResult. With permission held, the
	 * group is mapped to a ringtone type and setAsSound runs at once.
	 */
	private void setSoundWithPermission(int group, int track)
	{
		requestGroup = group;
		requestTrack = track;
		
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// The rationale path asks first. OK sends the system request; the negative button or a
			// cancel clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Podcast18277.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									requestGroup
								);
								return;
							default:
								requestGroup = -1;
								requestTrack = -1;
								return;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							requestGroup = -1;
							requestTrack = -1;
						}
					}
				);
				return;
			}
			// The group doubles as the request code, so the callback knows which sound type was
			// asked for.
			ActivityCompat.requestPermissions(
				this, 
				new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 
				group
			);
			// Returns without clearing requestTrack, because onRequestPermissionsResult still
			// needs it to know which track to set.
			return;
		}
		
		// Maps menu group to sound type. These are the only values soundTypeName accepts.
		switch (group) {
		case G_RINGTONE:
			setAsSound(track, RingtoneManager.TYPE_RINGTONE);
			break;
		case G_NOTIFICATION:
			setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case G_ALARM:
			setAsSound(track, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Cleared after a direct assignment, so the same action cannot run again later from
		// onActivityResult.
		requestGroup = -1;
		requestTrack = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist file unless it is older than maxAge
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * makes the receiver expand the list from resources. Callers pass 0 to force a reload, or
	 * 86,400,000 ms, which is 24 × 60 × 60 × 1000, one day.
	 */
	private void loadPlaylistIfStale(long maxAge)
	{
		Intent intent = new Intent(
     		"com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.action.LOAD",
     		null,
     		this, 
     		Podcast18277_PlaylistManager.class
		);

		intent.putExtra(
     		"com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", 
     		"Podcast18277_playlist.json"
     	);
    		
		intent.putExtra(
     		"com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", 
     		maxAge
     	);
    		
		// Fire-and-forget; the result comes back only through the registered
		// PlaylistManagerReceiver.
		startService(intent);	    	
	}

	/**
	 * Called from a fetch listener, possibly off the main thread. It clears the task and pending
	 * item at once, then posts to the main handler to close the progress dialog, fill the
	 * track-info fields and show the info dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		// Cleared before the post, so a cancel of the progress dialog in the meantime finds no
		// task to abort.
		currentTask = null;
		pendingItem = null;
		
		if (mainHandler != null)
		{
			mainHandler.post(
				new Runnable(){
					@Override
					public final void run()
					{
						removeDialog(G_GETTING_TRACK_INFO);

						String shoutcastText;
						
						// StreamInfo.empty() is compared by reference; any other non-null result
						// is treated as real stream metadata.
						if (streamInfo != null && streamInfo != StreamInfo.empty())
						{
							String lineSep 
								= System.getProperty("line.separator");
							
							// When the stream reports a song, the title becomes item title, a
							// blank line, then the song. For example "Radio" and "Song" yield
							// "Radio", an empty line, and "Song".
							trackInfoTitle = 
								streamInfo.getSongTitle().length() > 0 ?
								audioItem.title + lineSep + lineSep + streamInfo.getSongTitle() :
								audioItem.title;
							
							// The stream block has five lines joined by the platform line
							// separator: online or offline status, current and unique listeners,
							// peak listeners, maximum listeners, and bitrate.
							shoutcastText = 
								getString(
									streamInfo.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline
								) + lineSep + getString(
									R.string.metadata_current_listeners,
									streamInfo.currentListeners,
									streamInfo.uniqueListeners
								) + lineSep +
								getString(
									R.string.metadata_peak_listeners,
									streamInfo.peakListeners
								) + lineSep +
								getString(
									R.string.metadata_max_listeners,
									streamInfo.maxListeners
								) + lineSep +
								getString(
									R.string.metadata_bitrate,
									streamInfo.bitrate
								);
						}
						else
						{
							trackInfoTitle = audioItem.title;
							shoutcastText = "";
						}

						trackInfoShoutcast = shoutcastText;
						// Artist, album and year are blanked so onPrepareDialog hides those three
						// sections for this dialog.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						
						// Reset so a new dialog opens at the top; onPrepareDialog applies this
						// offset after layout.
						trackInfoScrollY = 0;
						
						// Must be set before showDialog, because onPrepareDialog fills the views
						// only while this flag is true.
						showingTrackInfo = true;
						showDialog(G_SHOW_TRACK_INFO);
						isDifferentFromLastHtml(audioItem.uri);								
					}
				}
			);
		}
	}

	/**
	 * Applies a repeat mode to the service and playlist when present and persists its name under
	 * "REPEAT_MODE" in the named shared preferences. It then shows the message through the reused
	 * toast. A null or empty message shows nothing, which is what the options-menu entries pass.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) 
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// save into preferences
		SharedPreferences settings = getSharedPreferences(
			"com.mivorio.dev430593.app476307.SoundBoardActivity",
			Context.MODE_PRIVATE
		);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the stored mode is current by the time this
				// method returns.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// Created once with empty text and then only re-texted, so successive messages replace
			// one another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Uses the same listener for both buttons, so callers tell them apart by checking which
	 * against BUTTON_POSITIVE. The cancel listener covers the back key and taps outside the
	 * dialog, which neither button sees.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener
	)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Returns false for a null URI or one equal to lastBadHtml. When lastBadHtml is null, any
	 * non-null URI counts as different.
	 */
	private boolean isDifferentFromLastHtml(String result) 
	{
		return result != null && !result.equals(lastBadHtml);
	}

	/**
	 * Stores the pending pair and asks the user to grant write-settings access. On OK it opens the
	 * system screen for this package with REQUEST_WRITE_SETTINGS; onActivityResult then resumes
	 * through setSoundWithPermission when access was granted.
	 */
	private void requestWriteSettingsThenSet(int group, int track)
	{
	    requestGroup = group;
	    requestTrack = track;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // This action string is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the "package:" data
                                // URI limits the screen to this app.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            // Covers the negative button, so the pending action is dropped and no
                            // later result can trigger it.
                            default: {
                                requestGroup = -1;
                                requestTrack = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        requestGroup = -1;
                        requestTrack = -1;
                    }
                }
        );
	}

	/*
	 * hand the loaded playlist to the AudioService, keeping the current 
	 * track if the service is playing the same list
	 */
	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Nothing is pushed when the service is not connected or the new list is null.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list equals the activity's current list, no index mapping is
				// needed and only the play state is copied. When the service plays some other list
				// altogether, the method returns and leaves the service alone.
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					// Only the same playlist may be swapped in; a different list in the service
					// means the user is playing something else.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carries the playing track over to the new list: first by index, if the same
					// item sits there; otherwise by item identity; then by URI. Example: the
					// service is on index 3 playing URI X, and in the new list X is at 5. The item
					// at 3 differs, the lookup finds 5, and the new list's current index becomes
					// 5.
					int offset = audioServicePlaylist.getCurrentIndex();
					if (offset == -1 || 
						!AudioItem.areSame(newPlaylist.getItem(offset), audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							offset = newPlaylist.indexOf(audioServiceItem);
							if (offset == -1) {
								offset = newPlaylist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							offset = -1;
						}
					}
					// An unmapped track (-1) leaves the new list's own current index unchanged.
					if (newPlaylist.isValidIndex(offset)) {
						newPlaylist.setCurrentIndex(offset);
					}
				}
				// Copies the service's playback state so the rows show the correct play or pause
				// marker.
				newPlaylist.state = audioService.getState();
			}
			// Reached also when the service had no playlist, in which case the new list is pushed
			// without any mapping.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it across recreation.
	 */
	private void showStatusText(String message) {
		statusText = message;
		// Looked up lazily, because playTrackAt and onStop drop the cached view.
		if (titleView == null) {
			titleView =
					(TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(message);
		}
	}

	/**
	 * Marks the track current, then asks the service to play it with the saved cache position as a
	 * seek target. The playlist index is set even when the adapter or service is missing and
	 * nothing is started.
	 */
	private void playTrackAt(int index) 
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		} else {
			item = null;
		}
		
		// Playback needs both an adapter item at that index and a connected service; otherwise
		// only the index change above takes effect.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
			
			if (audioCache != null) {
				// A negative value means no saved position, so no SEEK_TO extra is added and the
				// track starts from the beginning.
				int position = audioCache.getProgress(item.uri);
				if (position >= 0) {
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
				}
			}
			
			startService(intent);
			// Cleared so the next showStatusText looks the title view up again.
			titleView = null;
			
			// Binds with the same intent when no connection exists yet. onServiceConnected then
			// pushes the playlist and syncs the cache.
			if (!audioServiceConnected) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the track index is
     * valid, the item is not a live stream, and, for ringtones, that the device has telephony.
     * Each failure shows its own toast. On success it hands the item, the playlist folder and the
     * type to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int track, int type) 
    {
    	// error if no storage
    	if (isExternalStorageMounted()) 
        {
	    	Playlist playlist 
	    		= this.playlist;
    		
	    	if (playlist != null)
    		{
				AudioItem item = 
					playlist.isValidIndex(track) ? 
					playlist.getItem(track) : 
						null;
				
				if (item != null)
	    		{
	    			// Live streams have no fixed file to copy, so they are refused with a message
	    			// naming the sound type.
	    			if (item.type.isLiveStream())
	    			{
		        		Toast.makeText(
		        			this,
		        			getString(
		        				R.string.unable_to_set_live_stream,
		        				soundTypeName(type)
		        			),
		        			Toast.LENGTH_LONG
		        		).show();
		        		return;
	    			}
	    			
	                // Only ringtones need telephony; notification and alarm sounds are allowed on
	                // devices without it.
	                if (!hasTelephony() && 
	                	type == RingtoneManager.TYPE_RINGTONE) 
	                {
		        		Toast.makeText(
		        			this,
	        				R.string.unable_to_set_ringtone_on_wifi,
		        			Toast.LENGTH_LONG
		        		).show();
	                	return;
	                }
    		    	            
    		    	// The item is put into the extras whole, together with the playlist's asset
    		    	// folder for resolving its file.
    		    	Intent intent = new Intent(
    		    		this,
    	        		SetRingtoneService.class
		    	    );

    			    intent.putExtra(
    			    	"com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM",
			    		item
			    	);
			    
    			    intent.putExtra(
	    			    "com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER",
	    			    playlist.folder
	    		    );
			    
    			    intent.putExtra(
    			    	"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", 
			    		type
			    	);

    			    startService(intent);
    			    return;
    		    }
        		// Reached when the index is invalid or the slot is empty.
        		Toast.makeText(
        			this,
        			R.string.error_could_not_get_selected_item,
        			Toast.LENGTH_LONG
        		).show();
        		return;
    		}
    		Toast.makeText(
    			this,
    			R.string.error_no_playlist,
    			Toast.LENGTH_LONG
    		).show();
    		return;
        }
		Toast.makeText(
			this, 
			getString(
				R.string.unable_to_set_no_external_storage,
				soundTypeName(type)
			), 
	    	Toast.LENGTH_LONG
	    ).show(); 
    }

    /**
     * Maps a RingtoneManager type to its display name. All callers pass one of the three constants
     * below.
     */
    private String soundTypeName(int type) {
    	int stringId;
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		stringId = R.string.ringtone;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		stringId = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		stringId = R.string.alarm_sound;
    		break;
    	// Any other type throws IllegalArgumentException instead of producing a label.
    	default:
            throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return getString(stringId);
    }

	/**
	 * Lowercases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String buildEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist shell carrying name, source, shuffle mode, repeat OFF and the episode
	 * item class through setCurrentPlaylist. It then sends an EXPAND request with the four
	 * resource-array ids and the JSON filename, asking for a save after expansion. The result
	 * arrives as PLAYLIST_EXPANDED or ERROR, and refresh progress shows until then.
	 */
	private void expandPlaylist() 
	{
		Intent intent = new Intent(
			"com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(), 
			Podcast18277_PlaylistManager.class
		);
		
		// The shuffle mode comes from resolveShuffleMode, so an existing playlist's or service's
		// choice carries over into the expanded list.
		Playlist.PlaylistExpander expander 
			= new Playlist.PlaylistExpander(this);

		expander.name =
				"Podcast18277/podcast_playlist_16";
		expander.source = Playlist.PlaylistSource.MANUAL;
    	expander.shuffleMode = resolveShuffleMode();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
    	expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast18277_Episode";
    	
		// The shell is registered before the EXPAND intent is sent.
		Podcast18277_PlaylistManager.setCurrentPlaylist(
				expander.build()
		);

		intent.putExtra(
			"com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Podcast18277_track_files
		);

		intent.putExtra(
			"com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Podcast18277_track_titles
		);

		intent.putExtra(
			"com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Podcast18277_track_descriptions
		);
		
		intent.putExtra(
			"com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast18277_track_types
		);

		intent.putExtra(
			"com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", 
			"Podcast18277_playlist.json"
		);
		
		// Asks the manager to write the expanded list to the JSON file, so the next
		// loadPlaylistIfStale can use it.
		intent.putExtra(
			"com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
			true
		);
		
		startService(intent);

	    // Shows progress now, or defers it until the options menu exists.
	    showRefreshAction();
	}

	/*
	 * get status and items from playlist
	 */
	private void refreshAdapter() 
	{
		// Returns early when the list view has not been set up yet.
		if (recyclerView == null) {
			return;
		}
		
		// The first call creates the adapter with this activity as both item-click and
		// context-menu listener. Later calls reuse it and only swap the playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCache,
					R.layout.podcast_list_row_podcast18277
				)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {            
				adapter.setPlaylist(playlist);
				// The cache is set only when bound, so a null never replaces a cache already
				// attached.
				if (audioCache != null) {
					adapter.setCacheSource(audioCache);
				}
			}
		}

		// Scrolls back to the saved first row each time the adapter is refreshed.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on a different list.
			// Example: the service is playing list B with autoPlayTrack 2. It is neither stopped
			// nor paused, so nothing starts, but autoPlayTrack is still cleared.
			if (autoPlayTrack >= 0) {
				boolean sameList = 
						playlist.isSamePlaylist(audioService.getPlaylist());
				// A service that is paused on this same list is left paused rather than restarted.
				if (audioService.isStopped() || 
					(audioService.isPaused() && 
					 !sameList)
				) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playlistRefreshPending) {
				boolean sameList = 
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
					(audioService.isPaused() && 
					 !sameList)
				) {
					playTrackAt(0);
				}
			} else {
				// With nothing pending, the method returns before clearing the refresh flag.
				return;
			}
			// Cleared only once both playlist and service exist. Otherwise the flag survives for
			// onServiceConnected.
			playlistRefreshPending = false;
		}
	}
	
	/*
	 * return shuffle mode - playlist, AudioService, or default (sequential)
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		// The playlist's mode wins, then the service's, and otherwise SEQUENTIAL.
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

	/*
	 * restore the list scroll position from preferences
	 */
    private void restoreScrollPosition()
    {
		// Reads the activity-private preferences written by savePlaybackState.
		SharedPreferences settings 
			= getPreferences(MODE_PRIVATE);
    	
		if (settings != null) 
		{		
			// Defaults to row 0 when nothing has been saved yet.
			int listIndex = settings.getInt(
				"listIndex", 
				0
			);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
    }

	/*
	 * save list position and playback state into preferences
	 */
	private void savePlaybackState()
	{
		// Nothing is saved when the layout manager is missing, so the previous values remain.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			// -1 means no row is fully visible, for example an empty list, so row 0 is stored
			// instead.
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// Play state and current index are stored only when a playlist exists. The
						// list position alone is saved otherwise.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, which matters because onPause calls this just
					// before the activity may be killed.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds the same playlist as this activity.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && 
			playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The write-settings permission exists only from API 23 (M); earlier versions always report
	 * true.
	 */
	private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 
        	Settings.System.canWrite(this) : 
        	true;
    }

	/**
	 * A missing TelephonyManager counts as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = 
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE is what devices without a voice radio report, so those return false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Compares against "mounted", the value of Environment.MEDIA_MOUNTED. Read-only storage
	 * reports a different state and counts as not mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present, expanding its action view shows the progress and clears any
	 * deferred request. Without it, progressActive records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a later menu rebuild does not bring the progress back.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		progressActive = false;
	}

	/**
	 * Registers the current playlist with the manager, then sends a SAVE request naming the JSON
	 * file. The PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.action.SAVE",
			null,
			this, 
			Podcast18277_PlaylistManager.class
		);

		intent.putExtra(
			"com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", 
			"Podcast18277_playlist.json"
		);
		
		// Registered before the intent is sent; a null playlist is passed on as it is.
		Podcast18277_PlaylistManager.setCurrentPlaylist(
				playlist
		);

		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row, passing the playlist through the manager's
	 * static holder rather than the intent.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (position < 0) {
			return;
		}
		
		Intent intent = new Intent(this, Podcast18277_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode activity receives only TRACK_INDEX, so the playlist has to be registered
		// here first.
		Podcast18277_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch goes through AdLoader.showInterstitial, which is handed an ActivityLauncher
		// wrapping the intent.
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds a row's context menu; every entry uses the track index as item id. Remote items that
	 * are not local and not yet cached get download, cancel, stream and transport entries. Other
	 * items get play, pause, stop and rewind from the playlist's state, plus delete when cached.
	 * Without a bound cache, only the header and share are added.
	 */
	@Override
	public final void onCreateItemContextMenu(
		ContextMenu contextMenu,
		int track
	)
	{
		// An invalid index adds no entries at all, share included.
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem audioItem = playlist.getItem(track);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (audioCache != null) {
				// Starts true and is cleared when the service is not on this list or the track is
				// not current. A true value therefore implies a non-null audioService below.
				boolean isCurrent = true;
				
				// This branch is for tracks that would be fetched over the network and are not yet
				// in the cache.
				if (audioItem != null &&
					audioItem.isRemote() &&
					!audioItem.isLocal() &&
	        	    // file is not loaded into cache
	        	    !audioCache.isAvailable(audioItem.uri)) 
	        	{
					// Download entries appear only while offline downloads are enabled.
					if (offlineDownloadsEnabled) 
	        		{	
	        			String uri = audioItem.uri;
	        			CacheItem.CacheStatus status;

	        			// Queueable when the status is none of QUEUED, DOWNLOADING, DOWNLOADED and
	        			// PLAYING. The assignment inside the condition reads the status once for
	        			// all four comparisons.
	        			boolean queueable =
	        				audioCache != null &&
	    		    			(status = audioCache.getStatus(uri)) != CacheItem.CacheStatus.QUEUED &&
	    		    			status != CacheItem.CacheStatus.DOWNLOADING &&
	    		    			status != CacheItem.CacheStatus.DOWNLOADED &&
	    		    			status != CacheItem.CacheStatus.PLAYING;
	        			
	        			if (queueable)
	        			{
	        				// Download-and-play is also hidden while streaming. Example: a
	        				// STREAMING item offers only "download".
	        				if (audioCache.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
		    				{
	        	    			contextMenu.add(
	        			    	    G_CACHE_AND_PLAY, 
	        				    	track, 
	        				    	0,
	        					    R.string.audio_context_menu_download_and_play
	        		    		);
		        			}

		        			contextMenu.add(
	        			    	G_CACHE, 
	        				    track, 
	        				    0,
	        					R.string.audio_context_menu_download
	        		    	);
	        			}
	        		}
	        		
	        		String uri = audioItem.uri;
	        		// Cancel appears only while the item is actively downloading.
	        		boolean isCaching = 
	        			audioCache != null &&
	        			audioCache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
	    			
	        		if (isCaching)
	    			{
	        			contextMenu.add(
	    			    	G_CANCEL_DOWNLOAD, 
	    				    track, 
	    				    0,
	    					R.string.audio_context_menu_cancel_download
	    			    );
	    		    }
	        		
	        		String streamUri = audioItem.uri;
	        		CacheItem.CacheStatus streamStatus;
	        		// Streamable when the status is none of STREAMING, DOWNLOADING, DOWNLOADED and
	        		// PLAYING.
	        		boolean streamable 
	    			    = audioCache != null &&
	    					(streamStatus = audioCache.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING &&
	    	    			streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
	    	    			streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
	    	    			streamStatus != CacheItem.CacheStatus.PLAYING;
	    				
	        		if (streamable) {
	        	    	contextMenu.add(
	        			    G_STREAM, 
	        				track, 
	        				0,
	        				R.string.audio_context_menu_stream
	        		    );
	        	    }
	        		
	        		// Current only when the service is on this list and the track is the list's
	        		// current index.
	        		if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || 
	        			!playlist.isCurrentIndex(track)) {
	        			isCurrent = false;
	        		}
	
	    			// In the remote branch, pause and stop follow the service's live state rather
	    			// than the playlist's stored state.
	    			if (isCurrent && 
	    				audioService.isPlaying()) 
	    			{
	    		    	contextMenu.add(
	    			    	G_PAUSE, 
	    				    track, 
	    				    0,
	    					R.string.audio_context_menu_pause
	    			    );
	    			}

		    		// Rewind is offered for the current track only once the service position is
		    		// past 0.
		    		if (isCurrent && 
		    			(audioService.isPlaying() || 
		    			 audioService.isPaused())) 
	    			{
		    			contextMenu.add(
		    			    G_STOP, 
		    				track, 
		    				0,
		    				R.string.audio_context_menu_stop
		    		    );

		    			if (audioService != null &&
		    				audioService.getPosition() > 0) 
		    			{
		    				contextMenu.add(
			    				G_REWIND, 
			    				track, 
			    				0,
			    				R.string.audio_context_menu_rewind
			    		    );
		    			}
		    		}
	    			else if (audioCache.getProgress(audioItem.uri) > 0) 
		    		{
    		    		// A non-current track can still be rewound when the cache holds a saved
    		    		// position greater than 0.
    		    		contextMenu.add(
    		    			G_REWIND, 
    		    			track, 
    		    			0,
    		    			R.string.audio_context_menu_rewind
    		    		);
		    		}
				} else {
					// Local or cached items take this branch, where controls follow the playlist's
					// stored state.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || 
	        			!playlist.isCurrentIndex(track)) {
	        			isCurrent = false;
	        		}
					// The state is read from the playlist, so it depends on
					// syncPlaylistWithService or the service sharing the instance.
					AudioService.PlaybackState state 
						= playlist.state;

                    // Play is offered for any non-current track and for the current one unless it
                    // is playing.
                    if (!isCurrent || 
                    	state != AudioService.PlaybackState.Playing) 
                    {
			    	    contextMenu.add(
			    	    	G_PLAY, 
			    	    	track, 
			    	    	0,
			    	    	R.string.audio_context_menu_play
			    	    );
			    	} 

		    		if (isCurrent) 
		    		{
				    	// Preparing counts as playing for pause, so a track still buffering can be
				    	// paused.
				    	if (state == AudioService.PlaybackState.Playing || 
				    		state == AudioService.PlaybackState.Preparing) 
	    			    {
	    		    		contextMenu.add(
	    			    	    G_PAUSE, 
	    				    	track, 
	    				    	0,
	    					    R.string.audio_context_menu_pause
	    		    		);
	                    }

			    		// Stop appears for every state except Stopped, including Preparing and
			    		// Paused.
			    		if (state != AudioService.PlaybackState.Stopped) 
			    		{
	    		    		contextMenu.add(
			    			   	G_STOP, 
    				    	   	track, 
    				    	   	0,
    					       	R.string.audio_context_menu_stop
    		    		    );
			    		}
			    		// Rewind needs a position past 0 from the service.
			    		if (audioService != null && 
			    			audioService.getPosition() > 0) 
			    		{
			    			contextMenu.add(
    				    	   	G_REWIND, 
	    					   	track, 
	    					   	0,
	    					   	R.string.audio_context_menu_rewind
    				    	);
			    		}	
	        		} 
	        		else if (audioCache.getProgress(audioItem.uri) > 0) 
		    		{
	    			    // Same saved-progress rule as the remote branch for non-current tracks.
	    			    contextMenu.add(
		    			   	G_REWIND, 
		    				track, 
		    				0,
		    				R.string.audio_context_menu_rewind
		    		   	);
	    		    }
	        		
	        		// Delete is offered only when the cache reports the file available.
	        		if (audioItem != null &&
	            	    // file is loaded into cache
	            	    audioCache.isAvailable(audioItem.uri))
	        		{
            			contextMenu.add(
            			    G_DELETE, 
            				track, 
            				0,
            				R.string.audio_context_menu_delete
            			);
	        		}
				}
			}

	        // Added for any valid track whenever sharing is enabled, whether or not the cache is
	        // bound.
	        if (shareEnabled) {
	        	contextMenu.add(
			        G_SHARE,
			        track,
			        0,
			        R.string.audio_context_menu_share
			    );				    
	        }
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast18277_activity_title);
	}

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
	
	/**
	 * Names of activities allowed as parents, read from a string-array resource.
	 */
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

    /**
     * Delegates to the shared static checker with the "material" theme name.
     */
    @Override
	protected boolean isParentReachable() 
    {
    	return themeChecker.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the write-settings screen. When access is now granted and a pair is
	 * pending, it resumes through setSoundWithPermission, which may still ask for storage
	 * permission. When access was refused, it drops the pair.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a cleared pair means the action was abandoned
                // meanwhile.
                if (requestGroup != -1 &&
                        requestTrack != -1 ) {
                    setSoundWithPermission(requestGroup, requestTrack);
                }
            } else {
                requestGroup = -1;
                requestTrack = -1;
            }
        }

        // Every result, including this one, still goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport and indicator buttons by view id. Play, pause and stop go to the
	 * service when it is connected. Previous and next go to the service when it plays this list;
	 * otherwise they only move the playlist's current index and redraw the rows. Shuffle toggles
	 * and repeat cycles.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		
		// Play pushes this playlist into the service first, so the index below refers to this
		// list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass()
				);
				// With no playlist the index falls back to 0.
				int index = 
						playlist != null ?
						playlist.getCurrentIndex() :
						0;
				
				intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
				startService(intent);
				
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(
					"Podcast",
					"Play",
					"Podcast18277"
				);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next send service actions only when the service plays this list, so
			// another list's playback is not disturbed.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);				
			} else if (playlist != null) {
			    // Moves the selection locally without starting playback.
			    playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) 
                {
                    adapter.notifyDataSetChanged();
                } 						
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass()
				);
				startService(intent);				
			} else if (playlist != null) {
			    playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) 
                {
                    adapter.notifyDataSetChanged();
                } 						
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
				).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and stores the result only on the playlist;
			// the service's mode is not set here.
			Playlist.ShuffleMode mode = resolveShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				mode = Playlist.ShuffleMode.SHUFFLE;
				Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
			}
			if (playlist != null) {
				playlist.shuffleMode = mode;
			}
		} else if (id == R.id.indicator_repeat) {			
			// A missing playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = 
					playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode :
					Playlist.RepeatMode.OFF;

			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming each new mode.
			switch (mode) {
			case OFF: {
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK, 
					getString(
						R.string.repeating_current_song
					)
				);
			}
			break;
			case ONE_TRACK: {
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS, 
					getString(
						R.string.repeating_all_songs
					)
				);
			}
			break;
			case ALL_TRACKS: {
				setRepeatMode(
					Playlist.RepeatMode.OFF, 
					getString(
						R.string.repeat_is_off
					)
				);
			}
			break;
			default:
				break;
			}
		}  
	}

	/**
	 * Acts on a context-menu choice. The item id is the track index and the group selects the
	 * action. Handled groups return true; unknown groups and id -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// Items without an id, -1, are not this menu's entries.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		
		int groupId = item.getGroupId();
		// The details entry stores the item and opens the progress dialog. onPrepareDialog then
		// starts the fetch for pendingItem.
		if (groupId == G_DETAILS) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(G_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		
		// The three sound groups check their enable flag, then write-settings access, then storage
		// permission inside setSoundWithPermission.
		switch (groupId) {
		case G_RINGTONE:
			if (ringtoneEnabled) {
				// Without write-settings access, the user is first sent through the system screen
				// and the action resumes in onActivityResult.
				if (canWriteSettings()) {
					setSoundWithPermission(G_RINGTONE, itemId);
				} else {
					requestWriteSettingsThenSet(G_RINGTONE, itemId);
				}
			}
			break;
		case G_NOTIFICATION:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(G_NOTIFICATION, itemId);
				} else {
					requestWriteSettingsThenSet(G_NOTIFICATION, itemId);
				}
			}
			break;
		case G_ALARM:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(G_ALARM, itemId);
				} else {
					requestWriteSettingsThenSet(G_ALARM, itemId);
				}
			}
			break;
		case G_SHARE:
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String shareText = buildNowPlayingText(audioItem);
						// When the built text is empty, the share falls back to the app name
						// wrapped in listening_to.
						if (shareText.length() == 0) {
							shareText = getString(
								R.string.listening_to, 
								AppUtils.getAppName(this, themeIndex)
							);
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
		case G_CACHE_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// A fresh request code keeps this pending play intent apart from others
					// created earlier.
					int requestCode = RequestCodes.next();
					PendingIntent playIntent = buildPlayPendingIntent(
						this, 
						playlist, 
						itemId, 
						audioItem.title, 
						requestCode
					);
					if (playIntent != null) {
						if (audioCache != null) {
							// With the cache bound, the pending play intent goes along with the
							// download request.
							audioCache.startDownload(audioItem.uri, false, true, playIntent);
						} else {
							// When the cache is not bound, the same request is sent as a DOWNLOAD
							// intent with AUTOPLAY true and the pending intent as an extra.
							Intent intent = new Intent(
								"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
								null, 
								getApplicationContext(), 
								AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast18277");
					} else {
						Toast.makeText(
							this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG
						).show();
					}
				}
			}
			break;
		case G_CACHE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				// Live streams and non-remote items cannot be downloaded and are skipped without
				// any message.
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					if (audioCache == null) {
						Intent intent = new Intent(
							"com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD",
							null, 
							getApplicationContext(), 
							AudioCacheService.class
						);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						// With the cache bound, the download is requested directly with false as
						// its second argument.
						audioCache.download(audioItem.uri, false);
					}
				}
			}
			break;
		case G_CANCEL_DOWNLOAD:
			// Cancel needs a bound cache; unbound, the entry does nothing.
			if (playlist != null && audioCache != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCache.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Stream and play share one path through playTrackAt; streaming versus cached playback is
		// left to the service.
		case G_STREAM:
		case G_PLAY:
			playTrackAt(itemId);
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast18277");
			break;
		// Pause and stop act only when the item is the current track of the list the service is
		// playing.
		case G_PAUSE:
			if (audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case G_STOP:
			if (audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 2;
				audioService.setActive(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case G_REWIND:
			// Needs both the service and a playlist.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// For the current track the service seeks to 0 and the cache's saved progress is
				// zeroed. For any other track only the saved progress is zeroed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 2;
					audioService.setActive(true);
					audioService.seekTo(0);
					if (audioCache != null) {
						audioCache.setProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				} else if (audioCache != null) {
					audioCache.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				// Rows are redrawn only when a position was actually reset.
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case G_DELETE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// An unbound cache gets a DELETE intent; a bound cache deletes directly.
					if (audioCache == null) {
						Intent intent = new Intent(
							"com.mivorio.dev430593.app476307.AudioCache.action.DELETE",
							null, 
							getApplicationContext(), 
							AudioCacheService.class
						);
						intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						audioCache.deleteDownload(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

    /**
     * Sets up the list, restores dialog and status state, and picks the playlist source. If the
     * playlist manager is idle, an expandable list is loaded, or reloaded when older than one day.
     * A fixed list is built from the resource arrays and shown at once. If the manager is busy,
     * the flags are recomputed on a fresh start and progress is shown while it expands.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		// Fetched before any receiver is registered in onStart, which relies on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Podcast18277_activity_title);
	    
	    // Set up a RecyclerView with a LinearLayoutManager
        recyclerView = (RecyclerView)
           findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of its own bounds when rows change.
        recyclerView.setHasFixedSize(true);
  	    layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Only the first creation reads the theme colour, because themeIndex starts at -1.
		if (themeIndex == -1) {
			themeIndex = AppUtils.getThemeColor(this);
		}
		
        boolean fetchingTrackInfo = false;
        
        // Present only on recreation; every key read here is written in onSaveInstanceState.
        if (savedInstanceState != null) 
        {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// The key "LastBad7Html" must match the one used in onSaveInstanceState exactly.
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	// A saved pending item means a details fetch was running when the activity was
        	// destroyed.
        	fetchingTrackInfo = pendingItem != null ? true : false;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) showStatusText(statusText);
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
        	// Autoplay is read only on a fresh launch, so rotating the screen does not start the
        	// track again.
        	autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        	intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here, so only onServiceConnected or refreshAdapter paths that set it later can
        // trigger a track-0 start.
        playlistRefreshPending = false;
        
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist and no new request is sent.
        if (!Podcast18277_PlaylistManager.isLoadingOrExpanding(this)) 
        {
    		playlistExpandable = Playlist.isExpandable(
            	this,
            	R.array.Podcast18277_track_types,
    			R.array.Podcast18277_track_files
    		);

    		if (playlistExpandable) 
    		{
    			needRefreshAction = true;
    			
    			// Example: the activity is recreated while the info dialog is open.
    			// showingTrackInfo is true, so maxAge is 0 and the list is reloaded at once.
    			boolean manualRefreshNeeded =
    				showingTrackInfo || fetchingTrackInfo;

    			// 86,400,000 ms is one day, so a fresh start reloads only when the saved file is
    			// older than that.
    			loadPlaylistIfStale(
    				manualRefreshNeeded ? 
						  0L : 
						  86400000L
				);
    		}
    		else 
    		{
       			// Non-expandable lists are built synchronously here and shown immediately, with
       			// repeat OFF and the resolved shuffle mode.
       			Playlist.PlaylistExpander expander = 
       				new Playlist.PlaylistExpander(this);
            	expander.name =
            			"Podcast18277/podcast_playlist_16";
            	Playlist.PlaylistExpander loaded = expander.addTracks(
        			this,
                	R.array.Podcast18277_track_files,
        			R.array.Podcast18277_track_titles,
        	    	R.array.Podcast18277_track_descriptions,
        	    	R.array.Podcast18277_track_types
                );
            	loaded.source = Playlist.PlaylistSource.MANUAL;
            	loaded.shuffleMode = resolveShuffleMode();
            	loaded.repeatMode = Playlist.RepeatMode.OFF;
            	loaded.itemClassName = "com.mivorio.dev430593.app476307.Podcast18277_Episode";
        		playlist = loaded.build();

            	refreshAdapter();
    		}	
        }
        else
        {
        	// On recreation these flags come from the saved state instead.
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(
            		this,
                	R.array.Podcast18277_track_types,
                	R.array.Podcast18277_track_files
            	);
            	needRefreshAction = playlistExpandable;
        	}
        	// Resumes the progress indicator while an expansion is still in flight.
        	if (Podcast18277_PlaylistManager.isExpanding(this)) {
        		showRefreshAction();
        	}
        }

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(
				AudioManager.STREAM_MUSIC  
		);

		// show the banner ad
		AdLoader.loadBanner(
			this,
			(LinearLayout) findViewById(
				R.id.contentAdLayout
			)
		);

        // remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Recorded when a default display exists.
        if (display != null) {
       	    displayRotation = display.getRotation();
        }
	}

	/**
	 * Creates the two dialogs. The info dialog's view is kept in infoDialogView, so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. The progress
	 * dialog's cancel aborts the running fetch.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
    	
    	switch(id) {
    	case G_SHOW_TRACK_INFO:
	    	// Inflated fresh each time the dialog is created, replacing any earlier view
	    	// reference.
	    	infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	    	dialog = new android.support.v7.app.AlertDialog.Builder(this)
	    		.setCancelable(true)
	    		.setView(infoDialogView)
	    		.setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Both OK and cancel clear the flag, so a recreated activity does not
							// reopen the dialog.
							showingTrackInfo = false;
			            }
			        }
				)
	    		.setOnCancelListener(
			    	new DialogInterface.OnCancelListener() {
			            @Override
			            public final void onCancel(DialogInterface dialogInterface) {
			    			showingTrackInfo = false;
			            }
			        }
				)
	    		.create();
	        break;
    	case G_GETTING_TRACK_INFO:
    	{
    		// Indeterminate, because the fetch tasks report no progress.
    		ProgressDialog progress = new ProgressDialog(this);
    		dialog = progress;
			progress.setMessage(
				getString(
					R.string.getting_track_info
				)
			);
	        progress.setIndeterminate(true);
			
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) 
					{
						// Removal happens only when a task is running. removeDialog discards the
						// instance, so the next showDialog creates a new one and onPrepareDialog
						// starts a new fetch.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							
							removeDialog(G_GETTING_TRACK_INFO);
						}
					}
				}
			);
    	    break;
    	}
    	default:
    		dialog = super.onCreateDialog(id);
    		break;
    	}

        return dialog;
    }

	/**
	 * Inflates the options menu. Share is shown as an always-visible action with an icon when
	 * showShareAction is set, and removed otherwise. Refresh is kept only when needRefreshAction
	 * is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{	
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
			R.menu.podcast_list_options_menu, 
			menu
		);			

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

		// Keeps the item reference so showRefreshAction and hideRefreshAction can expand and
		// collapse its action view.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) { 
				showRefreshAction();
			} 
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);			
		}

		// Finishes through the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdLoader.loadBanner(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout)
		);
	}

	/**
	 * Cancels any details fetch and drops the service reference. The binding itself was already
	 * released in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped here; unbinding is onStop's job.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu and returns true for handled entries. Unhandled entries and repeat
	 * or shuffle entries chosen with no playlist go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean handled = false;		

		switch (item.getItemId()) 
		{
		case R.id.goto_current_track: {
			handled = true;
			// The episode screen opens only when the service plays this list and a current index
			// exists; otherwise a toast says there is no current track.
			if (playlist != null && 
				audioService != null) 
			{
				boolean playingThisList =
					playlist.isSamePlaylist(
						audioService.getPlaylist()
					);
				
				int trackIndex = playlist.getCurrentIndex();

				if (playingThisList && 
					trackIndex != -1)
				{
					Intent intent = new Intent(
						this, 
						Podcast18277_Episode.class
					);

					intent.addFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP
					);
					
					intent.putExtra(
						"TRACK_INDEX",
						trackIndex
					);
					
					Podcast18277_PlaylistManager
						.setCurrentPlaylist(playlist);

					startActivity(intent);
					// This break leaves the switch, skipping the toast below.
					break;
				}
			}
				
			Toast.makeText(
				this, 
				R.string.no_current_track, 
				Toast.LENGTH_LONG
			).show();
		}
		break;
		case R.id.preferences: {
			Intent intent = new Intent(
				this, 
				PodcastPreferences.class
			);
			
			startActivity(intent);

			handled = true;
		}			
		break;
		case R.id.refresh:
		{
	    	// Saves the list position before the expansion replaces the playlist.
	    	savePlaybackState();
			expandPlaylist();
			
			buildEventName();				
			getActivityTitleForAnalytics();
			Analytics.trackEvent(
				"Podcast",
				"Refresh",
				"Podcast18277"
			);
			
			handled = true;
		}			
		break;
		case R.id.repeat_mode_all: 
		{
			if (playlist != null) 
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		break;
		case R.id.repeat_mode_off: 
		{
			if (playlist != null) 
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		break;
		case R.id.repeat_mode_single: 
		{
			if (playlist != null) 
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		break;
		case R.id.share: 
		{
			String shareText = "";
						
			// Share text prefers the service's now-playing text, skipping empty text and the
			// no_track placeholder, followed by the current item's URI.
			if (audioService != null && 
					audioService.hasCurrentTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				// The no_track string is what the service shows with nothing loaded, so it is not
				// shared.
				if (nowPlaying != null && nowPlaying.length() > 0 &&
					!nowPlaying.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null)
				{
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) 
			{
				// Without a current service track, the playlist's current item is formatted
				// instead.
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			// Falls back to the app name, so the share intent never carries empty text.
			if (shareText.length() == 0) {
				shareText = getString(
					R.string.listening_to, 
					AppUtils.getAppName(this, themeIndex)
				);
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent); 		
			handled = true;
		}
		break;
		case R.id.shuffle_mode_off: 
		{
			Playlist.ShuffleMode mode 
				= Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null)
			{
				playlist.shuffleMode = mode;
				handled = true;
			}
		}
		break;
		case R.id.shuffle_mode_on: 
		{
			Playlist.ShuffleMode mode 
				= Playlist.ShuffleMode.SHUFFLE;
			if (playlist != null)
			{
				playlist.shuffleMode = mode;
				handled = true;
			}
		}
		break;
		// Stop counts as handled even without a connected service.
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(),
					null, 
					this,
					audioService.getClass()
				);
				
				startService(intent);
			}
			
			// Marked handled unconditionally, so the base class never sees the stop entry.
			handled = true;
		}
		break;
		default:
			break;
		}	

		// Only entries not handled here reach the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and play state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
    }

    /**
     * Fills or starts the dialogs just before they show. The info dialog gets each section filled,
     * with heading, line and text hidden when the section is empty. The progress dialog starts the
     * fetch for pendingItem, or removes itself when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    	
    	switch(id) {
    	case G_SHOW_TRACK_INFO:
    	{
    		// Views are filled only while the info dialog is meant to be shown and its view
    		// exists.
    		if (showingTrackInfo && infoDialogView != null)
    		{
    			TextView textView = (TextView) infoDialogView.findViewById(R.id.title_text);
    			if (textView != null) 
    			{
    				// An empty or missing title shows the track_has_no_title string instead.
    				String title = (trackInfoTitle != null && 
    					trackInfoTitle.length() > 0) ?
    					trackInfoTitle :
    					getString(R.string.track_has_no_title);
    				
    				textView.setText(title);
    			}
    			
    			View artistHeader = infoDialogView.findViewById(R.id.artist_heading);
    			View artistLine = infoDialogView.findViewById(R.id.artist_line);
    			textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
    			
    			// The artist, album, year, stream and description sections all follow the same
    			// rule: heading, divider and text become visible only for non-empty text.
    			if (trackInfoArtist != null && 
    				trackInfoArtist.length() > 0)
    			{
    				if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
    				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
    				if (textView != null) 
    				{
    					textView.setText(trackInfoArtist);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeader != null) artistHeader.setVisibility(View.GONE);
    				if (artistLine != null) artistLine.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}
    			
    			View albumHeader = infoDialogView.findViewById(R.id.album_heading);
    			View albumLine = infoDialogView.findViewById(R.id.album_line);
    			textView = (TextView) infoDialogView.findViewById(R.id.album_text);

    			if (trackInfoAlbum != null && 
    				trackInfoAlbum.length() > 0)
    			{
    				if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
    				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
    				if (textView != null) 
    				{
    					textView.setText(trackInfoAlbum);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (albumHeader != null) albumHeader.setVisibility(View.GONE);
    				if (albumLine != null) albumLine.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}
    			
    			View yearHeader = infoDialogView.findViewById(R.id.year_heading);
    			View yearLine = infoDialogView.findViewById(R.id.year_line);
    			textView = (TextView) infoDialogView.findViewById(R.id.year_text);

    			if (trackInfoYear != null && 
    				trackInfoYear.length() > 0)
    			{
    				if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
    				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
    				if (textView != null) 
    				{
    					textView.setText(trackInfoYear);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (yearHeader != null) yearHeader.setVisibility(View.GONE);
    				if (yearLine != null) yearLine.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}
    			
    			View shoutcastHeader = infoDialogView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
    			textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);

    			if (trackInfoShoutcast != null && 
    				trackInfoShoutcast.length() > 0)
    			{
    				if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
    				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
    				if (textView != null) 
    				{
    					textView.setText(trackInfoShoutcast);
    					textView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
    				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}
    			
    			View descriptionHeader = infoDialogView.findViewById(R.id.description_heading);
    			View descriptionLine = infoDialogView.findViewById(R.id.description_line);
    			textView = (TextView) infoDialogView.findViewById(R.id.description_text);

    			if (trackInfoDescription != null && 
    				trackInfoDescription.length() > 0)
    			{
    				if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
    				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
    				if (textView != null) 
    				{
    					textView.setText(trackInfoDescription);
    					textView.setVisibility(View.VISIBLE);
    					
    					// Scroll is restored only when the description is shown, since that
    					// section fills the scroll view.
    					final ScrollView sv = (ScrollView) 
    						infoDialogView.findViewById(R.id.scrollview);
    					
    					if (sv != null) {
	    					// Posted so the scroll runs after the dialog has been laid out; an
	    					// immediate scrollTo would apply to an unmeasured view.
	    					sv.post(
								new Runnable() {
	    							@Override
	    							public final void run()
	    							{
	    								sv.scrollTo(0, trackInfoScrollY);
	    							}
	    						}
	    					);
	    				}
    				}
    			} else {
    				if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
    				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
    				if (textView != null) textView.setVisibility(View.GONE);
    			}
    		}
    		break;
    	}
    	// Starts a fetch for the pending item. Every task reports through a listener that calls
    	// showTrackInfo.
    	case G_GETTING_TRACK_INFO:
    	{
			// Captured in a final local so the listener keeps the item even after pendingItem is
			// cleared.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
    			if (audioItem.type.isLiveStream())
    			{
					// Live streams whose URI equals lastBadHtml skip the network and show empty
					// stream info at once.
					if (isDifferentFromLastHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						TrackInfoTask.Listener listener = 
							new TrackInfoTask.Listener() 
						{
							@Override
							public void onTrackInfo(StreamInfo streamInfo) 
							{
								showTrackInfo(audioItem, streamInfo);
							}
						};
				
						// Stored as currentTask so the progress dialog's cancel can abort it.
						StreamInfoTask task = new StreamInfoTask(listener);				
						this.currentTask = task;
		
						task.execute(new String[]{audioItem.uri});
					}
					else
					{
						// Shows the dialog with the item's own title and description and no stream
						// block.
						showTrackInfo(audioItem, StreamInfo.empty());
					}					
    			}
    			else
    			{
					pendingItem = audioItem;
					TrackInfoTask.Listener listener = 
						new TrackInfoTask.Listener() 
					{
						@Override
						public void onTrackInfo(StreamInfo streamInfo) 
						{
							showTrackInfo(audioItem, streamInfo);
						}
					};
					
					// Bundled asset files are read through an asset file descriptor; other items
					// go to RemoteInfoTask by URI.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask =
							new AssetInfoTask(listener);
						currentTask = assetInfoTask;
		
						try
						{
							String filename = audioItem.uri;
							
							// Without a playlist the folder defaults to "Podcast18277". Example:
							// folder "Podcast18277" and URI "ep1.mp3" open "Podcast18277/ep1.mp3".
							String folder = playlist != null ? playlist.folder : "Podcast18277";
							
							// A null or empty folder leaves the URI as the asset path unchanged.
							if (folder != null &&
								!"".equals(folder)) 
							{
								filename = folder + "/" + filename;
							}
							
							assetInfoTask.execute(
								new AssetFileDescriptor[]{getAssets().openFd(filename)}
							);
						} 
						catch (IOException e) 
						{
							e.printStackTrace();

							// An unopenable asset clears the fetch state, so no dialog is restored
							// for it later.
							currentTask = null;
							pendingItem = null;
							
							if (mainHandler != null)
							{
								// Removal is posted, so it runs after the current showDialog call
								// has finished preparing the dialog.
								mainHandler.post(
									new Runnable(){
										@Override
										public final void run()
										{
											removeDialog(G_GETTING_TRACK_INFO);
										}
									}
								);
							}
						}
					} else {
						RemoteInfoTask remoteInfoTask =
							new RemoteInfoTask(listener);
						currentTask = remoteInfoTask;
						
						remoteInfoTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With nothing pending, for example after a restore without an item, the progress
				// dialog is removed instead of being left spinning.
				if (mainHandler != null)
				{
					mainHandler.post(
						new Runnable(){
							@Override
							public final void run()
							{
								removeDialog(G_GETTING_TRACK_INFO);
							}
						}				
					);
				}
			}    	
    		break;    		
    	}
    	default:
    		break;
    	}
    }

    /**
     * Runs before each menu display; "go to current track" is visible only when the service plays
     * this list and the list has a current index.
     */
    @Override
	public boolean onPrepareOptionsMenu(
			final Menu menu) 
    {
    	// "go to current track"
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null)
    	{
    		// Without a playlist or a service the entry is always hidden.
    		item.setVisible(
    			playlist != null && audioService != null ? 
    			    (playlist.isSamePlaylist(
    			    	audioService.getPlaylist()
    			    ) && 
    			     !(playlist.getCurrentIndex() == -1)) :
    				 false
    		);
    	}

    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public void onRequestPermissionsResult(
			int requestCode, 
			String[] permissions,
			int[] grantResults) 
    {
        // requestCode is the group passed in setSoundWithPermission. An empty array means the
        // request was cancelled.
        switch (requestCode) {
        case G_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the stored track, because the request code carries only the group.
                setAsSound(requestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case G_NOTIFICATION:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(requestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case G_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(requestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	break;
        }
        // Cleared in every case, including denials and foreign request codes, so a stale pair
        // cannot fire later.
        requestGroup = -1;
        requestTrack = -1;
    }

	/**
	 * On returning to the activity, an expandable list is checked against the manager's status.
	 * EXPANDED triggers a new expansion; SAVED triggers a reload when the file is older than one
	 * day; other statuses do nothing.
	 */
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		
    	// Fixed lists built from resources need no reload.
    	if (playlistExpandable) 
    	{
    		AdLoader.reset();

    		PlaylistStatus status =
    			Podcast18277_PlaylistManager.getStatus(this);
    		
    		// Returns right after expanding, so no load request is sent as well.
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    			return;
    		}
    		if (status == PlaylistStatus.SAVED) 
			{
    			loadPlaylistIfStale(86400000L);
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
	 * Records that the activity is being recreated for a configuration change; onPause resets the
	 * flag.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status and menu flags read back in onCreate.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        
    	// Only a non-null item is stored, so its absence on restore means no fetch was running.
    	if (pendingItem != null) 
    	{
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live view only while the info dialog shows. Otherwise
    	// the key is not written and onCreate defaults it to 0.
    	if (showingTrackInfo && 
    		infoDialogView != null)
    	{
    		View sv = infoDialogView.findViewById(R.id.scrollview);
    		if (sv != null) {
    			trackInfoScrollY = sv.getScrollY();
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
	 * Reads the play mode and binds the playback and cache services. It re-selects cache files
	 * when the cache is already bound, and registers the four local receivers. Each bind and each
	 * registration is skipped when already done, so repeated starts do not double them.
	 */
	@Override
	public void onStart() 
	{		
		super.onStart();

		// Re-read on every start, so a change made in preferences takes effect on return.
		playerType = 
				PodcastPreferences.getPlayMode(
					this
				);

		// The playback service is only bound here, not started; playTrackAt and the button
		// handlers start it.
		if (!audioServiceConnected &&
			!audioServiceBinding) 
		{
			audioServiceBinding = true;
		    Intent intent = new Intent(
		    	"com.mivorio.dev430593.app476307.audio.action.START",
				null,
				this,
				AudioService.class
			);
	    
		    intent.putExtra(
		    	"com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 
				2
			);

		    // BIND_AUTO_CREATE creates the service for the binding if it is not running yet.
		    bindService(
		    	intent, 
		    	audioServiceConnection, 
		    	Context.BIND_AUTO_CREATE
			);
		}				

		// The cache service is both started and bound, so it outlives this binding. BIND_IMPORTANT
		// raises its priority while bound.
		if (!cacheServiceBound && 
			!cacheServiceStarting) 
		{
			cacheServiceStarting = true;
			Intent intent = new Intent(
				"com.mivorio.dev430593.app476307.AudioCache.action.START", 
				null,
			    getApplicationContext(), 
			    AudioCacheService.class
			);
			
			startService(intent);
			
			// The cacheServiceStarting flag stays set until onStop, preventing a second bind
			// before the connection callback arrives.
			bindService(
				intent, 
				cacheServiceConnection, 
			    Context.BIND_AUTO_CREATE | 
			    Context.BIND_IMPORTANT
			);
		} else if (cacheServiceBound && audioCache != null) {
			// Already bound: the file selection done in onServiceConnected is repeated, because
			// that callback will not fire again.
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.preloadFile("Podcast18277_cache.dat");
		}
	  	
	  	// Receivers are registered only when onStop has cleared them, so each start holds one
	  	// registration per receiver.
	  	if (audioCacheReceiver == null) {
	  		IntentFilter filter = new IntentFilter(
		    	"com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED"
		    );
		    filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
		    filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
		    filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
		    filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
		    filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
		    filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheReceiver = new AudioCacheServiceReceiver();
		    if (audioCacheReceiver != null) {
		    	localBroadcastManager.registerReceiver(
		    		audioCacheReceiver, 
		    		filter
		    	);
		    }
	  	}
	    
	    if (audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter(
		    	"com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED"
		    );
		    filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null) {
		    	localBroadcastManager.registerReceiver(
		    		audioServiceReceiver, 
		    		filter
		    	);
		    }
	    }

	    if (setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter(
				"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET"  
		    );
			filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
					setRingtoneReceiver, 
					filter
				);
			}
	    }

	    if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter(
	    		"com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_LOADED"
		   	);
	    	filter.addAction("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistManagerReceiver = new PlaylistManagerReceiver();
		    if (playlistManagerReceiver != null) {
		    	localBroadcastManager.registerReceiver(
		    		playlistManagerReceiver, 
		    		filter
		    	);
		    }
	    }	    
	}

    /**
     * Saves an expandable playlist, stops the sync, unbinds both services, detaches the cache from
     * the adapter, requests a cache save, unregisters the receivers, drops cached views and hides
     * refresh progress.
     */
    @Override
	public void onStop() 
    {		
		super.onStop();
		
		// A save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && 
			!Podcast18277_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelled so a sync cannot update rows while the activity is stopped.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		} 
		
		// Unbinds only an active connection; the flags are reset so the next onStart binds again.
		if (audioServiceConnected) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
		}

		// Detached before unbinding, so rows stop querying the cache service.
		PlaylistAdapter adapter = 
			(PlaylistAdapter) recyclerView.getAdapter();
	    if (adapter != null) {
	        adapter.setCacheSource((CacheSource) null);
	    } 

        // Requested while audioCache is still set; it is nulled a few lines below.
        AudioCacheService.requestCacheSave(
		    this, 
			audioCache
		);
		
		// Clearing both flags and the reference lets the next onStart start and bind the cache
		// service again.
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarting = false;
			audioCache = null;
		}

		// Each receiver is unregistered and nulled, matching the null checks in onStart.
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
		
		// Views are looked up again after restart; hiding refresh clears any deferred progress.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Keeps the toolbar swatch colour; -1 leaves the previous colour in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int pos)
	{
		if (color != -1) {
			toolbarColor = color;
		}
	}

    @Override
	protected void onUserLeaveHint() 
    {
    }

    /**
     * Supplies the layout that the base class inflates.
     */
    @Override
	protected void setContentView() 
    {
    	setContentView(R.layout.audio_main);
    }

	/**
	 * Receives the outcome of SetRingtoneService after setAsSound; both success and error are
	 * accepted with no further action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// success
			if ("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			// failure
			else if ("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * Reacts to the playlist manager. A loaded or expanded list replaces the current one with
	 * repeat forced OFF and shuffle kept, is synced into the service and shown in the adapter, and
	 * a loaded list is saved. A failed load starts an expansion, and an expansion error hides the
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			//
			// PlaylistManager has loaded the playlist
			//
			if ("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// wasPlaying is true when the service holds the same list or has none. Example:
				// the service has no playlist, so wasPlaying is true and the new list is pushed
				// below.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null) {
						wasPlaying = audioServicePlaylist.isSamePlaylist(playlist);
					} else {
						wasPlaying = true;
					}
				}
				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is replaced, so the old list's shuffle mode carries
				// into the new one.
				Playlist.ShuffleMode savedShuffleMode = resolveShuffleMode();
				
				// The manager hands the list over through its static holder; a null leaves the
				// current list in place.
				Playlist newPlaylist = Podcast18277_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;					
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					// Maps the service's current track into the new list before it is shown.
					syncPlaylistWithService(playlist);
					
					refreshAdapter();
					// Saved after loading, so the file on disk matches the playlist now held.
					savePlaylist();
					
					// keep playing
					if (wasPlaying) {
						// wasPlaying only becomes true inside the null check above, so
						// audioService is non-null here.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			//
			// PlaylistManager could not load the playlist, so expand it 
			//
			else if ("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale file falls back to expanding from the resource arrays.
				expandPlaylist();
			}
			//
			// PlaylistManager has expanded the playlist
			//
			else if ("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null) {
						wasPlaying = audioServicePlaylist.isSamePlaylist(playlist);
					} else {
						wasPlaying = true;
					}
				}
				// Repeat is reset to OFF on each expansion, as on each load.
				Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode savedShuffleMode = resolveShuffleMode();
				
				Playlist newPlaylist = Podcast18277_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;					
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					
					syncPlaylistWithService(playlist);
					
					refreshAdapter();
					
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					// Rebuilds the options menu so the current-track entry reflects the new list.
					supportInvalidateOptionsMenu();
				}

				// Hides progress even when no playlist came back.
				hideRefreshAction();
			}
			//
			// PlaylistManager has saved the playlist
			//
			else if ("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
			{
			}
			//
			// PlaylistManager has encountered an error
			//
			else if ("com.mivorio.dev430593.app476307.Podcast18277.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				// The status arrives as an enum name in the extras.
				String statusName =	intent.getStringExtra(
					"com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS"
				);
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	
					switch (status) {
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
	 * Reacts to cache broadcasts. A status change redraws the rows, a deletion of one of this
	 * list's files shows a toast, a load of either cache file runs a sync, and an error shows its
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			// Any status change redraws every row, since the receiver does not identify which row
			// changed.
			if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) 
			{
                RecyclerView.Adapter adapter 
                    = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } 						
			} 
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) 
			{
				// The downloaded or already-cached URI is looked up in this playlist.
				String fromUri =
					intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

				if (fromUri != null &&
					fromUri.length() > 0 &&
					playlist != null) 
				{
					playlist.indexOfUri(fromUri);
				}
			}				
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) 
			{
				String deletedFile = intent.getStringExtra(
					"com.mivorio.dev430593.app476307.extra.FROM_URI"
				);

				// The toast appears only when the deleted URI belongs to this playlist.
				if (deletedFile != null &&
					deletedFile.length() > 0 &&
					playlist != null &&
					playlist.indexOfUri(deletedFile) != -1) 
				{
					Toast.makeText(
						Podcast18277.this,
						R.string.downloaded_file_deleted,
						Toast.LENGTH_LONG
					).show();
				}
			}
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) 
			{
				String filename = intent.getStringExtra(
					"com.mivorio.dev430593.app476307.extra.FILENAME"
				);
				
				// These are the two file names selected in onServiceConnected and onStart.
				if (filename != null && 
					(filename.equals("audio_cache.dat") ||
					 filename.equals("Podcast18277_cache.dat"))) 
				{
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}

	                RecyclerView.Adapter adapter 
	                    = recyclerView.getAdapter();

	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                } 						
				}
			} 
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) 
			{
			} 
			else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) 
			{
				// Only a non-empty error message is shown.
				String errorMessage =
					intent.getStringExtra(
						"com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE"
					);

				if (errorMessage != null && 
					errorMessage.length() > 0) 
				{
					Toast.makeText(
						Podcast18277.this,
						errorMessage,
						Toast.LENGTH_LONG
					).show();
				}
			}
		}
	}

	/**
	 * Mirrors playback-service broadcasts into the list, seek bar and title, but only while the
	 * service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Every action, errors included, is dropped when another list is playing.
			String action = intent.getAction();
			
			// make sure we're playing this playlist
			if (!isPlayingThisPlaylist())
				return;
			
			//
			// playback state changed
			//
			if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                
                RecyclerView.Adapter adapter = 
                	recyclerView.getAdapter();
                
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            }
            //
            // changed current position in track
            //
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) 
            {
                // Updates happen only while a seek bar exists; a missing position extra counts as
                // 0.
                if (seekBar != null) 
                {
                	int seekPosition = intent.getIntExtra(
                		"com.mivorio.dev430593.app476307.extra.SEEK_POSITION",
                		0
                	);

                	seekBar.setProgress(seekPosition);
                	if (timeCurrentView == null) 
                	{
                		timeCurrentView = (TextView) 
                			findViewById(R.id.time_current);                    	
                	}
                	if (timeCurrentView != null) 
                	{
                		timeCurrentView.setText(
                			TimeFormatter.formatTime(seekPosition)
                		);
                	}                	 
                }
            }
            //
            // changed the "now playing" text
            //
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
            //
            // changed the current track
            //
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {}
            //
            // AudioService encountered an error
            //
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) 
            {
                // Errors replace the title text through showStatusText, which also keeps the text
                // for instance state.
                String errorMessage =
                    intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }  
		}
	}
	
	/*
	 * Syncs the cache status of the playlist items with the audio cache 
	 * and with the track the AudioService is playing.
	 */    
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> 
	{
	    /**
	     * Each execution needs a fresh instance, which is why callers create one per run.
	     */
	    public CacheSyncTask() 
	    {
	    }

		@Override
		protected final Object doInBackground(Object... params) 
		{
			// Copies the cache reference into a final local, so onStop nulling the field cannot
			// change this run's view of it.
			final AudioCacheService audioCache = Podcast18277.this.audioCache;
 			boolean changed = false;

			// Returns false when there is nothing to sync, and onPostExecute then skips the
			// redraw.
			if (playlist == null || 
				audioCache == null) {
				return changed;
			}
			
			// saveCache decides whether cached files may be kept; download decides whether queued
			// items start.
			boolean saveCache = StorageUtils.isStorageAvailable();
			boolean download = StorageUtils.isDownloadAllowed();
			
			// With a service connected, play states are reconciled as well; without one, only
			// file-backed states are checked.
			if (audioService != null) {
	    		boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		// The empty item stands in when the service plays another list; isCurrentItem only
	    		// matters together with playingThisPlaylist.
	    		AudioItem currentItem = playingThisPlaylist ? 
	    			audioService.getCurrentItem() : 
	    			AudioItem.empty();

				// The loop checks for cancellation before each item, so onStop stops it between
				// items.
				int count = playlist.size();
				for (int i = 0; i < count; ++i) {
					if (isCancelled())
						break;

					AudioItem item = playlist.getItem(i);
					if (item == null) continue;
					
					String key = item.uri; // the key is the URI
					boolean isCurrentItem 
						= item.isSameAs(currentItem);
					
					// item has already been cached
					if (audioCache.hasItem(key)) 
					{
						// The cache item is the entry the cache holds under the item's URI.
						CacheItem cacheItem = audioCache.getItem(key);
						// audio that was not copied into cache
						if (cacheItem.keep) 
						{
							// A kept entry loses its keep flag when storage is unavailable, the
							// file name is empty, or the file is gone.
							boolean keepFile = 
								// does the user still want to cache?
								(saveCache &&
							     audioCache != null &&
							     cacheItem.fileName != null &&
							     cacheItem.fileName.length() > 0 &&
							     // does the file exist?
							     new File(
							    	audioCache.getFilePath(cacheItem.fileName)
							     ).exists()
							);
							
							if (!keepFile) {
								audioCache.setKeep(key, false);
								changed = true;
							}
						} 
						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
						{
							// A DOWNLOADED entry whose file still exists becomes kept; otherwise
							// it is reset to NONE. Either way the row counts as changed.
							boolean keepFile = 
								(saveCache &&
								 audioCache != null &&
							     cacheItem.fileName != null &&
							     cacheItem.fileName.length() > 0 &&
							     new File(
							    	audioCache.getFilePath(cacheItem.fileName)
							     ).exists()	
							);
							
							if (keepFile) {
								audioCache.setKeep(key, true);
							} else {
								audioCache.setStatus(
									key,
									CacheItem.CacheStatus.NONE
								);
							}
							
							changed = true;
						}

						CacheItem.CacheStatus status = cacheItem.status;
						
						// Queued remote, non-live items start downloading when downloads are
						// allowed.
						if (download && status == CacheItem.CacheStatus.QUEUED) 
						{   
							if (item.isRemote() && !item.type.isLiveStream()) {
								audioCache.download(
									item.uri, 
									false
								);
							}
						}
						else if ((status == CacheItem.CacheStatus.PLAYING || 
								  status == CacheItem.CacheStatus.STREAMING) &&
								 (!playingThisPlaylist || !isCurrentItem))
						{
							// Example: track 2 was left PLAYING while the service moved on to
							// track 3, so track 2 becomes STOPPED and track 3 is updated by the
							// block below.
							audioCache.setStatus(
								key,
								CacheItem.CacheStatus.STOPPED
							);
							changed = true;
						}
					}

					/*
					 * here we catch intermediate play states
					 */
					if (playingThisPlaylist && isCurrentItem)
					{
						// The current track becomes STREAMING or PLAYING while playing and PAUSED
						// when paused. Any other service state leaves it unchanged.
						if (audioService.isPlaying()) {
							audioCache.setStatus(
								key, 
								audioService.isStreaming() ?
									CacheItem.CacheStatus.STREAMING :
									CacheItem.CacheStatus.PLAYING
							);
							changed = true;
						} else if (audioService.isPaused()) {
							audioCache.setStatus(
								key, 
								CacheItem.CacheStatus.PAUSED
							);
							changed = true;
						}
					}
				}
	    	}
			else
			{
				// update the status of all items in this playlist 
				// according to the cache
				int count = playlist.size();
				// Without a service, only kept and downloaded entries are checked against the
				// files on disk.
				for (int i = 0; i < count; ++i) {
					if (isCancelled())
						break;

					AudioItem item = playlist.getItem(i);
					if (item == null) continue;
					
					String key = item.uri; // the key is the URI
					
					// item has already been cached
					if (audioCache.hasItem(key)) 
					{
						// Play states are not touched here, since there is no service whose
						// current track could be compared.
						CacheItem cacheItem = audioCache.getItem(key);
						// audio that was not copied into cache
						if (cacheItem.keep) 
						{
							boolean keepFile = 
								// does the user still want to cache?
								(saveCache &&
							     audioCache != null &&
							     cacheItem.fileName != null &&
							     cacheItem.fileName.length() > 0 &&
							     // does the file exist?
							     new File(
							    	audioCache.getFilePath(cacheItem.fileName)
							     ).exists()
							);
							
							if (!keepFile) {
								audioCache.setKeep(key, false);
								changed = true;
							}
						}
						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
						{
							boolean keepFile = 
								(saveCache &&
								 audioCache != null &&
							     cacheItem.fileName != null &&
							     cacheItem.fileName.length() > 0 &&
							     new File(
							    	audioCache.getFilePath(cacheItem.fileName)
							     ).exists()	
							);
									
							if (keepFile) {
								audioCache.setKeep(key, true);
							} else {
								audioCache.setStatus(
									key,
									CacheItem.CacheStatus.NONE
								);
							}
							
							changed = true;
						}
					}
				}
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
	    	// The background result is a boxed Boolean, so this cast matches the two return paths.
	    	boolean changed = (Boolean) result;

	    	// Rows are redrawn only when the run was not cancelled and something changed.
	    	if (!isCancelled() && changed && recyclerView != null) 
	    	{
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
                }        			
	    	}
	    }
	} 
}
