/*
 * Shows one podcast episode from the current playlist and drives its playback, download and saved
 * position. onStart binds an AudioService for playback and an AudioCacheService for downloads and
 * positions, and registers three local broadcast receivers; onStop undoes all of it, so the
 * service references are only usable between those two calls. showTrack fills the views for
 * trackIndex and then pulls state from the cache and the player, while the receivers push later
 * changes, keeping only those whose URI or track index matches the shown one. Play, pause,
 * download, delete and share are reached through the buttons, a context menu with ids 11 to 19,
 * and the options menu.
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

public class Podcast20020_Episode extends MivorioActivity {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; while it is false, the
     * download entries are not offered in either menu.
     */
    private static boolean downloadsEnabled;

    /**
     * Stays -1 until onCreate resolves it through AppUtils; showTrack passes it to
     * AppUtils.getActivityName to build the analytics category.
     */
    int podcastId = -1;
    /**
     * Delivers and receives broadcasts inside this app only; the same instance registers the three
     * receivers in onStart and unregisters them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by onToolbarSwatchReady when a swatch colour arrives, and then used as the
     * background of the controls bar and the episode header.
     */
    private int toolbarColor;
    /**
     * Playlist the shown episode belongs to; it comes from Podcast20020_PlaylistManager, from
     * onNewIntent, or is adopted from the audio service when the two playlists match.
     */
    private Playlist playlist;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView statusView;
    /**
     * Visibility that the blink runnable applies on its next run; it flips after every run, so
     * consecutive runs alternate between shown and hidden.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    private MenuItem gotoTrackItem;
    private ProgressBar downloadProgress;
    /**
     * Set when a bind to the audio service has been requested but has not connected yet, so
     * onStart does not issue a second bindService call.
     */
    private boolean serviceBinding;
    /**
     * True only between onServiceConnected and onStop or a disconnect; startAudioService reads it
     * to decide between binding again and just refreshing the seek bar.
     */
    private boolean serviceBound;
    private AudioService audioService;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    /**
     * Mirrors serviceBound for the cache service; it is set on connection even when the binder
     * yields no service object.
     */
    private boolean cacheBound;
    /**
     * Marks a pending cache bind so onStart does not start and bind the cache service twice before
     * the first connection arrives.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Index into the playlist of the shown episode; -1 means nothing is shown yet. Only showTrack
     * sets it, and only after playlist.getItem returned an item.
     */
    private int trackIndex = -1;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * While this stays false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShareItem = false;

	/**
	 * Default used until onStart reads the stored preference; play() streams in STREAM mode and
	 * otherwise downloads a remote file that is not yet cached.
	 */
	private PlayerType playMode = PlayerType.STREAM;

    private MenuItem cancelDownloadItem;

    /**
     * Looks the seek bar up lazily because onStop clears the cached field; the next access after a
     * restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    /**
     * Posts the delayed status refresh that follows a deleted download; it runs on the thread that
     * created this activity.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run copies blinkVisible to the current-time view and then inverts the flag, so the
        // time text appears and disappears on alternate runs.
        @Override
        public void run() {
            // Skipped while the view has not been looked up yet, which keeps blinkVisible
            // unchanged until setCurrentTime has found the view.
            if (Podcast20020_Episode.this.currentTimeView != null) {
                Podcast20020_Episode.this.currentTimeView.setVisibility(Podcast20020_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast20020_Episode.this.blinkVisible = !Podcast20020_Episode.this.blinkVisible;
            }
        }
    });

    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
		// A colour of -1 means no swatch colour, so the two backgrounds keep their layout colours;
		// the tint is still applied afterwards with whatever value arrived.
		if (color != -1) {
			this.toolbarColor = color;

			// Both containers are looked up on every call and may be absent in a layout, hence the
			// separate null checks.
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}

			layout = (LinearLayout) this.findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyTintColor(tintColor);
	}

    // tint color of the playback controls and texts
    private int tintColor = -536870913;

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays in the mode that onStart read from the preferences; the analytics event is
            // sent even when play() returns early without starting anything.
            play(Podcast20020_Episode.this.playMode);
            Podcast20020_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast20020");
        }
    }

    final private PlayClickListener playClickListener = new PlayClickListener();

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // pause() itself checks that the service is on this episode, so a tap while another
            // track plays does nothing.
            pause();
        }
    }

    final private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first; the views looked up below exist only after it has set the
        // content view through the setContentView override.
        super.onCreate(savedInstanceState);

        // Kept in a field because onStart and onStop use the same manager to register and
        // unregister receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast20020_activity_title);

		// music controls - replace view stub
		final ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			// If inflation yields nothing, the placeholder is hidden so an empty area is not
			// reserved for controls.
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// music controls - end

        if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) buttonsLayout = this.findViewById(R.id.buttons);
        if (buttonsLayout != null) {
            this.registerForContextMenu(buttonsLayout);
        }

        // Resolved once per instance; the value is used later only as the name source for
        // analytics.
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app476307.Podcast20020");
        }

        // After recreation the saved "Track" index is restored, but it is only shown here if a
        // playlist already exists; otherwise onStart shows it after loading the playlist.
        if (savedInstanceState !=null) {
			this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null  &&  this.trackIndex != -1) {
                this.showTrack(trackIndex);
            }
		}

        // Runs only when a playlist is already set and no saved index was applied; the intent's
        // TRACK_INDEX extra then picks the episode, and showTrack ignores an index without an
        // item.
        if (this.playlist != null  &&  this.trackIndex == -1) {
			final Intent intent = this.getIntent();
			if (intent != null) {
				final int idx = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast20020_PlaylistManager.getCurrentPlaylist();
				this.showTrack(idx);
			}
		}

        // The banner goes into the content ad container; onDelayedAdLoad repeats the same call
        // into the same layout.
        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The -1 value asks applyTintColor to derive the tint from the toolbar theme's text colour
		// before any swatch has arrived.
		this.applyTintColor(-1);
	}

	/**
	 * Recolours the play and pause icons and the five text views in the controls bar with
	 * tintColor; views missing from the layout are skipped one by one.
	 */
	private void applyTintColor(int color) {
		// The -1 sentinel derives the tint from the toolbar theme's text colour. If the theme
		// attribute resolves to 0, the previous tintColor is kept and applied again.
		if (color == -1) {
			final int toolbar_theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbar_theme));
				this.tintColor = color;
			}
		} else {
			this.tintColor = color;
		}

		ImageView iv = (ImageView)this.findViewById(R.id.play);
		if (iv != null) {
			// SRC_IN keeps the icon's shape as alpha and replaces every visible pixel with the
			// tint, so the icon is drawn as a solid single colour.
			iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)this.findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) this.findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}

		tv = (TextView) this.findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}

		tv = (TextView) this.findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}

		tv = (TextView)this.findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}

		tv = (TextView)this.findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(this.tintColor);
		}
	}

	@Override
	protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent screens come from a string array resource rather than from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same container after the base class's delayed-load
        // handling has run.
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A playlist set earlier by onNewIntent or a service connection is kept; only a missing
        // one is fetched from the manager.
        if (this.playlist == null) {
            this.playlist = Podcast20020_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            // A trackIndex already set wins over the intent extra; for example, after rotation a
            // saved index of 3 is shown even if the launching intent asked for index 0.
            if (this.trackIndex != -1) {
                this.showTrack(trackIndex);
            } else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int idx = intent.getIntExtra("TRACK_INDEX", -1);
					if (idx != -1) {
						this.showTrack(idx);
					}
                }
            }
        }

        // Read on every start, so a change made in the preferences screen takes effect when the
        // user returns here.
        this.playMode = PodcastPreferences.getPlayMode(this);

        // Binding is asynchronous; audioService stays null until
        // audioConnection.onServiceConnected runs. The player type 2 put here is the same value
        // later compared in onServiceConnected and in the state receiver.
        if (!this.serviceBound  &&  !this.serviceBinding) {
            this.serviceBinding = true;

            final Intent svc = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            svc.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
            this.bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound: as a started service it keeps running after
        // onStop unbinds, so downloads can continue while this screen is not visible.
        if (!this.cacheBound  &&  !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            final Intent svc = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);

            this.startService(svc);
            this.bindService(svc, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound) {
            if (this.audioCacheService != null) {
                // Selects the shared cache file and preloads this podcast's own one; the LOADED
                // branch of AudioCacheServiceReceiver reacts to either of these two names.
                this.audioCacheService.setCurrentFile("audio_cache.dat");
                this.audioCacheService.preloadFile("Podcast20020_cache.dat");
            }
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and clears the field, so there is one registration per visible period.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            // A freshly constructed object is not null, so this check always passes and the
            // receiver is registered.
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (this.audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");

            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
            }
        }

        // If the audio service has not connected yet, setupSeekBar does nothing;
        // onServiceConnected calls it again once the service is available.
        this.setupSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private boolean isPlaylistActive() {
        // True when the service holds a playlist that isSamePlaylist considers equal to this
        // screen's, regardless of which track the service is on.
        return this.audioService != null  &&  this.playlist != null  &&  this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isCurrentTrack() {
        // Compares with the playlist's own current index, not the service's, so it answers whether
        // the shown episode is the playlist's current one.
        return this.playlist != null  &&  this.playlist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isPlayingCurrentTrack() {
        // Requires both the same playlist and the service's currentTrackIndex equal to the shown
        // index; a null service or playlist gives false.
        return this.audioService != null  &&  this.playlist != null  &&  this.playlist.isSamePlaylist(this.audioService.getPlaylist())  &&  this.audioService.currentTrackIndex == this.trackIndex;
    }

    private boolean isDownloading(final String fromUri) {
        // Only the DOWNLOADING status counts here; isQueuedOrDownloading below also accepts
        // QUEUED.
        if (this.audioCacheService == null) return false;
        final CacheStatus state = this.audioCacheService.getStatus(fromUri);
        return state == CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(final String fromUri) {
        if (this.audioCacheService == null) return false;
        final CacheStatus status = this.audioCacheService.getStatus(fromUri);
        return status == CacheStatus.QUEUED  ||  status == CacheStatus.DOWNLOADING;
    }

    private boolean isPlayingFile(String file) {
        // Compares with the shown episode's URI, not with what the service plays; null or empty
        // input gives false, so an episode without a URI matches nothing.
        return file !=null  &&  file.length() > 0  &&  file.equals(this.getCurrentFile());
    }

    private CacheStatus getCacheStatus(String fileUrl) {
        // Without a bound cache service every file reports NONE, which showTrack treats like any
        // status other than DOWNLOADING.
        if (this.audioCacheService != null) {
            return this.audioCacheService.getStatus(fileUrl);
        }
        return CacheStatus.NONE;
    }

    /**
     * Puts the bar at 0 and the time label at "0:00"; callers that want a saved position call
     * restoreProgress afterwards.
     */
    private void resetProgress() {
        if (this.seekBar ==null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Fills the seek bar from the service's live position when it is prepared on this episode,
     * otherwise from the cache's saved position, and installs the user-seek listener; it does
     * nothing until the service is bound.
     */
    private void setupSeekBar() {
        // Set up seekbar
        //
        this.seekBar =(SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null  &&  this.audioService != null) {
            boolean isCorrectTrackPlaying =
                    (this.playlist != null  &&  this.playlist.isSamePlaylist(this.audioService.getPlaylist()))  &&
                            this.audioService.currentTrackIndex == this.trackIndex;

            // Duration and position come from the same service, so max and progress share units
            // and the thumb sits proportionally.
            if (this.audioService.isPrepared()  &&  isCorrectTrackPlaying) {
                this.seekBar.setMax(this.audioService.getDuration());

                final int progress = this.audioService.getPosition();
                // A position of 0 or less is shown as "0:00" instead of being passed to the
                // formatter.
                if (progress > 0) {
                    this.seekBar.setProgress(progress);
                    final String progressText = TimeFormatter.formatTime(progress);
                    this.setCurrentTime(progressText);
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                final int total = this.audioService.getDuration();
                // A duration of 0 or less shows "0:00" as the total instead of a formatted value.
                this.setTotalTime(total > 0 ? TimeFormatter.formatTime(total) : "0:00");

                // Starts the once-a-second updater only while the service is actually playing;
                // progressUpdater reschedules itself from then on.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                // Not active on this episode: the cache's saved position is shown instead, so an
                // episode left at 65000 reopens with the thumb there and its formatted time.
                final AudioItem audioItem = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
                if (this.audioCacheService!=null  &&  audioItem!=null) {
                    final int progress = this.audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        final String progressText = TimeFormatter.formatTime(progress);
                        this.setCurrentTime(progressText);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // A new listener replaces any previous one on each call, so repeated calls leave one
            // active listener.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only touches by the user are handled; the setProgress calls made by the
                    // updater and receivers arrive with fromUser false and so cause no seek.
                    if (fromUser  &&  Podcast20020_Episode.this.audioService != null) {
                        final boolean samePlaylist = Podcast20020_Episode.this.playlist!=null?Podcast20020_Episode.this.playlist.isSamePlaylist(Podcast20020_Episode.this.audioService.getPlaylist()):false;
                        final boolean sameTrack = Podcast20020_Episode.this.audioService.currentTrackIndex == Podcast20020_Episode.this.trackIndex;
                        // When another track plays, the service is left alone; the new position is
                        // only stored in the cache, and getSeekPosition hands it to the next
                        // play().
                        if (samePlaylist  &&  sameTrack) Podcast20020_Episode.this.audioService.seekTo(progress);
                        Podcast20020_Episode.this.setCurrentTime(TimeFormatter.formatTime(progress));
                        if (Podcast20020_Episode.this.audioCacheService != null) {
                            // Stored for the shown episode's URI so restoreProgress can show it
                            // again later.
                            Podcast20020_Episode.this.audioCacheService.setProgress(Podcast20020_Episode.this.getCurrentFile(), progress);
                        }
                    }
                }
            });

            // Shows the pause button only when the service is playing this episode; otherwise the
            // play button is shown.
            this.updateButtons(this.audioService.isPlaying()  &&  isCorrectTrackPlaying);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; if that reference yields null,
            // serviceBound stays false and nothing below runs.
            Podcast20020_Episode.this.audioService = (AudioService) (((ServiceBinder) service).serviceReference.get());
            if (Podcast20020_Episode.this.audioService  == null) return;
            Podcast20020_Episode.this.serviceBound = true;

            // Update seekbar, clear currently playing stuff, etc.
            //
            Podcast20020_Episode.this.setupSeekBar();

            // Without a playlist of its own, this screen adopts the service's playlist only when
            // it is non-empty, was started with player type 2 and names this activity's class.
            if (Podcast20020_Episode.this.playlist == null) {
                // This activity was NOT passed a playlist when launched,
                // check if the current service playlist might match this activity
                //
                final Playlist audioServicePlaylist = Podcast20020_Episode.this.audioService.getPlaylist();

                if (audioServicePlaylist !=null  &&  audioServicePlaylist.size() > 0  &&  Podcast20020_Episode.this.audioService.getPlayerType() == 2) {
                    final String activityClassName = Podcast20020_Episode.this.getClass().getName();

                    // Matches either the exact class name or a stored fragment of it that the
                    // class name contains.
                    if (activityClassName.equals(audioServicePlaylist.activityClassName)  ||  activityClassName.contains(audioServicePlaylist.classNameFragment)) {
                        Podcast20020_Episode.this.playlist = audioServicePlaylist;
                        Podcast20020_Episode.this.showTrack(Podcast20020_Episode.this.playlist.getCurrentIndex());
                    }
                }

                return;
            }

            final Playlist audioServicePlaylist = Podcast20020_Episode.this.audioService.getPlaylist();

            if (audioServicePlaylist == null  ||  audioServicePlaylist.size()==0) {
                // The audio service does not have a playlist, (re)activate service with
                // this activity's playlist
                //
                Podcast20020_Episode.this.audioService.setPlaylist(Podcast20020_Episode.this.playlist);
                Podcast20020_Episode.this.audioService.playerType = 2;
            } else {
                // Audio service has playlist, check if it matches this activity's playlist
                //
                if (Podcast20020_Episode.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    // The service's instance replaces the local one, so current index and state
                    // read later come from the object the service updates.
                    Podcast20020_Episode.this.playlist = audioServicePlaylist;
                } else {
                    // Playlists do not match. Hand this activity's playlist to the service
                    // if the service playlist is not currently playing/preparing/paused
                    //
                    if (audioServicePlaylist.state != PlaybackState.Preparing  &&
                            audioServicePlaylist.state != PlaybackState.Playing  &&
                            audioServicePlaylist.state != PlaybackState.Paused) {
                        Podcast20020_Episode.this.audioService.setPlaylist(Podcast20020_Episode.this.playlist);
                        Podcast20020_Episode.this.audioService.playerType = 2;
                    }
                }
            }

            // Forces onPrepareOptionsMenu to run again, since the go-to-current item depends on
            // the service's playlist.
            Podcast20020_Episode.this.supportInvalidateOptionsMenu();

            // When the service is paused on exactly the shown item, the time starts blinking to
            // signal the paused state.
            if (Podcast20020_Episode.this.audioService != null  &&  Podcast20020_Episode.this.playlist.getCurrentIndex() == Podcast20020_Episode.this.trackIndex  &&  Podcast20020_Episode.this.audioService.state == PlaybackState.Paused) {
                final AudioItem currentItem = Podcast20020_Episode.this.playlist.getCurrentItem();
                if (currentItem != null  &&  currentItem.isSameAs(Podcast20020_Episode.this.audioService.getCurrentItem())) {
                    // Blink while paused
                    //
					Podcast20020_Episode.this.startBlink();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes every later check see an unbound service until the next
            // connection.
            Podcast20020_Episode.this.serviceBound = false;
            Podcast20020_Episode.this.audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service arrives through the same ServiceBinder pattern as the audio
            // service.
            Podcast20020_Episode.this.audioCacheService = (AudioCacheService)(((ServiceBinder) service).serviceReference.get());

            // Set before the null check, so a connection without a service object still counts as
            // bound and is unbound in onStop.
            Podcast20020_Episode.this.cacheBound = true;

            if (Podcast20020_Episode.this.audioCacheService != null) {
                Podcast20020_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast20020_Episode.this.audioCacheService.preloadFile("Podcast20020_cache.dat");

                if (Podcast20020_Episode.this.playlist!=null) {
                    final AudioItem audioItem = Podcast20020_Episode.this.playlist.getItem(Podcast20020_Episode.this.trackIndex);
                    if (audioItem != null) {
                        // Update download status
                        Podcast20020_Episode.this.updateStatusFor(audioItem.uri);

                        // Update progress, if audio not "active"
                        boolean audioActive =
                                (Podcast20020_Episode.this.audioService != null  &&
                                        (Podcast20020_Episode.this.playlist.isSamePlaylist(Podcast20020_Episode.this.audioService.getPlaylist())  &&
                                                Podcast20020_Episode.this.audioService.currentTrackIndex == Podcast20020_Episode.this.trackIndex));

                        // While the service is on this episode its live position is authoritative,
                        // so the saved position is restored only when it is not.
                        if (!audioActive) {
                            Podcast20020_Episode.this.restoreProgress(audioItem.uri);
                        }

                    }
                    // Runs whenever a playlist exists, even when trackIndex has no item, so the
                    // menu items get hidden in that case.
                    Podcast20020_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast20020_Episode.this.cacheBound = false;
            Podcast20020_Episode.this.audioCacheService = null;
        }
    };

    /**
     * Swaps the play and pause buttons and points the surrounding layout's click at the matching
     * listener; with playing true, the pause button is visible and tapping the layout pauses.
     */
    private void updateButtons(boolean playing) {
        if (this.playButton ==null) this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.pauseButton ==null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.buttonsLayout ==null) this.buttonsLayout = this.findViewById(R.id.buttons);

        if (buttonsLayout != null)
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing?View.GONE:View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing?View.VISIBLE:View.GONE);
    }

    /**
     * Brings buttons, blink and status text in line with the service's state for the shown
     * episode; it does nothing while the service is unbound.
     */
    private void syncWithService() {
        if (this.audioService == null) return;

        final boolean isCurrent = this.isPlayingCurrentTrack();
        final boolean isPlaying = isCurrent  &&  this.audioService.isPlaying();
        this.updateButtons(isPlaying);
        // Another episode or playlist is active: blinking stops and only the play button stays
        // visible.
        if (!isCurrent) {
            this.stopBlink();
            return;
        }

        final String uri = this.getCurrentFile();
        final PlaybackState playbackState = this.audioService.getState();
        if (playbackState == PlaybackState.Playing) {
            this.setupSeekBar();
            this.stopBlink();
            // A cache status other than NONE wins over the plain PLAYING label, as resolveState
            // shows.
            this.updateStatusView(this.resolveState(uri, CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            this.startBlink();
            this.updateStatusView(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            // Stopped playback puts the bar back to 0 rather than keeping the last position.
            this.resetProgress();
            this.stopBlink();
            this.updateStatusView(this.resolveState(uri, CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            this.stopBlink();
            // While preparing, "buffering" is shown only for a remote episode the cache cannot
            // serve; a cached or local file keeps the current status text.
            if (this.playlist == null) return;

            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null  &&  item.isRemote()) {
                final boolean isAvailableInCache =
						(this.audioCacheService != null) &&
								this.audioCacheService.isAvailable(item.uri);
				if (!isAvailableInCache) {
					this.setStatusText(this.getString(R.string.buffering));
				}
            }
        }
    }

    /**
     * Returns the cache's status when it has one and the given fallback only for NONE; for
     * example, a downloaded file that is playing shows the DOWNLOADED label, an uncached one shows
     * PLAYING.
     */
    private CacheStatus resolveState(String fileUrl, CacheStatus playbackState) {
        CacheStatus state = this.audioCacheService != null ? this.audioCacheService.getStatus(fileUrl) : CacheStatus.NONE;
        if (state != CacheStatus.NONE) return state;
        return playbackState;
    }

    /**
     * Recomputes the download, cancel and delete items from the cache state and invalidates the
     * options menu only if at least one visibility changed, so unchanged state causes no redraw.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        // Without a cache service or playlist no download action can work, so the three items are
        // hidden.
        if (this.audioCacheService == null  ||  this.playlist ==null) {
            if (this.downloadItem != null  &&  this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidate = true;
            }

            if  (this.cancelDownloadItem != null  &&  this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if  (this.deleteItem != null  &&  this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidate = true;
            }
        } else {
            final String fileUrl = this.getCurrentFile();
            final AudioItem item = this.playlist.getItem(trackIndex);

            // True for a remote episode that the cache cannot yet serve; download and cancel
            // depend on it.
            boolean isPlayable = item != null  &&  item.isRemote()  &&  !audioCacheService.isAvailable(fileUrl);

            if (this.downloadItem != null) {
                final boolean currentlyVisible = this.downloadItem.isVisible();
                // Download also needs canDownload, which rules out queued, downloading, downloaded
                // or playing files.
                final boolean newItemVisible = isPlayable  &&  canDownload(fileUrl);

                if (currentlyVisible != newItemVisible) {
                    this.downloadItem.setVisible(newItemVisible);
                    invalidate = true;
                }
            }

            if  (this.cancelDownloadItem != null) {
                final boolean currentlyVisible = this.cancelDownloadItem.isVisible();
                // Here only an active download shows the cancel item; onPrepareOptionsMenu also
                // shows it for a queued one.
                final boolean newItemVisible = isPlayable  &&  isDownloading(fileUrl);

                if (currentlyVisible != newItemVisible) {
                    this.cancelDownloadItem.setVisible(newItemVisible);
                    invalidate = true;
                }
            }

            if  (this.deleteItem != null) {
                final boolean currentlyVisible = this.deleteItem.isVisible();
                // Delete is shown only for a remote episode whose file the cache already holds.
                final boolean newItemVisible = item != null  &&  item.isRemote()  &&  this.audioCacheService.isAvailable(this.getCurrentFile());

                if (currentlyVisible != newItemVisible) {
                    this.deleteItem.setVisible(newItemVisible);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void startBlink() {
        // Whether blinking actually runs depends on Blinker; this only forwards the start.
        if (this.blinker !=null) this.blinker.start();
    }

    private void stopBlink() {
        // After stopping, the time is forced visible because the last blink may have left it
        // hidden; with no time view looked up yet, nothing is stopped.
        if (this.blinker !=null  &&  this.currentTimeView !=null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses only when the service is on the shown episode; the PAUSED status is written to the
     * cache before the PAUSE action reaches the service.
     */
    private void pause() {
        final boolean isCurrentlyPlayingCurrentTrack =
                this.audioService != null  &&
                        this.playlist != null  &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist())  &&  this.audioService.currentTrackIndex == this.trackIndex);

        if (isCurrentlyPlayingCurrentTrack) { // Pause current track
            if (this.audioCacheService != null) {
                this.audioCacheService.setStatus(this.getCurrentFile(), CacheStatus.PAUSED);
            }

            final Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            this.startService(serviceIntent);
        }
    }

    /**
     * Picks a playback path for the shown episode: local or asset files and cached remote files
     * play through the service, uncached remote files stream in STREAM mode or are downloaded
     * otherwise.
     */
    private void play(final PlayerType playMode) {
        // An invalid trackIndex, including -1, or a missing playlist means there is nothing to
        // play.
        if (this.playlist == null  ||  !this.playlist.isValidIndex(this.trackIndex)) return;

        // A bound service gets this screen's playlist even if it held another one, and is marked
        // active with player type 2.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
        }

        // Start playing current track
        final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
        if (currentItem == null) return;

        final String fileUrl = currentItem.uri;

        if (currentItem.isLocal() || currentItem.isAsset()) {
            // Play local file
            final Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.trackIndex);
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			// Playback starts where the seek bar stands, and the same position is stored in the
			// cache for this file.
			final int position = getSeekPosition();
            serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);

            if (this.audioCacheService != null) {
                this.audioCacheService.setProgress(fileUrl, position);
            }
            updateStatusView(CacheStatus.PLAYING);
            this.startAudioService(serviceIntent);
        } else if (currentItem.type.isLiveStream() || !currentItem.isRemote()) {
            // Return as is not playable
            return;
        } else if (this.audioCacheService != null) {
            // Start playing downloaded file?
            if (this.audioCacheService.isAvailable(fileUrl)) {
                final Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.trackIndex);
                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                final int pos = getSeekPosition();
                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", pos);
                this.audioCacheService.setProgress(fileUrl, pos);
                // STREAMING is shown only when the service is already on this file and streaming
                // it; otherwise PLAYING.
                updateStatusView(audioService != null
											&& isPlayingFile(audioService.getCurrentItem().uri)
											&& audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                this.startAudioService(serviceIntent);
            } else if (playMode == PlayerType.STREAM) {
                final Intent serviceIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", this.trackIndex);
                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
                final int pos = getSeekPosition();
                serviceIntent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", pos);
                this.audioCacheService.setProgress(fileUrl, pos);
                updateStatusView(audioService != null
								&& isPlayingFile(audioService.getCurrentItem().uri)
								&& audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                this.startAudioService(serviceIntent);
            } else if (this.canDownload(fileUrl)) {
                if (fileUrl !=null  &&  fileUrl.length() > 0) {
                    // Without external storage no download is started and only a toast explains
                    // why.
                    if (StorageUtils.isExternalStorageAvailable()) {
                        this.audioCacheService.setProgress(fileUrl, getSeekPosition());
                        final boolean started = this.audioCacheService.download(fileUrl, true);
                        if (!started) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // A remote episode without a bound cache service cannot be streamed, played from cache
            // or downloaded from here.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Returns the bar's progress, or 0 when the bar is not found.
	 */
	private int getSeekPosition() {
        if (this.getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Starting the service keeps it running independently of this screen; binding afterwards lets
     * the screen read its state, and when already bound the bar is refreshed instead.
     */
    private void startAudioService(final Intent intent) {
        this.startService(intent);

        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update seekbar, clear currently playing stuff, etc.
            //
            this.setupSeekBar();
        }
    }

    /**
     * Returns the shown episode's URI or an empty string; the receivers require a non-empty URI,
     * so the empty string matches no broadcast.
     */
    private String getCurrentFile() {
        if (this.playlist !=null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            return item !=null?item.uri:"";
        } else {
            return "";
        }
    }

    /**
     * Finds the download bar on first use and hides it; this runs when a download ends, is
     * cancelled, fails or is not running.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress ==null) {
            this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }

        if (this.downloadProgress !=null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The view is found lazily and cached; a missing view makes this a no-op.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView =(TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Cached view lookup; stopBlink and the blink runnable also use this same field.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView =(TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Writes free text into the status line, used for buffering, download progress, error and
     * deletion messages that have no CacheStatus label.
     */
    private void setStatusText(String statusText) {
        if (this.statusView == null) {
            this.statusView =(TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(statusText);
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the current status text.
     */
    private void updateStatusFor(String fileName) {
        if (this.audioCacheService!=null) {
            this.updateStatusView(this.audioCacheService.getStatus(fileName));
        }
    }

    /**
     * STOPPED and READY show an empty status line; every other status shows its own label.
     */
    private void updateStatusView(CacheStatus status) {
        if (this.statusView ==null) {
            this.statusView =(TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusView != null) {
			if (status==CacheStatus.STOPPED || status==CacheStatus.READY) {
				this.statusView.setText("");
			} else {
				this.statusView.setText(status.getLabel(this));
			}
        }
    }

    /**
     * Shows the playlist item at index and refreshes everything tied to it; an index without an
     * item returns before trackIndex changes, so the previous episode stays shown.
     */
    private void showTrack(int index) {
        if (this.playlist == null) return;
        AudioItem item = this.playlist.getItem(index);
        if (item == null) return;

        this.trackIndex = index;

        final String strTitle = item.title;
        final String strDescription = item.description;
        String strPubDate = "";

        // A parseable date is shown relative to now in minute steps with abbreviated months; an
        // unparseable one is shown as the raw text.
        if (item.date !=null  &&  item.date.length() > 0) {
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();

            if (pubDate !=null) {
                strPubDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                strPubDate = item.date;
            }
        }

        TextView textView = (TextView) this.findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(strTitle);
        }

        textView = (TextView)this.findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // Positions are shown one-based; index 0 in a playlist of 12 yields the values 1 and
            // 12 for the x_of_y string.
            final String trackText = this.getString(R.string.x_of_y, this.trackIndex+1, this.playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)this.findViewById(R.id.date_text);
        if (strPubDate !=null  &&  strPubDate.length() > 0) {
            if (textView != null) {
                textView.setText(strPubDate);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)this.findViewById(R.id.description_text);
        if (textView != null) {
            // A null description is replaced by the no_description text; an empty one is shown as
            // it is.
            textView.setText(strDescription == null ? this.getString(R.string.no_description) : strDescription);
        }

        // Show/hide artist metadata text
        //
        final TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
        final View artistLine = this.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) this.findViewById(R.id.artist_text);

        // With an empty artist string, the else branch runs and the heading, line and text are
        // hidden.
        final String currentTrackArtist = "";

        if (currentTrackArtist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
                artistText.setText(currentTrackArtist);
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

        this.updateStatusFor(item.uri);

        // The download bar is hidden unless this file is being downloaded right now.
        if (this.getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
            this.hideDownloadProgress();
        }

        // The total and the bar's max come from the feed duration; a duration of 90 gives a max of
        // 90000. A duration of 0 or less leaves both as they were.
        if (item.duration > 0) {
            this.setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (this.getSeekBar() != null) {
                this.seekBar.setMax(item.duration * 1000);
            }
        }
        // The saved position is shown after the feed duration sets the bar's max.
        this.resetProgress();
        this.restoreProgress(item.uri);

        // Menus are refreshed first, then syncWithService runs last so the live service state
        // overrides the saved position shown above.
        this.updateGotoItem();
        this.updateMenuItems();
        this.syncWithService();

        this.getActivityTitleForAnalytics();
        // The analytics category includes the name AppUtils resolves for podcastId, and the label
        // is the episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", strTitle);
    }

    /**
     * False without a cache service; otherwise true for every status except queued, downloading,
     * downloaded and playing, so NONE or an error allows a new download.
     */
    private boolean canDownload(String fromFile) {
        if (this.audioCacheService == null) return false;
        final CacheStatus status = this.audioCacheService.getStatus(fromFile);
        return status!=CacheStatus.QUEUED  &&  status!=CacheStatus.DOWNLOADING  &&  status!=CacheStatus.DOWNLOADED  &&  status!=CacheStatus.PLAYING;
    }

    /**
     * The go-to-current item appears only while the service plays this screen's playlist and the
     * shown episode is not the playlist's current one.
     */
    private void updateGotoItem() {
        if (this.gotoTrackItem == null) return;

        final boolean currentVisible = this.gotoTrackItem.isVisible();
        final boolean newItemVisible =
                this.audioService != null  &&
                        this.trackIndex !=-1  &&
                        this.isPlaylistActive()  &&
                        !this.isCurrentTrack();

        // The options menu is invalidated only when visibility actually changes.
        if (currentVisible != newItemVisible) {
            this.gotoTrackItem.setVisible(newItemVisible);
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Moves the bar and time to the cache's saved position for the file; a saved value of 0 or
     * less leaves them unchanged.
     */
    private void restoreProgress(String fromFile) {
        if (this.audioCacheService == null) return;

        int progress = this.audioCacheService.getProgress(fromFile);

        if (progress > 0) {
            if (this.getSeekBar() != null) {
                seekBar.setProgress(progress);
                final String progressText = TimeFormatter.formatTime(progress);
                this.setCurrentTime(progressText);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save downloads if configured to do so
        AudioCacheService.requestCacheSave(this, this.audioCacheService);

        // Unbinding does not stop the started services, so playback and downloads continue; the
        // flags are cleared so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }

        // Unregistered here so no broadcast reaches this screen while it is not visible; onStart
        // registers new receivers.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        // These views are looked up again through the lazy getters on next use.
        this.statusView =null;
        this.seekBar = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            final Playlist newPlaylist = Podcast20020_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            final int idx = intent.getIntExtra("TRACK_INDEX", -1);
            if (idx != -1) {
                this.showTrack(idx);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
		this.finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play gets a fresh request code, so its PendingIntent
                        // does not replace one created for another episode.
                        final int notificationRequestCode = RequestCodes.next();
                        final PendingIntent autoStartPendingIntent =
                                Podcast20020.buildPlayPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, notificationRequestCode);

						if (audioCacheService != null) {
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD action with the URI, autoplay flag and pending intent
							// starts it.
							audioCacheService.startDownload(getCurrentFile(), false, true, autoStartPendingIntent);
						} else {
							final Intent svc = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
							svc.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
							svc.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", autoStartPendingIntent);
							startService(svc);
						}
                        // The break leads to the analytics event below; without a playlist or item
                        // the case returns true directly.
                        break;
                    }
                }
                return true;
            case 12:
                if (this.audioCacheService != null) {
                    // Plain download without autoplay; the intent fallback carries the same URI
                    // with AUTOPLAY false.
                    audioCacheService.download(this.getCurrentFile(), false);
                } else {
                    final Intent svc = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
                    svc.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    this.startService(svc);
                }
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    // Cancel works only through a bound cache service; with none, the item is
                    // still reported as handled.
                    audioCacheService.cancelDownload(this.getCurrentFile());
                }
                return true;
            case 14:
                // Streams regardless of the stored play mode, while id 15 plays in the stored
                // mode.
                play(PlayerType.STREAM);
                break;
            case 15:
                play(this.playMode);
                break;
            case 16:
                if (this.isPlayingCurrentTrack()) {
                    this.pause();
                }
                return true;
            case 17:
                if (this.isPlaylistActive()) {
                    final Intent svc = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(svc);
                }
                return true;
            case 18:
                if (this.isPlaylistActive()) {
                    // Seeks the service to 0 and clears the saved position of the playlist's
                    // current item, which can differ from the shown episode.
                    this.audioService.seekTo(0);

                    if (this.audioCacheService!=null  &&  this.playlist!=null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        if (audioItem!=null) {
                            this.audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    // The shown bar is reset only when the service is on the shown episode, so
                    // another track's rewind leaves it as it is.
                    if (this.getSeekBar() != null  &&  this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteDownload(this.getCurrentFile());
                } else {
                    final Intent svc = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
                    this.startService(svc);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast20020");

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast20020_activity_title);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist only the header title is shown.
        if (this.audioCacheService == null || this.playlist ==null) return;

        final AudioItem audioItem = this.playlist.getItem(this.trackIndex);

        // Remote episodes not yet in the cache get download, cancel and stream entries, plus pause
        // and stop when the service is on this episode.
        if (audioItem != null  &&  audioItem.isRemote()  &&  !this.audioCacheService.isAvailable(this.getCurrentFile())) {
            if (downloadsEnabled  &&  canDownload(this.getCurrentFile())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(this.getCurrentFile())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Streaming is offered unless the file is already streaming, downloading, downloaded,
            // playing or paused.
            boolean canStream = false;
			if (this.audioCacheService!=null) {
                final CacheStatus state = this.audioCacheService.getStatus(this.getCurrentFile());
                if (state != CacheStatus.STREAMING
						&& state!=CacheStatus.DOWNLOADING && state!=CacheStatus.DOWNLOADED && state!=CacheStatus.PLAYING && state!=CacheStatus.PAUSED) {
                    canStream = true;
                }
            }
            if (canStream) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }

            if (this.isPlayingCurrentTrack()  &&  this.audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }

            if (this.isPlayingCurrentTrack()  &&  (this.audioService.isPlaying()  ||  this.audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            // With no service, isPlayingCurrentTrack returns false, so the condition
            // short-circuits and the play entry is added without calling isPlaying.
            if (this.audioService == null) {
                if (!this.isPlayingCurrentTrack()  ||  !this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!this.isPlayingCurrentTrack()  ||  !this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }

                if (this.isPlayingCurrentTrack()  &&  this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                if (this.isPlayingCurrentTrack()  &&  (this.audioService.isPlaying()  ||  this.audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered only once the bar has moved past 0.
        if (this.seekBar  !=null  &&  this.seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }

        // A file the cache can serve can be deleted from any branch above, local or remote.
        if (this.audioCacheService.isAvailable(this.getCurrentFile())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * findItem returns null for an id not yet present, so repeated calls with the same id add one
     * entry.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    @Override
    protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items whose visibility updateMenuItems and onPrepareOptionsMenu
        // change later.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);

        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

		if (this.showShareItem) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

        // The base class's overload receives the inflater and the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
		boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                String msg = null;

                if (this.playlist != null) {
                    // Jumps to the playlist's current index; -1 or a missing playlist shows a
                    // toast instead.
                    final int current = this.playlist.getCurrentIndex();
                    if (current != -1) {
                        this.showTrack(current);
						handled = true;
                    } else {
                        msg = this.getString(R.string.no_current_track);
                    }
                } else {
                    msg = this.getString(R.string.error_no_playlist);
                }

                if (msg != null) {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					handled = true;
                }

                break;
            case R.id.rewind:
                // Same rewind steps as context id 18: seek the service to 0, clear the saved
                // position, and reset the bar only for the shown episode.
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);

                    if (this.audioCacheService!=null  &&  this.playlist!=null) {
                        AudioItem audioItem = this.playlist.getCurrentItem();
                        if (audioItem!=null) {
                            this.audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (this.getSeekBar() != null  &&  this.isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }

				handled = true;
                break;
            case R.id.stop:
                if (this.isPlaylistActive()) {
                    final Intent svc = new Intent("com.mivorio.dev430593.app476307.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(svc);
                }

				handled = true;
                break;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(this.getCurrentFile(), false);
                } else {
                    Intent svc = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
                    svc.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
                    this.startService(svc);
                }

				handled = true;
                break;
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(this.getCurrentFile());
                }

				handled = true;
                break;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteDownload(this.getCurrentFile());
                } else {
                    Intent svc = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    svc.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", this.getCurrentFile());
                    this.startService(svc);
                }

				handled = true;
                break;
			case R.id.preferences:
				final Intent prefsActivity = new Intent(this, PodcastPreferences.class);
				startActivity(prefsActivity);
				handled = true;
				break;
			case R.id.share:
				// The share text starts as the activity title and, when an item exists, becomes
				// "title (author, album, date) url" with absent parts left out; the listening_to
				// string wraps it.
				String shareText = getTitle().toString();

				// Get current track information
				if (this.playlist != null) {
					String itemTitle = "";
					final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null) {
						itemTitle = audioItem.title;
						final String itemUrl = audioItem.uri;

						final String author = audioItem.author;
						final String album = audioItem.album;
						final String date = audioItem.date;
						final boolean hasAuthor = author != null && author.length() > 0;
						final boolean hasAlbum = album != null && album.length() > 0;
						final boolean hasDate = date != null && date.length() > 0;

						if (hasAuthor || hasAlbum || hasDate) {
							itemTitle =
									itemTitle + " (";

							if (hasAuthor) {
								itemTitle += author;
								if (hasAlbum) {
									itemTitle += ", " + album;
								}

								if (hasDate) {
									final Date dt = DateParser.parse(date);
									if (dt != null) {
										// The date is parsed again and formatted as an abbreviated
										// date; a value that does not parse is left out of the
										// text.
										itemTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								itemTitle += album;
								if (hasDate) {
									final Date dt = DateParser.parse(date);
									if (dt != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								final Date dt = DateParser.parse(date);
								if (dt != null) {
									itemTitle += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							itemTitle += ")";
						}

						// Build share text
						itemTitle += " ";
						itemTitle += itemUrl;
					}
					shareText = itemTitle;
				}

				// A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				handled = true;
				break;
        }

		if (!handled) handled = super.onOptionsItemSelected(item);
		return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist == null  ||  this.audioService == null) {
                this.gotoTrackItem.setVisible(false);
            } else {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int current = this.playlist.getCurrentIndex();
                // Shown only when the service holds this playlist and its current index is set and
                // differs from the shown one.
                this.gotoTrackItem.setVisible(samePlaylist  &&  current != -1  &&  current != this.trackIndex);
            }
        }

        // Download items are gated here by downloadsEnabled too; without it, or without a cache
        // service or playlist, all three are hidden.
        if (downloadsEnabled   &&  this.audioCacheService!=null  &&  this.playlist!=null) {
            final String fileUrl = this.getCurrentFile();
            final AudioItem audioItem = this.playlist.getItem(this.trackIndex);

            final boolean isPlayable = audioItem != null  &&  audioItem.isRemote()  &&  !this.audioCacheService.isAvailable(fileUrl);

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(isPlayable  &&  canDownload(fileUrl));
            }

            if  (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(isPlayable  &&  this.isQueuedOrDownloading(fileUrl));
            }

            if  (this.deleteItem != null) {
                this.deleteItem.setVisible(audioItem != null  &&  audioItem.isRemote()  &&  this.audioCacheService.isAvailable(this.getCurrentFile()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if  (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if  (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same "Track" key.
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Refreshes the bar from the service once a second while the service plays this episode; while
     * paused it updates once and stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast20020_Episode.this.seekBar != null  &&  Podcast20020_Episode.this.audioService != null  &&  (Podcast20020_Episode.this.audioService.isPlaying()  ||  Podcast20020_Episode.this.audioService.isPaused())) {
                boolean playlistsMatch = Podcast20020_Episode.this.playlist != null  &&  Podcast20020_Episode.this.playlist.isSamePlaylist(Podcast20020_Episode.this.audioService.getPlaylist());
                boolean trackMatches = Podcast20020_Episode.this.audioService.currentTrackIndex == Podcast20020_Episode.this.trackIndex;

                // Only show the service position when it is playing this episode's track
                //
                if (playlistsMatch  &&  trackMatches) {
                    int progress = Podcast20020_Episode.this.audioService.getPosition();

                    if (progress > 0) {
                        Podcast20020_Episode.this.seekBar.setProgress(progress);
                        final String progressText = TimeFormatter.formatTime(progress);
                        Podcast20020_Episode.this.setCurrentTime(progressText);
                    } else {
                        Podcast20020_Episode.this.seekBar.setProgress(0);
                        Podcast20020_Episode.this.setCurrentTime("0:00");
                    }
                }

                // Rescheduling stops as soon as the service is not playing; setupSeekBar starts
                // the loop again later.
                if (Podcast20020_Episode.this.audioService.isPlaying()) {
                    Podcast20020_Episode.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Reacts to playback broadcasts from the audio service, keeping only those about this screen's
     * player type and episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String _action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(_action)) {
                final String _stateName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                final int _playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);
                final AudioItem _currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app476307.extra.CURRENT_ITEM");

				// A broadcast counts for this screen only when it carries player type 2 and an
				// item equal to the playlist's current item, and that current index is the shown
				// one.
				final boolean match = (_playerType == 2) &&
						(Podcast20020_Episode.this.playlist !=null) &&
						(_currentItem !=null) &&
						(Podcast20020_Episode.this.playlist.getCurrentIndex() == Podcast20020_Episode.this.trackIndex) &&
						_currentItem.isSameAs(Podcast20020_Episode.this.playlist.getCurrentItem());
                // Otherwise the shown episode is not playing, so it shows its saved position, the
                // play button and no blink.
                if (!match) {
					Podcast20020_Episode.this.resetProgress();
					Podcast20020_Episode.this.restoreProgress(Podcast20020_Episode.this.getCurrentFile());
					Podcast20020_Episode.this.updateButtons(false);
					Podcast20020_Episode.this.stopBlink();
                } else {
                    // valueOf needs the STATE extra to hold the exact name of a PlaybackState
                    // constant.
                    final PlaybackState state = PlaybackState.valueOf(_stateName);
                    Podcast20020_Episode.this.updateButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        Podcast20020_Episode.this.setupSeekBar();
                        Podcast20020_Episode.this.stopBlink();
                        Podcast20020_Episode.this.updateStatusView(Podcast20020_Episode.this.resolveState(Podcast20020_Episode.this.getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        Podcast20020_Episode.this.startBlink();
                        Podcast20020_Episode.this.updateStatusView(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        Podcast20020_Episode.this.resetProgress();
                        Podcast20020_Episode.this.stopBlink();
                        Podcast20020_Episode.this.updateStatusView(Podcast20020_Episode.this.resolveState(Podcast20020_Episode.this.getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        Podcast20020_Episode.this.stopBlink();

						if (Podcast20020_Episode.this.playlist != null) {
							final AudioItem audioItem = Podcast20020_Episode.this.playlist.getItem(trackIndex);
							if (audioItem != null) {
								// Buffering is shown for a remote episode when the cache is
								// unbound or cannot serve the file.
								if (audioItem.isRemote() && (Podcast20020_Episode.this.audioCacheService == null || !Podcast20020_Episode.this.audioCacheService.isAvailable(audioItem.uri))) {
									Podcast20020_Episode.this.setStatusText(getString(R.string.buffering));
								}
							}
						}
                    }

                    // Once playback starts, the go-to-current item may need to appear or
                    // disappear.
                    if (PlaybackState.valueOf(_stateName) == PlaybackState.Playing) {
                        Podcast20020_Episode.this.updateGotoItem();
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(_action)) {
                String _file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                // Only positions for the shown episode's file move the bar; they are also stored
                // in the cache as the saved position.
                if (Podcast20020_Episode.this.isPlayingFile(_file)) {
                    int progress = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
                    if (Podcast20020_Episode.this.getSeekBar() != null) {
                        Podcast20020_Episode.this.seekBar.setProgress(progress);
                        final String progressText = TimeFormatter.formatTime(progress);
                        Podcast20020_Episode.this.setCurrentTime(progressText);
                    }

                    if (Podcast20020_Episode.this.audioCacheService != null) {
                        Podcast20020_Episode.this.audioCacheService.setProgress(_file, progress);
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(_action)) {
                // now playing text is not shown on this screen
            } else if ("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(_action)) {
                int newTrack = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", -1);

                // Follows the service to the next track only while it plays this playlist;
                // showTrack ignores an index of -1 without changing the screen.
                if (newTrack != Podcast20020_Episode.this.trackIndex && Podcast20020_Episode.this.isPlaylistActive()) {
                    Podcast20020_Episode.this.showTrack(newTrack);
                }
            } else if ("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(_action)) {
				// The error label appears only while the audio service is bound.
				if (Podcast20020_Episode.this.audioService != null) {
					Podcast20020_Episode.this.updateStatusView(CacheStatus.ERROR);
				}
			}
        }
    }

    /**
     * Reflects the file downloader's progress, cancel and error broadcasts for the shown episode's
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String _action = intent.getAction();
            if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.PROGRESS".equals(_action)) {
                // Show progress
                final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri !=null  &&  fromUri.length() > 0  &&  fromUri.equals(Podcast20020_Episode.this.getCurrentFile())) {
                    final long fileSize = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.PROGRESS_BYTES", 0);
                    final long totalSize = intent.getLongExtra("com.mivorio.dev430593.app476307.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows bytes of total and the bar shows both in
                    // progress units; the bar hides once progress reaches max.
                    if (totalSize > 0) {
                        String statusText = TimeFormatter.formatProgress(context, fileSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                        Podcast20020_Episode.this.setStatusText(statusText);
                        int progress = TimeFormatter.toProgressUnits(fileSize);
                        int max = TimeFormatter.toProgressUnits(totalSize);

                        if (Podcast20020_Episode.this.downloadProgress == null) {
                            Podcast20020_Episode.this.downloadProgress = (ProgressBar) Podcast20020_Episode.this.findViewById(R.id.download_progress);
                        }

                        if (Podcast20020_Episode.this.downloadProgress !=null) {
                            Podcast20020_Episode.this.downloadProgress.setMax(max);
                            Podcast20020_Episode.this.downloadProgress.setProgress(progress);
                            Podcast20020_Episode.this.downloadProgress.setVisibility(progress < max?View.VISIBLE:View.GONE);
                        }
                    } else {
                        // An unknown total (0) shows only the bytes received so far, without a bar
                        // update.
                        final String statusText = TimeFormatter.formatProgress(context, fileSize, context.getString(R.string.downloading_x_bytesize));
                        Podcast20020_Episode.this.setStatusText(statusText);
                    }

                    // A running download can change which menu items apply, so they are recomputed
                    // on each progress step.
                    Podcast20020_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.CANCELLED".equals(_action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri !=null  &&  fromUri.length() > 0  &&  fromUri.equals(Podcast20020_Episode.this.getCurrentFile())) {
                    Podcast20020_Episode.this.updateStatusView(CacheStatus.CANCELLED);
                    Podcast20020_Episode.this.hideDownloadProgress();
                    Podcast20020_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.FileDownloader.broadcast.ERROR".equals(_action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (fromUri !=null  &&  fromUri.length() > 0  &&  fromUri.equals(Podcast20020_Episode.this.getCurrentFile())) {
					final String msg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					// A non-empty message is shown inside the error_message text; otherwise the
					// generic ERROR label is used.
					if (msg != null && msg.length() > 0) {
						Podcast20020_Episode.this.setStatusText(context.getString(R.string.error_message, msg));
					} else {
						Podcast20020_Episode.this.updateStatusView(CacheStatus.ERROR);
					}

					Podcast20020_Episode.this.hideDownloadProgress();
                    Podcast20020_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: loaded cache files, download start and end, deletion, cancel,
     * errors and status changes for the shown episode's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String _action = intent.getAction();

            if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(_action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");

                // Either of the two cache files selected in onStart can finish loading, and both
                // change which menu items apply.
                if (fileName !=null  &&  (fileName.equals("audio_cache.dat")  ||  fileName.equals("Podcast20020_cache.dat"))) {
                    Podcast20020_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADING".equals(_action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file !=null  &&  file.length() > 0  &&  file.equals(Podcast20020_Episode.this.getCurrentFile())) {
                    Podcast20020_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(_action)  ||
					"com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(_action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the file is now cached, so
                // the bar hides and the status becomes DOWNLOADED.
                final String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if (file !=null  &&  file.length() > 0  &&  file.equals(Podcast20020_Episode.this.getCurrentFile())) {
                    Podcast20020_Episode.this.hideDownloadProgress();
                    Podcast20020_Episode.this.updateMenuItems();
                    Podcast20020_Episode.this.updateStatusView(CacheStatus.DOWNLOADED);

                    if (file != null  &&  Podcast20020_Episode.this.audioCacheService != null  &&  Podcast20020_Episode.this.playlist !=null) {
                        // Mark as "downloaded" in cache
                        final int progress = Podcast20020_Episode.this.isPlayingCurrentTrack()?Podcast20020_Episode.this.audioService.getPosition():-1;
                        // -1 means the audio service is unbound or on another track, so only the
                        // status is changed and the saved position is kept.
                        if (progress != -1) {
                            Podcast20020_Episode.this.audioCacheService.updateProgress(file, progress, CacheStatus.DOWNLOADED);
                        } else {
                            Podcast20020_Episode.this.audioCacheService.setStatus(file, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(_action)) {
                final String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");

                if (file !=null  &&  file.length() > 0  &&  file.equals(Podcast20020_Episode.this.getCurrentFile())) {
                    Podcast20020_Episode.this.setStatusText(context.getString(R.string.status_deleted));

                    // The deletion message stays 4500 ms, then the status line shows playing,
                    // paused, or the cache's status as the services report it at that time.
                    if (Podcast20020_Episode.this.handler!=null) Podcast20020_Episode.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Podcast20020_Episode.this.audioService != null) {
                                if (Podcast20020_Episode.this.audioService.isPlaying()) {
                                    Podcast20020_Episode.this.updateStatusView(CacheStatus.PLAYING);
                                } else if (Podcast20020_Episode.this.audioService.isPaused()) {
                                    Podcast20020_Episode.this.updateStatusView(CacheStatus.PAUSED);
                                } else if (Podcast20020_Episode.this.audioCacheService != null) {
                                    Podcast20020_Episode.this.updateStatusView(Podcast20020_Episode.this.audioCacheService.getStatus(Podcast20020_Episode.this.getCurrentFile()));
                                }
                            } else if (Podcast20020_Episode.this.audioCacheService != null) {
                                Podcast20020_Episode.this.updateStatusView(Podcast20020_Episode.this.audioCacheService.getStatus(Podcast20020_Episode.this.getCurrentFile()));
                            }

                            Podcast20020_Episode.this.updateMenuItems();
                        }
                    }, 4500);

                    // The toast appears at once, alongside the status text that the delayed
                    // runnable later replaces.
                    Toast.makeText(Podcast20020_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(_action)) {
				final String file = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                // Cancel only relabels the status and refreshes menus; the download bar is hidden
                // by the file downloader's own CANCELLED broadcast.
                if ((file !=null) && file.length() > 0 && file.equals(Podcast20020_Episode.this.getCurrentFile())) {
                    Podcast20020_Episode.this.updateStatusView(CacheStatus.CANCELLED);
					Podcast20020_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(_action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
                if ((fromUri !=null) && fromUri.length() > 0 && fromUri.equals(Podcast20020_Episode.this.getCurrentFile())) {
					final String msg = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						Podcast20020_Episode.this.setStatusText(context.getString(R.string.error_message, msg));
					} else {
						Podcast20020_Episode.this.updateStatusView(CacheStatus.ERROR);
					}

					Podcast20020_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(_action)) {
                // This broadcast names its file under FILE rather than FROM_URI, unlike the other
                // cache broadcasts.
                final String fileUrl = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILE");
                if ((fileUrl !=null) && (fileUrl.length() > 0) && fileUrl.equals(Podcast20020_Episode.this.getCurrentFile())) {
                    final String status = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATUS");
                    if (status !=null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant for
                        // valueOf to return it.
                        final CacheStatus cacheStatus = CacheStatus.valueOf(status);
                        Podcast20020_Episode.this.updateStatusView(cacheStatus);
                        Podcast20020_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }
}
