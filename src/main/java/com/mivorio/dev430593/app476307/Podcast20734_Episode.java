/*
 * Shows one episode from a playlist of audio items: its title, date, description, position in the
 * list, a status line and a seek bar, with options and context menus to play, pause, stop, rewind,
 * stream, download, cancel, delete or share it. In onStart it binds to an audio playback service
 * and an audio cache service and registers three local broadcast receivers, and onStop undoes all
 * of it. The shared state is the pair playlist and trackIndex: showTrack sets trackIndex and
 * refreshes every view, and most helpers compare the service's playlist and current track index
 * with this pair to decide whether an event belongs to the shown episode. The shown item's uri,
 * returned by getCurrentFileName, is the key for cache lookups and for filtering broadcasts.
 */
package com.mivorio.dev430593.app476307;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev430593.app476307.AudioService.PlaybackState;
import com.mivorio.dev430593.app476307.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single playlist item, driven by service callbacks and local broadcasts
 * rather than by polling, apart from a one-second seek bar tick while audio plays.
 */
public class Podcast20734_Episode extends MivorioActivity
{
    /**
     * Gates the download, cancel and delete entries in onPrepareOptionsMenu, where false hides all
     * three, and the two download entries of the context menu. Being static, it holds one value
     * for every instance of this screen.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getActivityIndex, and showTrack
     * uses it to build the analytics category name.
     */
    int themeId = -1;

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. Only showTrack sets
     * it from a valid item, and onSaveInstanceState stores it under "Track" so onCreate can
     * restore it.
     */
    private int trackIndex = -1;
	/**
	 * While false, onCreateOptionsMenu removes the share entry from the inflated menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Reloaded from PodcastPreferences in each onStart and passed to startPlayback by the play
	 * button and play context entry. STREAM makes an uncached remote item play at once, and any
	 * other value sends it down the download path.
	 */
	private PlayerType playMode = PlayerType.STREAM;
    /**
     * May be swapped for the service's own Playlist instance when isSamePlaylist matches, so
     * getCurrentIndex then reflects what the service is doing.
     */
    private Playlist playlist;

    /**
     * Found lazily by setStatusText and setStatusMessage, and cleared in onStop so the next lookup
     * finds it again.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Posts the delayed status restore that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
	/**
	 * True between the cache connection callback and onStop or a disconnect.
	 */
	private boolean audioCacheBound;
	/**
	 * Set before binding, so an onStart that runs while a bind is still pending does not start and
	 * bind the cache service a second time. onStop clears it along with audioCacheBound.
	 */
	private boolean audioCacheStarted;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop, so the null check in
     * onStart registers it again for each visible period.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Background colour taken from the toolbar swatch and applied to the controls and the episode
     * header.
     */
    private int toolbarColor;

    private View buttonsView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * The four menu item fields are set in onCreateOptionsMenu and toggled later, outside
     * onPrepareOptionsMenu, by updateDownloadMenuItems and updateGotoTrackItem.
     */
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;
    private MenuItem downloadItem;
    private MenuItem gotoTrackItem;
    /**
     * serviceBound is true once the playback connection delivers a service. serviceStarting is
     * true from the bind request until onStop, and it stops onStart from binding again while the
     * request is pending.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private AudioService audioService;
	/**
	 * Flipped on each blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
    /**
     * Tint for the play and pause icons and the text colour for the time, status, track and date
     * views. applyToolbarColors replaces this starting value.
     */
    private int iconColor = 0xdfffffff;
    private ImageButton playButton;
    /**
     * Single listener instances, so setPlayControls can swap the listener on buttonsView between
     * play and pause without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private ImageButton pauseButton;
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this screen's playlist with the service's once the playback service connects,
     * then refreshes the seek bar, the menu and the blink state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The binder carries a reference to the service. If it yields null, the callback
            // returns early and serviceBound stays false.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
            if (audioService == null)
                return;

            // The flag is set before updateSeekBar, which needs audioService to show the live
            // position.
            serviceBound = true;
            updateSeekBar();

            // When this screen has a playlist, there are three cases. If the service has none or
            // an empty one, it takes ours. If the service holds the same playlist, we adopt its
            // instance. If it holds a different playlist that is preparing, playing or paused, it
            // is left alone; otherwise it is replaced with ours. Player type 2 marks the service
            // as driven by this screen's kind of player.
            if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				    playlist = servicePlaylist;
				else if (servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing && servicePlaylist.state != PlaybackState.Paused)
				{
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 2;
				}
                // Rebuilds the options menu so the go-to-current-track entry reflects the playlist
                // just reconciled.
                Podcast20734_Episode.this.supportInvalidateOptionsMenu();

                // If the service is paused on the shown track and holds the same item, the current
                // time starts blinking, matching what the Paused branch of syncPlaybackState does.
                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == PlaybackState.Paused)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        startBlink();
                }
            }
            else
            {
                // With no local playlist, such as after a restart, the screen adopts the service's
                // playlist, but only when the service runs player type 2 and the playlist was made
                // by this activity class: either the class names are equal or this class name
                // contains the playlist's recorded fragment. It then shows the service's current
                // track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0)
                {
                    if (audioService.getPlayerType() == 2)
                    {
                        String activityClassName = Podcast20734_Episode.this.getClass().getName();
                        String playlistClassName = servicePlaylist.activityClassName;
                        if (activityClassName.equals(playlistClassName) ||
                            activityClassName.contains(servicePlaylist.classNameFragment))
                        {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service is bound, this points it at its cache files, then shows the status
     * and stored progress of the shown item and refreshes the download menu entries.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
            audioCacheBound = true;
            if (audioCacheService != null)
            {
                // The same two calls run in onStart when the cache is already bound, so the
                // service uses these cache files whenever this screen is visible.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast20734_cache.dat");
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        refreshStatus(audioItem.uri);

                        // The stored progress is skipped when the service is already on this very
                        // track in the same playlist, because updateSeekBar has then put the live
                        // position on the seek bar and the stored value must not overwrite it.
                        boolean restore = true;
                        if (audioService != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex)
                                restore = false;
                        }
                        if (restore)
                            restoreDownloadProgress(audioItem.uri);
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Tick action for the blinker. It applies the current blinkVisible value and then flips it, so
     * successive ticks alternate the current-time view between visible and invisible.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                   timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek bar tick. It runs only while the service is playing or paused, moves the seek bar only
     * when the service is on the shown track of the same playlist, and reposts itself every 1000
     * ms only while playing. A pause therefore leaves one final refresh and then the tick stops
     * until updateSeekBar schedules it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean forCurrent = false;
                if (playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist))
                        forCurrent = true;
                }
                if (forCurrent && audioService.currentTrackIndex == trackIndex)
                {
                    // Zero and negative positions both show as 0:00. For example, a position of
                    // 65000 gives progress 65000 and the text from
                    // TimeFormatter.formatTime(65000).
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Keep updating only while playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Looks up the seek bar lazily. onStop nulls the field, so after a restart the view is found
     * again here.
     */
    private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

    /**
     * STOPPED and READY blank the status line. Every other status shows its own label from
     * CacheStatus.getLabel.
     */
    private void setStatusText(CacheStatus cacheStatus)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // localBroadcastManager must be set before onStart, which registers the three receivers
        // with it.
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast20734_activity_title);

        // Inflates the episode control layout into the stub. NO_ID keeps the inflated root's own
        // id instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause buttons each get a click listener and a context menu, so a long press
        // opens the same menu that onCreateContextMenu builds.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // A tap on the buttons container acts as play or pause, depending on the listener that
        // setPlayControls installs.
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Resolved only once per instance, because -1 marks it as unset.
        if (themeId == -1)
            themeId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20734");

        // Restores the shown track index. onStart calls showTrack with it once the playlist is
        // loaded from Podcast20734_PlaylistManager.
        if (savedInstanceState != null)
        {
		    trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast20734_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The all-ones argument tells applyToolbarColors to take the icon colour from the toolbar
        // theme instead of from a swatch.
        applyToolbarColors(0xffffffff);
    }

	@Override
    protected boolean isToolbarEnabled()
	{
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this,"material");
    }

	@Override
    protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast20734_activity_title);
    }

	@Override
    protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
    }

	@Override
    protected boolean isDetailActivity()
	{
        return true;
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean getHandleCustomWindowColor()
	{
        return false;
    }

    /**
     * The index is saved under the same "Track" key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Inflates the menu and keeps references to the go-to, download, cancel and delete items so
     * their visibility can be changed later without waiting for a menu rebuild.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled, the share item is pinned to the action bar with its icon. With
		// sharing disabled, it is removed from the menu.
		if (shareEnabled)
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
		    menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Recomputes the menu each time it is prepared. The go-to entry shows only when the service
     * holds this playlist and its current index is set and differs from the shown one. For
     * example, if the service plays index 2 and the screen shows index 0, the entry is visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlayingCurrent && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
                gotoTrackItem.setVisible(false);
        }
        // The download entries need downloads enabled, a bound cache and a playlist. A remote item
        // with no cached copy shows download when canDownload allows it and cancel while the item
        // is queued or downloading, and delete shows whenever a remote item has a cached copy. If
        // any of the three conditions fails, all three entries are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String uri = getCurrentFileName();
            boolean remote = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(uri))
                remote = true;
            if (downloadItem != null)
                downloadItem.setVisible(remote && canDownload(uri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(uri));
            if (deleteItem != null)
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentFileName()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Calls the bound cache service directly when possible. Otherwise it sends a DOWNLOAD
            // intent with the uri and autoplay off, which starts the cache service if needed.
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFileName(), false);
                else
                {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancel has no intent fallback, so it does nothing while the cache service is
            // unbound.
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileName());
                return true;
            // Delete mirrors download: a direct call when bound, otherwise a DELETE intent that
            // carries the uri.
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentFileName());
                else
                {
                    intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index. A missing current track or a missing playlist
            // each shows its own toast, and the item counts as handled in every case.
            case R.id.goto_current_track:
                int errorMessageResId = 0;
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                        return true;
                    }
                    else
                        errorMessageResId = R.string.no_current_track;
                }
                else
                    errorMessageResId = R.string.error_no_playlist;
                if (errorMessageResId != 0)
                {
                    Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                    return true;
                }
                return true;
            // STOP is sent as a service intent, and only when the service holds this playlist.
            case R.id.stop:
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            // Rewind seeks the service to 0 and clears the stored progress of the playlist's
            // current item, which may not be the shown one. The seek bar and time are reset only
            // when the service is on the shown track.
            case R.id.rewind:
                if (isPlayingThisPlaylist())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
			// Builds "title (artist, album, date) uri", dropping missing parts and their commas.
			// For example, title T with artist A and album B but no date gives "T (A, B) "
			// followed by the uri. With only a date, the bracket holds the date alone. A date that
			// DateParser cannot parse is left out.
			case R.id.share:
				String stringToShare = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					String currentExtra = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String dateString = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = dateString != null && dateString.length() > 0;
						if (hasArtist || hasAlbum || hasDate)
						{
							currentExtra = " (";
							if (hasArtist)
							{
								currentExtra += artist;
								if (hasAlbum)
									currentExtra += ", " + album;
								if (hasDate)
								{
									Date date = DateParser.parse(dateString);
						            if (date != null)
										currentExtra += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasAlbum)
							{
								currentExtra += album;
								if (hasDate)
								{
									Date date = DateParser.parse(dateString);
						            if (date != null)
										currentExtra += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasDate)
							{
								Date date = DateParser.parse(dateString);
					            if (date != null)
									currentExtra += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							currentExtra += ")";
						}
						title += currentExtra + " ";
						stringToShare = title + audioItem.uri;
					}
					// With a playlist, the shared text is the composed string. Without one, it
					// stays the activity title.
					title = stringToShare;
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The text is wrapped in the listening_to string resource and offered to any app
				// that accepts plain text.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(sendIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy()
	{
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * A new intent for a running screen reloads the playlist from Podcast20734_PlaylistManager
     * when it has one and shows the requested track. Without a TRACK_INDEX extra, the current
     * track stays on screen.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            Playlist pl = Podcast20734_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
                playlist = pl;
    
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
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

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist comes from Podcast20734_PlaylistManager when none is held yet. A restored
        // or earlier track index takes priority over the intent's TRACK_INDEX.
        if (playlist == null)
            playlist = Podcast20734_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }

        // Re-read on every start, so a play mode changed in the preferences screen takes effect on
        // return.
        playMode = PodcastPreferences.getPlayMode(this);
        // Binds to the playback service with a START intent and player type 2. BIND_AUTO_CREATE
        // creates the service if needed, and the connection callback finishes the setup.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

		// The cache service is both started and bound. Being started keeps it running after onStop
		// unbinds, so downloads can continue while this screen is hidden. BIND_IMPORTANT raises
		// its priority while bound.
		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;
	        Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(intent);
	        bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
	    {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast20734_cache.dat");
	    }

        // Playback receiver for state, now-playing text, position, track and error broadcasts. The
        // null check pairs with onStop, which unregisters it and nulls the field.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        // Downloader receiver for progress, cancel and error broadcasts about the shown uri.
        if (fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        
        // Cache receiver for load, download, delete, cancel, error and status-change broadcasts.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        // Has no effect until the playback service is bound. In that case onServiceConnected calls
        // it again.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Asks for the cache to be saved before the reference is nulled a few steps below.
        AudioCacheService.requestCacheSave(this, audioCacheService);

        // Unbinding resets both flags, so the next onStart binds again. The audioService reference
        // is dropped here because onServiceDisconnected is not called for a deliberate unbind.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
            audioService = null;
        }

        // audioCacheStarted is cleared together with the bound flag, so the next onStart starts
        // and binds the cache service again.
        if (audioCacheBound)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
			audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached view references are dropped. The lazy lookups in setStatusText and getSeekBar
        // find them again.
        statusText = null;

        seekBar = null;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Needs a bound cache service, otherwise it returns false. Queued, downloading, downloaded and
     * playing items cannot start a new download. Any other status, such as CANCELLED or ERROR,
     * allows one.
     */
    private boolean canDownload(String uri)
    {
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(uri);
            return status != CacheStatus.QUEUED &&
                   status != CacheStatus.DOWNLOADING &&
                   status != CacheStatus.DOWNLOADED &&
                   status != CacheStatus.PLAYING;
        }
        return false;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (audioCacheService != null)
        {
            CacheStatus status = audioCacheService.getStatus(uri);
            return status == CacheStatus.QUEUED ||
                   status == CacheStatus.DOWNLOADING;
        }
        return false;
    }

    /**
     * Falls back to NONE when the cache service is unbound.
     */
    private CacheStatus getCacheStatus(String uri)
    {
        if (audioCacheService != null)
            return audioCacheService.getStatus(uri);
        return CacheStatus.NONE;
    }

    private boolean isDownloading(String uri)
    {
        if (audioCacheService != null)
            return audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
        return false;
    }

    /**
     * Shows free text, such as buffering, deleted or byte counts, where setStatusText shows a
     * status label.
     */
    private void setStatusMessage(String message)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
   }

    /**
     * Shows go-to-current-track when the service holds this playlist and its current index is not
     * the shown track. The menu is invalidated only when the visibility actually changes, which
     * avoids needless menu rebuilds during frequent broadcasts.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null)
        {
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
            if (visible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True whenever the service holds this playlist and sits on the shown index, even if it is
     * paused or stopped. Callers that need actual playback also check isPlaying.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) &&
               audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Only checks that the service holds the same playlist. The track index is not compared.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null &&
               playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Acts only when the service is on the shown track of this playlist. It marks the cache entry
     * PAUSED before sending the PAUSE intent, so the status is recorded even before the service
     * reports its state.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
        {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileName(), CacheStatus.PAUSED);
            Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Hands this playlist to the service first, so the TRACK_INDEX sent with PLAY refers to the
     * items shown here. Asset and local items play at once. Remote items play when cached, stream
     * when playerType is STREAM, and otherwise start a download with autoplay. An invalid index or
     * missing playlist returns at once.
     */
    private void startPlayback(PlayerType playerType)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
            // Asset and local items play from the current seek bar position. That
            // position is also stored as the item's progress in the cache.
            if (audioItem.isAsset() || audioItem.isLocal())
            {
                Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                int progress = getSeekProgress();
                intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                if (audioCacheService != null)
                    audioCacheService.setProgress(audioItem.uri, progress);
                setStatusText(CacheStatus.PLAYING);
                startAndBind(intent);
            }
            else if (!audioItem.isLocal() && audioItem.isRemote())
            {
                // The remote paths all need the bound cache service. Without it, only an error
                // toast is shown.
                if (audioCacheService != null)
                {
                    // A cached remote item plays from the seek position. STREAMING is shown when
                    // the service reports it is still streaming this same item, and PLAYING
                    // otherwise.
                    if (audioCacheService.isAvailable(audioItem.uri))
                    {
                        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                        int progress = getSeekProgress();
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(audioItem.uri, progress);
                        setStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                        startAndBind(intent);
                    }
                    else if (playerType == PlayerType.STREAM)
                    {
                        Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                        int progress = getSeekProgress();
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", progress);
                        audioCacheService.setProgress(audioItem.uri, progress);
                        setStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                        startAndBind(intent);
                    }
                    else if (canDownload(audioItem.uri))
                    {
                        String fileName = audioItem.uri;
                        if (fileName != null && fileName.length() > 0)
                        {
                            if (StorageUtils.isExternalStorageAvailable())
                            {
                                audioCacheService.setProgress(audioItem.uri, getSeekProgress());
                                // The flag is true here. The menu download paths pass false, which
                                // matches their AUTOPLAY false extra. A false return means the
                                // download could not start and shows a toast.
                                if (!audioCacheService.download(fileName, true))
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekProgress()
    {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Rebuilds the context menu on each open. A remote item with no cached copy gets download
     * entries, when allowed, plus cancel and stream, and pause or stop when the service is on this
     * track. Other items get play, pause and stop by playback state. Rewind appears when progress
     * is above 0, and delete appears when a cached copy exists.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
        
		menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
		{
		    AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remote = false;
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(getCurrentFileName()))
                remote = true;
            if (remote)
            {
                if (downloadEnabled)
                {
                    if (canDownload(getCurrentFileName()))
                    {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFileName()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				CacheStatus status = getCacheStatus(getCurrentFileName());
				// Stream is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused.
				if (status != CacheStatus.STREAMING &&
                    status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING &&
					status != CacheStatus.PAUSED)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            else if (audioService == null)
            {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            if (audioCacheService.isAvailable(getCurrentFileName()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

    /**
     * Handles ids 11 to 19, added by onCreateContextMenu through addMenuItem. Other ids go to the
     * superclass.
     */
    @Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent = null;
		int itemId = menuItem.getItemId();
		switch (itemId)
		{
		// Play uses the preferred playMode. Stream forces STREAM, so an uncached item never starts
		// a download from here.
		case 15: // play
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20734");
			return true;
		case 14: // stream
			startPlayback(PlayerType.STREAM);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20734");
			return true;
		case 16: // pause
			if (isPlayingCurrentTrack())
		        pausePlayback();
			return true;
		// Builds a PendingIntent that reopens this episode under a fresh request code and passes
		// it along with the download, as the autoplay intent when the service is unbound.
		case 11: // download and play
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    int requestCode = RequestCodes.next();
                    PendingIntent pi = Podcast20734.buildPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                    if (audioCacheService != null)
                        audioCacheService.startDownload(getCurrentFileName(), false, true, pi);
                    else
                    {
                        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pi);
                        startService(intent);
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast20734");
                }
            }
            return true;
		case 12: // download
            if (audioCacheService != null)
                audioCacheService.download(getCurrentFileName(), false);
            else
            {
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
		case 13: // cancel download
            if (audioCacheService != null)
                audioCacheService.cancelDownload(getCurrentFileName());
            return true;
		case 17: // stop
			if (isPlayingThisPlaylist())
			{
				intent = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
				return true;
			}
			return true;
		// Same rewind steps as the options menu: seek the service, clear the stored progress of
		// the current item, and reset the seek bar only for the shown track.
		case 18: // rewind
			if (isPlayingThisPlaylist())
			{
				audioService.seekTo(0);
                if (audioCacheService != null && playlist != null)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null)
                        audioCacheService.setProgress(audioItem.uri, 0);
                }
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
				    seekBar.setProgress(0);
	                setCurrentTime("0:00");
				}
			}
			return true;
		case 19: // delete
            if (audioCacheService != null)
                audioCacheService.deleteDownload(getCurrentFileName());
            else
            {
                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", getCurrentFileName());
                startService(intent);
            }
	        return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

    /**
     * Uri of the shown item, used as the cache key and to match broadcasts. It is an empty string
     * without a playlist or item, and every receiver checks for a non-empty uri before comparing.
     */
    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    /**
     * Makes the controls, blink and status match the service's state for the shown track. It does
     * nothing while unbound. Preparing shows buffering only for remote items that have no cached
     * copy.
     */
    private void syncPlaybackState()
    {
        if (audioService != null)
        {
            if (!isPlayingCurrentTrack())
            {
                // The service is on another track; this one shows as not playing.
                setPlayControls(false);
                stopBlink();
                return;
            }
            // Controls show pause only while actually playing. A paused state keeps the play
            // button and blinks the time.
            setPlayControls(audioService.isPlaying());
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing)
            {
                updateSeekBar();
                stopBlink();
                setStatusText(resolveStatus(getCurrentFileName(), CacheStatus.PLAYING));
            }
            else if (state == PlaybackState.Paused)
            {
                startBlink();
                setStatusText(CacheStatus.PAUSED);
            }
            else if (state == PlaybackState.Stopped)
            {
                resetSeekBar();
                stopBlink();
                setStatusText(resolveStatus(getCurrentFileName(), CacheStatus.STOPPED));
            }
            else if (state == PlaybackState.Preparing)
            {
                stopBlink();
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(audioItem.uri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * The cache status wins unless it is NONE. For example, with a PLAYING default and a cache
     * status of DOWNLOADED, DOWNLOADED is shown. With an unbound cache, the default is returned.
     */
    private CacheStatus resolveStatus(String fileName, CacheStatus defaultStatus)
    {
        CacheStatus status = CacheStatus.NONE;
        if (audioCacheService != null)
            status = audioCacheService.getStatus(fileName);
        if (status != CacheStatus.NONE)
            return status;
        return defaultStatus;
    }

    /**
     * Re-finds the seek bar on every call. When the service is prepared on the shown track, it
     * shows live duration, position and total time and schedules the one-second tick while
     * playing. Otherwise it shows the stored progress from the cache. It then installs the drag
     * listener and sets the play controls.
     */
    private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
            boolean forCurrent = false;
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist))
                    forCurrent = true;
            }
            // The same match test as progressRunnable: same playlist and same track index.
            if (forCurrent && audioService.currentTrackIndex == trackIndex)
            {
                if (audioService.isPrepared())
                {
                    // For example, a duration of 180000 sets the seek bar max to 180000 and the
                    // total text to TimeFormatter.formatTime(180000). A duration of 0 or below
                    // shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    // The service is not prepared yet, so the cache's stored progress fills in.
                    // Without a cache or an item, the bar goes to 0 and the time text is left as
                    // it was.
                    AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioCacheService != null && audioItem != null)
                    {
                        int progress = audioCacheService.getProgress(audioItem.uri);
                        if (progress > 0)
                        {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else
                        seekBar.setProgress(0);
                }
            }
            else
            {
                AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && audioItem != null)
                {
                    int progress = audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }
            // A new listener is set on each call and replaces the previous one. It reacts only to
            // user drags and only while the playback service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            boolean forCurrent = false;
                            if (playlist != null)
                            {
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if (playlist.isSamePlaylist(servicePlaylist))
                                    forCurrent = true;
                            }
                            // Dragging seeks the service only when it is on the shown track. The
                            // time text and the stored cache progress update either way, so the
                            // next play starts from the dragged point.
                            if (forCurrent && audioService.currentTrackIndex == trackIndex)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(getCurrentFileName(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });
            // Update buttons state
            setPlayControls(audioService.isPlaying() && forCurrent && audioService.currentTrackIndex == trackIndex);
		}
	}

    /**
     * Looks up the total-time and current-time views lazily and leaves them alone when the layout
     * lacks them.
     */
    private void setTotalTime(String totalTime)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(currentTime);
    }

    /**
     * playing=true shows pause, hides play and makes a tap on the container pause. false does the
     * reverse.
     */
    private void setPlayControls(boolean playing)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing while the cache service is unbound, so the previous status text stays.
     */
    private void refreshStatus(String fileName)
    {
        if (audioCacheService != null)
        {
            CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
            setStatusText(cacheStatus);
        }
    }
    
    /**
     * Puts the cache's stored playback progress for the file on the seek bar and the current-time
     * text. A missing or non-positive value shows 0 and 0:00.
     */
    private void restoreDownloadProgress(String fileName)
    {
        if (audioCacheService != null)
        {
            int progress = audioCacheService.getProgress(fileName);
            if (getSeekBar() != null)
            {
                seekBar.setProgress(progress > 0 ? progress : 0);
                setCurrentTime(progress > 0 ? TimeFormatter.formatTime(progress) : "0:00");
            }
        }
    }

    /**
     * Called whenever a download is not running for the shown item: on track change, completion,
     * cancel or error.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Null and empty names never match, even when no item is shown.
     */
    private boolean isCurrentItem(String fileName)
    {
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileName());
    }
    
    /**
     * Compares the playlist's own current index, not the service's.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * An index with no item is ignored and leaves trackIndex and the views unchanged. Otherwise it
     * fills every view for the new item, then refreshes status, progress, menu entries and
     * playback state in that order.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateFormatted = "";
                String dateString = audioItem.date;
                // A parseable date is shown as a relative span to minute resolution, with
                // abbreviated units and month. A date that DateParser cannot parse is shown as the
                // raw string.
                if (dateString != null && dateString.length() > 0)
                {
                    Date date = DateParser.parse(dateString);
		            Date now = new Date();
                    if (date != null)
                    {
				        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
				        dateFormatted = relativeDate.toString();
                    }
                    else
                        dateFormatted = dateString;
                }
                
                // Set UI
                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null)
                    titleTextView.setText(title);
        
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null)
                {
					// The position is shown one-based: index 2 in a list of 10 passes 3 and 10 to
					// the x_of_y string.
					String trackCountString = this.getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null)
                    {
                        trackTextView.setText(trackCountString);
						trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackTextView != null)
                    trackTextView.setVisibility(View.GONE);

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (dateFormatted != null && dateFormatted.length() > 0)
                {
                    if (dateTextView != null)
                    {
                        dateTextView.setText(dateFormatted);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateTextView != null)
                    dateTextView.setVisibility(View.GONE);

                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if (descriptionTextView != null)
                {
                    // A null description is replaced with the no_description string. An empty one
                    // is shown as it is.
                    if (description == null)
                        description = getString(R.string.no_description);
                    descriptionTextView.setText(description);
                }
                
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                
                String artistPlug = "";
                if (artistPlug.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artistPlug);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
    
                }
               
                refreshStatus(audioItem.uri);

                // The download progress bar stays visible only while this item is downloading, so
                // switching tracks does not leave another item's bar showing.
                if (getCacheStatus(audioItem.uri) != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                // The item duration is scaled by 1000 for the seek bar max, so 90 becomes 90000.
                // The seek bar is left alone when the duration is 0 or below.
                if (audioItem.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
                    // Update seek bar
                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }
                // Stored progress is applied before syncPlaybackState, so that a Playing state can
                // then replace it with the live position through updateSeekBar.
                restoreDownloadProgress(audioItem.uri);
                
                updateGotoTrackItem();
                
                updateDownloadMenuItems();

                syncPlaybackState();

				getActivityTitleForAnalytics();
				// The analytics category includes the activity name resolved from themeId, and the
				// label is the episode title.
				Analytics.trackEvent(("Podcast (" + AppUtils.getActivityName(this, themeId)) + ")", "Show Track", title);
            }
        }
    }
    
    /**
     * Same visibility rules as onPrepareOptionsMenu, except that cancel here follows isDownloading
     * only. Each item is changed only when its visibility differs, and the menu is invalidated
     * once at the end if anything changed.
     */
    private void updateDownloadMenuItems()
    {
        boolean changed = false;
        if (audioCacheService != null && playlist != null)
        {
            String uri = getCurrentFileName();
            boolean remote = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isAvailable(uri))
                remote = true;

            if (downloadItem != null)
            {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = remote && canDownload(uri);
                if (visible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = remote && isDownloading(uri);
                if (visible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (deleteItem != null)
            {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = audioItem != null && audioItem.isRemote() && audioCacheService.isAvailable(getCurrentFileName());
                if (visible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        }
        else
        {
            // Without a bound cache or a playlist, every visible download entry is hidden.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        
        if (changed)
            supportInvalidateOptionsMenu();
    }

    /**
     * Skips ids already in the menu, so an entry is never added twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId)
    {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
    }

    /**
     * Turns playback broadcasts into UI updates. State changes apply only to the shown track, a
     * position change only to the shown uri, and a track change moves the screen to the service's
     * new track when it plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
    
            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");
                // A state is applied only for player type 2, when the playlist's current index is
                // the shown track and the broadcast item matches the playlist's current item. Any
                // other state broadcast resets the screen to stored progress with the play button.
                if (playerType == 2 &&
                    playlist != null &&
                    currentItem != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    setPlayControls(PlaybackState.valueOf(state) == PlaybackState.Playing);
                    CacheStatus cacheStatus = null;
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                    {
                        updateSeekBar();
                        stopBlink();
                        cacheStatus = resolveStatus(getCurrentFileName(), CacheStatus.PLAYING);
                    }
                    else if (PlaybackState.valueOf(state) == PlaybackState.Paused)
                    {
                        startBlink();
                        cacheStatus = CacheStatus.PAUSED;
                    }
                    else if (PlaybackState.valueOf(state) == PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        stopBlink();
                        cacheStatus = resolveStatus(getCurrentFileName(), CacheStatus.STOPPED);
                    }
                    else if (PlaybackState.valueOf(state) == PlaybackState.Preparing)
                    {
                        stopBlink();
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                if (audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(audioItem.uri)))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    if (cacheStatus != null)
                        setStatusText(cacheStatus);
                    // Once playback starts, the go-to entry is rechecked, because the service may
                    // now be on another track of this playlist.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                        updateGotoTrackItem();
                    return;
                }
                else
                {
                    resetSeekBar();
                    restoreDownloadProgress(getCurrentFileName());
                    setPlayControls(false);
                    stopBlink();
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates for the shown uri move the seek bar and also store the position
                // as the item's progress in the cache.
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");

                if (isCurrentItem(fileName))
                {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
		            {
        		        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
            		}
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fileName, position);
                }
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to its new track only when that track differs from the shown
                // one and the service holds this playlist.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingThisPlaylist())
                    showTrack(newTrackIndex);
            }
            else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action))
            {
                // The error status shows only while the playback service is bound.
                if (audioService != null)
                    setStatusText(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Turns cache service broadcasts about the shown uri into status text and download menu
     * changes. A LOADED broadcast for either cache file set in the connection callback refreshes
     * the menu, because cached availability may have changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast20734_cache.dat")))
                    updateDownloadMenuItems();
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                    updateDownloadMenuItems();
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished or already cached download hides the progress bar, updates the menu
                // and shows DOWNLOADED. If the service is on this track, its live position is
                // saved together with the status.
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);
    				if (audioCacheService != null && playlist != null)
    				{
                        // -1 means the service is not on this track. The status is then updated
                        // without touching the stored position.
                        int progress = -1;
                        if (isPlayingCurrentTrack())
                            progress = audioService.getPosition();
                        if (progress != -1)
                            audioCacheService.updateProgress(fromUri, progress, CacheStatus.DOWNLOADED);
                        else
                        {
                            audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action))
            {
                // On deletion, a deleted message shows for 4500 ms. Then the status is restored
                // from the service's playing or paused state, or from the cache status, and the
                // menu is refreshed. The toast shows at once.
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheStatus.PAUSED);
                                    else
                                    {
                                        if (audioCacheService != null)
                                            setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                    }
                                }
                                else
                                {
                                    if (audioCacheService != null)
                                        setStatusText(audioCacheService.getStatus(getCurrentFileName()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast20734_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    setStatusText(CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action))
            {
                // A non-empty error message is shown in the error_message format. Without one, the
                // ERROR label is shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileName()))
                {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheStatus.ERROR);

                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // The STATUS extra is parsed as a CacheStatus name and shown. A missing extra is
                // ignored.
                String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName()))
                {
                    String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (statusString != null)
                    {
                        CacheStatus status = CacheStatus.valueOf(statusString);
                        setStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts for the shown uri into progress text, the progress bar and menu
     * updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(action))
            {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileName()))
				{
					long progress = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);
	                // With a known total, it shows "x of y" text and a progress bar. With a total
	                // of 0, it shows only the downloaded byte count and leaves the bar as it was.
	                if (total > 0)
                    {
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
		                // ProgressBar takes int values, so the long byte counts are converted with
		                // toProgressUnits before use. The bar hides once progress reaches the total.
		                int progressInt = TimeFormatter.toProgressUnits(progress);
    		            int totalInt = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
		                {
        		            downloadProgress.setMax(totalInt);
                    		downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
	    	            }
		            }
                    else
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));

                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(action))
            {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileName()))
    			{
                    // Cancel and error both hide the progress bar and refresh the download menu
                    // entries.
                    setStatusText(CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(action))
            {
				String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
				if (fromUri != null &&
                    fromUri.length() > 0 &&
                    fromUri.equals(getCurrentFileName()))
				{
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        setStatusText(CacheStatus.ERROR);

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Play button and container tap: starts playback in the preferred mode and records a play
     * event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast20734");
        }
    }

    /**
     * Pause button and container tap while playing. It has no effect unless the service is on the
     * shown track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Each state handler that needs blinking calls this, and stopBlink turns it off again.
     */
    private void startBlink()
    {
        if (blinker != null)
		    blinker.start();
    }

    /**
     * Does nothing before the current-time view has been looked up. Otherwise it stops the blinker
     * and leaves the time visible whatever phase the blink was in.
     */
    private void stopBlink()
    {
        if (blinker != null && timeCurrentView != null)
        {
		    blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starting the service keeps playback running after this screen unbinds. If not yet bound, it
     * binds with the same intent and the connection callback refreshes the UI. If already bound,
     * the seek bar is refreshed at once.
     */
    private void startAndBind(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            serviceStarting = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    /**
     * The time text resets to 0:00 even when the seek bar cannot be found.
     */
    private void resetSeekBar()
    {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }
    
    /**
     * A background of -1 means no swatch colour, which keeps the current backgrounds. The
     * foreground value always goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * The all-ones value selects the toolbar theme's text colour, when the theme attribute
     * resolves. Any other value is used directly as the tint. The colour is then applied to the
     * play and pause icons and to the time, status, track and date texts.
     */
    private void applyToolbarColors(int toolbarSwatch)
    {
        if (toolbarSwatch == 0xffffffff)
        {
            int themeAttrValue = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttrValue != 0)
            {
                Context toolbarTheme = ThemeUtils.createThemedContext(this, themeAttrValue);
                iconColor = ThemeUtils.getTextColor(toolbarTheme);
            }
        }
        else
            iconColor = toolbarSwatch;

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null)
            timeCurrentTextView.setTextColor(iconColor);
        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
            statusTextView.setTextColor(iconColor);
        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if (timeTotalTextView != null)
            timeTotalTextView.setTextColor(iconColor);
        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null)
            trackTextView.setTextColor(iconColor);

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(iconColor);
    }

}
