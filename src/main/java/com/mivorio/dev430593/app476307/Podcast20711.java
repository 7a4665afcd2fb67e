/*
 * Drives a podcast episode list screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and forwards play, pause, stop, skip, repeat and shuffle commands to a
 * bound AudioService as intents. onStart binds AudioService and AudioCacheService and registers
 * four local broadcast receivers; onStop saves the playlist, cancels the cache sync, unbinds both
 * services and unregisters the receivers, so the two methods must stay paired. Loading and
 * expansion run in Podcast20711_PlaylistManager, which returns results through a static shared
 * playlist and a broadcast handled by PlaylistManagerReceiver. CacheSyncTask reconciles cache
 * records with files on disk and with the player whenever either service connects or a cache file
 * finishes loading, while the row context menu adds download, stream, rewind, delete, share and
 * set-as-sound actions, the last ones passing through settings and storage permission prompts.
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

public class Podcast20711 
	extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of the screen shares it; isParentReachable passes it this activity
	 * and the key "material" to decide whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Gates the Download and Download-and-play entries in onCreateItemContextMenu. As a static
     * boolean it starts false and is shared by all instances of this activity.
     */
    private static boolean downloadEnabled;

	/**
	 * -1 marks the accent colour as not yet resolved; onCreate fills it from the theme, and both
	 * share paths pass it to AppUtils.getAppName when composing the fallback message.
	 */
	int accentColor = -1;
	/**
	 * Holds the last toolbar colour reported by onToolbarSwatchReady; a reported -1 leaves the
	 * previous value in place.
	 */
	private int toolbarColor; 
	
	/**
	 * Both are created in onCreate; refreshAdapter, restoreScrollPosition and savePlaybackState
	 * depend on them, so they must exist before any playlist broadcast is handled.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView titleView;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Created lazily and reused by setRepeatMode, so repeated taps on the repeat indicator replace
     * the visible text instead of queueing a new toast per tap.
     */
    private Toast toast = null;
    	
    /**
     * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
     * expanded playlist, and swapped for the service's own instance when the service already holds
     * the same playlist, so both then share the current index and state.
     */
    private Playlist playlist;

    private int seekValue = -536870913;
    private int durationValue = -536870913; 
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index requested through the launching intent's "AutoPlayTrack" extra; -1 means no
     * request. Whichever runs first with both service and playlist ready, the audio connection
     * callback or refreshAdapter, consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start when no explicit index was given; onCreate clears it, and both
     * consumers reset it after acting.
     */
    private boolean autoPlayPending;

    /**
     * serviceBound follows the connection callbacks; serviceStarted is raised as soon as a bind is
     * requested, so onStart and playTrack do not issue a second bind before the connection
     * arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These three flags gate the set-as-ringtone, notification and alarm actions in
     * onContextItemSelected; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
	/**
	 * shareEnabled gates the per-row share entry and its handler; shareMenuVisible decides in
	 * onCreateOptionsMenu whether the toolbar share action is pinned or removed.
	 */
	private boolean shareEnabled = false;
    private boolean shareMenuVisible = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * The bind is requested from onStart or playTrack. On connection the service's playlist is
	 * reconciled with this screen's, a cache sync is started, and a pending auto-play request is
	 * honoured.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder hands out the service through serviceReference.get(); the result is
			// checked for null before any use below.
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
        		Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist means the service has nothing loaded, so
				// this screen's playlist is installed directly. If the service holds some other
				// playlist, neither branch runs and the service keeps it.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// first time the service is bound, so set the playlist
					// and player type immediately
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// The service's instance replaces the local one, and the adapter is pointed at
					// it too, so rows reflect the current index and state that the service
					// updates.
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setActive(true);
					
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);						
					}
				}

				// A fresh CacheSyncTask is created on each connection of either service and on a
				// cache LOADED broadcast; the field keeps only the latest, which onStop cancels.
				syncTask = new CacheSyncTask();
				if (syncTask != null)
				{
					syncTask.execute();
				}
										
				// auto-play the requested track once the service is bound
				if (autoPlayTrack >= 0)
				{
					// Auto-play waits until here when the service was not bound yet during
					// refreshAdapter; an explicit index takes priority over the play-first-track
					// request, and both flags are cleared so the request fires once.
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

			// Makes onPrepareOptionsMenu run again, since the go-to-current-track item depends on
			// audioService, which was null until now.
			supportInvalidateOptionsMenu();
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
    
	/**
	 * cacheBinding is true from the bind request in onStart until onStop and keeps onStart from
	 * binding twice while the connection is pending; cacheBound turns true only in the connection
	 * callback.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource metadataTask;

	/**
	 * The bind is requested in onStart. Once connected, the service is told which cache files to
	 * use, the adapter receives it as the source of per-row download status, and a cache sync is
	 * started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) 
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			
			// The same pair of calls runs in onStart when the service is already bound; a LOADED
			// broadcast naming either file later starts another sync.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast20711_cache.dat");
			
			// If the audio service is already on this screen's playlist it is marked active again
			// now that cache status can be shown.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(cacheService);
			}
			
			syncTask = new CacheSyncTask();
			if (syncTask != null)
			{
				syncTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) 
		{
			cacheBound = false;
			// The adapter loses its cache source so rows stop querying a service that is gone;
			// cacheService itself keeps its reference until onStop clears it.
			metadataTask = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheSource(null);
			}
		}
	};
		
	/**
	 * Held only while the refresh action exists in the menu; updateRefreshIcon and hideRefreshIcon
	 * expand or collapse its action view to show refresh progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
	 * replays it through updateRefreshIcon. Saved and restored with the instance state.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh action; raised when the playlist can be expanded
	 * from its source.
	 */
	private boolean needRefreshAction;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Computed by Playlist.isExpandable from the track type and file arrays; when true the
	 * playlist goes through the manager's load, expand and save cycle instead of being built in
	 * memory.
	 */
	private boolean playlistExpandable;

    private boolean blinkVisible = false;
	/**
	 * Each run toggles the current-time view between visible and invisible and flips blinkVisible
	 * for the next run; nothing happens while the view has not been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() 
	{
    	@Override
    	public final void run() 
    	{
    		if (currentTimeView != null)
    		{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
    		}
    	}
    });
    
    /**
     * The set-as action waiting on a permission or settings prompt: its menu group id and list
     * position. -1 means nothing is pending, and each prompt outcome resets both.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Takes the shuffle mode from the local playlist first, then from the audio service, and falls
     * back to SEQUENTIAL when neither exists.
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

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned without asking; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	/**
	 * Creates the adapter on the first call and afterwards only pushes the current playlist and
	 * cache source into it. It then restores the saved scroll position and, when the service is
	 * already bound, handles a pending auto-play request; otherwise the request waits for the
	 * audio connection callback.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
	    	// The adapter gets this activity as its item click and context menu listener, plus the
	    	// cache service, which may still be null here; the cache connection callback supplies
	    	// it later.
	    	adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast20711);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				((PlaylistAdapter)adapter).setPlaylist(playlist);
				if (cacheService != null)
				{
					((PlaylistAdapter)adapter).setCacheSource(cacheService);
				}
			}
		}
		
		// Runs after every playlist change so a reload or expansion does not leave the list at the
		// top.
		restoreScrollPosition();
		
		if (playlist != null)
		{
			if (audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Java precedence reads this as isStopped() || (isPaused() &&
					// !isSamePlaylist). Auto-play starts while the service is stopped, or when it
					// is paused on some other playlist. It does not start when the service is
					// paused on this one.
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					{
						// play this track
						playTrack(autoPlayTrack);
					}
					// Cleared even when the condition above blocked playback, so a paused session
					// on this same playlist is not disturbed by a later refresh.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Same rule as above, applied to the first track.
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					{
						// play this track
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Reads the "listIndex" written by savePlaybackState; with nothing stored it scrolls to
	 * position 0.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	/**
	 * Makes position the playlist's current index, then, if the adapter has an item there and the
	 * service is bound, hands the playlist to the service and starts it with a play intent. When
	 * the service is not yet bound, the same intent is used to bind, so the connection callback
	 * completes the setup.
	 */
	private void playTrack(int position)
	{
		// set the new playlist as the current one
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// get the item on which the user hit "play"
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter rather than the playlist; a missing adapter or item
		// sends nothing to the service, although the playlist index above has already moved.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setActive(true);

    		// build the play intent
    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    		// The service is told which index to play; the saved resume point, when known, travels
    		// as a separate extra.
    		intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", position);
    		
			// resume from the saved position, if any
    		if (cacheService != null)
    		{
    			// A negative saved progress means no resume point, so playback starts from the
    			// beginning; 0 or more is passed as SEEK_TO.
    			int seekPosition = cacheService.getProgress(item.uri);
    			if (seekPosition >= 0)
    			{
    				intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", seekPosition);
    			}
    		}

    		startService(intent);
			titleView = null;
    		
	    	if (!serviceBound)
	    	{
	    		// Raised before binding so onStart does not request a second bind while this one
	    		// is pending.
	    		serviceStarted = true;
	    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);   	
	    	}
		}
	}

    /**
     * Returns true unless the TelephonyManager reports PHONE_TYPE_NONE; a device where the
     * TelephonyManager is unavailable is treated as having a phone.
     */
    private boolean hasTelephony()
    {
    	boolean gotPhone = true;

    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (telephonyManager != null)
    	{
    		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
    		{
    			gotPhone = false;
    		}
    	}
    	
		return gotPhone;
    }
    
	/**
	 * True only for the MEDIA_MOUNTED state; read-only mounts and every other state count as not
	 * mounted.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
    /**
     * Checks, in order, external storage, the playlist, the index and the item type, showing a
     * toast for the first failure. When all pass it starts SetRingtoneService with the item, the
     * playlist folder and the sound type; the outcome arrives later as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int id, int type)
    {
    	// check if SD card is present
		if (isExternalStorageMounted())
		{
    		// ensure we have a playlist
    		if (playlist != null)
    		{
	    		// ensure an item has been selected
	    		AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
	    		if (item != null)
	    		{
	    			// disallow live streams
	    			if (item.type.isLiveStream())
	    			{
	    				// Live streams are rejected with a message naming the requested sound
	    				// type.
	    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	    			}   		
	    			else
	    			{
	    				// disallow ringtone on wifi-only
	    				if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
	    				{
		    				// start service to copy item to sound directory and set as desired sound
					    	Intent intent = new Intent(this, SetRingtoneService.class);
					    	intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", item);
					    	intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					    	intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", type);
					    	startService(intent);
	    				}
	    				else
	    				{
	    					// Reached only for TYPE_RINGTONE on a device without telephony;
	    					// notification and alarm sounds are still allowed on such devices.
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();	
		}
    }
    
	/**
	 * Maps the three RingtoneManager type constants to display strings for the toasts above; any
	 * other value throws IllegalArgumentException, so callers must pass one of those three.
	 */
	@SuppressWarnings("ResourceType")
	private String getRingtoneTypeName(int type)
    {
    	String name = "";
    	
    	switch(type)
    	{
            case RingtoneManager.TYPE_RINGTONE: 		 	name = getString(R.string.ringtone); 			 break;
            case RingtoneManager.TYPE_NOTIFICATION: 	 	name = getString(R.string.notification_sound);   break;
            case RingtoneManager.TYPE_ALARM:        	 	name = getString(R.string.alarm_sound);         break;
            default: 										throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return name;
    }  
	
	/**
	 * Lower-casing the literal yields "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

    /**
     * Builds the explicit PLAY intent for AudioService with track index, player type, playlist id,
     * the manager's action prefix and an optional title. It also embeds a PendingIntent asking the
     * playlist manager to load this screen's playlist file, so the service can obtain the playlist
     * while this activity is not running.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int itemId, String title)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", itemId);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", Podcast20711_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (title != null && !title.isEmpty())
        {
           intent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", title);
        }
        Intent loadIntent = Podcast20711_PlaylistManager.createLoadIntent(context, "Podcast20711_playlist.json");
        // A fresh request code from RequestCodes.next keeps this PendingIntent from matching an
        // earlier one built from an equal load intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Wraps the play intent in a service PendingIntent; download-and-play hands it to the cache
     * service as the action to fire once the download finishes. The caller picks requestCode so
     * separate downloads get separate PendingIntents.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemId, String title, int requestCode)
    {
        Intent intent = createPlayIntent(context, playlist, itemId, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
	protected String getActivityTitleForAnalytics()
	{
	    return getString(R.string.Podcast20711_activity_title);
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
     * The class names come from the resource array activity_000_classes.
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

    @Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Asks the playlist manager to read this screen's saved playlist file. maxAge is in
	 * milliseconds: onCreate and onRestart pass 86400000, that is 24 × 60 × 60 × 1000, one day,
	 * and onCreate passes 0 while track info is shown or being fetched. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		// get the playlist
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.action.LOAD", null, this, Podcast20711_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20711_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast20711_PlaylistManager.class);
		// The expander carries only name, source, modes and item class; the manager fills in the
		// tracks from the four resource arrays named in the extras below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast20711/podcast_playlist_4";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20711_Episode";
        // The template is stored as the shared playlist before startService because the manager
        // picks it up from there.
        Podcast20711_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast20711_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast20711_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast20711_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast20711_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20711_playlist.json");
		// Asks the manager to write the expanded result to the playlist file so the next load can
		// use it; completion is broadcast as PLAYLIST_EXPANDED.
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Shows refresh progress now, or defers it until the menu exists; the PLAYLIST_EXPANDED or
		// expand-error broadcast hides it again.
		updateRefreshIcon();
	}

	private void savePlaylist() 
	{
		// save the playlist
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.action.SAVE", null, this, Podcast20711_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast20711_playlist.json");
        // The manager saves whatever shared playlist is set when it handles this intent.
        Podcast20711_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Persists the first fully visible row, plus the playlist's state name and current index, into
	 * this activity's private preferences. commit writes synchronously, so the values are stored
	 * before the caller continues.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION occurs when no row is completely visible, for instance on an empty list;
			// 0 is stored then.
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			// persist the position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					// store the item index
					prefsEditor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
					prefsEditor.commit();
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        switch (requestCode)
        {
            // 50 is the request code used by requestWriteSettings. If the right was granted in the
            // system screen, the flow continues to the storage check with the saved target;
            // otherwise the pending target is dropped.
            case 50:
            {
                boolean canWrite = canWriteSettings();
                if (canWrite)
                {
                    if (pendingGroupId != -1 && pendingItemId != -1)
                    {
                        ensureStoragePermission(pendingGroupId, pendingItemId);
                    }
                }
                else
                {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
            }
        }
		// Other request codes go to the superclass unchanged, and so does code 50 after handling.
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
	        // Play hands the playlist to the service and starts at the playlist's current index,
	        // or at 0 without a playlist. Nothing happens before the service is bound.
	        if (id == R.id.play)
	        {
	        	if (audioService != null)
	        	{
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 2;
		    		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				    intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
		    		startService(intent);

	                String eventName = getAnalyticsEventName();
	                String activityName = getActivityTitleForAnalytics();
	                Analytics.trackEvent("Podcast", "Play", "Podcast20711");
	        	}
	        }
	        else if (id == R.id.pause)
	        {
		       	if (audioService != null)
		       	{
		       		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
	           	}
	        }
	        else if (id == R.id.stop)
	        {
		       	if (audioService != null)
		       	{
		       		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	           	}
	        }
            else if (id == R.id.prev)
	        {
                // With the service on this playlist, the service moves to the previous track
                // itself; otherwise only the local index moves and the list is redrawn so the
                // highlighted row changes.
                if (isServiceOnCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
	        }
            else if (id == R.id.next)
	        {
                if (isServiceOnCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL marks the step as user-driven for Playlist.next.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			}
			else if (id == R.id.indicator_shuffle)
	        {
                // Flips between SEQUENTIAL and SHUFFLE starting from getShuffleMode, which reads
                // the service's mode when there is no playlist. The result is written only to the
                // local playlist here.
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
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the mode
				// is read as OFF, so a tap selects ONE_TRACK, which then reaches only the service
				// and preferences.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:           setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
								 		break;
					case ONE_TRACK:     setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
								 		break;
					case ALL_TRACKS:    setRepeatMode(Playlist.RepeatMode.OFF,        getString(R.string.repeat_is_off));
								 		break;
					default:            break;
				}
			}
    	}
	}
    
	/**
	 * True only when both the service and a playlist exist and the service holds the same playlist
	 * by isSamePlaylist.
	 */
	private boolean isServiceOnCurrentPlaylist()
	{
		boolean match = false;
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			match = playlist.isSamePlaylist(servicePlaylist);
		}
		return match;
	}

	/**
	 * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE in
	 * a shared preference file, and shows message in the reused toast. Options menu callers pass
	 * null, so they change the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// set repeat mode for service and playlist
        if (audioService != null)
        {
		    audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

		// remember this setting
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		
		// show the toast
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
                // The toast is built once with empty text; only its text changes afterwards.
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
	}
	
	/**
	 * Opens the episode detail screen for the tapped row. The playlist is published as the shared
	 * playlist first so the detail screen reads the same instance, and the launch goes through
	 * AdLoader.showInterstitial with an ActivityLauncher wrapping the intent.
	 */
	@Override
	public final void onItemClick(int position) 
	{
		// verify the item position index
    	if (position < 0)
    	{
    		return;
    	}

    	// launch the detail activity for this item
		Intent intent = new Intent(this, Podcast20711_Episode.class);
		// CLEAR_TOP reuses a detail screen already in the task instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
        Podcast20711_PlaylistManager.setSharedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

    /**
     * Builds the per-row menu. Remote, non-local rows missing from the cache get download, cancel,
     * stream, pause, stop and rewind entries; other rows get play, pause, stop, rewind and delete.
     * Each entry's item id is the row position, which onContextItemSelected reads back. Without a
     * cache service only the header and the share entry can appear.
     */
    @Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
        if (playlist != null && playlist.isValidIndex(position))
		{
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null)
            {
    			if (item != null && item.isRemote() && !(item.isLocal()) && !cacheService.isAvailable(item.uri))
    			{
                    if (downloadEnabled)
                    {
                        String itemUrl = item.uri;
                        boolean show = false;
                        if (cacheService != null)
                        {
                            // only show if not already downloaded or in progress
                            CacheItem.CacheStatus status = cacheService.getStatus(itemUrl);
                            // Download entries appear only when the item is not already queued,
                            // downloading, downloaded or playing.
                            show = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (show)
                        {
                            // only show if not currently streaming
                            CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                            // Download-and-play is also withheld while the item is streaming;
                            // plain Download stays.
                            if (status != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // only show if currently downloading
                    String itemUrl = item.uri;
                    // Offered only while a download of this item is running.
                    CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(itemUrl) : CacheItem.CacheStatus.NONE;
                    if (status == CacheItem.CacheStatus.DOWNLOADING)
                    {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // only show if not playing or downloading
                    itemUrl = item.uri;
                    boolean show = false;
                    if (cacheService != null)
                    {
                        status = cacheService.getStatus(itemUrl);
                        // Stream is offered only when the item is not streaming, downloading,
                        // downloaded or playing.
                        show = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (show)
                    {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service holds this playlist and the
                    // row is its current index; each playback entry below depends on that.
                    boolean isSamePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);

                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered when the current track is playing or paused, and rewind only
                    // when the service position is past 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                    	{
                        	menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    	}
                    }
                    else
                    {
                        // rewind if there is a saved position
                        if (cacheService.getProgress(item.uri) > 0)
                        {
                            // For rows other than the current track, rewind depends on a saved
                            // resume point above 0 in the cache.
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
    			else
				{
                    boolean isSamePlaylist = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isSamePlaylist && playlist.isCurrentIndex(position);
                    // This branch reads the state stored on the playlist, which the service
                    // updates when it shares the instance, instead of asking the service.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the current track and playing; a paused
                    // or preparing current track still gets Play.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack)
                    {
                        // Preparing counts as playing for the Pause entry, so a track that is
                        // still buffering can be paused.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop is offered for any state other than Stopped.
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                    	{
                        	menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    	}
                    }
                    else
                    {
                        // rewind if there is a saved position
                        if (cacheService.getProgress(item.uri) > 0)
                        {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when the cache reports the item available locally.
                    if (item != null && cacheService.isAvailable(item.uri))
                    {
                        menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
				}
			}
			
			// Share does not depend on the cache service, so it is added to every valid row when
			// sharing is enabled.
			if (shareEnabled)
			{
	            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
 	}

    /**
     * The item id is the list position set in onCreateItemContextMenu; -1 goes straight to the
     * superclass. Play, stream and download-and-play record one analytics event after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean trackPlay = false;
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        // pendingItem must be set before showDialog because onPrepareDialog for
                        // this dialog reads it to start the info fetch.
                        pendingItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case MENU_GROUP_SET:
            {
                // Each set-as action first needs the right to write system settings, asked through
                // the system settings screen, and then storage permission; both steps carry the
                // menu group and position so the action resumes after the prompts.
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(MENU_GROUP_SET, itemId);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_SET, itemId);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION:
            {
                if (canSetNotification)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(MENU_GROUP_SET_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case MENU_GROUP_SET_ALARM:
            {
                if (canSetAlarm)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(MENU_GROUP_SET_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettings(MENU_GROUP_SET_ALARM, itemId);
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null)
                        {
                            // The label is built from title, artist, album, date and URI; the
                            // app-name text replaces it only when it comes back empty.
                            String message = buildTrackLabel(selected);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                    {
                        // The PendingIntent replays createPlayIntent for this row once the
                        // download finishes. A bound cache service takes it directly; otherwise a
                        // DOWNLOAD intent carrying AUTOPLAY and the PendingIntent starts the
                        // service with the same request.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, selected.title, requestCode);
                        if (playIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(selected.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            // Counts as a play for analytics even though playback begins only
                            // after the download.
                            trackPlay = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
                    {
                        // Same two routes as download-and-play, without autoplay: an intent when
                        // the cache service is not bound, a direct call when it is.
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(selected.uri, false);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound service; without it the entry does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            // Stream and Play take the same path; whether the item streams or plays from cache is
            // left to the service.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
            {
                playTrack(itemId);
                trackPlay = true;
                break;
            }
            case MENU_GROUP_PAUSE:
            {
                // Pause and Stop act only when this row is the service's current track on this
                // playlist, so a stale menu opened for another row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case MENU_GROUP_REWIND:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the service's current track playback seeks to 0 and the saved resume
                    // point is cleared; for any other row only the resume point is cleared, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a resume point or position actually changed.
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null)
                    {
                        if (cacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteDownload(selected.uri);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Play, stream and download-and-play raise trackPlay, so one analytics event is recorded
        // per selection.
        if (trackPlay)
        {
            String eventName = getAnalyticsEventName();
            String activityName = getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast20711");
        }
        // Every handled group reports true, including cases where a guard stopped the action.
        return true;
    }

    /**
     * Sets up the list, restores track info and refresh state from the saved bundle, reads the
     * auto-play request, and either asks the playlist manager for the playlist or builds it in
     * memory from resource arrays. Services are bound later, in onStart.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast20711_activity_title);
		
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not alter the view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    	if (accentColor == -1)
    	{
    		accentColor = AppUtils.getThemeColor(this);
    	}
    	
    	boolean gettingTrackInfo = false;
    	// These keys mirror those written in onSaveInstanceState. A restored pendingItem means an
    	// info fetch was under way, which also forces a fresh playlist load below.
    	if (savedInstanceState != null)
    	{
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		gettingTrackInfo = pendingItem != null;
    		
    		trackTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackYear = savedInstanceState.getString("TrackInfoYear");
    		trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
    		// A restored status message is shown again in the title view.
    		if (statusText != null)
    		{
    			showStatusText(statusText);
    		}

    		startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	
    	Intent intent = getIntent();
    	if (intent != null)
    	{
			// Only a fresh launch honours AutoPlayTrack; after recreation the request is dropped,
			// so rotating the screen does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
    	}
    	autoPlayPending = false;

    	// When the manager is idle, an expandable playlist is loaded from its saved file, and a
    	// plain one is built right here from the four resource arrays and shown at once.
    	if (!Podcast20711_PlaylistManager.isLoadingOrExpanding(this))
    	{
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20711_track_types, R.array.Podcast20711_track_files);
    		if (playlistExpandable)
    		{
    			needRefreshAction = true;
                // A max age of 0 forces a fresh load while track info is involved; otherwise a
                // saved file up to one day old is accepted.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
    		}
    		else
    		{
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast20711/podcast_playlist_4";
    			expander = expander.addTracks(this, R.array.Podcast20711_track_files, R.array.Podcast20711_track_titles, R.array.Podcast20711_track_descriptions, R.array.Podcast20711_track_types);
    			expander.source = Playlist.PlaylistSource.MANUAL;
    			expander.shuffleMode = getShuffleMode();
    			expander.repeatMode = Playlist.RepeatMode.OFF;
    			expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast20711_Episode";
    			// The in-memory playlist gets the same name, source, modes and item class as the
    			// template in expandPlaylist, so both routes describe the same playlist.
    			playlist = expander.build();
                refreshAdapter();
    		}
    	}
    	else
    	{
    		// The manager is already working, so its result arrives through
    		// PlaylistManagerReceiver. On a fresh start the refresh action follows expandability;
    		// if an expansion is running, refresh progress is shown or deferred.
    		if (savedInstanceState == null)
    		{
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast20711_track_types, R.array.Podcast20711_track_files);
    	    	needRefreshAction = playlistExpandable;
    		}
    		if (Podcast20711_PlaylistManager.isExpanding(this))
    		{
    			updateRefreshIcon();
    		}
    	}

        // set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Banner ads go into contentAdLayout; onDelayedAdLoad repeats this call.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

	/**
	 * Managed dialogs. The track info dialog wraps a view inflated once and filled in
	 * onPrepareDialog; OK and cancel both clear showingTrackInfo so it is not reopened after
	 * recreation. The progress dialog's fetch is started in onPrepareDialog, and cancelling the
	 * dialog cancels the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog alertDialog = null;
		
		switch(id)
		{
			case DIALOG_TRACK_INFO: 
			{		 
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				alertDialog = new AlertDialog.Builder(this)
								.setCancelable(true)
								.setView(trackInfoView)
								.setPositiveButton
								(
						            android.R.string.ok, new DialogInterface.OnClickListener() 
						            {
						                @Override
						                public void onClick(DialogInterface dialog, int whichButton) 
						                {
											showingTrackInfo = false;
						                }
						            }
						        )
								.setOnCancelListener
								(
									new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface dialog) 
										{
											showingTrackInfo = false;
										}
									}
								)
								.create();
			 	break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pdialog = new ProgressDialog(this);				
				alertDialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							// removeDialog discards the progress dialog, so the next showDialog
							// creates it again and onPrepareDialog starts a new fetch.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: 		alertDialog = super.onCreateDialog(id);
							break;
		}
		
		return alertDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{		
		// inflate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// When visible, share is pinned to the toolbar with its own icon; otherwise it is removed
		// from the inflated menu.
		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
    	// Refresh remains only when a refresh action is needed; a progress request made before the
    	// menu existed is applied now that the item is known.
    	if (needRefreshAction)
    	{
    		refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
            	updateRefreshIcon();
            }
    	}
    	else
    	{
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
    	
    	// The superclass's three-argument overload receives the inflater and menu after these
    	// adjustments.
    	return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Cancels a running info fetch and drops references; unbinding and receiver removal already
	 * happen in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;

   	    super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean handled = false;
	    switch (item.getItemId())
	    {
			// Same test as onPrepareOptionsMenu: the service must hold this playlist and a track
			// must be current. Otherwise a toast says there is no current track, and the item
			// still counts as handled.
			case R.id.goto_current_track:
            {
                boolean ok = false;
				if (playlist != null && audioService != null)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isSamePlaylist && currentIndex != -1)
					{
						ok = true;
						Intent intent = new Intent(this, Podcast20711_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast20711_PlaylistManager.setSharedPlaylist(playlist);
						startActivity(intent);
					}
				}
                if (!ok) Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
				break;
			}
			// The three repeat items, and the two shuffle items below, act only when a playlist
			// exists; without one they are not marked handled and reach the superclass.
			case R.id.repeat_mode_all:
	        {
                if (playlist != null)
                {
    				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    			handled = true;
				}
    		    break;
	        }
	    	case R.id.repeat_mode_single:
	        {
                if (playlist != null)
                {
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
				}
    		    break;
	        }
	    	case R.id.repeat_mode_off:
	        {
                if (playlist != null)
                {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
				}
    		    break;
	        }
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
	        case R.id.preferences:
	        {
                // launch the activity
		        Intent intent = new Intent(this, PodcastPreferences.class);
		        startActivity(intent);
				
				handled = true;
			    break;
			}
	        // Scroll position and player state are saved before the playlist is rebuilt so
	        // refreshAdapter can restore them afterwards.
	        case R.id.refresh:
	        {
	        	savePlaybackState();
				expandPlaylist();

                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast20711");

				handled = true;
			    break;
			}

			case R.id.stop:
			{		
				if (audioService != null)
				{
		    		Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(controlIntent);
	   			}
    			handled = true;
    			break;
			}

			// Builds the share text from the service's now-playing text, skipping the no_track
			// placeholder, followed by the current item's URI; without a service track it uses the
			// local current item's label, and with neither it names the app.
			case R.id.share:
			{
				String message = "";
	
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (message.length() > 0)
						{
							// The space is added only when the first part is non-empty, so a URI
							// on its own has no leading space.
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					message = buildTrackLabel(currentItem);
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));					
				}
				
		        Intent intent = new Intent(Intent.ACTION_SEND);
		        intent.setType("text/plain");
		        intent.putExtra(Intent.EXTRA_TEXT, message);
		        startActivity(intent);
		         
    			handled = true;
	        	break;
			}
			default:	
			{
				break;
			}
	    }
	    
	    return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Runs the save on every pause so the scroll position survives leaving the screen.
     */
    @Override
	public void onPause()
	{
        super.onPause();

        savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * For the track info dialog, fills each section from the track fields and hides its heading,
	 * divider and text when the value is empty. For the progress dialog, starts the matching fetch
	 * for pendingItem, or dismisses the dialog when there is none.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
			    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text); 
			    if (tv != null)
			    {
			    	// A null or empty title shows the track_has_no_title string.
			    	String titleData = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title); 
			    	tv.setText(titleData);
			    }

	    		View heading = trackInfoView.findViewById(R.id.artist_heading);
	    		View line = trackInfoView.findViewById(R.id.artist_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    		if (trackArtist != null && trackArtist.length() > 0)
				{
	    			if (heading != null) heading.setVisibility(View.VISIBLE);
	    			if (line != null) line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackArtist);
	    				tv.setVisibility(View.VISIBLE);
	    			}
				}
				else
				{
	    			if (heading != null) heading.setVisibility(View.GONE);
	    			if (line != null) line.setVisibility(View.GONE);
	    			if (tv != null) tv.setVisibility(View.GONE);
				}
	
	    		heading = trackInfoView.findViewById(R.id.album_heading);
	    		line = trackInfoView.findViewById(R.id.album_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.album_text);
	    		if (trackAlbum != null && trackAlbum.length() > 0)
				{
	    			if (heading != null) heading.setVisibility(View.VISIBLE);
	    			if (line != null) line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackAlbum);
	    				tv.setVisibility(View.VISIBLE);
	    			}
				}
				else
				{
	    			if (heading != null) heading.setVisibility(View.GONE);
	    			if (line != null) line.setVisibility(View.GONE);
	    			if (tv != null) tv.setVisibility(View.GONE);
				}

	    		heading = trackInfoView.findViewById(R.id.year_heading);
	    		line = trackInfoView.findViewById(R.id.year_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.year_text);
		    	if (trackYear != null && trackYear.length() > 0)
		    	{
	    			if (heading != null) heading.setVisibility(View.VISIBLE);
	    			if (line != null) line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackYear);
	    				tv.setVisibility(View.VISIBLE);
	    			}
		    	}
				else
				{
	    			if (heading != null) heading.setVisibility(View.GONE);
	    			if (line != null) line.setVisibility(View.GONE);
	    			if (tv != null) tv.setVisibility(View.GONE);
				}

	    		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	    		line = trackInfoView.findViewById(R.id.shoutcast_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	    		if (trackShoutcast != null && trackShoutcast.length() > 0)
				{
	    			if (heading != null) heading.setVisibility(View.VISIBLE);
	    			if (line != null) line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackShoutcast);
	    				tv.setVisibility(View.VISIBLE);
	    			}
				}
				else
				{
	    			if (heading != null) heading.setVisibility(View.GONE);
	    			if (line != null) line.setVisibility(View.GONE);
	    			if (tv != null) tv.setVisibility(View.GONE);
				}

	    		heading = trackInfoView.findViewById(R.id.description_heading);
	    		line = trackInfoView.findViewById(R.id.description_line);
	    		tv = (TextView)trackInfoView.findViewById(R.id.description_text);
	    		if (trackDescription != null && trackDescription.length() > 0)
				{
	    			if (heading != null) heading.setVisibility(View.VISIBLE);
	    			if (line != null) line.setVisibility(View.VISIBLE);
	    			if (tv != null)
	    			{
	    				tv.setText(trackDescription);
	    				tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out; scrolling
                        // immediately would act on a view that has no height yet.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
	    			if (heading != null) heading.setVisibility(View.GONE);
	    			if (line != null) line.setVisibility(View.GONE);
	    			if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams fetch station status through StreamInfoTask only when hasNewStatus
				// reports the URI differs from lastBadHtml; otherwise the dialog opens with
				// StreamInfo.empty(), showing only title and description.
				if (item.type.isLiveStream())
				{
					if (hasNewStatus(item.uri))
					{
						pendingItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						currentTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{		
					// invoke task to get track info
					pendingItem = item;
					// The handler is captured for the callback below, which may run off the main
					// thread; posting to it brings the dialog work back onto the main thread.
					final Handler handler = this.handler;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(StreamInfo info)
						{
							currentTask = null;
							pendingItem = null;
							if (handler != null)
							{
								final String meta = info.getSongTitle();
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
										String title;
										// Song metadata goes below the item title after two line
										// separators; with no metadata the title stands alone.
										if (meta.length() > 0)
										{
											title = item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + meta;
										}
										else
										{
											title = item.title;
										}
										
										trackTitle = title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;

										trackInfoScrollY = 0;
										
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);							
										hasNewStatus(item.uri);
									}
								});
							}
						}
					};
								
					// Assets are opened from the packaged assets and their descriptor handed to
					// AssetInfoTask; every other item is fetched by URI through RemoteInfoTask.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;

						try
						{
							// assets live in the playlist's folder, if it has one
							String subDir = playlist != null ? playlist.folder : "Podcast20711";
							// The playlist folder, or "Podcast20711" without a playlist, prefixes
							// the item URI; for example folder "Podcast20711" and URI "ep1.mp3"
							// give "Podcast20711/ep1.mp3". An empty or null folder leaves the URI
							// unchanged.
							String filePath = item.uri;
							if (subDir != null && !"".equals(subDir))
							{
								filePath = subDir + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still opens, showing the
							// item title and description only.
							e.printStackTrace();
							
							currentTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										
										String title;
										title = item.title;
										
										trackTitle = title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										
										trackInfoScrollY = 0;
										
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);							
										hasNewStatus(item.uri);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(listener);
						currentTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item, for example after recreation when nothing was being
				// fetched, the progress dialog is dismissed.
				if (handler != null)
				{
					handler.post(new Runnable()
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
	}

    /**
     * Go-to-current-track is visible only when the service holds this playlist and it has a
     * current index; the audio connection and playlist broadcasts invalidate the menu so this is
     * rechecked.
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
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                enabled = isSamePlaylist && (currentIndex != -1);
            }
            item.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the MENU_GROUP_SET values that ensureStoragePermission passes
     * as request codes, so each maps back to its sound type. The pending target is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

	@Override
    protected void onRestart()
    {
    	super.onRestart();

		// Only expandable playlists are re-synced. The manager's last recorded status decides:
		// after an expansion the playlist is expanded again, after a save it is reloaded with a
		// one-day max age, and other statuses leave the current list.
		if (playlistExpandable)
		{
			AdLoader.reset();
	        PlaylistStatus status = Podcast20711_PlaylistManager.readStatus(this);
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
	 * Marks that a configuration change is in progress; onPause clears the flag.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance()
	{
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
	 * view only while the dialog is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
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
		    View sv = trackInfoView.findViewById(R.id.scrollview); 
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}		
		}
		
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
	public void onStart()
	{
		super.onStart();
		
		// Play mode is read anew on each start so preference changes take effect on return.
		streamMode = PodcastPreferences.getPlayMode(this);

		// serviceStarted prevents a second bind while this one, or one from playTrack, is pending.
		if (!serviceBound && !serviceStarted)
		{
			serviceStarted = true;
    		Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
		    intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
	    	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// connect to and initialize cache service
		if (!cacheBound && !cacheBinding)
		{
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it until it is stopped; BIND_IMPORTANT raises its priority while bound.
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// Already bound, so only the cache file selection is repeated, without rebinding.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast20711_cache.dat");
		}

		// Each receiver is registered with the local broadcast manager only when its field is
		// null; onStop unregisters and nulls all four, so every onStart registers them afresh.
		if (cacheReceiver == null)
		{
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
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}	
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}		
		}

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
	}
	
    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters the four receivers.
     */
    @Override
	public void onStop()
	{
   	    super.onStop();

	    if (playlistExpandable)
	    {
	        if (!Podcast20711_PlaylistManager.isSavingOrExpanding(this))
	        {
	            savePlaylist();
	        }
	    }
	    
    	if (syncTask != null)
    	{
    		syncTask.cancel(true);
    		syncTask = null;
    	}
    	
	   	// Clearing serviceStarted lets the next onStart bind again.
	   	if (serviceBound)
    	{
	   		unbindService(audioConnection);
	   		serviceBound = false;
	   		serviceStarted = false;
    	}

	   	{
	    	// The adapter releases the cache service before it is unbound and set to null below.
	    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	if (adapter != null)
	    	{
	    		adapter.setCacheSource(null);
	    	}
	   	}
	   	
		// Runs before the cache reference is cleared, so the save request can still reach the
		// bound instance; the reference is null if the cache service never connected.
		AudioCacheService.requestCacheSave(this, cacheService);
		if (cacheBound)
		{
	   	   	unbindService(cacheConnection);
	   	   	cacheBound = false;
	   	   	cacheBinding = false;
	   	   	cacheService = null;
		}
		
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}	

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

    	// These views are looked up again lazily after a restart.
    	titleView = null;
    	progressBar = null;

		hideRefreshIcon();
	}
	
    @Override
	protected void onToolbarSwatchReady(int color, int textColor)
   	{
   		if (color != -1)
   		{
   			toolbarColor = color;
   		}
   	}
	
    @Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can carry it across recreation; the
	 * title view is looked up on first use.
	 */
	private void showStatusText(String status)
	{
		statusText = status;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(status);
		}
	}
	
	/**
	 * Expands the refresh item's action view to show progress; when the menu has not been created
	 * yet, the request is remembered in startProgressPending instead.
	 */
	private void updateRefreshIcon()
	{
		if (refreshMenuItem != null)
    	{
    		refreshMenuItem.expandActionView();
			startProgressPending = false;
    	}
    	else
    	{
	    	startProgressPending = true;
    	}
	}
	
	/**
	 * Collapses the progress view if there is one and clears a deferred request either way.
	 */
	private void hideRefreshIcon()
	{
		if (refreshMenuItem != null)
    	{
    		refreshMenuItem.collapseActionView();
    	}
		startProgressPending = false;
	}

    /**
     * Records the target, then acts at once if storage permission is held. Otherwise it requests
     * the permission, first showing a rationale dialog when the system suggests one; the menu
     * group id doubles as the request code, so onRequestPermissionsResult maps it back to a sound
     * type.
     */
    private void ensureStoragePermission(int groupId, int itemId)
    {
        boolean granted = false;

        pendingGroupId = groupId;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch(which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The listener runs later, so it reads pendingGroupId rather
                                    // than the parameter; both hold the same value unless another
                                    // request started in between.
                                    ActivityCompat.requestPermissions(Podcast20711.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    // Declining the rationale drops the pending target so a later
                                    // permission result cannot act on it.
                                    pendingGroupId = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingGroupId = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        }
        else
        {
            granted = true;
        }

        // Only the immediate-grant path acts here; the request paths continue in
        // onRequestPermissionsResult.
        if (granted)
        {
            switch (groupId)
            {
                case MENU_GROUP_SET:                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);           break;
                case MENU_GROUP_SET_NOTIFICATION:       setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);       break;
                case MENU_GROUP_SET_ALARM:              setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);              break;
                default:                                break;
            }

            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one listener, which switches on the button code; dismissing with the back
     * key goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the target and asks the user to allow writing system settings; accepting opens the
     * system screen with request code 50, handled in onActivityResult.
     */
    private void requestWriteSettings(int groupId, int itemId)
    {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }
    
    /**
     * Builds a share line: the title, then artist, album and formatted date in brackets when
     * present, then the URI, all wrapped in the listening_to string. For example title "Ep 1",
     * artist "A", no album and a date D give "Ep 1 (A, D) " followed by the URI; with no title
     * only the URI is used, and a null item gives the wrapper an empty string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
    		String title = item.title;
    	    if (title != null && title.length() > 0)
    	    {
    		    String artist = item.artist;
    		    String album = item.album;
    		    String date = item.date;
    		    
    		    boolean hasArtist = artist != null && artist.length() > 0;
    		    boolean hasAlbum = album != null && album.length() > 0;
    		    boolean hasYear = date != null && date.length() > 0;
    		    if (hasArtist || hasAlbum || hasYear)
    		    {
    		    	title += " (";
    	    		// Whichever part comes first opens the bracket without a comma; later parts
    	    		// are preceded by ", ".
    	    		if (hasArtist) 
    	    		{
    	    			title += artist;
    		    		if (hasAlbum)
    		    		{
    			    		title += ", ";
    				    	title += album;
    		    		}
    	    			if (hasYear)
    					{
    	    				// Dates are parsed by DateParser and shown by DateUtils as a date with
    	    				// an abbreviated month.
    	    				Date result = DateParser.parse(date);
    	    				title += ", " + DateUtils.formatDateTime(this, 
    	    						result.getTime(), 
    	    						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    					}
    	    		}
    	    		else if (hasAlbum)
    	    		{
    		    		title += album;
    	    			if (hasYear)
    					{
    	    				Date result = DateParser.parse(date);
    	    				title += ", " + DateUtils.formatDateTime(this, 
    	    						result.getTime(), 
    	    						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    					}
    	    		}
    	    		else if (hasYear)
    	    		{
    				    Date result = DateParser.parse(date);
    				    title += DateUtils.formatDateTime(this, 
    						result.getTime(), 
    						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
    	    		}
    		    	title += ")";
    		    }
    	        // Title is non-empty at this point, so the space before the URI is always added.
    	        if (title.length() > 0)
    	        {
    	            title += " ";
    	        }
    		    title += item.uri;
    		    label = title;
    	    }
    		else
    	    {
    			if (item.uri != null && item.uri.length() > 0)
    			{
    				label = item.uri;
    			}
    	    }
	    }
	    label = getString(R.string.listening_to, label); 
	    return label;
    }

    /**
     * Created along with the activity on the main thread, so posted work runs on the main looper;
     * track info callbacks use it to update dialogs from background tasks.
     */
    private final Handler handler = new Handler();

	private AudioService audioService;

	/**
	 * Copies the service position into the seek bar and the current-time text, then reschedules
	 * itself on the seek bar one second later while the service is playing; once playback stops
	 * the loop ends until something posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() 
		{
			if (audioService != null && progressBar != null)
			{
		    	int position = audioService.getPosition();
                // -1 from the service is treated as no position, and the time text then reads
                // 0:00.
                if (position != -1)
                {
                    progressBar.setProgress(position);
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
                    progressBar.setProgress(position);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText("0:00");
                    }
                }
	    		
                if (audioService.isPlaying())
				{
					progressBar.postDelayed(progressUpdater, 1000);	
				}
			}
		}
	};

	/**
	 * The latest cache sync; onStop cancels it and clears the field.
	 */
	private CacheSyncTask syncTask;
	
    /**
     * Menu group ids for the row context menu. 1 to 3 also serve as permission request codes in
     * ensureStoragePermission and onRequestPermissionsResult, so changing them changes those codes
     * too.
     */
    private final static int MENU_GROUP_SET = 1;
	private final static int MENU_GROUP_SET_NOTIFICATION = 2;
    private final static int MENU_GROUP_SET_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_STREAM = 14;
    private final static int MENU_GROUP_PLAY = 15;
    private final static int MENU_GROUP_PAUSE = 16;
	private final static int MENU_GROUP_STOP = 17;
	private final static int MENU_GROUP_REWIND = 18;
    private final static int MENU_GROUP_DELETE = 19;

	/**
	 * Ids for the managed dialogs in onCreateDialog and onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO 						= 2;
	private final static int DIALOG_GETTING_TRACK_INFO 				= 3;

	/**
	 * Contents of the track info dialog; all are saved in onSaveInstanceState and restored in
	 * onCreate so the dialog reappears with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; set before the progress dialog opens and cleared when
	 * the fetch completes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch, cancelled from the progress dialog's cancel and from onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared against a URI by hasNewStatus and carried across recreation; volatile, so a write
	 * is seen by other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be open; restored so the dialog reopens after
	 * recreation.
	 */
	boolean showingTrackInfo;
	private String statusText;
	
	/**
	 * Reconciles cache records for each playlist item on a background thread: clears or sets the
	 * keep flag according to whether the downloaded file exists, and with the audio service bound
	 * also restarts queued downloads and aligns playing, streaming and paused statuses with the
	 * player. onPostExecute redraws the list when anything changed.
	 */
	final class CacheSyncTask
		extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected final Boolean doInBackground(Void... args)
		{
			// The field is read once, so a later change by onStop does not switch services in the
			// middle of the loop.
			final AudioCacheService cacheService = Podcast20711.this.cacheService;
			boolean changed = false;
			
			if (playlist != null && cacheService != null)
			{
				// Storage availability and download permission are read once per run.
				boolean storageAvailable = StorageUtils.isStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();
				
				// check all items
				if (audioService != null)
				{
					// check if service is currently on current playlist
					boolean onCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					// get selected item from service, if on current playlist
					AudioItem selected = onCurrent ? audioService.getCurrentItem() : AudioItem.empty();
					// iterate through playlist and update cache status to match 
					// status of service player
					int count = playlist.size();
					// isCancelled is checked before each item, so onStop's cancel stops the loop
					// between items. When the service is on another playlist, selected is
					// AudioItem.empty() and onCurrent is false, so the player-state step below
					// does nothing.
					for (int i = 0; i < count && !isCancelled(); i++)
			 		{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
				            final String itemUrl = item.uri;
				            boolean match = item.isSameAs(selected);
				            if (cacheService.hasItem(itemUrl))
				            {
				            	// if item is labeled keep, ensure local file exists and
				            	// clear the keep flag if it does not
				            	CacheItem cacheItem = cacheService.getItem(itemUrl); 
				            	// A kept item whose file is missing, or when storage is
				            	// unavailable, loses its keep flag.
				            	if (cacheItem.keep)
				            	{
				            		boolean fileExists = storageAvailable &&    
				            				cacheService != null &&
				            				cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
				           					new File(cacheService.getFilePath(cacheItem.fileName)).exists();
				            		if (!fileExists)
				            		{
				            			cacheService.setKeep(itemUrl, false);
				            			changed |= true;
				            		}
				            	}
				            	else 
				            	{
				            		// A downloaded item without the keep flag gets it when its
				            		// file exists and is reset to NONE when it does not; changed
				            		// is raised in both cases.
				            		if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
				            		{
						            	// if item is marked downloaded and local file exists,
						            	// ensure the keep flag is set 
					            		boolean fileExists = storageAvailable &&    
					            				cacheService != null &&
					            				cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
					           					new File(cacheService.getFilePath(cacheItem.fileName)).exists();
					            		if (fileExists)
					            		{
					            			cacheService.setKeep(itemUrl, true);
					            		}
					            		else
					            		{
						            		cacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
					            		}
					            		changed |= true;
				            		}
				            	}

				            	// restart downloads queued when program last shut down
				            	CacheItem.CacheStatus status = cacheItem.status;
				            	// QUEUED items are downloaded again when downloads are allowed,
				            	// but only remote items that are not live streams.
				            	if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
				            	{
				            		if (item.isRemote() && !(item.type.isLiveStream()))
				            		{
					            		cacheService.download(item.uri, false);
				            		}
				            	}
				            	// if item is labeled playing or streaming, but this
				            	// is not service's current playlist or item, mark it stopped
				            	else if (status == CacheItem.CacheStatus.PLAYING ||
				            		     status == CacheItem.CacheStatus.STREAMING)
				            	{
				            		// PLAYING or STREAMING is kept only for the service's current
				            		// item on this playlist; any other item is marked STOPPED.
				            		if (!onCurrent || !match)
				            		{
				            			cacheService.setStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
				            			changed |= true;
				            		}
				            	}
				            }

				            // mirror the service player's state on its current item
							if (onCurrent && match)
							{
								// The service's current item gets STREAMING or PLAYING while
								// playing and PAUSED while paused; in any other player state
								// continue skips writing a status.
								CacheItem.CacheStatus status;
								if (audioService.isPlaying())
								{
									status = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									status = CacheItem.CacheStatus.PAUSED;
								}
                                cacheService.setStatus(itemUrl, status);
                                changed |= true;
							}
						}
			 		}
				}
				else
				{
					// iterate through playlist and check the downloaded files
					int count = playlist.size();
					// Without the audio service only the keep and downloaded-file checks run;
					// queued downloads and play statuses are left alone.
					for (int i = 0; i < count && !isCancelled(); i++)
			 		{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
				            final String itemUrl = item.uri;
				            if (cacheService.hasItem(itemUrl))
				            {
				            	// if item is labeled keep, ensure local file exists and
				            	// clear the keep flag if it does not
				            	CacheItem cacheItem = cacheService.getItem(itemUrl); 
				            	if (cacheItem.keep)
				            	{
				            		boolean fileExists = storageAvailable &&    
				            				cacheService != null &&
				            				cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
				           					new File(cacheService.getFilePath(cacheItem.fileName)).exists();
				            		if (!fileExists)
				            		{
				            			cacheService.setKeep(itemUrl, false);
				            			changed |= true;
				            		}
				            	}
				            	else 
				            	{
				            		if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
				            		{
						            	// if item is marked downloaded and local file exists,
						            	// ensure the keep flag is set 
					            		boolean fileExists = storageAvailable &&    
					            				cacheService != null &&
					            				cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
					           					new File(cacheService.getFilePath(cacheItem.fileName)).exists();
					            		if (fileExists)
					            		{
					            			cacheService.setKeep(itemUrl, true);
					            		}
					            		else
					            		{
						            		cacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
					            		}
					            		changed |= true;
				            		}
				            	}
				            }
						}
			 		}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = cacheService;
			}
			
			// Reports whether any status or keep flag was written.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result) 
		{
			// A cancelled run, or one with no changes, leaves the list as it is.
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}			
			}
		}	
	}

	/**
	 * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml null, any
	 * non-null URI counts as new.
	 */
	private boolean hasNewStatus(String newHtml)
	{
		return newHtml != null &&
		       !newHtml.equals(lastBadHtml);
	}
	
    /**
     * Clears the task state and posts to the main thread, where it closes the progress dialog,
     * fills the track fields from the item and stream info, and opens the track info dialog. With
     * null or empty info only the title and description are shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcast;
					String title;
					// An identity comparison: only the StreamInfo.empty() instance itself counts
					// as no info.
					if (info != null && info != StreamInfo.empty())
					{
						final String newline = System.getProperty("line.separator");
					
						title = item.title;
						title = title + (info.getSongTitle().length() > 0 ?
													 (newline + newline + info.getSongTitle()) :
													  "");
						// A nonzero status reads as online; the current and unique listener
						// counts, the peak, the maximum and the bitrate follow, one per line.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + 
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + 
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + 
								getString(R.string.metadata_max_listeners, info.maxListeners) + newline + 
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}
					
					trackTitle = title;
					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;

					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);							
					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the track the service is on. A service
	 * holding a different playlist by isSamePlaylist is left alone. Otherwise the service's index
	 * is kept when the same item sits there, else the item is looked up by identity and then by
	 * URI; an item at index 3 in the old list found at 5 in the new one makes 5 current. The
	 * player state is copied across too.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.ensureInitialized();

				// Compared with the field playlist, which both callers set to newPlaylist before
				// calling; when equal, the index search is skipped and only the state is copied.
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					// leave the service alone if it is on another playlist
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// keep the track the service is on
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// The old index is reused only if the new playlist has the same item there; -1
					// or a mismatch starts the search.
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// A search that found nothing leaves the new playlist's index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.state = audioService.getState();
			}
			// A service without any playlist receives newPlaylist with no index or state carried
			// over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
    
    /**
     * Handles AudioService broadcasts, ignoring all of them unless the service holds this screen's
     * playlist. State changes redraw the list, position changes update the seek bar and time text,
     * and errors appear in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    { 
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    { 
            String action = intent.getAction();
            
            // make sure action is for current playlist
            if (!isServiceOnCurrentPlaylist()) return;
            
            // dispatch by action  
    	    if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
    	    {
    	    	String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
    	    	int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
    	    	
    	    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	    	if (adapter != null)
    	    	{
    	    		adapter.notifyDataSetChanged();
    	    	}
    	    }
    	    else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
    	    {
                // Applied only while the progress bar exists; onStop clears it.
                if (progressBar != null)
                {
        	    	int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
			    	progressBar.setProgress(position);
                    if (currentTimeView == null)
			    	{
                        currentTimeView = (TextView)findViewById(R.id.time_current);
			    	}
                    if (currentTimeView != null)
			    	{
                        currentTimeView.setText(TimeFormatter.formatTime(position));
			    	}
                }
    	    }
    	    else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
    	    {
    	    	// do nothing
    	    }
    	    else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
    	    {
    	    	// do nothing
    	    }
    	    else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
    	    {
    	    	String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    showStatusText(errorMessage);
                }
    	    }
    	}
    }

    
    /**
     * Handles AudioCacheService broadcasts: status changes redraw the list, deleting an item of
     * this playlist shows a toast, a finished load of either cache file starts a new sync, and
     * error messages appear as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    { 
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    { 
            String action = intent.getAction();
            
            // dispatch by action  
    	    if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    	    {
    	    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	    	if (adapter != null)
    	    	{
    	    		adapter.notifyDataSetChanged();
    	    	}
    	    }
    	    else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    	    		 "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
    	    {
    	        String itemUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
    	    	if (itemUrl != null && itemUrl.length() > 0)
    	    	{
		    	    if (playlist != null)
		    	    {
			    	    playlist.indexOfUri(itemUrl);
		    	    }
    	    	}  
    	    }
    	    else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
    	    {
    	        String itemUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
    	    	if (itemUrl != null && itemUrl.length() > 0)
    	    	{
	    	    	// The toast appears only when the deleted URI belongs to this playlist.
	    	    	if (playlist != null && playlist.indexOfUri(itemUrl) != -1)
	    	    	{
	    	            Toast.makeText(Podcast20711.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
	    	    	}
    	    	}
    	    }
    	    else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
    	    {
	    	    String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
	    	    if (filename != null)
	    	    {
	    	    	// Only the two files selected in the cache connection callback start a sync
	    	    	// and redraw.
	    	    	if (filename.equals("audio_cache.dat") ||
		    	    	filename.equals("Podcast20711_cache.dat"))
		    	    {
			            syncTask = new CacheSyncTask();
						if (syncTask != null)
						{
							syncTask.execute();
						}			
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}			
		    	    }
	    	    }
    	    }
    	    else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
    	    {
    	    }
    	    else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
    	    {
    	    	String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast20711.this, errorMessage, Toast.LENGTH_LONG).show();
                }
    	    }
    	}
   	}

                
    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the activity is
     * started; onReceive only compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver 
    { 
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    { 
            String action = intent.getAction();
            
    	    if (!"com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action))
    	    {
    	    	"com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action);
    	    }
    	}
    }

    
    /**
     * Handles playlist manager results: a loaded or expanded playlist replaces the local one and
     * is pushed to the service and adapter, a missing saved file leads to expansion, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver 
    { 
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    { 
            String action = intent.getAction();

    	    if ("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    	    {
                // Computed before the local playlist is replaced: true when the service is bound
                // and has no playlist or holds the one this screen showed until now.
                boolean isSameService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF on each load, while shuffle carries over from the current
                // playlist or service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Podcast20711_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null)
                {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before refreshAdapter, so the auto-play check there
                    // compares against the updated service playlist.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // cache the playlist locally
                    savePlaylist();

                    // set the audio service state so the adapter will start up properly 
                    if (isSameService)
	                {
	                	// Hands the new playlist to the service again when it had none or was on
	                	// the old one.
	                	audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
	                }

                    supportInvalidateOptionsMenu();
    			}
    	    }
    	    else if ("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    	    {
    	    	// expand
                expandPlaylist();
    	    }
    	    else if ("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    	    {
                boolean isSameService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast20711_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // set the audio service state so the adapter will start up properly
                    if (isSameService)
	                {
	                	audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
	                }

                    supportInvalidateOptionsMenu();
                }

                // Refresh progress is hidden even when no shared playlist was available.
                hideRefreshIcon();
		 	}
    	    else if ("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
    	    {
    	    	// nothing to do
    	    }
    	    else if ("com.mivorio.dev430593.app476307.Podcast20711.PlaylistManager.broadcast.ERROR".equals(action))
    	    {
                // Only ERROR_EXPANDING changes the screen; other error statuses are ignored here.
                String statusName = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	                switch (status)
	                {
			    		case ERROR_EXPANDING:			hideRefreshIcon();
													break;
	                	default:		            	break;
	                }
                }
    	    }
    	}
    }
}
