/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through intents to AudioService while bound to it and to AudioCacheService. onCreate
 * either builds the playlist from the Radio250287 resource arrays or asks
 * Radio250287_PlaylistManager to load or expand it; PlaylistManagerReceiver takes the result and
 * hands it to the service and the list. onStart binds both services and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so the two stay paired. AudioServiceReceiver
 * keeps title, time and buttons in step with playback, and per-track context actions cover info,
 * sharing, caching and ringtones.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity listens for its own control buttons and is passed to PlaylistAdapter in
 * updateAdapter, so row taps arrive in onItemClick and row context menus are built in
 * onCreateItemContextMenu.
 */
public class Radio250287 extends MivorioActivity
                         implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Private constants
	private static final int RINGTONE_CONTEXT_MENU = 1;
	/**
	 * These context-menu values, together with the ringtone one above, are used as menu group ids
	 * in onCreateItemContextMenu and read back with getGroupId in onContextItemSelected, so each
	 * must stay distinct; the menu item id carries the track index instead.
	 */
	private static final int NOTIFICATION_CONTEXT_MENU = 2;
	private static final int ALARM_CONTEXT_MENU = 3;
	private static final int SHARE_CONTEXT_MENU = 4;
	private static final int TRACK_INFO_CONTEXT_MENU = 6;
	private static final int CACHE_TRACK_CONTEXT_MENU = 11;
	private static final int DOWNLOAD_TRACK_CONTEXT_MENU = 12;
	private static final int CANCEL_CACHE_TRACK_CONTEXT_MENU = 13;
	private static final int PLAY_TRACK_CONTEXT_MENU = 14;
	private static final int STREAM_TRACK_CONTEXT_MENU = 15;
	private static final int PAUSE_TRACK_CONTEXT_MENU = 16;
	private static final int STOP_TRACK_CONTEXT_MENU = 17;
	private static final int PREBUFFER_TRACK_CONTEXT_MENU = 18;
	private static final int RESET_TRACK_CONTEXT_MENU = 19;
	/**
	 * The request codes 1, 2 and 3 equal the ringtone, notification and alarm group ids.
	 * onContextItemSelected passes them on as the type, requestPermissions uses them as its
	 * request code, and onRequestPermissionsResult and setRingtoneWithPermission turn them into
	 * the service types 1, 2 and 4.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Passed to startActivityForResult when the system write-settings screen is opened, so
	 * onActivityResult can resume the pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog; the progress
	 * dialog's preparation is what starts the info fetch.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

	/**
	 * Static, so one helper serves every instance of this activity; it is read only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper sharedState = new MivorioActivity.ActivityHelper();

    /**
     * savePlaybackState and updateAdapter use the layout manager to store and restore the first
     * fully visible row under the preference key listIndex.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
	
	/**
	 * Holds the last swatch colour from onToolbarSwatchReady, which is painted onto the music
	 * controls layout.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the text last given to setTrackTitle; it is saved with the instance state and
	 * compared with the no_track string to decide whether a stop blanks the title.
	 */
	private String statusText;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Set in onServiceConnected and kept after a disconnect, then cleared in onDestroy; nearly
	 * every caller tests it for null before use.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Set when the cache service connects; the sync task and the cache context actions use it, and
	 * the download and delete actions fall back to a startService intent when it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * A fresh task is started on every cache connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    /**
     * True when the resource arrays say the playlist must be expanded by the manager; it decides
     * between loading and building in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both service and playlist are available; each
     * attempt clears it whether or not playback started.
     */
    private boolean needsAutoPlay;
    /**
     * Remembers a refresh animation requested while refreshItem did not exist yet;
     * onCreateOptionsMenu starts it once the menu item is found.
     */
    private boolean refreshInProgress; 
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set true when a configuration change retains the instance and reset to false in every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	// Track info dialog
	private View trackInfoView;
	/**
	 * The track-info dialog's contents are kept in these package-visible fields rather than in the
	 * dialog, so they survive recreation through onSaveInstanceState and are pushed into the views
	 * by onPrepareDialog.
	 */
	boolean showingTrackInfo;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Scroll offset of the info dialog; it is captured only when the dialog is showing at save
	 * time and reapplied after layout in onPrepareDialog.
	 */
	int infoScrollY;

	// Get track info
	AudioItem pendingItem;
	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the running fetch; both
	 * are cleared when the result arrives, on cancel and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose info came back null or empty; isNewHtml compares against
	 * it so that stream is not fetched again. It is volatile so a write made in a task callback on
	 * another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	
	// Parameter for auto-play
	private int autoPlayTrack = -1;
	/**
	 * Resolved once through AppInfo and used as the label in the share text when no track text is
	 * available.
	 */
	int defaultTitleId = -1;
   
	/**
	 * Local broadcasts only reach receivers in this process; every register in onStart has a
	 * matching unregister in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private BackgroundTask cacheSession;

	/**
	 * These views are looked up lazily by the helpers that use them; onStop nulls trackTitleView
	 * and progressSeekBar so they are found again after the next start.
	 */
	private SeekBar progressSeekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Each flag gates both the context-menu entry and its handling in onContextItemSelected; only
	 * sharing starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareMenu = true;
	/**
	 * Flipped on every blink tick so the time view alternates between visible and invisible.
	 */
	private boolean titleVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posts through it run on the
	 * UI thread; the info callbacks use it to touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate; -1 means it could not be read.
	 */
	private int screenRotation = -1;

	/**
	 * Runs when the player service binds: it refreshes the controls, shares one playlist between
	 * activity and service, and performs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			// Refreshing first lets the title, time and buttons reflect a service that was already
			// playing before this activity started.
			updateNowPlaying();
            if ( audioService != null &&
                 isPlaylistActive() &&
                 audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }

            // If the service already holds a non-empty list that isSameList matches, the activity
            // adopts the service's instance so its current index and state carry over; if the
            // service has no list or an empty one, it receives ours. A non-empty, different list
            // in the service is left untouched.
            if ( playlist != null && audioService != null )
            {
            	Playlist retainedPlaylist = audioService.getPlaylist();
            	if ( retainedPlaylist != null && retainedPlaylist.size() != 0 )
            	{
            		if ( playlist.isSameList(retainedPlaylist) )
            		{
            			playlist = retainedPlaylist;
            			audioService.playerType = 3;
            			audioService.setAutoPlay(false);
            			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            			if ( adapter != null )
            				adapter.setPlaylist(retainedPlaylist);
            		}
            	}
            	else
            	{
            		audioService.setPlaylist(playlist);
            		audioService.playerType = 3;
            		audioService.setAutoPlay(false);
            	}

            	// An explicit track from the launching intent wins over needsAutoPlay; the return
            	// skips the first-track fallback so only one play request is sent.
            	if ( autoPlayTrack >= 0 )
            	{
            		playTrack(autoPlayTrack);
            		autoPlayTrack = -1;
            		needsAutoPlay = false;
            		return;
            	}
            	if ( needsAutoPlay )
            	{
            		playTrack(0);
            		needsAutoPlay = false;
            	}
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Runs when the cache service binds: it switches the service to this activity's index file and
	 * then starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
			cacheBound = true;
			
			// Load the previous index file and set the current index filename.
			String previousIndexFileName = "audio_cache.dat";
			audioCacheService.mergeAndDelete(previousIndexFileName);
			String newIndexFileName = "Radio250287_cache.dat";
			audioCacheService.setCurrentFile(newIndexFileName);
			// The task reads the activity through its radio field, so the field must be set before
			// execute.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio250287.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick toggles the time view, which makes the elapsed time blink while playback is
	 * paused; stopBlinking stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() 
	{
		@Override
		public void run() 
		{
			if ( timeCurrentView != null )
			{
				if ( titleVisible )
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});
	
	/**
	 * Reads the service position and shows it in the seek bar and time view; it reposts itself one
	 * second later only while the service reports playing, so the loop ends on its own after a
	 * pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() 
		{
			if ( audioService != null )
			{
			    if ( progressSeekBar != null )
			    {
				    int position = audioService.getPosition();
				    // A position of -1 is shown as 0:00 rather than formatted.
				    if ( position != -1 )
				    {
					    progressSeekBar.setProgress(position);
					    setTimeText(TimeFormatter.format(position));
				    }
				    else
				    {
					    progressSeekBar.setProgress(position);
					    setTimeText("0:00");
				    }
				    
			        // The repost goes through the seek bar when it exists and through the time
			        // view otherwise, which is why onStop removes callbacks from the time view.
			        if ( audioService.isPlaying() )
					    progressSeekBar.postDelayed(progressUpdater, 1000);
			   }
				else
				{
					int position = audioService.getPosition();
				    if ( position != -1 )
				    {
					    setTimeText(TimeFormatter.format(position));
				    }
				    else
				    {
					    setTimeText("0:00");
				    }

					if ( audioService.isPlaying() )
					    timeCurrentView.postDelayed(progressUpdater, 1000);					
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Obtained before onStart, which uses it to register the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250287_activity_title);

        // Inflates radio_controls into the music_controls stub. Passing View.NO_ID to
        // setInflatedId keeps the id declared in the inflated layout instead of replacing it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null )
        {
    		stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if ( inflated == null )
            {
            	stub.setVisibility(View.GONE);
            }
		}
        
        // Each button is looked up only if not already known, and all three share this activity as
        // click listener.
        if ( playButton == null )
        {
        	playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null )
        {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }
        
        if ( stopButton == null )
        {
        	stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if ( stopButton != null )
        {
            stopButton.setOnClickListener(this);
        }

        // Fixed size lets RecyclerView skip relayout of the whole list when only row contents
        // change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        
		// Computed once per instance; -1 marks it as not yet resolved.
		if ( defaultTitleId == -1 )
		{
			defaultTitleId = AppInfo.getDefaultId(this);
		}

		// True when the info dialog was showing or an info fetch was pending before recreation; it
		// selects a maximum playlist age of 0 instead of one day.
		boolean ownerShowedTrackInfo = false;
        if (savedInstanceState != null) 
        {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");  
			ownerShowedTrackInfo = showingTrackInfo;
			// These keys must match those written in onSaveInstanceState exactly, including the
			// spelling of LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pendingItem means the progress dialog was up; onPrepareDialog will start
			// a new fetch for it when the dialog is restored.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null) 
				ownerShowedTrackInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY",  0);
			
			// Restoring the title text avoids a blank title until the service broadcasts again.
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null )
			{
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");	
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");	
		}
        
    	Intent intent = getIntent();
		if ( intent != null )
		{
			// The auto-play extra is honoured only on a fresh start, so a rotation does not replay
			// the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}

		needsAutoPlay = false;
	
        // While the manager is loading or expanding, no request is sent; its broadcast will
        // deliver the playlist.
        if ( !Radio250287_PlaylistManager.isLoadingOrExpanding(this) )
        {
        	// Expandable playlists are loaded from Radio250287_playlist.json by the manager; the
        	// others are built directly from the resource arrays.
        	playlistExpandable = 
    			Playlist.isExpandable(this, R.array.Radio250287_track_types,
    					R.array.Radio250287_track_files);
        	
    		if ( playlistExpandable )
    		{
    			needRefreshAction = true;

    			// 86400000 ms is one day (24 × 60 × 60 × 1000); 0 is passed instead when the info
    			// dialog was showing or pending before recreation.
    			long milliseconds = (showingTrackInfo || ownerShowedTrackInfo) ? 0L : 86400000L;
    			loadPlaylist(milliseconds);
    		}
    		else
    		{
    			// The expander name, source, modes and owner class set here are the same ones
    			// expandPlaylist uses, so both paths describe the same list.
    			Playlist.PlaylistExpander expander = 
        			new Playlist.PlaylistExpander(this);
    			expander.name = "Radio250287/radio_playlist_891864_605259_250287";
    			Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
    					R.array.Radio250287_track_files,
    					R.array.Radio250287_track_titles,
    					R.array.Radio250287_track_descriptions,
    					R.array.Radio250287_track_types);
				// Shuffle comes from the saved preference and repeat always starts OFF.
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
    			// The built playlist goes straight to the list; the service receives it when the
    			// player connection arrives.
    			playlist = resourceExpander.build();
 
    			updateAdapter();
    		}
        }
        else
        {
        	// After recreation playlistExpandable was restored from the bundle, so it is
        	// recomputed only on a fresh start.
        	if ( savedInstanceState == null )
        	{
        		boolean builtIn = 
        			Playlist.isExpandable(this, R.array.Radio250287_track_types,
        					R.array.Radio250287_track_files);
        		// Both flags take the same value, which keeps the refresh menu item exactly for
        		// expandable lists.
        		needRefreshAction = playlistExpandable = builtIn;
        	}
        	
        	// Shows the refresh animation while an expansion started earlier is still running.
        	if ( Radio250287_PlaylistManager.isExpanding(this) )
        	{
        		startRefreshAnimation();
        	}
        }

    	// Makes the hardware volume keys adjust the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	// The same banner is loaded again in onDelayedAdLoad.
    	AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    	// Save the display rotation that existed when the activity was started
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	if ( display != null )
    		screenRotation = display.getRotation();
    		
    	// -1 asks applyToolbarColors to derive the tint from the toolbar theme until a swatch
    	// arrives.
    	applyToolbarColors(-1);
	}

	@Override
	protected void setContentView()
	{
		// Layout handed to the base class hook; it must contain the music_controls stub, the
		// recycler and the control ids used below.
		setContentView(R.layout.audio_main);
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
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Reread on each start so a changed preference takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding once per start; the two flags stop a second bind while one is pending or active.
		if ( !serviceBound && !serviceStarting )
		{
			serviceStarting = true;

		    Intent intent = new Intent("com.mivorio.dev605259.app891864.audio.action.START", null, 
                      this, AudioService.class);	
			// The same extra value 3 is written to the service's playerType throughout this
			// activity.
			intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a check, and onStop unbinds it
		// unconditionally, keeping the calls balanced.
		bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, BIND_AUTO_CREATE);

		// Each receiver is created and registered only once per start; onStop nulls it, so the
		// next start registers a new one.
		if ( audioServiceReceiver == null )	
		{
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, filter);			
		}

		// Receives the two SetRingtoneService results.
		if ( ringtoneReceiver == null )
		{
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
				broadcastManager.registerReceiver(ringtoneReceiver, filter);			
		}
		
		// Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts.
		if ( playlistReceiver == null )
		{
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
				broadcastManager.registerReceiver(playlistReceiver, filter);			
		}
		
		// Refreshes the controls from a service connection that may still exist from before.
		updateNowPlaying();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry is pinned to the action bar with its icon; otherwise it is removed.
        if ( showShareMenu )
        {
    		MenuItem item = menu.findItem(R.id.share);
    		if ( item != null )
    		{
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
   				if ( item != null )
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
       
		// The refresh item is kept only for expandable playlists, and a deferred animation is
		// started once the item exists.
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem(R.id.refresh);
			if ( refreshInProgress )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
   			    
		// Returns through the base class overload that also receives the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		// Cases that set handled to false fall through to the base class as well.
		switch ( item.getItemId() )
		{
			// Shuffle entries apply the mode without a toast and still return to the base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Repeat entries need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			// Always reports that there is no current track.
			case R.id.goto_current_track:
 				Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
 				handled = true;
				break;
				
			case R.id.share:
			{
				String nowPlayingText = "";
				if ( audioService != null && audioService.hasCurrentTrack() )
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a title.
					if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
						nowPlayingText = getString(R.string.listening_to, title);
					AudioItem item2 = audioService.getCurrentItem();
					if ( item2 != null && item2.isWebLink() )
					{
						if ( nowPlayingText.length() > 0 )
							nowPlayingText += " ";
						nowPlayingText += item2.url;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					AudioItem item2 = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(item2);
				}
				// Falls back to the app label when neither the service nor the playlist produced
				// text.
				if ( nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, defaultTitleId));					
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, 
						nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
				
			case R.id.refresh:
			{
				// Saving first keeps the scroll position and current track across the refresh.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
				
			// The stop action is sent as a service intent, not called directly.
			case R.id.stop:
		    	if ( audioService != null )
				{
			        Intent stopIntent = new Intent(audioService.getStopAction(), null, 
			        		                       this, audioService.getClass());
			       	startService(stopIntent);
				}
				handled = true;
		    	break;
		}
		
		if ( !handled )
			return super.onOptionsItemSelected(item);
		else
			return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Returns from the system write-settings screen; if writing is now allowed and a
			// ringtone request is pending, it continues into the storage-permission step,
			// otherwise the pending values are cleared.
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings())
				{
					// -1 marks no pending request.
					if (pendingPermissionType != -1 && pendingPermissionValue != -1)
					{
						setRingtoneWithPermission(pendingPermissionType, pendingPermissionValue);
					}
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionValue = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// The request code tells which context action asked; each grant sets the sound with
			// the service type 1, 2 or 4 for the remembered track.
			case RINGTONE_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionValue, 1);
				}
				break;

			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionValue, 2);
				}
				break;

			case ALARM_PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionValue, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared after every result, including denials and unknown codes.
		pendingPermissionType = -1;
		pendingPermissionValue = -1;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending, so onCreate sees null otherwise.
		if ( pendingItem != null )
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is written and onCreate restores 0.
		if ( showingTrackInfo )
		{
			if ( trackInfoView != null )
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if ( scrollView != null )
				{
					infoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		// Keys here must match those read back in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) 
	{
		// -1 means no swatch colour; the controls background keeps its colour and only the tints
		// are applied.
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
		    LinearLayout layout = 
		    	(LinearLayout)findViewById(R.id.music_controls);
		    if ( layout != null )
		    {
			    layout.setBackgroundColor(toolbarColor);
		    }
		}
		// Passes the primary colour on; -1 makes applyToolbarColors use the theme instead.
		applyToolbarColors(primaryColor);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio250287_activity_title);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Stores scroll position and playback state on every pause, so they survive even if the
		// process is later killed.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Marks a configuration change; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding, to avoid overlapping writes to the same file.
		if ( playlistExpandable && !Radio250287_PlaylistManager.isSavingOrExpanding(this) )
		{
			savePlaylistToFile();
		}
		
		// Cancelling lets the sync loop stop between items and keeps onPostExecute from updating
		// the list.
		if ( cacheSyncTask != null )
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that has not connected yet.
		if ( serviceBound || serviceStarting )
		{
            unbindService(playerConnection);
	        serviceBound = false;
	        serviceStarting = false;
		}
		// Matches the unconditional bind in onStart.
		unbindService(cacheConnection);
		cacheBound = false;

		// Receivers are nulled after unregistering so onStart registers them again.
		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops blinking and the one-second position loop while the screen is not visible.
		stopBlinking();
		if ( timeCurrentView != null )
			timeCurrentView.removeCallbacks(progressUpdater);
		// Dropping these references forces the next updateNowPlaying to set the title again and
		// the helpers to look the views up afresh.
		trackTitleView = null;
		progressSeekBar = null;
		
		stopRefreshAnimation();
	}
 
	@Override
    protected void onDestroy()
	{
		// Cancels any running info fetch so its callback does not touch the destroyed activity.
		if ( pendingTask != null )
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if ( view != null )
	    {
			int id = view.getId();
			// Play hands our playlist to the service, then asks it to play the playlist's current
			// index, or 0 without a playlist.
			if ( id == R.id.play )
			{
		    	if ( audioService != null )
				{
		    		audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, 
				                                   this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX",
							            (playlist != null ? playlist.getCurrentIndex() : 0));
				    playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
		    	if ( audioService != null )
				{
		            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
		            		                        this, audioService.getClass());
			       	startService(pauseIntent);
				}
			}
			else if ( id == R.id.stop )
			{
		    	if ( audioService != null )
				{
			        Intent stopIntent = new Intent(audioService.getStopAction(), null, 
			        		                       this, audioService.getClass());
			       	startService(stopIntent);
				}
			}
			else if ( id == R.id.prev )
			{
		    	// When the service is playing our playlist, it moves to the previous track itself;
		    	// otherwise only the local index moves and the list is redrawn.
		    	if ( isPlaylistActive() )
				{
			        Intent intent = new Intent(audioService.getPreviousAction(), null, 
			                                   this, audioService.getClass());
					startService(intent);
				}
		    	else if ( playlist != null )
		    	{
		    		// The local list only changes its selection; nothing starts playing.
		    		playlist.previous();

			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if ( adapter != null )
			    		adapter.notifyDataSetChanged();
		    	}
		    	else
		    	{
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	
		    	}
			}
			else if ( id == R.id.next )
			{
		    	// Same split as previous: the service handles next when it owns our list, else the
		    	// local index advances with reason MANUAL.
		    	if ( isPlaylistActive() )
				{
			        Intent intent = new Intent(audioService.getNextAction(), null, 
                                     this, audioService.getClass());
					startService(intent);
				}
		    	else if ( playlist != null )
		    	{
		    		playlist.next(Playlist.AdvanceReason.MANUAL);

			    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    	if ( adapter != null )
  		    		    adapter.notifyDataSetChanged();
		    	}
		    	else
		    	{
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	
		    	}
			}
			else if ( id == R.id.indicator_shuffle )
		    {
				// Toggles between the two shuffle modes and shows the matching toast.
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
		    }
			else if ( id == R.id.indicator_repeat )
			{
				// The cycle is OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's
				// current mode, or getRepeatModeDefault (OFF) when there is none.
				Playlist.RepeatMode repeatMode = (playlist != null)
						? playlist.repeatMode : getRepeatModeDefault();
				switch ( repeatMode )
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
	    }		
	}

	private String buildNowPlayingText(AudioItem item)
	{
		// Builds "title (artist, album, year)" from the non-empty parts, then appends the URL for
		// web links. For title "Song", no artist, album "Live" and year "1999" the text is "Song
		// (Live, 1999)"; with only year "2001" it is "Song (2001)". A missing title falls back to
		// the URL.
		String text = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail exists, so a bare title
				// stays unchanged.
				if ( hasArtist || hasAlbum || hasYear )
				{
					String details = title + " (";
					if ( hasArtist )
					{
						details = details + artist;
						if ( hasAlbum )
							details = details + ", " + album;
						if ( hasYear )
							details = details + ", " + year;
					}
					else if ( !hasAlbum )
					{
						// Without artist or album the year stands alone inside the parentheses.
						if ( hasYear )
							details = details + year;
					}
					else
					{
						details = details + album;
						if ( hasYear )
							details = details + ", " + year;
					}
					title = details + ")";
				}
				// The URL follows the title after a single space.
				if ( item.isWebLink() )
					text = (title.length() > 0 ? title + " " : title) + item.url;
				else
					text = title;
			}
			else if ( item.url != null && item.url.length() > 0 )
			{
				text = item.url;
			}
		}
		// The result always goes through the listening_to format, so even an empty text yields a
		// formatted string.
		return getString(R.string.listening_to, text);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode is written to the local playlist, to the service's playlist and to the
		// preferences, so all three agree.
		if ( playlist != null )
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if ( servicePlaylist != null )
			servicePlaylist.shuffleMode = mode;
		SharedPreferences preferences = getPlayerPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				// The enum name is stored and later parsed by getShuffleMode with valueOf; commit
				// writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Repeat goes through the service method instead of its playlist field, then updates the
		// local playlist and preferences.
		if ( audioService != null )
			audioService.setRepeatMode(mode);
		if ( playlist != null )
			playlist.repeatMode = mode;
		SharedPreferences preferences = getPlayerPreferences();
		if ( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null )
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 )
			showToast(message);
	}

	/**
	 * Repeat mode starts OFF whenever a playlist is built or loaded.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	private void setTimeText(String text)
	{
        // The time view is looked up only on first use and cached.
        if ( timeCurrentView == null )
        {
        	timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null )
        {
        	timeCurrentView.setText(text);
        }		
	}

	private void resetProgress()
	{
		// Clears the seek bar and shows 0:00; used when playback stops.
		if ( progressSeekBar == null )
		{
			progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if ( progressSeekBar != null )
		{
			progressSeekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void startBlinking()
	{
		if ( blinkHelper != null )
		{
			blinkHelper.start();
		}
	}

	private void stopBlinking()
	{
		// The timer is stopped only when the time view is known, and the view is left visible.
		if ( blinkHelper != null && timeCurrentView != null )
		{
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateNowPlaying()
	{
		// Nothing changes unless the service is playing from our own playlist.
		if ( audioService != null && isPlaylistActive() )
		{
			if ( audioService.hasCurrentTrack() )
			{
				// The title is set only when trackTitleView is null, that is after playTrack or
				// onStop cleared it, so otherwise the title stays as the broadcasts last set it.
				if ( trackTitleView == null )
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
			    if ( position != -1 )
				    setTimeText(TimeFormatter.format(position));
			    else
				    setTimeText("0:00");
				
		    	// Removing before posting keeps exactly one position loop running.
		    	if ( audioService.isPlaying() && timeCurrentView != null )
			    {
			    	timeCurrentView.removeCallbacks(progressUpdater);
			    	timeCurrentView.postDelayed(progressUpdater, 1000);
			    }
			}
			else
			{
				setTimeText("0:00");
			}
			
	    	updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void updatePlayPauseButtons(boolean show)
	{
		// The pause button is shown only when playing and the service owns our playlist; in every
		// other case play is shown.
		if ( show && isPlaylistActive() )
			show = true;
		else
			show = false;
		if ( playButton == null )
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null )
		{
			if ( show )
		    	playButton.setVisibility(View.GONE);
		    else
		    	playButton.setVisibility(View.VISIBLE);
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null )
		{
		    if ( show )
		    	pauseButton.setVisibility(View.VISIBLE);
		    else
		    	pauseButton.setVisibility(View.GONE);
		}
	}
	
	private void setTrackTitle(String title)
	{
		// Storing the text first lets onSaveInstanceState keep it even when the view is missing.
		statusText = title;
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText(title);
		}
	}

	private boolean isPlaylistActive()
	{
		// isSameList decides whether the service is working on this screen's list; the receivers
		// and controls depend on it.
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	private boolean isNewHtml(String url)
	{
		// A null URL counts as not new, so no fetch is started for it.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// A cached file counts only when the cache service is bound, the name is non-empty and the
		// file exists at the service's cache path.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}
	
	/**
	 * The ringtone type and track index waiting for a permission answer; -1 means none.
	 */
	private int pendingPermissionValue = -1;
	private int pendingPermissionType = -1;
	private boolean canWriteSettings()
	{
		// Settings.System.canWrite exists from API 23; earlier versions grant the permission at
		// install, so writing is treated as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void startRefreshAnimation()
	{
		// Without the menu item the request is remembered in refreshInProgress for
		// onCreateOptionsMenu.
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		}
		else
		{
			refreshInProgress = true;
		}
	}
	
	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared in every case so no deferred animation starts later.
		refreshInProgress = false;
	}
	
	private void expandPlaylist()
	{
	   	// The application context is used as the intent's context.
	   	Intent playlistIntent = 
			new Intent("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.action.EXPAND", null, 
				       this.getApplicationContext(), Radio250287_PlaylistManager.class);

		// The manager receives a seed playlist carrying only name, source, modes and owner; no
		// tracks are added here, and the tracks come from the resource arrays passed below.
		Playlist.PlaylistExpander expander = 
			new Playlist.PlaylistExpander(this);
		expander.name = "Radio250287/radio_playlist_891864_605259_250287";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio250287_PlaylistManager.setCurrentPlaylist(expander.build());
		
		// The four array ids tell the manager which files, titles, descriptions and types to
		// expand.
		playlistIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", 
                                R.array.Radio250287_track_files);
	    playlistIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", 
		                        R.array.Radio250287_track_titles);
	    playlistIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                        R.array.Radio250287_track_descriptions);
	    playlistIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                                R.array.Radio250287_track_types);
	    
		playlistIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", 
			                    "Radio250287_playlist.json");
		
		// The manager saves to the file after expanding, which is why the expanded branch of the
		// receiver does not save.
		playlistIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);
		
		startRefreshAnimation();
	}

	private void savePlaylistToFile()
	{
		Intent playlistIntent = 
			new Intent("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.action.SAVE", null,
					this, Radio250287_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", 
				                "Radio250287_playlist.json");
		// The playlist goes to the manager through a static setter before the intent is sent, so
		// it must be set first.
		Radio250287_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}
	
	private void updateAdapter()
	{
   		// Called from onCreate and the receivers; without the recycler nothing is done.
   		if ( recyclerView == null )
			return;

	    // The adapter is created once; later calls only swap its playlist so the list keeps its
	    // state.
	    if ( recyclerView.getAdapter() == null )
	    {
	    	// The activity is passed in the three leading arguments, and the row layout is
	    	// specific to this screen.
	    	recyclerView.setAdapter(
	    			new PlaylistAdapter(this, this,
	    					this, playlist,
	    				    R.layout.audio_list_row_radio250287));
	    }
	    else
	    {
	    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    	if ( adapter != null )
	    		adapter.setPlaylist(playlist);
	    }
	    
    	// Restores the row saved by savePlaybackState, defaulting to the top.
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	if ( preferences != null )
        {
        	int index = preferences.getInt("listIndex", 0);

        	if ( layoutManager != null )
        	    layoutManager.scrollToPosition(index);
        }   
        
	    if ( playlist != null && audioService != null )
	    {
	    	// Auto-play starts only when the service reports it is stopped, or is paused on a different
	    	// playlist. In every other case the request is dropped, not deferred, because both
	    	// flags are cleared regardless.
	    	if ( autoPlayTrack >= 0 )
			{
	    		boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
				if ( audioService.isStopped() ||
					 (audioService.isPaused() && !samePlaylist) )
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				needsAutoPlay = false;
			}
			else if ( needsAutoPlay )
			{
	    		boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
				if ( audioService.isStopped() ||
					 (audioService.isPaused() && !samePlaylist) )
				{
					playTrack(0);
				}
				needsAutoPlay = false;
			}
	    }
	}

	private void playTrack(int trackIndex)
	{
		// Selects the track in our playlist first, so the service sees the right index when the
		// list is handed over.
		if ( playlist != null )
		{
        	playlist.setCurrentIndex(trackIndex);
		}
    	// The item is taken from the adapter; without an adapter or item nothing plays.
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = null;
    	if ( adapter != null )
    		item = (AudioItem)adapter.getItem(trackIndex);
		// The service receives our playlist on every play so the index in the intent refers to it.
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, 
                                           this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			
			// Clear track title to force an update
			trackTitleView = null;
			
			// When not yet bound, the play intent itself is used to bind, and onServiceConnected
			// refreshes the controls; otherwise the refresh happens now.
			if ( !serviceBound )
			{
				serviceStarting = true;
		        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
			    updateNowPlaying();
			}
		}
	}
	
	private void loadPlaylist(long maxAgeMilliseconds)
	{
    	Intent playlistIntent = 
	    	new Intent("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.action.LOAD", null,
	    			this, Radio250287_PlaylistManager.class);
 	    playlistIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", 
	    		                "Radio250287_playlist.json");
 	    // The manager compares the file's age with this limit in milliseconds.
 	    playlistIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
	    startService(playlistIntent);
	}
	
	private SharedPreferences getPlayerPreferences()
	{
		// Shuffle and repeat modes are stored in this named preference file rather than the
		// activity's own preferences.
		return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored name is parsed with valueOf, which throws IllegalArgumentException if it
		// matches no ShuffleMode. Without a stored value the playlist's mode is used, then the
		// service's, then SEQUENTIAL.
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = ( savedMode != null ) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if ( mode == null )
		{
			if ( playlist != null )
				mode = playlist.shuffleMode;
			else if ( audioService != null )
				mode = audioService.getShuffleMode();
			else
		        mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private void savePlaybackState()
	{
		// Without a layout manager there is no list position to save.
		if ( layoutManager == null )
			return;
			
		// NO_POSITION, as with an empty list, is saved as row 0.
		int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( visibleItemIndex == RecyclerView.NO_POSITION )
			visibleItemIndex = 0;
		
    	SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    	if ( preferences != null )
        {
        	SharedPreferences.Editor editor = preferences.edit();
        	if ( editor != null )
        	{
    			editor.putInt("listIndex", visibleItemIndex);

    	    	// Player state and current track are stored only when a playlist exists.
    	    	if ( playlist != null )
    	    	{
    		    	editor.putString("playerState", playlist.playerState.name());
    		    	editor.putInt("currentTrack", playlist.getCurrentIndex());
    	    	}	    					

    	    	editor.commit();
            }
    	}
	}

	// Applies the service's state to a freshly loaded playlist and hands it to the service.
	private void syncPlaylist(Playlist newPlaylist)
	{
		// Both the service and the new playlist must exist; otherwise nothing is handed over.
		if ( audioService != null && newPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.keepsCurrentTrack();
				// Current-track matching runs only when the service's list differs in content from
				// the activity's playlist field.
				if ( !servicePlaylist.contentEquals((Object)playlist) )
				{
					// A service list that is not the same list is kept, and the new playlist is
					// not given to the service.
					if ( !servicePlaylist.isSameList(newPlaylist) )
						return;
					// The service's index is reused when it points at the item the service is
					// playing. Otherwise the current item is searched in the new list, first as an
					// item and then by URL; if the service plays a URL at row 2 of the new list,
					// row 2 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if ( index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							index = newPlaylist.indexOf(currentItem);
							if ( index == -1 )
								index = newPlaylist.indexOf(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if ( newPlaylist.isValidIndex(index) )
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state, so the adapter can show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative indexes, such as a position that is no longer valid, are ignored.
		if ( trackIndex < 0 )
			return;
		
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
		// The menu is built only for a valid row of the current playlist.
		if ( playlist == null || !playlist.isValidIndex(index) )
			return;

		AudioItem item = playlist.getItem(index);
        if ( item != null )
        {
            menu.setHeaderTitle(item.title);
            // The menu item id is the track index, which onContextItemSelected reads back as
            // menuId.
            menu.add(TRACK_INFO_CONTEXT_MENU, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, since setRingtone refuses ringtones without it.
        if ( ringtoneEnabled && hasTelephony() )
            menu.add(RINGTONE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_ringtone);
        if ( notificationEnabled )
            menu.add(NOTIFICATION_CONTEXT_MENU, index, 0, R.string.audio_context_menu_notification_sound);
        if ( alarmEnabled )
            menu.add(ALARM_CONTEXT_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
        if ( shareEnabled )
            menu.add(SHARE_CONTEXT_MENU, index, 0, R.string.audio_context_menu_share);
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuId = item.getItemId();
		// An item id of -1 carries no track index, so it goes to the base class.
		if ( menuId == -1 )
		{
			return super.onContextItemSelected(item);
		}

		// The group id selects the action; the item id is the track index.
		int resultCode = item.getGroupId();
		Intent intent = null;
		switch (resultCode) 
		{
			// Remembers the track and shows the progress dialog, whose onPrepareDialog starts the
			// fetch.
			case TRACK_INFO_CONTEXT_MENU:
				if ( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(menuId);
					if ( audioItem != null )
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS_TRACK_INFO);
					}
				}
				break;

            // The group id 1 doubles as the request code; without write-settings permission the
            // settings screen is offered first, otherwise it continues with the storage
            // permission.
            case RINGTONE_CONTEXT_MENU:
			if (ringtoneEnabled)
			{
				if (!canWriteSettings())
				{
					requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, menuId);
				}
				else
				{
					setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST_CODE, menuId);
				}
			}
			break;

		case NOTIFICATION_CONTEXT_MENU:
			if (notificationEnabled)
			{
				if (!canWriteSettings())
				{
					requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, menuId);
				}
				else
				{
					setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, menuId);
				}
			}
			break;

		case ALARM_CONTEXT_MENU:
			if (alarmEnabled)
			{
				if (!canWriteSettings())
				{
					requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, menuId);
				}
				else
				{
					setRingtoneWithPermission(ALARM_PERMISSION_REQUEST_CODE, menuId);
				}
			}
			break;

			// Shares the row's text built by buildNowPlayingText; the activity returns true only
			// when an intent was started.
			case SHARE_CONTEXT_MENU:
				if ( shareEnabled )
				{
					if ( playlist == null )
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	
					}
					else
					{
						AudioItem audioItem = playlist.getItem(menuId);
						if ( audioItem != null )
						{
							String nowPlayingText = buildNowPlayingText(audioItem);
							if ( nowPlayingText.length() == 0 )
								nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(this, defaultTitleId));					
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, 
									        nowPlayingText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					if ( intent != null )
					{
						startActivity(intent);
						return true;
					}
				}
				break;

            // Caching needs a downloadable item that is not a live stream; autoplay asks the cache
            // service to fire the pending intent when the download completes.
            case CACHE_TRACK_CONTEXT_MENU:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        boolean autoplay = true;
                        int id = IdGenerator.next();
                        // The PendingIntent plays this track through the service when fired;
                        // without one nothing is queued and an error toast is shown.
                        PendingIntent pendingIntent = buildPendingIntent(id, menuId, audioItem.title);
                        if ( pendingIntent != null )
                        {
                            // Calls the bound service directly, or sends the same request as a
                            // DOWNLOAD intent when it is not bound.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download(audioItem.url, false, autoplay, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null, 
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", autoplay);
                                cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Queues the download without autoplay, directly when bound, else through an intent.
            case DOWNLOAD_TRACK_CONTEXT_MENU:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.enqueue(audioItem.url);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null, 
                                this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the case breaks and the method
            // returns true.
            case CANCEL_CACHE_TRACK_CONTEXT_MENU:
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if ( audioItem != null )
                    {
                        audioCacheService.cancel(audioItem.url);
                        return true;
                    }
                }
                break;

            // If the service is on our list at this track, the player is released and the cache
            // progress reset; otherwise only the progress is reset. The list is redrawn when
            // something changed.
            case PREBUFFER_TRACK_CONTEXT_MENU:
            {
                if ( audioService != null && playlist != null )
                {
                    boolean changed = false;
                    if ( playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress(playlist.getItemUrl(menuId), 0);
                        }
                        changed = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress(playlist.getItemUrl(menuId), 0);
                        changed = true;
                    }
                    if ( changed )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, through the bound service or a DELETE intent.
            case RESET_TRACK_CONTEXT_MENU:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if ( audioItem != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.delete(audioItem.url);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioItem.url);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Pause and stop apply only when the service owns our list and this row is its current
            // track.
            case PAUSE_TRACK_CONTEXT_MENU:
                if ( audioService != null && (playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case STOP_TRACK_CONTEXT_MENU:
                if ( audioService != null && (playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Both entries start normal playback of the row.
            case STREAM_TRACK_CONTEXT_MENU:
            case PLAY_TRACK_CONTEXT_MENU:
                playTrack(menuId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Handled cases that break instead of returning also report the item as consumed.
        return true;
	}
	
	private PendingIntent buildPendingIntent(int id, int menuId, String title)
    {
        // The play intent carries the track index, player type, playlist id and manager prefix,
        // plus the title when present.
        Intent autoplayIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY", null, 
                this, AudioService.class);
        autoplayIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", menuId);
        autoplayIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
        if ( playlist != null )
            autoplayIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", playlist.id);
        autoplayIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX", Radio250287_PlaylistManager.getActionPrefix());
        if ( title != null && !title.isEmpty() )
        {
            autoplayIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", title);
        }
        // A nested PendingIntent lets the service load the playlist file through the manager
        // before playing.
        Intent receiverIntent = Radio250287_PlaylistManager.createLoadIntent(this, 
                "Radio250287_playlist.json");
        autoplayIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT", 
                PendingIntent.getService(this, IdGenerator.next(), receiverIntent, 0));
        // Each PendingIntent gets a fresh IdGenerator request code, so separate downloads do not
        // share one PendingIntent; flags are 0.
        return PendingIntent.getService(this, id, autoplayIntent, 0);
    }

	private String getRingtoneTypeName(int type)
	{
		int id;

		// Service types 1, 2 and 4 map to the ringtone, notification and alarm labels.
		switch (type)
		{
			case 1:
				id = R.string.ringtone;
				break;

			case 2:
				id = R.string.notification_sound;
				break;

			case 4:
				id = R.string.alarm_sound;
				break;

			default:
				// Any other type is a programming error and throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	private void setRingtone(int menuId, int type)
	{
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type.
		String state = Environment.getExternalStorageState();
		int message = 0;
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(menuId) ? playlist.getItem(menuId) : null;
				if (item != null)
				{
					// The do-while(false) lets each refusal break straight to the end without
					// starting the service.
					do
					{
						// Live streams can never be ringtones or notification/alarm sounds
						if (item.type.isLiveStream())
						{
							Toast.makeText(this, 
									       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
									       Toast.LENGTH_LONG).show();
							break;
						}
						
						// Ringtones need a device with telephony
						if (!hasTelephony() && type == 1)
						{
							Toast.makeText(this,
										   R.string.unable_to_set_ringtone_on_wifi,
										   Toast.LENGTH_LONG).show();
							break;
						}
						
						// The service receives the track, the playlist's folder and the type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					while (false);
				}
				else
				{
					message = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
				
			}
			else
			{
				message = R.string.error_no_playlist;
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					       getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					       Toast.LENGTH_LONG).show();
		}

	}
	
	private void setRingtoneWithPermission(int type, int menuId)
	{
		// Save type and context menu id in case we have to ask for permission
		pendingPermissionType = type;
		pendingPermissionValue = menuId;
			
		// Check to see if we have write permission
		if ( ContextCompat.checkSelfPermission(this,
				               Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			// When Android wants a rationale shown, the explanation dialog is shown first and the
			// system prompt only after OK.
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, 
                           Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(
					message,	
					new DialogInterface.OnClickListener()
				    {
						@Override public void onClick(DialogInterface dialog, int which)
			    	    {
			    	        switch ( which )
			    	        {
		    	    	        case DialogInterface.BUTTON_POSITIVE:
		    	    	        {
				    	        	/* User selected YES, display the system permission dialog */
			    	    	    	ActivityCompat.requestPermissions(Radio250287.this,
		    	    	    			new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
		    	    	        	break;
		    	    	        }
			    	            default:
			    	            {
			    	            	/* User selected NO */
			    	       	        pendingPermissionType = -1;
			    	    	        pendingPermissionValue = -1;
				    	        	break;
			    	            }
			    	        }
						}
				    },
			    	new DialogInterface.OnCancelListener()
					{
			    	    @Override public void onCancel(DialogInterface dialog)
			    	    {
			    	       	pendingPermissionType = -1;
			    	        pendingPermissionValue = -1;
			    	    }
					});
			}
			else
			{
				// No rationale needed, so the system prompt is shown straight away with the type
				// as request code.
				ActivityCompat.requestPermissions(Radio250287.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
    	{
			// The alarm type is passed to the service as 4
			switch ( type )
			{
				case RINGTONE_PERMISSION_REQUEST_CODE:
					setRingtone(menuId, 1);
					break;

				case NOTIFICATION_PERMISSION_REQUEST_CODE:
					setRingtone(menuId, 2);
					break;

				case ALARM_PERMISSION_REQUEST_CODE:
					setRingtone(menuId, 4);
					break;

				default:
					break;
			}
	        // Pending values are cleared once the request is carried out.
	        pendingPermissionType = -1;
	        pendingPermissionValue = -1;
	    }
	}

	private void requestWriteSettingsPermission(int type, int menuId)
	{
		// Save type and context menu id in case we have to ask for permission
		pendingPermissionType = type;
		pendingPermissionValue = menuId;

		// OK opens the system write-settings screen for this package; the answer comes back
		// through onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(
				message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								/* User selected YES, open the system settings screen */
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							}
							default:
							{
								/* User selected NO */
								pendingPermissionType = -1;
								pendingPermissionValue = -1;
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
						pendingPermissionType = -1;
						pendingPermissionValue = -1;
					}
				});
	}

	private void showPermissionDialog(String message,
		    						  DialogInterface.OnClickListener listener,
		    						  DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by its which argument; a
		// back-press cancel goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
		             .setPositiveButton(android.R.string.ok, listener)
		             .setNegativeButton(android.R.string.cancel, listener)
		             .setOnCancelListener(cancelListener)
		             .create()
		             .show();
	}

	private Toast toast = null;
	private void showToast(String message)
	{
		if ( message == null || message.length() <= 0 )
			return;
		// One Toast instance is reused, so a new message replaces the current one instead of
		// queuing behind it.
		if ( toast == null )
	    {
	    	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if ( toast != null )
        {
        	toast.setText(message);
        	toast.show();
        }
	}
	
	/**
	 * Initial tints kept until applyToolbarColors assigns a colour.
	 */
	private int filterColor = -536870913;
	private int toolbarTint = -536870913;
	private void applyToolbarColors(int primaryColor)
	{
		// -1 asks for a colour derived from the toolbar theme; when the theme attribute is 0,
		// filterColor keeps its previous value.
		if ( primaryColor == -1 )
		{
			int toolbarTheme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
			if ( toolbarTheme != 0)
			{
				int colorFromTheme = ThemeUtils.getThemeColor(this, toolbarTheme);
		 		primaryColor = ThemeUtils.getContrastingColor(colorFromTheme);
				filterColor = primaryColor;
			}
		}
		else
		{
			filterColor = primaryColor;
		}
		
		// The secondary tint starts as filterColor and is derived from the theme when one exists.
		toolbarTint = filterColor;
		int toolbarTheme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
		if ( toolbarTheme != 0)
		{
			int colorFromTheme = ThemeUtils.getThemeColor(this, toolbarTheme);
			toolbarTint = ThemeUtils.getSecondaryContrastColor(colorFromTheme, filterColor);
		}
		
        // Play, pause, stop, title and time all take filterColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if ( imageView != null )
        {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
 
        imageView = (ImageView)findViewById(R.id.pause);
        if ( imageView != null )
        {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if ( titleView != null )
        {
        	titleView.setTextColor(filterColor);
        }
        
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if ( timeView != null )
        {
        	timeView.setTextColor(filterColor);
        }
        
        imageView = (ImageView)findViewById(R.id.stop);
        if ( imageView != null )
        {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
	}

	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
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
	
    @Override
    protected boolean isParentReachable()
    {
    	// Asks the shared helper, passing "material", whether the parent activity can be reached.
    	return sharedState.canReachParent(this, "material");
    }

	/**
	 * Handles AudioService broadcasts; each action updates the title, time, seek bar or buttons.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
    	    String action = intent.getAction();
    	    
			// Only process changes to the active playlist
			if ( !isPlaylistActive() )
				return;			
    	    
    	    // The state extra is parsed with valueOf, which throws for a null or unknown name.
    	    if ( "com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action) )
            {
    	    	String stateName = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
    	    	intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
    	    	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
    	    	switch ( state )
    	    	{
    	    		// Playing refreshes the title and position loop, shows pause and stops
    	    		// blinking.
    	    		case Playing:
            			updateNowPlaying();
            	    	updatePlayPauseButtons(true);
            	    	stopBlinking();
    	    			break;
    	    			
    	    		// Paused shows play and makes the time blink.
    	    		case Paused:
    	    	    	updatePlayPauseButtons(false);
    	    	    	startBlinking();
    	    			break;
    	    			
    	    		// Stopped resets progress and blanks a title unless it already shows no_track.
    	    		case Stopped:
    	    		{
    	    			resetProgress();
            	    	updatePlayPauseButtons(false);
            	    	stopBlinking();
	    				if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
	    				{
          					setTrackTitle("");
	    				}
    					break;
    	    		}
    	    			
    	    		// Preparing shows the new track's text and pause, and resets the time to 0:00.
    	    		case Preparing:
	    				if ( audioService != null )
	    				{
		   				    setTrackTitle(audioService.getNowPlayingText());
	    				}

    					updatePlayPauseButtons(true);
    					stopBlinking();
    					if ( progressSeekBar != null )
    					{
    					    progressSeekBar.setProgress(0);
    				    }
    					setTimeText("0:00");
    					break;

    	    		default:
    	    			break;
    	    	}
    	    	// Every state change redraws the list so rows can show the new state.
    	    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	    	if ( adapter != null )
    	    		adapter.notifyDataSetChanged();
            }
            else if ( "com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action) )
            {
        	    // The position extra defaults to 0; the seek bar moves only when it is known.
        	    if ( Radio250287.this.progressSeekBar != null )
        	    {
            	    int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
	        	    Radio250287.this.progressSeekBar.setProgress(position);
	        	    setTimeText(TimeFormatter.format(position));
        	    }
        	    else
        	    {
            	    int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
	        	    setTimeText(TimeFormatter.format(position));
        	    }
            }
            else if ( "com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
    	    {
            	// An empty text shows no_track; while stopped, real text is blanked instead of
            	// shown.
            	String title = 
            		intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
        		if (title == null || title.length() == 0)
        		{
        			title = getString(R.string.no_track);
        		}
        		else if ( audioService != null && 
        				  audioService.getState() == AudioService.PlaybackState.Stopped &&
        				  statusText != null &&
        				  !statusText.equals(getString(R.string.no_track)) )
        		{
        			title = "";
        		}
    			setTrackTitle(title);
    	    }
            else if ( "com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action) )
    	    {
    	    }        	
            else if ( "com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action) )
		    {
        	    // A non-null error message replaces the track title.
        	    String errorMessage = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
				if ( errorMessage != null )
				{
					setTrackTitle(errorMessage);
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
    	    
    	    if ( "com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action) )
		    {
		    }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Handles the manager's broadcasts and installs the loaded or expanded playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
    	    String action = intent.getAction();

    	    if ( "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
				// Decided before the playlist is replaced: the service gets the new list only if
				// it had none or held the old one.
				boolean refreshAdapter = false;
    	    	if ( audioService != null && 
    	    		 (audioService.getPlaylist() == null ||
    	    		  audioService.getPlaylist().isSameList(playlist)) )
				{
					refreshAdapter = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		// The manager hands the playlist over through a static getter; a null result
	    		// leaves everything unchanged.
	    		Playlist curPlaylist = Radio250287_PlaylistManager.getCurrentPlaylist();
	    		if ( curPlaylist != null )
	    		{
	    			playlist = curPlaylist;
	    			// Repeat resets to OFF and shuffle follows the saved preference.
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncPlaylist(playlist);
	    			updateAdapter();
	    			// The loaded list is written back to the file.
	    			savePlaylistToFile();

	    			if ( refreshAdapter )
	    			{
	    				audioService.setPlaylist(playlist);
						audioService.playerType = 3;
	    			}
	    			updateNowPlaying();
				    // Resumes blinking when the service is paused on this list.
				    if ( audioService != null && 
							isPlaylistActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused )
					{
				        startBlinking();
					}
	    		}
            }
            else if ( "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
            	// A failed load falls back to expanding from the resource arrays.
            	expandPlaylist();
            }
            else if ( "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
		    {
				boolean refreshAdapter = false;
    	    	if ( audioService != null && 
    	    		 (audioService.getPlaylist() == null ||
    	    		  audioService.getPlaylist().isSameList(playlist)) )
				{
					refreshAdapter = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist curPlaylist = Radio250287_PlaylistManager.getCurrentPlaylist();
	    		if ( curPlaylist != null )
	    		{
	    			playlist = curPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncPlaylist(playlist);
	       			updateAdapter();
	    			
	    			if ( refreshAdapter )
	    			{
	    				audioService.setPlaylist(playlist);
						audioService.playerType = 3;
	    			}
	    		}
       			// The animation stops even when no playlist was delivered.
       			stopRefreshAnimation();
	       	}
			else if ( "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if ( "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				String s = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS"); 
				if ( s != null )
				{
			    	// The status extra is parsed with valueOf and throws for unknown names; only
			    	// an expansion error stops the animation.
			    	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
			    	switch ( playlistStatus )
			    	{	    		
			    		case ERROR_EXPANDING:
		    	       		stopRefreshAnimation();
		    	       		break;

			    		case ERROR_SAVING:
			    		case ERROR_LOADING:
			    			break;

			    		default:
			    			break;
			    	}
				}
			}		   
		}
	}
	
	// Syncs the cache index state of the playlist items with the audio service state.
	final class CacheSyncTask extends AsyncTask
	{
   	    /**
   	     * The owning activity, set before execute; doInBackground reads its fields on a worker
   	     * thread.
   	     */
   	    Radio250287 radio;

   	    @Override
	    protected final Object doInBackground(Object[] args)
	    {
		    // The cache flags are compared with files on disk and with the service's playback,
		    // track by track, with isCancelled checked before each item.
		    Playlist currentPlaylist = radio.playlist;
		    boolean cacheChanged = false;
		    
   	    	if ( currentPlaylist != null && radio.audioCacheService != null )
			{
	    		// The local wifi holds NetworkState.isStorageAvailable, and enqueue holds
	    		// isDownloadAllowed.
	    		boolean wifi = NetworkState.isStorageAvailable();
	    		boolean enqueue = NetworkState.isDownloadAllowed();
   		    	if ( radio.audioService != null )
	   	    	{
	   		    	// The current item counts only when the service plays this list; otherwise
	   		    	// AudioItem.empty() is compared.
	   		    	boolean isAudioServicePlaylist = currentPlaylist.isSameList(radio.audioService.getPlaylist());
	   		    	AudioItem currentItem = 
	   		    		(isAudioServicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
	   		    	int size = currentPlaylist.size();
	   		    	for ( int n = 0; n < size && !isCancelled(); ++n )
	   		    	{
	   		    	   	AudioItem item = currentPlaylist.getItem(n);
	   		    	   	if ( item != null )
	   		    	   	{
	   				    	String uri = item.url;
	   				    	// isSameAs marks the row the service is playing.
	   				    	boolean isCurrentItem = item.isSameAs(currentItem);
	   				    	if ( radio.audioCacheService.isTracked(uri) )
	   				    	{
	   					    	CacheItem cacheItem = radio.audioCacheService.getItem(uri);
	   					    	// Downloaded without an available file is cleared, and a
	   					    	// DOWNLOADED state becomes downloaded when the file exists, else
	   					    	// NONE.
	   					    	if ( cacheItem.downloaded )
	   					    	{
			   		    	        if ( !(wifi && radio.isCachedFileAvailable(cacheItem.fileName)) )
			   		    	        {
			   		    	        	radio.audioCacheService.setDownloaded(uri, false);
			   	   						cacheChanged = true;
			   		    	        }
	   					    	}
	   					    	else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
	   					    	{
			   		    	        // A DOWNLOADED state with a file present sets downloaded;
			   		    	        // without one the state returns to NONE.
			   		    	        if ( wifi && radio.isCachedFileAvailable(cacheItem.fileName) )
			   		    	        {
					    	        	radio.audioCacheService.setDownloaded(uri, true);
			   		    	        }
				   		    	    else
			   		    	        {
		    	        	            radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
			   		    	        }
			   		    	        cacheChanged = true;
	   				    	    }
	   			    			CacheItem.CacheState state = cacheItem.state;
	   			    			// Queued items are re-queued only when downloads are allowed and
	   			    			// the item is downloadable and not live.
	   			    			if ( enqueue && state == CacheItem.CacheState.QUEUED )
	   			    			{
		   		    		        if ( item.isDownloadable() && !item.type.isLiveStream() )
		   		    		        {
		   		    		        	radio.audioCacheService.enqueue(item.url); 
		   		    		        }
	   			    			}
	   			    			else if ( (state == CacheItem.CacheState.PLAYING ||
	   			    					   state == CacheItem.CacheState.STREAMING) &&
	   			    					  (!isAudioServicePlaylist || !isCurrentItem) )
	   			    			{
			   		    	    	// A row still marked PLAYING or STREAMING that the service is
			   		    	    	// not playing becomes STOPPED.
			   		    	    	radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
			   	   					cacheChanged = true;
	   		    		        }
	   				    	}
	   				    	// The service's row is marked STREAMING or PLAYING while playing, or
	   				    	// PAUSED while paused.
	   				    	if ( isAudioServicePlaylist && isCurrentItem )
	   				    	{
	   		    				if ( radio.audioService.isPlaying() )
	   		    				{
                                    if ( radio.audioService.isStreaming() )
                                    {
	        	    				    radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
	        	    				    radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
	    	    				}
	    	    				else if ( radio.audioService.isPaused() )
	    	    				{
	        	    				radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
	        	    				cacheChanged = true;
		    		    		}
	   		    			}
	   		    	   	}
	   			    }
	   	    	}
	   	    	else
	   	    	{
	   	    		// Without the player service only the downloaded flags are checked.
	   	    		int size = currentPlaylist.size();
	   	    		for ( int n = 0; n < size && !isCancelled(); ++n )
	   	    		{
		   		    	AudioItem item = currentPlaylist.getItem(n);
			   		    if ( item != null )
			   		    {
	   				    	String uri = item.url;
			    	         
	   				    	if ( radio.audioCacheService.isTracked(uri) )
	   				    	{
		   					    CacheItem cacheItem = radio.audioCacheService.getItem(uri);
		   					    if ( cacheItem.downloaded )
		   					    {
			   		    	        // A downloaded item whose file is available needs no change,
			   		    	        // so the loop continues.
			   		    	        if ( wifi && radio.isCachedFileAvailable(cacheItem.fileName) )
			   		    	        	continue;
			   		    	        radio.audioCacheService.setDownloaded(uri, false);
		   					    }
		   					    else
		   					    {
		   					    	// Only a DOWNLOADED state without the flag needs checking.
		   					    	if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
		   					    		continue;
			   		    	        if ( wifi && radio.isCachedFileAvailable(cacheItem.fileName) )
			   		    	        {
					     	        	radio.audioCacheService.setDownloaded(uri, true);
			   		    	        }
				    		    	else
			   		    	        {
			   		    	        	radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
			   		    	        }
				    			}
		   					    cacheChanged = true;
	  		    			}
				    	}
	   		    	}
			    }
	    	}
		    else if ( currentPlaylist != null )
		    {
		    	AudioCacheService service = radio.audioCacheService;
  		    }
		    	
	        // The result tells onPostExecute whether any cache entry changed.
	        return new Boolean(cacheChanged);
	    }
      
	    @Override
	    protected final void onPostExecute(Object result)
	    {
		    Boolean cacheOk = (Boolean)result;
		    
		    // The list is redrawn only for a change that was not cancelled.
		    if ( !isCancelled() && cacheOk && radio.recyclerView != null )
		    {
			    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
			    if ( adapter != null )
			    	adapter.notifyDataSetChanged();
		    }
	    }
	    
	    @Override
	    protected final void onCancelled()
	    {
	    }
    }

    @Override
    protected Dialog onCreateDialog(int id)
	{
    	switch (id) 
        {
		    case DIALOG_TRACK_INFO:
		        // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
		        // it; OK and cancel both clear showingTrackInfo.
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    	return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
		        					          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		                        				      {
		        					        	          @Override
		                        		                  public void onClick(DialogInterface dialog, int whichButton)
		                        		      		      {
		                        		      		    	  showingTrackInfo = false;
		                        		            	  }
		                        		              })
		                        		      .setOnCancelListener(new DialogInterface.OnCancelListener()
		                        		          {							
		                        		              @Override
		                        		              public void onCancel(DialogInterface dialog)
		                        		        	  {
		                                            	  showingTrackInfo = false;
		                        		        	  }
		                        		        	  }).create();

		    // Cancelling the progress dialog stops a running fetch and removes the dialog.
		    case DIALOG_PROGRESS_TRACK_INFO:
		    {
			    ProgressDialog progressDialog = new ProgressDialog(this);
			    progressDialog.setMessage(getString(R.string.getting_track_info));
			    progressDialog.setIndeterminate(true);
			    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
			    {
					@Override
					public void onCancel(DialogInterface dialog) 
					{
	 					if ( pendingTask != null )
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
		    			    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
						}
					}
				});
			    return progressDialog;
		    }
        }
    	return super.onCreateDialog(id);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The fetch is finished, so the pending fields are cleared first.
		pendingTask = null;
		pendingItem = null;
		if ( handler != null )
		{
			// Posted to the handler because the callback may arrive off the UI thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_PROGRESS_TRACK_INFO);
					setShoutcastInfo(item, info);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	private void setShoutcastInfo(AudioItem item, ShoutcastInfo info)
	{
		String shoutcastText;
		// Reference comparison with ShoutcastInfo.empty() separates a real result from the empty
		// one.
		if ( info != null && info != ShoutcastInfo.empty() )
		{
			String separator = System.getProperty("line.separator");
			// A non-empty song title follows the item title after a blank line.
			infoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle()
					: item.title;
			// The stream text lists status, listeners, peak, maximum and bitrate on separate
			// lines.
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			infoTitle = item.title;
			shoutcastText = "";
		}
		infoShoutcast = shoutcastText;
		// Stream info has no artist, album or year, so those sections hide.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
    	super.onPrepareDialog(id, dialog);
    	switch (id) 
        {
		    case DIALOG_TRACK_INFO:
		    {
		    	// Each section is hidden when its text is empty and shown otherwise.
		    	if ( showingTrackInfo && trackInfoView != null )
		    	{
		            TextView textView;
		            View heading;
		       		View line;
		       		TextView textView2;
			    	// An empty title shows track_has_no_title.
			    	textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			     	if ( textView != null )
			     	{
						textView.setText(infoTitle != null && infoTitle.length() > 0
								? infoTitle
								: getString(R.string.track_has_no_title));
			     	}
					
			     	heading = trackInfoView.findViewById(R.id.artist_heading);
				    line = trackInfoView.findViewById(R.id.artist_line);
			     	textView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
				    if ( infoArtist == null || infoArtist.length() <= 0 )
				    {
				    	if ( heading != null )
				    		heading.setVisibility(View.GONE);
				    	if ( line != null )
				    		line.setVisibility(View.GONE);
				    	if ( textView2 != null )
				    		textView2.setVisibility(View.GONE);
				    }
				    else
				    {
				    	if ( heading != null )
				    		heading.setVisibility(View.VISIBLE);
				    	if ( line != null )
				    		line.setVisibility(View.VISIBLE);
				    	if ( textView2 != null )
				    	{
				        	textView2.setText(infoArtist);
				        	textView2.setVisibility(View.VISIBLE);
				    	}
				    }
			      	
				    heading = trackInfoView.findViewById(R.id.album_heading);
				    line = trackInfoView.findViewById(R.id.album_line);
				    textView2 = (TextView)trackInfoView.findViewById(R.id.album_text);
			      	if ( infoAlbum == null || infoAlbum.length() <= 0 )
			      	{
				      	if ( heading != null )
				      		heading.setVisibility(View.GONE);
					 	if ( line != null )
					 		line.setVisibility(View.GONE);
					 	if ( textView2 != null )
					 		textView2.setVisibility(View.GONE);
			      	}
				    else
				    {
				      	if ( heading != null )
				      		heading.setVisibility(View.VISIBLE);
					 	if ( line != null )
					 		line.setVisibility(View.VISIBLE);
					 	if ( textView2 != null )
					 	{
				    	    textView2.setText(infoAlbum);
						    textView2.setVisibility(View.VISIBLE);
					 	}
				    }
			      		
				    heading = trackInfoView.findViewById(R.id.year_heading);
				    line = trackInfoView.findViewById(R.id.year_line);
				    textView2 = (TextView)trackInfoView.findViewById(R.id.year_text);
			      	if ( infoYear == null || infoYear.length() <= 0 )
			        {
				      	if ( heading != null )
				      		heading.setVisibility(View.GONE);
					 	if ( line != null )
					 		line.setVisibility(View.GONE);
					 	if ( textView2 != null )
					 		textView2.setVisibility(View.GONE);
				     }
				     else
				     {
				      	if ( heading != null )
				      		heading.setVisibility(View.VISIBLE);
					 	if ( line != null )
						 	line.setVisibility(View.VISIBLE);
					 	if ( textView2 != null )
					 	{
							 textView2.setText(infoYear);
							 textView2.setVisibility(View.VISIBLE);
					    }
				     }
		
				     heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				     line = trackInfoView.findViewById(R.id.shoutcast_line);
				     textView2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ( infoShoutcast == null || infoShoutcast.length() <= 0 )
						{
						   	if ( heading != null )
						   		heading.setVisibility(View.GONE);
							if ( line != null )
								line.setVisibility(View.GONE);
							if ( textView2 != null )
								textView2.setVisibility(View.GONE);
						}
						else
						{
						   	if ( heading != null )
						   		heading.setVisibility(View.VISIBLE);
							if ( line != null )
								line.setVisibility(View.VISIBLE);
							if ( textView2 != null )
							{
							     textView2.setText(infoShoutcast);
							     textView2.setVisibility(View.VISIBLE);
							}
				      }
	
			    	  heading = trackInfoView.findViewById(R.id.description_heading);
				      line = trackInfoView.findViewById(R.id.description_line);
				      textView2 = (TextView)trackInfoView.findViewById(R.id.description_text);
                      if ( infoDescription == null || infoDescription.length() <= 0 )
					  {
							if ( heading != null )
								heading.setVisibility(View.GONE);
							if ( line != null )
								line.setVisibility(View.GONE);
							if ( textView2 != null )
								textView2.setVisibility(View.GONE);
					  }
					  else
					  {
							if ( heading != null )
								heading.setVisibility(View.VISIBLE);
							if ( line != null )
								line.setVisibility(View.VISIBLE);
							if ( textView2 != null )
							{
                                textView2.setText(infoDescription);
							    textView2.setVisibility(View.VISIBLE);
					            // The scroll is applied by a post so it runs after the text is
					            // laid out.
					            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					            if ( scrollView != null )
					            {
						            final ScrollView scrollView1 = scrollView;
						            scrollView.post(new Runnable() 
						            {	        
						            	 @Override
                                         public void run() 
                                         {
                	                        scrollView1.scrollTo(0, infoScrollY);
                                         }
                                    });		
					            }
							}
						  }     
		    	}
				break;
		    }
		    
		    case DIALOG_PROGRESS_TRACK_INFO:
		    {
		    	// Preparing the progress dialog starts the fetch each time, including after
		    	// recreation.
		    	final AudioItem audioItem = pendingItem;
				if ( audioItem == null )
				{
					if ( handler != null )
					{
						handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
							 	Toast.makeText(Radio250287.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();	
								removeDialog(DIALOG_PROGRESS_TRACK_INFO);
							}
						});
					}
				}
				else
				{
					// Live streams fetch stream info unless this URL failed before; then the
					// dialog opens with empty stream info.
					if ( audioItem.type.isLiveStream() )
					{
						if ( isNewHtml(audioItem.url) )
						{
						    pendingItem = audioItem;
						    StreamInfoTask streamInfoTask = new StreamInfoTask(
							    new TrackInfoTask.Callback()
							    {
							    	@Override
							    	public void onTrackInfoReady(ShoutcastInfo info)
							    	{
							    		// A null or empty result records the URL so the next
							    		// request skips the fetch.
							    		if ( info == null || info == ShoutcastInfo.empty() )
							    			lastBadHtml = audioItem.url;
							    		showTrackInfo(audioItem, info);
							    	}
							    });
		                    pendingTask = streamInfoTask;
		                    streamInfoTask.execute(audioItem.url);
		                    break;
						}
						else
						{
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						// Tagged tracks use the title from the file when present, else the
						// playlist title.
						pendingItem = audioItem;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
						{
							@Override
							public void onTrackInfoLoaded(final String title, final String artist,
														  final String album, final String year)
							{
								pendingTask = null;
								pendingItem = null;
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_PROGRESS_TRACK_INFO);
										infoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
										infoArtist = artist;
										infoAlbum = album;
										infoYear = year;
										infoShoutcast = "";
										infoDescription = audioItem.description;
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						};
						// Assets are opened from the playlist folder; folder "music" and URL
						// "a.mp3" give "music/a.mp3".
						if ( audioItem.isAsset() )
						{
		                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
		                    pendingTask = assetInfoTask;
		                    try 
		                    {
		                    	String assetName = audioItem.url;
		                    	String assetFolder = playlist != null ? playlist.folder : null;
		                    	String assetFilename = 
	                    			(assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + assetName : assetName;
								assetInfoTask.execute(getAssets().openFd(assetFilename));
								break;
							} 
		                    catch (IOException e) 
		                    {
			                	// If the asset cannot be opened, the pending state is cleared and
			                	// an error toast shown.
			                	e.printStackTrace();
								pendingTask = null;
			                    pendingItem = null;
								if ( handler != null )
								{
									handler.post(new Runnable()
									{
										@Override
										public void run() 
										{							
										 	Toast.makeText(Radio250287.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();	
											removeDialog(DIALOG_PROGRESS_TRACK_INFO);
										}
									});
								}
						    }
						}
						else
						{
		                    // Other tracks are read from their URL.
		                    UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
		                    pendingTask = urlInfoTask;
		                    urlInfoTask.execute(audioItem.url);
		                    break;
						}
					}
				}
				break;
		    }
        }
    }
   
    @Override
    protected void onRestart()
    {
        super.onRestart();
   
        // Expandable lists are refreshed after a restart according to the manager's status.
        if ( playlistExpandable )
        {
        	AdManager.reset();
        
	        // EXPANDED triggers a new expansion; SAVED reloads the file with a one-day limit.
	        PlaylistStatus playlistStatus = Radio250287_PlaylistManager.getStatus(this);
	        if ( playlistStatus == PlaylistStatus.EXPANDED )
	        {
	        	expandPlaylist();
	        	return;
	        }
	        if ( playlistStatus == PlaylistStatus.SAVED )
	        {
	        	loadPlaylist(86400000L);
	        }
        }
    }
}
