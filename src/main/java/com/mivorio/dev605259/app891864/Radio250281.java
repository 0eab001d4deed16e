/*
 * Runs a radio-style player screen: it gets a playlist of streams or tracks, shows it in a
 * RecyclerView, and drives playback through a bound AudioService and cache state through a bound
 * AudioCacheService. A playlist that is not expandable is built at once in onCreate. An expandable
 * one is loaded or expanded by the Radio250281_PlaylistManager service and comes back through
 * PlaylistManagerReceiver broadcasts. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so the two methods must stay paired. Most handlers share
 * the playlist and audioService fields and use isPlaybackActive to decide whether the service is
 * playing this list. Track-info lookups run through progress dialog 3 and then info dialog 2.
 * Context-menu sound actions chain through the permission callbacks to SetRingtoneService.
 */
package com.mivorio.dev605259.app891864;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter built in setupPlaylistAdapter. The adapter passes positions back
 * here.
 */
public class Radio250281 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
	/**
	 * A single helper is shared by every instance of this screen; within this class it is read
	 * only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper sAdHelper = new MivorioActivity.ActivityHelper();
    /**
     * 0xFFFFFFFF marks the value as not yet set; onCreate then replaces it with
     * AppInfo.getDefaultId. The result is later passed to AppInfo.getLabel to build the fallback
     * share text.
     */
    int defaultThemeColor = 0xFFFFFFFF;
    private int toolbarColor;
    /**
     * Holds the pending sound type, where 1 is ringtone, 2 is notification and 3 is alarm. The
     * same number is used as the runtime-permission request code, and -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist position whose sound assignment is pending; it is set and reset together
	 * with pendingPermissionRequest.
	 */
	private int pendingPermissionRequestCode = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart. The service itself is always handed the
     * type value 3 by this class.
     */
    private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private BackgroundTask pendingCacheService;
    /**
     * A single Toast is kept so that a new message replaces the text of the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Mirrors the text last written to the title view. It is saved across recreation and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private int toolbarTextColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

    private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is requested, so onStart does not bind a second time while a connection is
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. refreshProgressShown
     * records that a refresh started before that item existed, so the menu code expands it once it
     * is created.
     */
    private boolean needRefresh;
    private boolean refreshProgressShown;
    private MenuItem refreshItem;
    /**
     * True when the playlist is managed by Radio250281_PlaylistManager rather than built in place;
     * it also makes onStop save the playlist.
     */
    private boolean playlistExpandable;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingInstance;
    
    // Track info dialog
	boolean showingTrackInfo;
	private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. While it is non-null, a fetch started through
	 * dialog 3 is in progress, and it is saved in the state bundle so the fetch restarts after
	 * recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Saved and restored with the instance state; isNewBadHtml compares a stream URL against it
	 * before a stream-info fetch is started.
	 */
	volatile String lastBadHtml;
    
    private int lastRotation = -1;
    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * setupPlaylistAdapter or onServiceConnected first has both a playlist and a service consumes
     * it.
     */
    private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	
	/**
	 * Repeat mode for new playlists and the fallback when there is no playlist; playlist loads in
	 * PlaylistManagerReceiver reset repeat to this value.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}

	// Fixed feature flags of the radio player
	private static boolean isSeekEnabled() {
		return false;
	}

	private static boolean isTimeEnabled() {
		return true;
	}

	private static boolean isNowPlayingEnabled() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	/**
	 * Converts a position reported by the service into display text through TimeFormatter.
	 */
	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each blinker tick; it decides whether the next tick shows or hides the time view.
     */
    private boolean blinkOn = false;
    
    @Override
	public void onDelayedAdLoad() {
		// Loads the banner into the same contentAdLayout container that onCreate fills.
		super.onDelayedAdLoad();
		
        // Load the ad layout
		LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bottomLayout);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save the LocalBroadcastManager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set title
		setToolbarTitle(R.string.Radio250281_activity_title);
		
		// Swaps the stub's content for the radio controls layout. setInflatedId(-1) leaves the
		// inflated root with the id from its own layout, and the stub is hidden if nothing was
		// inflated.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are looked up only if not already cached, and every use checks for null, so a
		// layout without one of these ids still works.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}


        // Each row is laid out vertically by a LinearLayoutManager; savePlaylistState and
        // setupPlaylistAdapter read and restore the scroll position through layoutManager.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		// Get the default color
        if (defaultThemeColor == 0xFFFFFFFF) {
            defaultThemeColor = AppInfo.getDefaultId(this);
        }
        
        // Initialize
		boolean startRefresh = false;
        if (savedInstanceState != null) {
        	// Restores the fields written by onSaveInstanceState, using the same keys. A restored
        	// pendingItem means a track-info fetch was in progress, which sets startRefresh and
        	// stops the playlist load below from forcing a refresh.
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingItem != null) {
                startRefresh = true;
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
                setTrackTitle(statusText);
            }
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent startIntent = getIntent();
		if (startIntent != null) {
			// The auto-play extra is honoured only on a fresh launch; after recreation it is
			// ignored so that a rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

        // Load or get the playlist, unless the playlist manager is already loading it
		if (!Radio250281_PlaylistManager.isLoading(this)) {
			// Check whether it's an expandable playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio250281_track_types, R.array.Radio250281_track_files);

			if (playlistExpandable) {
				// An expandable playlist is managed by the PlaylistManager.
				// Try to load a saved playlist first; it gets expanded when
				// the load operation fails.
				needRefresh = true;
				// For a plain launch isForceRefresh is true, so 86400000 ms (24 × 60 × 60 × 1000,
				// one day) is sent as the maximum age of the saved playlist file. While track info
				// is shown or being fetched, 0 is sent instead.
				boolean isForceRefresh = (showingTrackInfo || startRefresh) ? false : true;
				long minAge = (!isForceRefresh) ? 0 : 86400000L;
				loadPlaylistFromFile(minAge);
			} else {
				// A playlist that isn't expandable is built synchronously.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Uses the same playlist name and owner as loadPlaylistFromResources, so both
				// paths produce playlists with matching identity fields.
				builder.name = "Radio250281/radio_playlist_891864_605259_250281";
				builder = builder.addTracks(this,
							    	           R.array.Radio250281_track_files,
							    	           R.array.Radio250281_track_titles,
							    	           R.array.Radio250281_track_descriptions,
							    	           R.array.Radio250281_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatModeDefault();
				builder.ownerClassName = getClass().getName();
				// No broadcast follows a synchronous build, so the adapter is attached right away.
				playlist = builder.build();
				setupPlaylistAdapter();
			}
		} else {
			// With a saved state, playlistExpandable and needRefresh came from the bundle; without
			// one they are worked out again here.
			if (savedInstanceState == null) {
				// Without a saved state, work out again whether a refresh is possible
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio250281_track_types, R.array.Radio250281_track_files);
				needRefresh = playlistExpandable;
			}
			// If the manager is still expanding, the refresh spinner is shown again, or deferred
			// until the menu exists.
			if (Radio250281_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
        // Set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout
        LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, bottomLayout);

        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // Apply the default toolbar colors
        applyThemeColors(0xFFFFFFFF);
    }

    @Override
    protected void onDestroy() {
		// cancel(true) may interrupt the running info task. Clearing pendingItem after
		// onSaveInstanceState has already run does not affect the saved bundle.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
        pendingItem = null;

        // Only onDestroy drops the service reference; onStop and onServiceDisconnected keep it.
        audioService = null;

        super.onDestroy();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

		// Bind only if neither bound nor already binding. The PLAYER_TYPE extra 3 matches the
		// value this class writes into audioService.playerType.
		if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev605259.app891864.audio.action.START",
                    null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it without a check, so
        // these two calls must stay balanced.
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start/stop cycle registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}

		if (setRingtoneReceiver == null) {
			// Listens for the two result actions of the SetRingtoneService started by setAsSound.
			IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
		}
		
		if (playlistReceiver == null) {
			// Covers every outcome of the playlist manager's load, save and expand requests.
			IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
		}
        
        // audioService is not cleared in onStop, so after a restart this refreshes the UI from the
        // earlier binding before the new connection arrives. On the first start it is null and
        // nothing happens.
        syncPlaybackUi();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Save list index
        savePlaylistState();
        
        retainingInstance = false;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Hands the expandable playlist to the manager to be written to file, unless a save is
        // already in progress.
        if (playlistExpandable && (!Radio250281_PlaylistManager.isSaving(this))) {
        	savePlaylistAsync();
        }

		// Stops the cache reconciliation loop; the task checks isCancelled on each item.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        
        // unbindService throws for a connection that is not bound, so the playback connection is
        // released only when a bind was requested.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
			serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        
        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Stops the pause blink and restores the time view. It also removes the pending progress
		// tick so no update runs while the screen is stopped.
		stopBlinking();

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}
		// Nulling trackTitleView makes the next setTrackTitle look the view up again.
		// syncPlaybackUi rewrites the title only when this field is null.
		trackTitleView = null;
		seekBar = null;
		
        // Collapses the refresh action; a refresh still running is shown again in onCreate or when
        // its broadcast arrives.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
		// After returning to the screen, the expandable playlist is refreshed according to the
		// manager status. EXPANDED rebuilds it from resources, SAVED reloads the file with a
		// one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
	        AdManager.reset();
	        
	        PlaylistStatus status = Radio250281_PlaylistManager.getStatus(this); 
			if (status == PlaylistStatus.EXPANDED) {
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED) {
				long minAge = 86400000L;
				loadPlaylistFromFile(minAge);
			}
		}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

		// Save the track being queried and the scroll position
		// to restore them later
		if (pendingItem != null) {
            // The item is written only when a fetch is in progress; onCreate treats its presence
            // as a signal to restart the lookup.
            outState.putParcelable("GettingTrackInfo", pendingItem);
		}
        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is open.
		// Otherwise the key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags let a recreated activity rebuild the refresh action in
        // onCreateOptionsMenu.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Stores the first fully visible row, which setupPlaylistAdapter scrolls back to. It also
     * stores the playlist's player state and current index. When no row is fully visible, for
     * example in an empty list, -1 becomes 0. commit writes synchronously before onPause returns.
     */
    private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the write-settings screen opened by
		// requestWriteSettingsPermission. If the permission is now granted, the saved type and
		// index resume the sound request; otherwise the pending request is dropped.
		switch (requestCode) {
		case 50:
    		// Returning from the write settings screen
    		if (canWriteSettings()) {
    			if ((pendingPermissionRequest != -1) && (pendingPermissionRequestCode != -1)) {
        			requestSetSoundPermission(pendingPermissionRequest, pendingPermissionRequestCode);
    			}
    		} else {
               	pendingPermissionRequest = -1;
    			pendingPermissionRequestCode = -1;
    		}
    		break;
    	}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    public void onClick(View view) {
    	if (view == null) {
    		return;
    	}
    	
    	int id = view.getId();

    	// The playlist is handed to the service before the play intent, so the TRACK_INDEX extra
    	// refers to this list. With no playlist, index 0 is sent.
    	if (id == R.id.play) {
        	if (audioService != null) {
            	Intent intent;
            	
            	audioService.setPlaylist(playlist);
            	audioService.playerType = 3;
            	intent = new Intent(audioService.getPlayAction(),
            							null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
            	startService(intent);
            	
            	// Collect event data
            	String eventName = getAnalyticsEventName();
            	String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
        	// Pause and stop are sent as service intents using the action strings the bound
        	// service reports.
        	if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                                   null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                startService(intent);
            }
		} else if (id == R.id.prev) {
            // If the service is playing this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves and the list is redrawn to show it.
            if (isPlaybackActive()) {
            	Intent intent = new Intent(audioService.getPreviousAction(),
						     null,
						     this,
						     audioService.getClass());
            	startService(intent);
            } else {
            	if (playlist != null) {
            		playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
		} else if (id == R.id.next) {
            if (isPlaybackActive()) {
            	Intent intent = new Intent(audioService.getNextAction(),
						     null,
						     this,
						     audioService.getClass());
            	startService(intent);
            } else {
            	if (playlist != null) {
            		// MANUAL is passed as the reason when the user moves forward without playback.
            		playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows the matching message;
			// setShuffleMode also persists the choice.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. For example, a playlist in
			// ONE_TRACK moves to ALL_TRACKS with the repeating-all message. With no playlist, the
			// cycle starts from the OFF default.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : getRepeatModeDefault();
			switch (repeatMode) {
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

	/**
	 * Returns true only for a non-null value that differs from lastBadHtml; null returns false.
	 * onPrepareDialog uses it to choose between fetching stream info and showing empty info.
	 */
	private boolean isNewBadHtml(String html) {
        boolean isNewBadHtml = false;
        if (html != null) {
        	if (!html.equals(lastBadHtml)) {
        		isNewBadHtml = true;
        	}
        }
        return isNewBadHtml;
    }

	/**
	 * A cached file counts as present only when the cache service is bound, the name is non-empty,
	 * and the path returned by getCachePath exists on disk.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * The pending type and index are stored first because the permission dialog and system
	 * callback finish later and read them back. The sound type doubles as the request code, so
	 * onRequestPermissionsResult case 1, 2 or 3 can map it back.
	 */
	private void requestSetSoundPermission(int ringtoneType, int index) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionRequestCode = index;
		
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
	            PackageManager.PERMISSION_GRANTED) {
	    
	    	// When the system advises a rationale, the request is made only after the user
	    	// confirms. Cancel, or a dismissed dialog, clears the pending state.
	    	if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	    		// Explain why the permission is needed before asking for it
                showConfirmDialog(getString(R.string.file_save_permission_request),
	    				new DialogInterface.OnClickListener() {
	    			@Override
                    public void onClick(DialogInterface dialog, int which) {
	    			// The negative button shares this listener, because showConfirmDialog passes
	    			// okListener for both. BUTTON_NEGATIVE therefore lands in the default branch
	    			// and clears the pending request.
	    			switch (which) {
	    			case DialogInterface.BUTTON_POSITIVE:
	    				ActivityCompat.requestPermissions(Radio250281.this,
	    						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
	    						pendingPermissionRequest);
	    				break;

	    			default:
	    				pendingPermissionRequest = -1;
	    				pendingPermissionRequestCode = -1;
	    				break;
	    			}
	    			
	    			}
	    		},
	    		new DialogInterface.OnCancelListener() {
	    			@Override
                    public void onCancel(DialogInterface dialog) {
	    				pendingPermissionRequest = -1;
	    				pendingPermissionRequestCode = -1;
	    			}
	    		});
	    	} else {
	    		ActivityCompat.requestPermissions(Radio250281.this,
	    				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionRequest);
	    	}
	    	return;
	    }
	    
	    // With permission already held, the type maps straight to a RingtoneManager constant. For
	    // example, type 2 with index 5 calls setAsSound(5, TYPE_NOTIFICATION).
	    switch (ringtoneType) {
		case 1:
			setAsSound(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsSound(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsSound(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

	    pendingPermissionRequest = -1;
		pendingPermissionRequestCode = -1;
	}
    
    @Override
	public void onRequestPermissionsResult(
						int requestCode,
						String permissions[],
						int[] grantResults) {
		// The request codes 1 to 3 are the sound types passed to requestPermissions. An empty
		// grantResults array, as when the request was interrupted, sets nothing. Pending state is
		// cleared for every request code, including those passed to the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionRequestCode, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionRequestCode, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionRequestCode, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionRequestCode = -1;
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Below API 23 there is no runtime check for writing system settings, so the answer is
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionRequestCode = index;
		// After confirmation, opens the system screen for this package's write-settings permission
		// with request code 50; onActivityResult then continues the request.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
							startActivityForResult(intent, 50);
							break;

						default:
							pendingPermissionRequest = -1;
							pendingPermissionRequestCode = -1;
							break;
						}

           			}
				},
				new DialogInterface.OnCancelListener() {
					@Override
                    public void onCancel(DialogInterface dialog) {
    				pendingPermissionRequest = -1;
    				pendingPermissionRequestCode = -1;
    			}
    		});
    	}

	@Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		// Positions outside the playlist get an empty menu.
		if (playlist.isValidIndex(position) == false) {
			return;
		}
		
        AudioItem item = playlist.getItem(position);
        if (item != null) {
			menu.setHeaderTitle(item.title);
            // Track info is offered only when the position resolves to an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are only offered on devices with a phone radio
        if (ringtoneAllowed && hasCellularRadio()) {
        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
    }
	
	/**
	 * Checks run in order: external storage must be mounted, a playlist and a valid item must
	 * exist, the item must not be a live stream, and a ringtone needs a phone radio. Only then
	 * does SetRingtoneService get the item, playlist folder and type. Its result comes back as a
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
    		Toast.makeText(this,
    				getString(R.string.unable_to_set_no_external_storage,
    						getSoundTypeName(ringtoneType)),
    				Toast.LENGTH_LONG).show();
    	} else {
            if (playlist != null) {
            	AudioItem item = null;
            	if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
            	}
            	if (item != null) {
                    // Live streams can't be set as a sound
                    if (item.type.isLiveStream()) {
                		Toast.makeText(this,
                					   getString(R.string.unable_to_set_live_stream,
                					   					  getSoundTypeName(ringtoneType)),
                					   Toast.LENGTH_LONG).show();
                		return;
                    }

                    // Ringtones need a phone radio
                    if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                	
                	Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
                	// The playlist folder goes along with the item, so the service can find the
                	// file under it.
                	intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                	intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                	startService(intent);
            	} else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
            } else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
    	}
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the list position. The value -1 is not a position, so such items go
    	// to the superclass.
    	int index = item.getItemId();
    	if (index == -1) {
    		return super.onContextItemSelected(item);
    	}
    	
    	int type = item.getGroupId();
    	switch (type) {
    	// For the three sound groups, write-settings permission is obtained first when missing.
    	// The flow is the settings screen, then onActivityResult(50), then
    	// requestSetSoundPermission, then the storage permission, then setAsSound.
    	case 1:
    		if (ringtoneAllowed) {
    			if (canWriteSettings()) {
    				requestSetSoundPermission(1, index);
    			} else {
    				requestWriteSettingsPermission(1, index);
    			}
    			return true;
    		}
    		break;
    		
    	case 2:
    		if (notificationAllowed) {
    			if (canWriteSettings()) {
    				requestSetSoundPermission(2, index);
    			} else {
    				requestWriteSettingsPermission(2, index);
    			}
    			return true;
    		}
    		break;
    		
    	case 3:
    		if (alarmAllowed) {
    			if (canWriteSettings()) {
    				requestSetSoundPermission(3, index);
    			} else {
    				requestWriteSettingsPermission(3, index);
    			}
    			return true;
    		}
    		break;
    		
    	case 4: {
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // The share text comes from buildNowPlayingText, with the app label as the
                        // fallback when it is empty.
                        String str = buildNowPlayingText(selectedItem);
                        if (str.length() == 0) {
                            str = getString(R.string.listening_to, AppInfo.getLabel(this, defaultThemeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, str);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
            	if (intent != null) {
            		startActivity(intent);
            		return true;
            	}
			}
			break;
    	}

		// Stores the item and shows progress dialog 3; onPrepareDialog for id 3 starts the actual
		// lookup.
		case 6: {
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					item2.type.isLiveStream();
					pendingItem = item2;
					showDialog(3);
				}
			}
			break;
		}
			
		// Downloads a non-live track and plays it when done. Each PendingIntent gets a fresh
		// request code from IdGenerator, so it is not merged with an earlier one for the same
		// service. The play intent carries the index, player type 3, playlist id, manager prefix
		// and title, plus a PendingIntent that reloads the saved playlist file.
		case 11: {
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() && (!item2.type.isLiveStream())) {
					int code = IdGenerator.next();
					Playlist playlist2 = playlist;
					String title = item2.title;

					// Intent that plays the track after the download completes
					Intent playIntent = new Intent(
							"com.mivorio.dev605259.app891864.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
					if (playlist2 != null) {
						playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", playlist2.id);
					}
					playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX", Radio250281_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
					    playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", title);
                    }
					Intent playlistIntent = Radio250281_PlaylistManager.createLoadIntent(this, "Radio250281_playlist.json");
					playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// With the cache service bound the download is requested directly; otherwise a
					// DOWNLOAD intent with AUTOPLAY and the play PendingIntent starts the service.
					if (audioCacheService != null) {
						audioCacheService.download(item2.url, false, true, pendingIntent);
					} else {
						Intent intent2 = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent2.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", item2.url);
						intent2.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
						intent2.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent2);
					}
					
					// Collect event data
					String eventName = getAnalyticsEventName();
					String activityTitle = getActivityTitleForAnalytics();
				    return true;
				}
			}
			break;
		}
			
		// Queues the download without auto-play, either directly or through a DOWNLOAD intent with
		// AUTOPLAY false.
		case 12: {
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueue(item2.url);
                    } else {
                        Intent intent2 = new Intent(
                                "com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", item2.url);
                        intent2.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                        startService(intent2);
                    }
					return true;
				}
			}
			break;
		}
			
		// Cancelling works only through a bound cache service; without one the case falls through
		// to the default result.
		case 13: {
			if (playlist != null && audioCacheService != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    audioCacheService.cancel(item2.url);
                    return true;
                }
			}
			break;
		}

		case 14:
		case 15: {
			playTrack(index);
			
			// Collect event data
			String eventName = getAnalyticsEventName();
			String activityTitle = getActivityTitleForAnalytics();
			return true;
		}
			
		// Pausing applies only when the service plays this playlist and the chosen row is its
		// current track. Auto-play is switched off before the pause action.
		case 16: {
			if (audioService != null && playlist != null) {
				if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent2 = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent2);
					return true;
				}
			}
			break;
		}
			
		// Same guard as pause, but sends the service's stop action.
		case 17: {
        	if (audioService != null && playlist != null) {
        		if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        			audioService.playerType = 3;
        			audioService.setAutoPlay(false);
        			Intent intent2 = new Intent(audioService.getStopAction(),
        					null, this, audioService.getClass());
        			startService(intent2);
        			return true;
        		}
        	}
			break;
		}

        // For the current track the player is released before the cache entry is updated. For any
        // other track only the cache entry is updated. The URL and priority 0 are passed to
        // setProgress in both cases, and the list is redrawn when either branch ran.
        case 18: {
            if ((audioService != null) && (playlist != null)) {
                boolean needUpdate = false;
                int priority = 0;
                if ((playlist.isSameList(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(index))) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.releasePlayer();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(index), priority);
                    }
                    needUpdate = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUrl(index), priority);
                    needUpdate = true;
                }
                if (needUpdate) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }

		case 19: {
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    if (audioCacheService != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent carrying the track URL.
                        audioCacheService.delete(item2.url);
                    } else {
                        Intent intent2 = new Intent(
                                "com.mivorio.dev605259.app891864.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent2.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", item2.url);
                        startService(intent2);
                    }
                    return true;
                }
            }
			break;
		}

		default:
			return super.onContextItemSelected(item);
    	}
		// Every case that breaks out of the switch lands here and reports the item as handled;
		// only itemId -1 and unknown groups reach the superclass.
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of 0xFFFFFFFF is treated as no colour, so the controls keep their current
        // background.
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
		applyThemeColors(textColor);
	}

    /**
     * textColor 0xFFFFFFFF means none was given, so a colour contrasting with the toolbar theme is
     * used. The chosen colour tints the play, pause and stop icons with SRC_IN and colours the
     * title and time text.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int themeRes = ThemeUtils.getThemeColor(this, toolbarTheme);
                toolbarTextColor = ThemeUtils.getContrastingColor(themeRes);
            }
        } else {
            toolbarTextColor = textColor;
        }
        
        accentColor = toolbarTextColor;
        
        // accentColor starts as the text colour and is replaced by a secondary contrast colour
        // when a toolbar theme attribute exists.
        int toolbarTheme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final int themeRes = ThemeUtils.getThemeColor(this, toolbarTheme);
            accentColor = ThemeUtils.getSecondaryContrastColor(themeRes, toolbarTextColor);
        }

		ImageView indicator = (ImageView)findViewById(R.id.play);
		if (indicator != null) {
			indicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

        indicator = (ImageView)findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView view = (TextView)findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(toolbarTextColor);
		}
		
		view = (TextView)findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(toolbarTextColor);
		}

		indicator = (ImageView)findViewById(R.id.stop);
		if (indicator != null) {
			indicator.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
    }

    private void showToast(String message) {
    	// Null or empty messages are ignored; otherwise the shared Toast gets the new text and is
    	// shown again.
    	if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
    	}
    }

    private void showConfirmDialog(final String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel both go to okListener, which tells them apart by the button constant. Back
		// or an outside tap goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Maps the RingtoneManager type to a user-facing label. Any other type throws, so callers pass
	 * only the three constants used in setAsSound.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name = null;
		
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		name = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		name = getString(R.string.alarm_sound);
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present, then wraps it in the
	 * listening_to string. For example, title "Song", album "A", no artist, year "1999" gives
	 * "Song (A, 1999)". With no title the URL is used, and with neither the format receives an
	 * empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasArtist) {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				// For web links the URL is appended after the title, separated by a space.
				if (item.isWebLink()) {
					text = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					text = title;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action);
			}
		}
    }

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one, gets the default repeat mode and the stored shuffle mode, is synced to the service, and
	 * is bound to the adapter.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	boolean isSynced = false;
            	// isSynced is computed before the local playlist is replaced. It is true when the
            	// service has no playlist, or when the service's playlist matches the old local
            	// one.
            	if (audioService != null) {
            		if ((audioService.getPlaylist() == null) ||
            			(audioService.getPlaylist().isSameList(playlist))) {
                        isSynced = true;
                    }
            	}
            	Playlist.RepeatMode repeatMode = getRepeatModeDefault();
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            	Playlist currentPlaylist = Radio250281_PlaylistManager.getCurrentPlaylist();
            	if (currentPlaylist != null) {
            		playlist = currentPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
            		// A file load is written back through the manager; expansion skips this
            		// because it was requested with SAVE_AFTER_EXPANDING.
            		savePlaylistAsync();
                    if (isSynced) {
                        // audioService cannot be null here, because isSynced is only set inside
                        // the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeEnabled();
	                syncPlaybackUi();
	                // A paused service playing this list restarts the time blink after the reload.
	                if (audioService != null && isPlaybackActive()
	                		&& audioService.getState() == AudioService.PlaybackState.Paused) {
	                	startBlinking();
	                }
	                isCacheEnabled();
                }
            } else if ("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// When no saved file can be used, the playlist is expanded from resources instead.
            	loadPlaylistFromResources();
            } else if ("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	boolean isSynced = false;
            	if (audioService != null) {
            		if ((audioService.getPlaylist() == null) ||
            			(audioService.getPlaylist().isSameList(playlist))) {
                        isSynced = true;
                    }
            	}
            	Playlist.RepeatMode repeatMode = getRepeatModeDefault();
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            	Playlist currentPlaylist = Radio250281_PlaylistManager.getCurrentPlaylist();
            	if (currentPlaylist != null) {
            		playlist = currentPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (isSynced) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
            	// The refresh spinner is collapsed even when the manager had no playlist to hand
            	// back.
            	hideRefreshAction();
            } else if ("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            	// Nothing to do
            } else if ("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusStr = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
            	if (statusStr != null) {
            		// The status string is parsed with valueOf, so an unknown name throws
            		// IllegalArgumentException; only ERROR_EXPANDING changes the UI.
            		PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
            		switch (status) {
            		case ERROR_SAVING:
            			break;
   
            		case ERROR_LOADING:
            			break;
   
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Reacts to playback broadcasts. Every broadcast is ignored unless the bound service is
     * playing this playlist, as isPlaybackActive reports.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
                // STATE carries a PlaybackState name that valueOf turns back into the enum.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                // On stop, progress resets and the play button returns. The title is cleared
                // unless it already shows the no_track text.
                case Stopped:
                	resetProgress();
	                updatePlayPauseButtons(false);
	                stopBlinking();
                	if (statusText != null &&
                			statusText.equals(getString(R.string.no_track)) == false) {
                		setTrackTitle("");
                	}
                    break;
                // While preparing, the now-playing text is shown and the progress resets to 0:00
                // before any position arrives.
                case Preparing:
                	if (audioService != null) {
                		setTrackTitle(audioService.getNowPlayingText());
                	}
					updatePlayPauseButtons(true);
					stopBlinking();
	    			if (seekBar != null) {
	    				seekBar.setProgress(0);
	    			}
	    			setCurrentTimeText("0:00");
                    break;
                case Playing:
                	isSeekEnabled();
                	isTimeEnabled();
            		syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                
                // Any state change can alter how rows are drawn, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action)) {
                // The position updates the seek bar when one is cached, and the time text in
                // either case.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
	    			setCurrentTimeText(formatTime(seekPosition));
                } else {
                	isTimeEnabled();
					int seekPosition = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	isNowPlayingEnabled();
                String text = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While stopped, a new non-empty text is
                // blanked unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action)) {
            	// Nothing to do
            } else if ("com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action)) {
            	// An error message replaces the title; a missing message leaves it unchanged.
            	String text = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		
        playTrack(position);

        // Collect event data
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Hands a new playlist to the service while keeping its current track selected. If the service
	 * has a list that differs in content from the local one and is not the same list as the new
	 * one, nothing is handed over. Player state is copied from the service before setPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.keepsCurrentTrack();
				if (!servicePlaylist.contentEquals((Object) playlist)) {
					if (!servicePlaylist.isSameList(newPlaylist)) {
						return;
					}
					// Keep the track the service is playing selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at its current item;
					// otherwise that item is looked up in the new list, first by item and then by
					// URL. For example, a stale index 3 and a current item found at 5 select index
					// 5.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * The selection moves first, then the item is read from the adapter. A play intent with that
     * index is sent only when both the item and the service exist.
     */
    private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi rewrite the now-playing text.
            trackTitleView = null;
            // When the connection is not up yet, the same play intent is used to bind;
            // onServiceConnected then updates the UI.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

	/**
	 * The pause button is shown only while playing and while the service plays this playlist;
	 * otherwise the play button is shown. Exactly one of the two is visible whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseButton = false;
		if (isPlaying && isPlaybackActive()) {
            showPauseButton = true;
        }
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
			
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		// Produces "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
	}

	/**
	 * Looks up the seek bar if needed, resets it to 0, and sets the time text to 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlinking() {
		// The blink toggles the time view's visibility on each timer tick while paused.
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			// Visibility is restored after stopping, so the time is not left hidden halfway
			// through a blink.
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(ComponentName name, IBinder service) {
    		// The binder is the app's ServiceBinder, and serviceRef.get() yields the running
    		// service.
    		ServiceBinder binder = (ServiceBinder)service;
    		audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            isTimeEnabled();
            syncPlaybackUi();
            
            // If the player is currently paused, blink the time display
            if (audioService != null && isPlaybackActive()
            		&& audioService.getState() == AudioService.PlaybackState.Paused) {
            	startBlinking();
            }

            // Set any pending playlist or track
        	if (playlist != null && audioService != null) {
        		Playlist currentPlaylist = audioService.getPlaylist();
        		// If the service already has a non-empty list that matches ours, its instance is
        		// adopted so the activity, adapter and service share one object. If the service
        		// has an empty list, ours is handed to it. A different non-empty list is left in
        		// place.
        		if (currentPlaylist != null && currentPlaylist.size() != 0) {
        			if (playlist.isSameList(currentPlaylist)) {
	            		playlist = currentPlaylist;
	                    audioService.playerType = 3;
	                    audioService.setAutoPlay(isCacheEnabled());
	                    isCacheEnabled();
	            		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
	                	if (adapter != null) {
	                		adapter.setPlaylist(currentPlaylist);
	                	}
        			}
        		} else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
        		}
        		isCacheEnabled();

                // An explicit auto-play track takes priority, and the method returns after playing
                // it; otherwise a pending auto-play starts track 0. Both flags are reset so
                // playback starts only once.
                if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
                }
        	}
    	}
    	
    	@Override
    	public final void onServiceDisconnected(ComponentName name) {
    		// Only the flag is cleared; the service reference stays until onDestroy.
    		serviceBound = false;
    	}
    };

	/**
	 * True only when both the service and the playlist exist and the service's playlist is the
	 * same list as ours.
	 */
	private boolean isPlaybackActive() {
		return ((audioService != null) && (playlist != null)) ?
				playlist.isSameList(audioService.getPlaylist()) :
					false;
	}

	/**
	 * Static entry that takes the activity explicitly and forwards the fetched info to it.
	 */
	static void onTrackInfoReady(Radio250281 activity, AudioItem item, ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Task and pending item are cleared before posting, so a configuration save after this
		// point does not restart the fetch.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing dialog 3 discards it, so the next showDialog(3) builds a fresh
					// progress dialog with its cancel listener. Scroll resets to the top for new
					// info.
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		// The info counts only when it is not the same object as ShoutcastInfo.empty(), which is
		// what the no-info path passes. A non-empty song title is added after a blank line; for
		// example, title "Station" and song "Tune" give "Station", an empty line, then "Tune".
		if ((info != null) && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator +
                    lineSeparator + info.getSongTitle() : item.title;
                    
			// A non-zero status reads as online. The listener counts and bitrate are formatted
			// into separate lines, joined with the platform line separator.
			String statusStr = getString((info.status != 0) ?
					R.string.metadata_status_online : R.string.metadata_status_offline);
			
			String currentListenersStr = getString(
					R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners);
			
			String peakListenersStr = getString(
					R.string.metadata_peak_listeners,
					info.peakListeners);
			
			String maxListenersStr = getString(
					R.string.metadata_max_listeners,
					info.maxListeners);
			
			String bitrateStr = getString(
					R.string.metadata_bitrate,
					info.bitrate);

            StringBuilder builder = new StringBuilder();
            builder.append(statusStr);
            builder.append(lineSeparator);
            builder.append(currentListenersStr);
            builder.append(lineSeparator);
            builder.append(peakListenersStr);
            builder.append(lineSeparator);
            builder.append(maxListenersStr);
            builder.append(lineSeparator);
            builder.append(bitrateStr);

            shoutcastText = builder.toString();
		} else {
			this.trackInfoTitle = item.title;
            shoutcastText = "";
		}

        this.trackInfoShoutcast = shoutcastText;
		// Artist, album and year are set to empty, so onPrepareDialog hides those sections for
		// this dialog.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Asks the manager to load the playlist file. The value goes in the MAX_AGE_MILLISECS extra,
	 * and the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromFile(long minAge) {
    	Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.action.LOAD", null,
                this,
                Radio250281_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250281_playlist.json");
    	intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
    	startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist built with the local name and modes. The EXPAND
	 * request then passes the four resource arrays and asks for a save afterwards. The refresh
	 * spinner shows until EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void loadPlaylistFromResources() {
		Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio250281_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Radio250281/radio_playlist_891864_605259_250281";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatModeDefault();
		builder.ownerClassName = getClass().getName();
		Radio250281_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250281_track_files);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250281_track_titles);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250281_track_descriptions);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250281_track_types);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250281_playlist.json");
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName code, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The cache service reference is taken from the binder just like the playback service.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // The cache files are set up before CacheSyncTask starts, so the task reads entries
            // from Radio250281_cache.dat.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio250281_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName code) {
            cacheBound = false;
            // The cache service reference itself is kept; only the bound flag and
            // pendingCacheService are cleared.
            pendingCacheService = null;
            isCacheEnabled();
        }
    };

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the saved listIndex. Auto-play runs only when the service is stopped, or paused on a
	 * different list. For example, with autoPlayTrack 2 and the service paused on this same list,
	 * nothing plays but the request is still consumed.
	 */
	private void setupPlaylistAdapter() {
    	if (recycler == null) {
    		return;
    	}

    	// Create the playlist adapter
    	if (recycler.getAdapter() == null) {
    		recycler.setAdapter(new PlaylistAdapter(this,
                                                    this,
                                                    this,
                                                    playlist,
                                                    R.layout.audio_list_row_radio250281));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
    	}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Without a playlist or a connected service, auto-play is left for onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
            boolean equal = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
                playTrack(autoPlayTrack);
            }
			autoPlayTrack = -1;
		} else {
            if (!autoPlayPending) {
                return;
            }
            boolean equal = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
			    playTrack(0);
            }
		}
		autoPlayPending = false;
	}

    /**
     * The shuffle mode is taken from the stored preference, then from the current playlist, then
     * from the service, and finally defaults to SEQUENTIAL. A stored name that is not an enum
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
    	Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    	if (shuffleMode == null) {
	    	if (playlist != null) {
	    		return playlist.shuffleMode;
	    	}
	    	if (audioService != null) {
	    		return audioService.getShuffleMode();
	    	}
		    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return shuffleMode;
	}

	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Records the text in statusText even when no title view exists, so it is saved and restored
	 * with the state.
	 */
	private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
	}

    /**
     * Sets the mode on both the local and the service playlist, then stores it under
     * PLAYLIST_MODE, where getPlaylistMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    	}
    	Playlist audioPlaylist = null;
        if (audioService != null) {
        	audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
    		audioPlaylist.shuffleMode = mode;
    	}
		
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("PLAYLIST_MODE", mode.name());
		    	editor.commit();
		    }
        }
    	
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }
    
    /**
     * Sets the mode on the service and the playlist and stores REPEAT_MODE. A later playlist load
     * through PlaylistManagerReceiver resets repeat to getRepeatModeDefault.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
		
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString("REPEAT_MODE", mode.name());
		    	editor.commit();
		    }
        }
    	
    	if ((message != null) && (message.length() > 0)) {
    		showToast(message);
    	}
    }

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having a phone radio; otherwise any phone type
		// other than PHONE_TYPE_NONE counts.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh action when the menu item exists. Otherwise it sets refreshProgressShown
	 * so onCreateOptionsMenu expands it later.
	 */
	private void showRefreshAction() {
        boolean showLater;
        if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			showLater = false;
        } else {
            showLater = true;
        }
        refreshProgressShown = showLater;
    }

    private void hideRefreshAction() {
    	if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
   		}
       	refreshProgressShown = false;
    }

    /**
     * Acts only when the service plays this list. The time shows the service position, with -1
     * shown as 0:00. While playing, any queued progress tick is removed before a new one is posted
     * 1000 ms later, so repeated calls keep a single update loop.
     */
    private void syncPlaybackUi() {
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasCurrentTrack()) {
	            if (trackTitleView == null) {
	            	setTrackTitle(audioService.getNowPlayingText());
	            }
	            int position = audioService.getPosition();
	            String positionStr = (position != -1) ? TimeFormatter.format(position) : "0:00";
	            setCurrentTimeText(positionStr);
	            if (audioService.isPlaying()) {
	            	if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
	            	}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
    }

    /**
     * Each tick refreshes from the service position, with -1 shown as 0:00. It reposts itself 1000
     * ms later only while the service reports playing, so the loop ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
    	@Override
    	public final void run() {
			if (audioService != null) {
	    		if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
		    			setCurrentTimeText(formatTime(position));
					} else {
						seekBar.setProgress(position);
		    			setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
                } else {
                	isTimeEnabled();
					final int position = audioService.getPosition();
					if (position != -1) {
		    			setCurrentTimeText(formatTime(position));
					} else {
		    			setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
    		}
    	}
    };

	// Toggles the time display while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	@Override
    	public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

	/**
	 * The manager reads the playlist from its static current-playlist slot, so it is set before
	 * the SAVE intent carrying the file name is started.
	 */
	private void savePlaylistAsync() {
		Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.action.SAVE", null, this,
                Radio250281_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250281_playlist.json");
		Radio250281_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps the share action in the toolbar rather
		// than in the overflow menu.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				int showAsAction = 2;
				shareItem.setShowAsAction(showAsAction);
			}
			if (shareItem != null) {
				int showAsAction = 2;
				shareItem.setShowAsAction(showAsAction);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists that can be refreshed. A refresh started
		// before the menu existed is expanded now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
	            showRefreshAction();
	        }
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
    	// The superclass receives the inflater and menu as well, so it can add its own items.
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
		    int id = R.string.no_current_track;
			Toast.makeText(this, id, Toast.LENGTH_LONG).show();
        	handled = true;
        	break;
        }

        // Saves the scroll position before re-expanding the playlist from resources, so
        // setupPlaylistAdapter can restore it after the reload.
        case R.id.refresh: {
            savePlaylistState();
            loadPlaylistFromResources();
            	
            // Collect event data
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        	handled = true;
        	break;
        }
        	
        // The shuffle items leave handled false, so the superclass also sees them after the mode
        // is set.
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	handled = false;
        	break;
        	
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	handled = false;
        	break;

        // Repeat items apply only when a playlist exists; without one they fall through to the
        // superclass.
        case R.id.repeat_mode_off:
        	if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	}
        	break;

        case R.id.repeat_mode_all:
        	if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
        	break;

        case R.id.repeat_mode_single:
        	if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
        	break;

        case R.id.share: {
    		String str = "";
			// The service's now-playing text is preferred unless it is empty or the no_track
			// string, and a web-link URL is appended after it. Otherwise the locally selected item
			// is used, with the app label as the last fallback.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
					str = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isWebLink()) {
					if (str.length() > 0) {
						str = str + " ";
					}
					str = str + currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    	str = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (str.length() == 0) {
				str = getString(R.string.listening_to, AppInfo.getLabel(this, defaultThemeColor));
	    	}
	    	Intent intent = new Intent(Intent.ACTION_SEND);
	    	intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, str);
        	startActivity(intent);
        	handled = true;
        	break;
        }
    		
    	case R.id.stop:
    		if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                startService(stopIntent);
            }
        	handled = true;
    		break;

    	default:
    		handled = false;
    		break;
        }
        
		// Unhandled items are passed to the superclass, and its answer is returned as is.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
        
		return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
    	// Dialog 2 shows track info. Its inflated view is kept in trackInfoView for
    	// onPrepareDialog and for saving the scroll position. Both closing paths clear
    	// showingTrackInfo.
    	case 2:
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					@Override
    					public final void onClick(DialogInterface dialog, int which) {
    						showingTrackInfo = false;
    					}
    				})
    				.setOnCancelListener(new DialogInterface.OnCancelListener() {
    					@Override
    					public final void onCancel(DialogInterface dialog) {
    						showingTrackInfo = false;
    					}
    				}).create();

    	// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running task,
    	// drops the pending item and removes the dialog so it is rebuilt next time.
    	case 3: {
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public final void onCancel(DialogInterface dialog) {
    				if (infoTask != null) {
    					infoTask.cancel(true);
    					infoTask = null;
    					pendingItem = null;
    					removeDialog(3);
    				}
    			}
    		});
    		return progressDialog;
    	}

    	default:
    		return super.onCreateDialog(id);
    	}
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Each section of the info dialog is shown only when its text is non-empty; its heading,
    	// divider line and text are hidden together otherwise.
    	if (id == 2) {
    		if (showingTrackInfo && trackInfoView != null) {
    			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (titleView != null) {
    				String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
    						trackInfoTitle : getString(R.string.track_has_no_title);
    				titleView.setText(value);
    			}
    			// Artist
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}
    				if (artistView != null) {
    					artistView.setText(trackInfoArtist);
    					artistView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}
    				if (artistView != null) {
    					artistView.setVisibility(View.GONE);
    				}
    			}
    			
    			// Album
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.VISIBLE);
    				}
    				if (albumView != null) {
    					albumView.setText(trackInfoAlbum);
    					albumView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.GONE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.GONE);
    				}
    				if (albumView != null) {
    					albumView.setVisibility(View.GONE);
    				}
    			}
    			
    			// Year
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.VISIBLE);
    				}
    				if (yearView != null) {
    					yearView.setText(trackInfoYear);
    					yearView.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.GONE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.GONE);
    				}
    				if (yearView != null) {
    					yearView.setVisibility(View.GONE);
    				}
    			}

                // Streaming metadata
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

    			// Description
    			View descHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descHeading != null) {
    					descHeading.setVisibility(View.VISIBLE);
    				}
    				if (descLine != null) {
    					descLine.setVisibility(View.VISIBLE);
    				}
    				if (descView != null) {
    					descView.setText(trackInfoDescription);
    					descView.setVisibility(View.VISIBLE);
    					
    					// Restore the scroll position
    					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null) {
    						// The scroll is restored in a posted runnable so it runs after the
    						// newly set description has been laid out.
    						scrollView.post(new Runnable() {
    							@Override
                                public final void run() {
    								scrollView.scrollTo(0, trackInfoScrollY);
    							}
    						});
    					}
    				}
    			} else {
    				if (descHeading != null) {
    					descHeading.setVisibility(View.GONE);
    				}
    				if (descLine != null) {
    					descLine.setVisibility(View.GONE);
    				}
    				if (descView != null) {
    					descView.setVisibility(View.GONE);
    				}
    			}
    		}
    	} else if (id == 3) {
    		// Starts the lookup for the pending item. A live stream whose URL passes isNewBadHtml
    		// gets a stream-info task; any other live stream shows empty info at once. Assets and
    		// URLs get their own tasks.
    		if (pendingItem != null) {
    			if (pendingItem.type.isLiveStream()) {
    					if (isNewBadHtml(pendingItem.url)) {
    						AudioItem item = pendingItem;
    						pendingItem = item;
    						StreamInfoListener listener = new StreamInfoListener(this, item);
    						StreamInfoTask streamTask = new StreamInfoTask(listener);
    						infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
    					} else {
    						showTrackInfo(pendingItem, ShoutcastInfo.empty());
    					}
    				} else {
                        AudioItem item = pendingItem;
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String filePath = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder; for example,
                                // folder "sounds" and URL "a.mp3" give "sounds/a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new InfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.url});
                        }
    				}
    			} else {
    				// With nothing pending, for example after a restore without an item,
    				// ClearPendingRunnable is posted to the handler.
    				if (handler != null) {
    					handler.post(new ClearPendingRunnable(this));
    				}
    			}
    	 }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is decided by the shared helper with the "material" argument.
		return sAdHelper.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// The parent class names come from the activity_000_classes string array.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio250281_activity_title);
	}

	// Brings the cache state of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean active = currentPlaylist.isSameList(audioService.getPlaylist());
					AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					// The loop checks isCancelled for each track, so cancelling in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (audioCacheService.isTracked(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								// A downloaded entry whose file is missing, or whose storage is
								// unavailable, loses its downloaded flag. An entry in DOWNLOADED
								// state without the flag gets the flag if the file exists, and
								// otherwise drops back to NONE.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
										audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setDownloaded(url, true);
									} else {
										audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued entries are queued again when downloads are allowed and
								// the track is downloadable and not live. PLAYING or STREAMING
								// entries that are not the active current track become STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.enqueue(audioItem.url);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!active || !isCurrent)) {
									audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The active current track gets STREAMING, PLAYING or PAUSED from the
							// service; if the service is neither playing nor paused, the entry is
							// left unchanged.
							if (active && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										service = audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									service = audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setState(url, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service, only the downloaded-file checks above are
					// applied.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.url;
							if (audioCacheService.isTracked(url)) {
								CacheItem cacheItem = audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
										audioCacheService.setDownloaded(url, true);
									} else {
										audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task finished without cancellation and changed at
			// least one entry.
			if (!isCancelled() && changed && recycler != null) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
