/*
 * Shows a podcast episode list and drives playback and offline caching for it through two bound
 * services: an audio service that plays a playlist and a cache service that downloads and tracks
 * files. The playlist is either built directly from resource arrays or loaded and expanded by a
 * playlist manager service, which answers with local broadcasts. PlaylistManagerReceiver then
 * swaps the new playlist in, syncs it to the audio service and rebuilds the adapter. onStart binds
 * both services and registers four local receivers, and onStop saves, unbinds and unregisters
 * them, so service references are only usable between the two. Track-info lookups run as
 * background tasks whose results are posted back through the main-thread handler and dropped if
 * the pending item has changed.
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
import android.support.v4.view.MenuItemCompat;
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

public class Podcast21646 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Set only by audioConnection once binding completes and cleared in onDestroy, so almost every
	 * caller null-checks it first; until the bind finishes, actions fall back to local playlist
	 * changes or do nothing.
	 */
	private AudioService audioService;
	/**
	 * Starts at -1 and is filled from AppUtils.getThemeColor in onCreate; it is only passed on to
	 * AppUtils.getAppName to build the fallback share text.
	 */
	int labelIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Usable only between cacheConnection's onServiceConnected and onStop, which sets it back to
	 * null; CacheSyncTask copies it to a local because of that.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound = false;
	/**
	 * Set before bindService in onStart and cleared in onStop, so a second onStart while a bind is
	 * still in flight does not bind the cache service twice.
	 */
	private boolean audioCacheStarting = false;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * While a permission round trip is in progress, pendingRequestCode holds the sound kind (1
	 * ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the list position, as the
	 * request methods assign them; both are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType preferredPlayerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;

	private Toast toast = null;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog is loading; it is saved across recreation, and task listeners compare
	 * against it so a result for an item no longer pending is dropped.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so cancelling progress dialog 3 or destroying the activity can stop
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri compared by isNewHtml; a live stream whose uri equals it shows empty info instead of
	 * starting a StreamInfoTask, and the value survives recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	private int defaultFlags = -536870913;
	private int defaultFlagsAlt = -536870913;

	/**
	 * Gates the download-and-play and download entries (groups 11 and 12) in the item context
	 * menu.
	 */
	private static boolean downloadEnabled;

	/**
	 * serviceBound turns true only in onServiceConnected; serviceStarting marks a bind already
	 * requested, so onStart and playTrack do not request another one.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * These three flags gate context groups 1 to 3; if a flag is false the selection is consumed
	 * without doing anything.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * Checked both when building the context menu and when group 4 is selected, so sharing needs
	 * it in both places.
	 */
	private boolean shareEnabled = false;
	/**
	 * True while track-info dialog 2 is on screen; onCreate restores it, and when it was set,
	 * onCreate passes a max age of 0 to loadPlaylist; the dialog's OK and cancel handlers clear
	 * it.
	 */
	boolean showingTrackInfo;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept and pinned as an action or
	 * removed.
	 */
	private boolean showShareAction = false;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand; it
	 * switches onCreate, onRestart and onStop between the load, save and expand paths.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start index 0 once both the playlist and the service are present; it is
	 * cleared after any auto-play attempt so it fires once.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSource cacheTask;
	private Playlist playlist;
	/**
	 * Whether the options menu keeps the refresh item; restored from saved state or derived from
	 * Playlist.isExpandable.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * A refresh spinner request that could not be shown yet because the menu item did not exist;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshInProgress;
	private SeekBar seekBar;
	/**
	 * Visibility the blinker applies on its next tick, flipped after each tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the main thread; background task callbacks post through it so
	 * dialog and view updates run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	private int toolbarColor;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
	 * once by onServiceConnected or updateAdapter and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Shared by all instances; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The bound service must hand back a ServiceBinder, or this cast throws; the actual
            // service comes from its serviceReference.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // adopt the service's copy of this playlist if it holds one, otherwise hand it ours
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    //the service has no current playlist, so send up ours
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value every intent from this screen sends, so the
                    // service is kept in the same mode whichever path reaches it.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking the service's instance rather than ours means the current index and
                    // playback state shown are those of what is actually playing.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
					}
                }
                // The cache statuses depend on the audio service's current track, so they are
                // reconciled again once that service is known.
                cacheSyncTask = new CacheSyncTask();
                if(cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				//if a track was selected to auto-play, do that now
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else {
					if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
            }
			// goto_current_track visibility depends on audioService, so the menu is rebuilt now
			// that it exists.
			supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Both file names are handed over on every connection; onStart repeats the same two
            // calls when the service is already bound.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast21646_cache.dat");

            // If the service already plays this playlist, marking it active again keeps it tied to
            // this screen after the cache service arrives.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

			// The adapter reads download states from the cache source, so it is attached as soon
			// as the service is available.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				((PlaylistAdapter)adapter).setCacheSource(audioCacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if(cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
			cacheTask = null;
			// Detaching the cache source keeps the adapter from querying a service that is gone.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				((PlaylistAdapter)adapter).setCacheSource(null);
			}
        }
    };

	/**
	 * Each tick flips the time label: starting with timeVisible false, the first tick hides it and
	 * sets the flag, and the next tick shows it again, producing a blink.
	 */
	private final Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Does nothing until both the service and seek bar exist; onStop sets seekBar to null,
			// which stops later ticks from touching views.
			if(audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none, so the label shows 0:00 instead of
				// a formatted time.
				if(pos != -1) {
					seekBar.setProgress(pos);
					if(timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if(timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(pos));
					}
				} else {
					seekBar.setProgress(pos);
					if(timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if(timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}
				// The runnable reschedules itself every 1000 ms only while the service reports
				// playing, so polling ends on its own after pause or stop.
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Wraps buildPlayIntent as a service PendingIntent with flags 0; callers pass a fresh
	 * RequestCodes.next() value so PendingIntents for different tracks are not matched to one
	 * another, since extras are not part of intent matching.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist,
													 int trackIndex, String trackTitle,
													 int requestCode) {
		Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		return PendingIntent.getService(context,
				requestCode,
				playIntent,
				0);
	}

	/**
	 * The play intent carries the track index, player type 2, the playlist id when a playlist
	 * exists, the manager's action prefix and a non-empty title, plus a nested PendingIntent that
	 * asks the playlist manager to load Podcast21646_playlist.json, each with its own request
	 * code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent playIntent = new Intent("com.mivorio.dev430593.app476307.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);

		if(playlist != null) {
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_ID", playlist.id);
		}
		String prefix = Podcast21646_PlaylistManager.getActionPrefix();
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_MANAGER_PREFIX", prefix);
		if(trackTitle != null && !trackTitle.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev430593.app476307.extra.TITLE", trackTitle);
		}

		Intent loadIntent = Podcast21646_PlaylistManager.createLoadIntent(context, "Podcast21646_playlist.json");
		int loadReqCode = RequestCodes.next();
		PendingIntent loadPendingIntent = PendingIntent.getService(context, loadReqCode, loadIntent, 0);
		playIntent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		return playIntent;
	}
	/**
	 * Evaluates to "podcast_event"; the call sites discard the returned value.
	 */
	private final static String analyticsEventName() {
		return ("Podcast" + "_event").toLowerCase();
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21646_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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

    /**
     * Builds the share text: title, then artist, album and formatted date in parentheses when any
     * of them is present, then the uri. For example, title "Ep 1", artist "Host", no album and a
     * date gives "Ep 1 (Host, <date>) <uri>". With no title it falls back to the bare uri, and a
     * null item yields the listening_to string around an empty text.
     */
    private String describeItem(AudioItem audioItem) {
		String text = "";
	    if (audioItem != null) {
	        String title = audioItem.title;
		    if (title != null && title.length() > 0) {
		        String band = audioItem.artist;
			    String album = audioItem.album;
			    String year = audioItem.date;
			    boolean haveBand = band != null  && band.length() > 0;
			    boolean haveAlbum = album != null  && album.length() > 0;
			    boolean haveYear = year != null && year.length() > 0;
	            if(haveBand || haveAlbum || haveYear) {
					title = title + " (";
					if(haveBand) {
						title = title + band;
						if(haveAlbum) {
							title = title + ", " + album;
						}
						if(haveYear) {
							// Dates come from DateParser and are formatted with the abbreviated,
							// date-only DateUtils flags, the same in all three branches.
							Date date = DateParser.parse(year);
							title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if(haveAlbum) {
						title = title + album;
						if(haveYear) {
							Date date = DateParser.parse(year);
							title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if(haveYear) {
						Date date = DateParser.parse(year);
						title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title = title + ")";
		        }
				// The title is non-empty at this point, so a space always separates it from the
				// uri.
				if(title.length() > 0) {
					title = title + " ";
				}
				String url = audioItem.uri;
				text = title + url;
		    } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
	    }
		return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
					// Play hands the service this screen's playlist first, so the index sent below
					// refers to this list; with no playlist the index defaults to 0.
					audioService.setPlaylist(playlist);
	                audioService.playerType = 2;

	                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
	                intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", currentIndex);
	                intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
	                startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast21646");
				}
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track;
                // otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
            } else if(id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE on the local playlist only; the toast
				// still shows when no playlist exists, even though nothing is changed.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					currentMode = Playlist.ShuffleMode.SHUFFLE;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_on), Toast.LENGTH_SHORT).show();
				} else {
					currentMode = Playlist.ShuffleMode.SEQUENTIAL;
					Toast.makeText(this, getString(R.string.audio_shuffle_is_off), Toast.LENGTH_SHORT).show();
				}
				if (playlist != null) {
					playlist.shuffleMode = currentMode;
				}
		    } else if(id == R.id.indicator_repeat) {
			    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
			    // the start is treated as OFF, so the first tap asks for ONE_TRACK.
			    Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			    switch (currentMode) {
			    	case OFF:
				        currentMode = Playlist.RepeatMode.ONE_TRACK;
					    String message = getString(R.string.repeating_current_song);
				        setRepeatMode(currentMode, message);
				        break;
				    case ONE_TRACK:
					    currentMode = Playlist.RepeatMode.ALL_TRACKS;
					    message = getString(R.string.repeating_all_songs);
				        setRepeatMode(currentMode, message);
				        break;
					case ALL_TRACKS:
						currentMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(currentMode, message);
						break;
				}
		    }
        }
    }

    @Override
    public void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0) {
			return;
		}

	    // The intent carries only the index; the episode screen gets the playlist through the
	    // manager's static setCurrentPlaylist, and the start goes through AdLoader so an
	    // interstitial may show first.
	    Intent intent = new Intent(this, Podcast21646_Episode.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast21646_PlaylistManager.setCurrentPlaylist(playlist);
	    AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * The group id encodes the action and the item id encodes the list position, which
     * onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel download, 14
     * stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Apart from share, entries
     * appear only while the cache service is bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewPosition) {
		final int currentIndex = viewPosition;
	    if(this.playlist == null || !playlist.isValidIndex(currentIndex)) {
		    return;
	    }

	    final AudioItem audioItem = playlist.getItem(currentIndex);
	    if(audioItem != null) {
		    menu.setHeaderTitle(audioItem.title);
	    } else {
	        menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }

	    if(audioCacheService != null) {
		    // This branch covers remote items not yet available in the cache; the else branch
		    // covers local or cached items.
		    if(audioItem != null && audioItem.isRemote() && !audioItem.isLocal() && !audioCacheService.isAvailable(audioItem.uri)) {

			    if(downloadEnabled) {
				    String fileName = audioItem.uri;
				    boolean showItem = false;
				    if(audioCacheService != null) {
					    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
					    // Download entries are hidden once the item is queued, downloading,
					    // downloaded or playing; download-and-play is also hidden while it
					    // streams.
					    showItem = (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
							    cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING) ? false : true;
				    }

				    if(showItem) {
					    if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
						    menu.add(11, currentIndex, 0, R.string.audio_context_menu_download_and_play);
					    }
					    menu.add(12, currentIndex, 0, R.string.audio_context_menu_download);
				    }
			    }
			    String fileName = audioItem.uri;
			    boolean showItem = false;
			    if(audioCacheService != null) {
				    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
				    showItem = (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) ? true : false;
			    }
			    if(showItem) {
				    menu.add(13, currentIndex, 0, R.string.audio_context_menu_cancel_download);
			    }

			    fileName = audioItem.uri;
			    if(audioCacheService != null) {
				    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
				    // Stream is offered only when the item is not already streaming, downloading,
				    // downloaded or playing.
				    showItem = (cacheStatus == CacheItem.CacheStatus.STREAMING || cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
						    cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING) ? false : true;
			    } else {
				    showItem = false;
			    }
			    if(showItem) {
				    menu.add(14, currentIndex, 0, R.string.audio_context_menu_stream);
			    }

			    boolean currentItem = false;
			    // currentItem can only become true when audioService is non-null, so the
			    // audioService calls guarded by it below run only with a bound service.
			    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					currentItem = playlist.isCurrentIndex(currentIndex);
				}
				if(currentItem && audioService.isPlaying()) {
				    menu.add(16, currentIndex, 0, R.string.audio_context_menu_pause);
			    }
			    // Rewind is offered for the current track once its playback position is past 0,
			    // and for any other track when the cache service holds saved progress above 0.
			    if(currentItem && (audioService.isPlaying() || audioService.isPaused())) {
				    menu.add(17, currentIndex, 0, R.string.audio_context_menu_stop);
				    if(audioService != null && audioService.getPosition() > 0) {
					    menu.add(18, currentIndex, 0, R.string.audio_context_menu_rewind);
				    }
			    } else {
				    if(audioCacheService.getProgress(audioItem.uri) > 0) {
					    menu.add(18, currentIndex, 0, R.string.audio_context_menu_rewind);
				    }
			    }
		    } else {
			    boolean currentItem = false;
			    if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					currentItem = playlist.isCurrentIndex(currentIndex);
				}

			    // Uses the playlist's own state rather than the service's; it defaults to Stopped
			    // when there is no playlist.
			    AudioService.PlaybackState currentState = AudioService.PlaybackState.Stopped;
				if(playlist != null) {
					currentState = playlist.state;
				}

			    // Play is offered unless this exact item is current and playing.
			    if(!currentItem || currentState != AudioService.PlaybackState.Playing) {
				    menu.add(15, currentIndex, 0, R.string.audio_context_menu_play);
			    }

			    if(currentItem) {
				    if(currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
					    menu.add(16, currentIndex, 0, R.string.audio_context_menu_pause);
				    }
				    if(currentState != AudioService.PlaybackState.Stopped) {
					    menu.add(17, currentIndex, 0, R.string.audio_context_menu_stop);
				    }
				    if(audioService != null && audioService.getPosition() > 0) {
					    menu.add(18, currentIndex, 0, R.string.audio_context_menu_rewind);
				    }
			    } else {
				    if(audioCacheService.getProgress(audioItem.uri) > 0) {
					    menu.add(18, currentIndex, 0, R.string.audio_context_menu_rewind);
				    }
			    }

			    // Delete appears only when the cache service reports a copy of this uri.
			    if(audioItem != null && audioCacheService.isAvailable(audioItem.uri)) {
					menu.add(19, currentIndex, 0, R.string.audio_context_menu_delete);
			    }
		    }
	    }
	    if(shareEnabled) {
		    menu.add(4, currentIndex, 0, R.string.audio_context_menu_share);
	    }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a phone radio for the ringtone type only; each failure shows a toast and
     * stops. Work is then handed to SetRingtoneService, and its outcome comes back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int viewPosition, int ringtoneType) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

		if(playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if(playlist.isValidIndex(viewPosition)) {
			audioItem = playlist.getItem(viewPosition);
		}
        if(audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Accepts only RingtoneManager's ringtone, notification and alarm constants, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position that onCreateItemContextMenu passed to menu.add; -1 is
        // left to the superclass.
        int viewPosition = item.getItemId();
        if(viewPosition != -1) {
            Intent intent;
            final int currentIndex = viewPosition;
            AudioItem audioItem;
            // groups 1, 2 and 3 set the item as ringtone, notification or alarm sound
            switch (item.getGroupId()) {
                case 1:
                    // If write-settings access is already granted, the flow goes straight to the
                    // storage permission step; otherwise the settings screen comes first and
                    // onActivityResult continues from there. The kind code 1, 2 or 3 is reused as
                    // the permission request code.
                    if(canSetRingtone) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(1, currentIndex);
                        } else {
                            requestWriteSettingsPermission(1, currentIndex);
                        }
                    }
                    break;
                case 2:
                    if(canSetNotification) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(2, currentIndex);
                        } else {
                            requestWriteSettingsPermission(2, currentIndex);
                        }
                    }
                    break;
                case 3:
                    if(canSetAlarm) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(3, currentIndex);
                        } else {
                            requestWriteSettingsPermission(3, currentIndex);
                        }
                    }
                    break;
                case 4:
                    if(shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							// An empty description is replaced by the app-name text before an
							// ACTION_SEND chooser is started; a missing item or playlist only
							// shows a toast.
							audioItem = playlist.getItem(currentIndex);
							if(audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, labelIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                case 6:
                    if(playlist != null) {
                        audioItem = playlist.getItem(currentIndex);
                        if(audioItem != null) {

	                        // Storing pendingItem before showing progress dialog 3 is required,
	                        // because onPrepareDialog reads it to choose and start the info task.
	                        pendingItem = audioItem;
	                        showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(playlist != null) {
                        audioItem = playlist.getItem(currentIndex);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

						    // The download is started with a PendingIntent that plays this track
						    // when it finishes; without a bound cache service the same data goes
						    // in a DOWNLOAD intent so the service handles it once started.
						    int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = getPlayPendingIntent(this, playlist,
									currentIndex, audioItem.title,
									requestCode);
							if(pendingIntent != null) {
								if(audioCacheService != null) {
									boolean autoPlay = true;
									audioCacheService.startDownload(audioItem.uri, false, autoPlay, pendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast21646");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
                        }
                    }
                    break;
                case 12:
                    if(playlist != null) {
                        audioItem = playlist.getItem(currentIndex);
                        if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {

	                        // Same download without autoplay; it also falls back to an intent when
	                        // the service is not bound.
	                        if(audioCacheService != null) {
		                        boolean autoPlay = false;
		                        audioCacheService.download(audioItem.uri, autoPlay);
			                } else {
		                        intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                        intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
		                        intent.putExtra("com.mivorio.dev430593.app476307.extra.AUTOPLAY", false);
		                        startService(intent);
		                    }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if(playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(currentIndex);
                        if(audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19:
                    if(playlist != null) {
                        audioItem = playlist.getItem(currentIndex);
                        if(audioItem != null) {
                            if(audioCacheService != null) {
                                // Delete falls back to a DELETE intent when the cache service is
                                // not bound.
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app476307.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:
                // Stream and play share one path; playTrack decides what the service does with the
                // item.
                case 15:
                    playTrack(currentIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast21646");
                    break;
                case 16:
                    if(audioService != null) {
                        if(playlist != null) {
	                        boolean currentItem = false;
	                        if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
		                        currentItem = playlist.isCurrentIndex(currentIndex);
	                        }
                            // Pause and stop act only when this position is the current item of
                            // the playlist the service holds; other rows are ignored.
                            if(currentItem) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if(audioService != null) {
                        if(playlist != null) {
	                        boolean currentItem = false;
	                        if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
		                        currentItem = playlist.isCurrentIndex(currentIndex);
	                        }
	                        if(currentItem) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
	                boolean refresh = false;
	                if(audioService != null && playlist != null) {
                        boolean currentItem = false;
                        if(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			                currentItem = playlist.isCurrentIndex(currentIndex);
		                }
		                // For the current track the service seeks to 0 and saved progress is
		                // cleared; for other tracks only the saved progress is reset, which needs
		                // the cache service. The list redraws only if something was changed.
		                if(currentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
			                if(audioCacheService != null) {
		                        audioCacheService.setProgress(playlist.getUri(currentIndex), 0);
			                }
		                    refresh = true;
                        } else {
			                if(audioCacheService != null) {
		                        audioCacheService.setProgress(playlist.getUri(currentIndex), 0);
		                        refresh = true;
			                }
		                }
	                }
					if(refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	                }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        // Every handled group, including ones that ended up doing nothing, reports the selection
        // as consumed.
        return true;
    }

    /**
     * Stores the kind and position, then offers the system write-settings screen for this package
     * with request code 50, which onActivityResult resumes; a negative answer or cancel clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int viewPosition) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = viewPosition;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app476307"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Without storage permission it either explains first (when the platform asks for a rationale)
     * or requests directly, with the kind as request code; if permission is already held, the
     * sound is set at once and the pending pair is cleared.
     */
    private void requestRingtonePermission(final int ringtoneType, final int viewPosition) {
        pendingRequestCode = ringtoneType;
        pendingRingtoneType = viewPosition;
        int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(granted != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(shouldShowRequest) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the kind here, so the result
                                // arrives under request code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Podcast21646.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Maps kind codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(viewPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(viewPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(viewPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21646_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

	    // Always -1 on a fresh instance, so the theme color is read once per creation.
	    if(labelIndex == -1) {
		    labelIndex = AppUtils.getThemeColor(this);
	    }

	    boolean showTrackInfo = false;
        // Restores the dialog and refresh state saved by onSaveInstanceState; keys must match that
        // method exactly, including LastBad7Html.
        if(savedInstanceState != null) {
	        showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        showTrackInfo = showingTrackInfo;
	        lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        // A restored pending item means the info lookup was interrupted, so it is treated like
	        // a showing dialog when choosing the load age below.
	        if (pendingItem != null) {
		        showTrackInfo = true;
	        }
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	        statusText = savedInstanceState.getString("StatusText");
	        if(statusText != null) {
		        setStatusText(statusText);
	        }

	        refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
	        // The auto-play extra is honoured only on a fresh start, so recreating the screen does
	        // not restart a track.
	        autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
	        intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is busy the playlist arrives later by broadcast; on a fresh start this
        // records whether it is expandable, and shows refresh progress if an expansion is running.
        if(Podcast21646_PlaylistManager.isLoadingOrExpanding(this)) {
	        if(savedInstanceState == null) {
		        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21646_track_types, R.array.Podcast21646_track_files);
	        }
	        if(Podcast21646_PlaylistManager.isExpanding(this)) {
		        updateRefreshProgress();
	        }
        } else {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21646_track_types, R.array.Podcast21646_track_files);
	        if (playlistExpandable) {
		        needRefresh = true;
		        // Loads the saved playlist with a 24-hour age, that is 24 × 60 × 60 × 1000 =
		        // 86,400,000 ms, or with 0 when the track-info dialog was showing or pending.
		        long maxAge = showingTrackInfo || showTrackInfo ? 0L : 24L * 60L * 60L * 1000L;
		        loadPlaylist(maxAge);
	        } else {
		        // Non-expandable playlists are built right here from the resource arrays.
		        // audioService is still null on a fresh instance and the playlist is not built
		        // yet, so getShuffleMode returns SEQUENTIAL.
		        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		        expander.name = "Podcast21646" + "/" + "podcast_playlist_6";
		        expander = expander.addTracks(this, R.array.Podcast21646_track_files, R.array.Podcast21646_track_titles, R.array.Podcast21646_track_descriptions, R.array.Podcast21646_track_types);
		        expander.source = Playlist.PlaylistSource.MANUAL;
		        expander.shuffleMode = getShuffleMode();
		        expander.repeatMode = Playlist.RepeatMode.OFF;
		        expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast21646_Episode";
		        playlist = expander.build();
		        updateAdapter();
	        }
        }

	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
	    AdLoader.loadBanner(this, contentAdLayout);
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if(display != null) {
		    lastRotation = display.getRotation();
	    }
    }

	/**
	 * Asks the manager to load Podcast21646_playlist.json within the given age; the answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand from
	 * resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.action.LOAD", null, this, Podcast21646_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast21646_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clearing pendingTask and pendingItem first makes any later listener callback for this item
	 * return early.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String metadata = "";
					// For a non-empty stream result the title gets the song after a blank line.
					// For example, "Radio X" with song "Tune" becomes "Radio X", two line
					// separators, then "Tune". The listener lines are added under the shoutcast
					// section: online when status is non-zero, then listeners, peak, max and
					// bitrate.
					if(info != null && info != StreamInfo.empty()) {
						String sep = System.getProperty("line.separator");
						String trackInfoTitle = info.getSongTitle();
						if(trackInfoTitle.length() > 0) {
							Podcast21646.this.trackInfoTitle = item.title + sep + sep + trackInfoTitle;
						} else {
							Podcast21646.this.trackInfoTitle = item.title;
						}
						int statusRes = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						metadata = getString(statusRes) + sep
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + sep
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + sep
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						Podcast21646.this.trackInfoTitle = item.title;
					}
					Podcast21646.this.trackInfoShoutcast = metadata;
					// Artist, album and year are cleared so onPrepareDialog hides those rows;
					// scroll starts at the top.
					Podcast21646.this.trackInfoArtist = "";
					Podcast21646.this.trackInfoAlbum = "";
					Podcast21646.this.trackInfoYear = "";
					Podcast21646.this.trackInfoDescription = item.description;
					Podcast21646.this.trackInfoScrollY = 0;
					Podcast21646.this.showingTrackInfo = true;
					Podcast21646.this.showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The mode is applied to the service and the local playlist, then saved as REPEAT_MODE by enum
	 * name. The toast is created once and reused, so rapid taps replace its text instead of
	 * stacking toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app476307.SoundBoardActivity", Context.MODE_PRIVATE);
	    if(prefs != null) {
		    SharedPreferences.Editor edit = prefs.edit();
		    if(edit != null) {
			    edit.putString("REPEAT_MODE", mode.name());
			    edit.commit();
		    }
	    }
		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
    }

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; back
	 * or outside-tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	/**
	 * True only for a non-null uri that differs from lastBadHtml; null counts as not new.
	 */
	private boolean isNewHtml(String html) {
		if(html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
        switch (id) {
	        case 2:
		        // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
		        // onSaveInstanceState reads its scroll offset.
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        return new android.support.v7.app.AlertDialog.Builder(this)
				        .setCancelable(true)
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

	        case 3:
		        ProgressDialog dialog = new ProgressDialog(this);
		        dialog.setMessage(getString(R.string.getting_track_info));
		        dialog.setIndeterminate(true);
		        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface dialog) {
				        // Cancelling the progress dialog stops the task and clears the pending
				        // item, so a late result is dropped.
				        if(pendingTask != null) {
					        pendingTask.cancel(true);
					        pendingTask = null;
					        pendingItem = null;
					        removeDialog(3);
				        }
			        }
		        });
		        return dialog;

            default:
	            return super.onCreateDialog(id);
        }
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Each section below follows one rule: shown with its heading and divider when the
			// text is non-empty, otherwise all three are GONE.
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the dialog lays out; only
						// the description section restores trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			if(pendingItem != null) {
				final AudioItem item = pendingItem;
				// Live streams fetch stream statistics unless their uri matches lastBadHtml, in
				// which case empty info is shown immediately.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final StreamInfo result) {
								// A result arriving after the dialog was cancelled or another item
								// became pending is discarded.
								if (pendingItem == null || !pendingItem.isSameAs(item)) {
									return;
								}

								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, result);
									}
								});
							}

							public void onError(final String error) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					// The returned info is not read. Completion shows the item's own title and
					// description, as long as the item is still pending.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final StreamInfo info) {
							if (pendingItem == null) {
								return;
							}
							boolean sameItem = pendingItem.isSameAs(item);
							if (!sameItem) {
								return;
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}

						public void onError(final String error) {
							if (pendingItem == null) {
								return;
							}
							boolean sameItem = pendingItem.isSameAs(item);
							if (!sameItem) {
								return;
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
					};
					// Asset items are opened as a file descriptor under the playlist folder, or
					// under "Podcast21646" when there is no playlist; a failure to open clears the
					// pending state and shows empty info instead of leaving the progress dialog
					// up.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : "Podcast21646";

							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}

							final AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						} catch (final IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						// Other remote items go through RemoteInfoTask with the same listener.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With nothing pending the progress dialog is removed, posted so the removal runs
				// after this prepare call returns.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
	    // The share item is pinned as an always-visible action with its icon, or removed when
	    // sharing is not wanted.
	    if(showShareAction) {
		    MenuItem item = menu.findItem(R.id.share);
		    if(item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    if(item != null) {
				    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    item.setIcon(R.drawable.ic_share_black_24dp);
			    }
		    }
	    } else {
		    menu.removeItem(R.id.share);
	    }
	    // refreshMenuItem is remembered only when the refresh item is kept; a refresh started
	    // before the menu existed is replayed now.
	    if(needRefresh) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if(refreshInProgress) {
			    updateRefreshProgress();
		    }
	    } else {
		    refreshMenuItem = null;
		    menu.removeItem(R.id.refresh);
	    }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to-current-track is visible only when the service holds this playlist and its index
		// is not -1.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			boolean itemDisplayed = false;
			if(playlist != null && audioService != null) {
				boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if(currentItem && currentIndex != -1) {
					itemDisplayed = true;
				}
			}
			item.setVisible(itemDisplayed);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track; otherwise it breaks out
            // after a no-current-track toast. Both outcomes count as handled.
            case R.id.goto_current_track:
	            if(playlist != null && audioService != null) {
		            boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist());
		            int currentIndex = playlist.getCurrentIndex();
		            if(currentItem && currentIndex != -1) {
			            Intent intent = new Intent(this, Podcast21646_Episode.class);
			            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
			            Podcast21646_PlaylistManager.setCurrentPlaylist(playlist);
			            startActivity(intent);
						handled = true;
						break;
					}
	            }
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
            // Repeat items are handled only with a playlist present, without a toast; otherwise
            // they pass to the superclass.
            case R.id.repeat_mode_off:
            	if(playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.OFF, null);
		            handled = true;
            	}
                break;
            case R.id.repeat_mode_all:
            	if(playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		            handled = true;
            	}
                break;
            case R.id.repeat_mode_single:
            	if(playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		            handled = true;
            	}
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                    handled = true;
                }
                break;
            }
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
	            startActivity(intent);
                handled = true;
                break;
            case R.id.share:
                String text = "";
	            // Prefers the service's now-playing text unless it equals the no_track string,
	            // then appends the current item's uri; without a current track it describes the
	            // playlist's current item. The app-name text is the last fallback.
	            if(audioService != null && audioService.hasCurrentTrack()) {
		            String audioTitle = audioService.getNowPlayingText();
			        if(audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
			            text = getString(R.string.listening_to, audioTitle);
		            }
		            AudioItem currentAudioItem = audioService.getCurrentItem();
			        if(currentAudioItem != null) {
			            if(text.length() > 0) {
				            text = text + " ";
			            }
		                text = text + currentAudioItem.uri;
		            }
	            } else {
		            if(playlist != null && playlist.getCurrentIndex() != -1) {
			            text = describeItem(playlist.getCurrentItem());
		            }
	            }
	            if(text.length() == 0) {
		            text = getString(R.string.listening_to, AppUtils.getAppName(this, labelIndex));
	            }
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	            startActivity(shareIntent);
				handled = true;
                break;
			case R.id.refresh:
				// The list position and state are saved before the playlist is replaced by the
				// expansion.
				savePlaybackState();
				refreshPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast21646");
				handled = true;
				break;
			case R.id.stop:
	            if(audioService != null) {
		            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(serviceIntent);
	            }
	            handled = true;
				break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Publishes an empty expander shell through setCurrentPlaylist, then asks the manager to
	 * expand the resource arrays and save the result; the new playlist arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21646_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Podcast21646" + "/" + "podcast_playlist_6";
		expander.source = Playlist.PlaylistSource.MANUAL;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev430593.app476307.Podcast21646_Episode";
		Podcast21646_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21646_track_files);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21646_track_titles);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21646_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21646_track_types);
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", "Podcast21646_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist and cache
	 * source, then restores the saved scroll position.
	 */
	private void updateAdapter() {
		if(recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, this.playlist, audioCacheService,
					R.layout.podcast_list_row_podcast21646);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if(adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(this.playlist);
				if(audioCacheService != null) {
					((PlaylistAdapter) adapter).setCacheSource(audioCacheService);
				}
			}
		}
		restoreScrollPosition();

		//if a track was selected to auto-play, do that now
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is idle: stopped, or paused on a different
            // playlist. If it is paused on this playlist, nothing starts, but the request is still
            // cleared. When the playlist or service is still missing, the request is kept for
            // onServiceConnected.
            if(autoPlayTrack >= 0) {
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService != null && (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist))) {
					playTrack(0);
				}
				autoPlayFirst = false;
            }
		}
	}

	/**
	 * The playlist's shuffle mode, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// shuffleMode is always null here, so the lookup below always runs.
		if(shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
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

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// Reads the position that savePlaybackState wrote, defaulting to the top (0).
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	// hands the loaded playlist to the service, keeping the service's current track where it matches
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			// With no service playlist, the new one is simply handed over.
			if(oldPlaylist != null) {
				Playlist.ensureInitialized();
				// Callers assign the field before calling, so playlist is usually newPlaylist
				// itself and this fix-up is skipped. Otherwise a different playlist identity
				// returns without touching the service.
				if(!oldPlaylist.isEqualTo(playlist)) {
					if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = oldPlaylist.getCurrentIndex();
					// Keeps the old index if the new list has the same item there; otherwise it
					// searches by item, then by uri. For example, if the service was at index 3
					// and a new episode was inserted at the top, index 3 now holds a different
					// item, indexOf finds it at 4, and the current index becomes 4.
					if(trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied so the list shows what is actually
				// playing.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Despite its name it only checks that the service holds this playlist, not that it is
	 * playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only for a non-empty name whose path, as resolved by the cache service, exists on disk.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

    @Override
    protected void onRestart() {
        super.onRestart();
	    // For expandable playlists only: an EXPANDED status re-runs the expansion and SAVED
	    // reloads the file within 24 hours; other statuses leave the playlist as it is.
	    if(playlistExpandable) {
		    AdLoader.reset();
		    PlaylistStatus status = Podcast21646_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
			    refreshPlaylist();
		    } else if (status == PlaylistStatus.SAVED) {
			    loadPlaylist(24 * 60 * 60 * 1000);
		    }
	    }
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
	    // Saves scroll and playback position on every pause, so restoreScrollPosition has fresh
	    // data.
	    savePlaybackState();
	    retainingInstance = false;
    }

	private void savePlaybackState() {
		if(layoutManager != null) {
			// If no row is completely visible the result is -1, which is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", position);
					if(playlist != null) {
						// Also saves the playlist's state name and current index alongside the
						// scroll position.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is not saved.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen; if access is now granted the
        // flow moves on to the storage permission step with the stored kind and position,
        // otherwise the pending pair is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the kind code; an empty result array means the request was
        // cancelled. The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        preferredPlayerType = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound, with auto-create, and uses the start action.
        if(!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev430593.app476307.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds;
        // if already bound, it just gets the two file names again.
        if(!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent intent = new Intent("com.mivorio.dev430593.app476307.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast21646_cache.dat");
        }

		// Each receiver is registered only when its field is null, and onStop sets them back to
		// null after unregistering, so start and stop stay paired.
		if(audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
	            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
	            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
	            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M there is no write-settings permission to check, so it counts as
		// granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

    private boolean hasPhoneRadio() {
        // Assumes a radio when TelephonyManager is unavailable; only PHONE_TYPE_NONE turns it off.
        boolean hasPhoneRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if(type == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneRadio = false;
            }
        }
        return hasPhoneRadio;
    }

	@Override
    public void onStop() {
        super.onStop();
	    // An expandable playlist is saved unless the manager is already saving or expanding.
	    if(playlistExpandable) {
		    if(!Podcast21646_PlaylistManager.isSavingOrExpanding(this)) {
			    savePlaylist();
		    }
	    }
	    if(cacheSyncTask != null) {
		    cacheSyncTask.cancel(true);
			cacheSyncTask = null;
	    }
	    if(this.serviceBound) {
		    this.unbindService(this.audioConnection);
		    this.serviceBound = false;
			this.serviceStarting = false;
	    }
		// The adapter drops the cache source before the service is unbound, and the cache is asked
		// to save even when the service reference is already null.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null) {
			((PlaylistAdapter)adapter).setCacheSource(null);
		}
		AudioCacheService.requestCacheSave(this, audioCacheService);
	    if(audioCacheBound) {
		    this.unbindService(this.cacheConnection);
		    this.audioCacheBound = false;
		    this.audioCacheStarting = false;
		    this.audioCacheService = null;
	    }
	    if(audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
		    audioCacheReceiver = null;
	    }
	    if(audioServiceReceiver != null) {
		    localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
		    audioServiceReceiver = null;
	    }
	    if(setRingtoneReceiver != null) {
		    localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
		    setRingtoneReceiver = null;
	    }
	    if(playlistManagerReceiver != null) {
		    localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
		    playlistManagerReceiver = null;
	    }

	    // Cached views are dropped so they are looked up again the next time they are needed.
	    trackTitleView = null;
	    seekBar = null;

	    stopRefreshProgress();
    }

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist; the intent names only
	 * the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.action.SAVE", null, this, Podcast21646_PlaylistManager.class);
		String filename = "Podcast21646_playlist.json";
		intent.putExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.FILENAME", filename);
		Podcast21646_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    @Override
    public void onDestroy() {
	    // Cancelling the info task here keeps its callback from posting dialog work to a destroyed
	    // activity.
	    if(pendingTask != null) {
		    pendingTask.cancel(true);
		    pendingTask = null;
	    }
	    pendingItem = null;
	    audioService = null;
        super.onDestroy();
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int mutedColor) {
		// A value of -1 is treated as no color, so the previous toolbar color is kept.
		if(darkMutedColor != -1) {
			toolbarColor = darkMutedColor;
		}
	}

    /**
     * With the refresh item present, its action view is expanded and the flag cleared; otherwise
     * the flag is set so onCreateOptionsMenu replays the request. For example, calling this from
     * onCreate before the menu exists leaves refreshInProgress true.
     */
    private void updateRefreshProgress() {
	    boolean progress = true;
	    if(refreshMenuItem != null) {
		    refreshMenuItem.expandActionView();
		    progress = false;
	    }
	    refreshInProgress = progress;
    }

    private void stopRefreshProgress() {
	    if (refreshMenuItem != null) {
		    refreshMenuItem.collapseActionView();
	    }
	    refreshInProgress = false;
    }

	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// Broadcasts about another playlist are ignored entirely.
			if(!isPlayingThisPlaylist()) {
				return;
			}

            if("com.mivorio.dev430593.app476307.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.PLAYER_TYPE", 0);

	            // A state change only redraws the list; the state and player-type extras read
	            // above are not used.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if(adapter != null) {
		            adapter.notifyDataSetChanged();
	            }

            } else if("com.mivorio.dev430593.app476307.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates go to the seek bar and time label only while the seek bar
				// exists.
				if(seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev430593.app476307.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if(timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if(timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatTime(position));
					}
				}
			} else if("com.mivorio.dev430593.app476307.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if("com.mivorio.dev430593.app476307.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.mivorio.dev430593.app476307.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if(text != null) {
					setStatusText(text);
				}
			}
		}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev430593.app476307.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceUsesPlaylist = true;
                // Parsed as service missing, or service holding a different non-null playlist. For
                // example, a bound service with no playlist still counts as using ours. This is
                // evaluated against the old playlist, before the swap below.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
	            // Repeat is reset to OFF, while shuffle is carried over from the old playlist
	            // because getShuffleMode runs before the field changes.
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast21646_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Podcast21646.this.playlist = playlist;
                    Podcast21646.this.playlist.repeatMode = repeatMode;
                    Podcast21646.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast21646.this.playlist);
                    updateAdapter();
	                // The freshly loaded playlist is written back through the manager.
	                savePlaylist();
                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(Podcast21646.this.playlist);
                        audioService.playerType = 2;
                    }
					supportInvalidateOptionsMenu();
                }
            } else if("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // With no saved playlist available, the list is rebuilt by expanding the resource
	            // arrays.
	            refreshPlaylist();
            } else if("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = true;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceUsesPlaylist = false;
                }
	            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist playlist = Podcast21646_PlaylistManager.getCurrentPlaylist();
                if(playlist != null) {
                    Podcast21646.this.playlist = playlist;
                    Podcast21646.this.playlist.repeatMode = repeatMode;
                    Podcast21646.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast21646.this.playlist);
                    updateAdapter();
                    if(serviceUsesPlaylist) {
                        audioService.setPlaylist(Podcast21646.this.playlist);
                        audioService.playerType = 2;
                    }
					supportInvalidateOptionsMenu();
                }
				// Refresh progress stops even when no playlist was delivered.
				stopRefreshProgress();
            } else if("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev430593.app476307.Podcast21646.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app476307.PlaylistManager.extra.STATUS");
                if(statusString != null) {
	                // valueOf throws if the extra is not a PlaylistStatus name; only
	                // ERROR_EXPANDING stops the refresh progress.
	                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch(status) {
	                	case ERROR_EXPANDING:
			                stopRefreshProgress();
		                break;
		                default:
			                break;
	                }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app476307.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if(adapter != null) {
		            adapter.notifyDataSetChanged();
	            }
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app476307.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            	String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
	            if(filename != null && filename.length() > 0 && playlist != null) {
		            // The looked-up index is not used.
		            playlist.indexOfUri(filename);
	            }
			} else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.ERROR_MESSAGE");
				if(errorText != null && errorText.length() > 0) {
					Toast.makeText(Podcast21646.this, errorText, Toast.LENGTH_LONG).show();
				}
            }
            else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.DELETED".equals(action)) {
		        String filename = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FROM_URI");
		        if(filename != null && filename.length() > 0) {
			        if (playlist != null) {
				        // The toast shows only when the deleted uri belongs to this playlist.
				        int trackIndex = playlist.indexOfUri(filename);
				        if(trackIndex != -1) {
					        Toast.makeText(Podcast21646.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				        }
			        }
		        }
            } else if("com.mivorio.dev430593.app476307.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app476307.extra.FILENAME");
	            // Only a load of one of the two files this screen requested triggers a fresh cache
	            // sync and a redraw.
	            if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21646_cache.dat"))) {
					cacheSyncTask = new CacheSyncTask();
					if(cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if(adapter != null) {
			            adapter.notifyDataSetChanged();
		            }
                }
            }
		}
    }

	/**
	 * Reconciles cache entries with files on disk and with playback on a background thread, and
	 * returns whether anything changed so onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		public CacheSyncTask() {
			super();
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean itemAdded = false;
			// onStop can clear the field on the main thread while this runs, so one reference is kept.
			AudioCacheService audioCacheService = Podcast21646.this.audioCacheService;
			if(playlist != null && audioCacheService != null) {
				// External storage must be available for a kept or downloaded file to count as
				// present.
				boolean canUseExternal = StorageUtils.isStorageAvailable();
				boolean downloadUnattended = StorageUtils.isDownloadAllowed();
				if(audioService != null) {
					boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist());
					// currentUrl matters only together with currentItem, so the empty placeholder
					// item is never compared on its own.
					AudioItem currentTrack = currentItem ? audioService.getCurrentItem() : AudioItem.empty();
					final int size = playlist.size();
					itemAdded = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem curItem = playlist.getItem(i);
						if (curItem != null) {
							String url = curItem.uri;
							boolean currentUrl = curItem.isSameAs(currentTrack);
							if (audioCacheService.hasItem(url)) {
								CacheItem item = audioCacheService.getItem(url);
								if (item.keep) {
									// the file doesn't exist any more, drop the entry
									if (!(canUseExternal && cachedFileExists(audioCacheService, item.fileName))) {
										audioCacheService.setKeep(url, false);
										itemAdded = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									// check to see the file still exists
									if (canUseExternal && cachedFileExists(audioCacheService, item.fileName)) {
										audioCacheService.setKeep(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
									itemAdded = true;
								}
								CacheItem.CacheStatus status = item.status;
								// Queued items are downloaded only when unattended downloads are
								// allowed, and only for remote items that are not live streams.
								if(downloadUnattended && status == CacheItem.CacheStatus.QUEUED) {
									if(curItem.isRemote() && !curItem.type.isLiveStream()) {
										audioCacheService.download(curItem.uri, false);
									}
								} else if((status == CacheItem.CacheStatus.PLAYING ||
										  status == CacheItem.CacheStatus.STREAMING) && (!currentItem || !currentUrl)) {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
									itemAdded = true;
								}
							}
							if (currentItem && currentUrl) {
								CacheItem.CacheStatus newStatus;
								// The current track gets STREAMING, PLAYING or PAUSED to match the
								// service; when it is neither playing nor paused, its entry is
								// left unchanged.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else if (audioService.isPaused()) {
									newStatus = CacheItem.CacheStatus.PAUSED;
								} else {
									continue;
								}
								audioCacheService.setStatus(url, newStatus);
								itemAdded = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; no playback statuses are
					// touched.
					final int size = playlist.size();
					itemAdded = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem curItem = playlist.getItem(i);
						if (curItem != null) {
							String url = curItem.uri;
							if (audioCacheService.hasItem(url)) {
								CacheItem item = audioCacheService.getItem(url);
								if(item.keep) {
									if(canUseExternal && cachedFileExists(audioCacheService, item.fileName)) {
										continue;
									}
									//the file doesn't exist, delete the entry!
									audioCacheService.setKeep(url, false);
								} else {
									if(item.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									// check to see the file still exists
									if(canUseExternal && cachedFileExists(audioCacheService, item.fileName)) {
										audioCacheService.setKeep(url, true);
									} else {
										audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
									}
								}
								itemAdded = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(itemAdded);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task, such as one stopped by onStop, does not touch the list.
			if(!isCancelled()) {
				Boolean itemAdded = (Boolean)result;
				if(itemAdded) {
					if(recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the text for onSaveInstanceState as well as showing it, so it comes back after
	 * recreation.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The current index is set before the item is looked up, and the item comes from the adapter;
	 * without an adapter or a bound service nothing is sent.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter != null) {
			item = (AudioItem) ((PlaylistAdapter)adapter).getItem(index);
		}
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app476307.extra.TRACK_INDEX", index);
			if(audioCacheService != null) {
				// Saved progress of 0 or more is sent as the start position; a negative value
				// means none is sent.
				int position = audioCacheService.getProgress(item.uri);
				if(position >= 0) {
					intent.putExtra("com.mivorio.dev430593.app476307.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, binding is requested here with the same intent so
			// the connection logic runs once it connects.
			if(!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}
}
