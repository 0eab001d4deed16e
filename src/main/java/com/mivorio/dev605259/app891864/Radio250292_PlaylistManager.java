package com.mivorio.dev605259.app891864;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev605259.app891864.Playlist.PlaylistExpander;
import com.mivorio.dev605259.app891864.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service that loads, expands and saves the current playlist in the background
public class Radio250292_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives the service instance. Other classes read and replace it
	 * through getPlaylist and setPlaylist.
	 */
	private static Playlist current; 		// The playlist currently in memory
	/**
	 * setStatus copies this into shared preferences. The static readers below use that copy, not
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread that runs
	 * onHandleIntent. Nothing resets it, so after a CANCEL every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;		// Set when a CANCEL action is received

	private volatile PlaylistLoader loader;	// Loads and saves the playlist file
	private volatile PlaylistExpander expander;	// Expands the permalinked tracks of the playlist

	private LocalBroadcastManager broadcaster;

	public Radio250292_PlaylistManager() {
		super("Radio250292_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {
		// If we are being destroyed and we have an active loader, cancel it
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// This is not reached while status is SAVING, so a save already under way keeps
			// running as the service is destroyed.
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		// If we are being destroyed and we have an active expander, cancel it
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	// Get the command to execute from the Intent
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is acted on here, when it arrives. In onHandleIntent it would wait in the
			// queue behind the very work it is meant to stop.
			if ((Radio250292_PlaylistManager.packagePrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;	// Set this so expansion can exit early when cancelled
				
				// If we have a loader running, stop it
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// If we have an expander running, stop it
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, which matches no
		// branch for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((packagePrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
				// With no extra the limit is 86400000 ms, which is 24 hours. createLoadIntent
				// sends 0, meaning any age is accepted.
				long maxPlaylistAgeMillisecs = intent.getLongExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMillisecs);
					// Any one of the three cancellation signals throws the result away, even after
					// a successful load, and current is left as it was.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Send a message that the playlist has been loaded
							Intent broadcast = new Intent();
							broadcast.setAction(packagePrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							current = playlist;
							broadcast.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
							broadcast.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						} else {
							// Send a message that the playlist could not be loaded
							Intent broadcast = new Intent();
							broadcast.setAction(packagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// status holds what loadPlaylist set: NOT_FOUND, STALE or
							// ERROR_LOADING. It stays LOADING if the loader failed without
							// throwing.
							broadcast.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ((packagePrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the current playlist. If no LOAD has succeeded, this
				// ends in ERROR_EXPANDING with no playlist id.
				Playlist playlist = current;
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding = false;
					// A missing extra gives 0, and that id is passed unchanged to getStringArray.
					int filesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
					// This needs both the flag and a file name other than "". A null name still
					// passes, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)
							&& intent.getBooleanExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					Playlist expanded;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						expanded = expandPermaLinkedPlaylist(playlist, titlesResId, descriptionsResId, filesResId, trackTypesResId);
					}
					// A cancel during expansion ends the intent here, with no EXPANDED broadcast
					// and no save.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion. current
						// switches to the expanded one afterwards.
						AudioService.onPlaylistExpanded(playlist);
						// Send a message that the playlist has been expanded
						Intent broadcast = new Intent();
						broadcast.setAction(packagePrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						current = expanded;
						broadcast.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcaster.sendBroadcast(broadcast);
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so listeners can see the
							// expanded playlist before it is written.
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((packagePrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This writes whatever is current. A null playlist or a null file name ends in
				// ERROR_SAVING.
				savePlaylist(current, intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME"));
			}
			// CANCEL is handled in onStartCommand
		}
	}

	// Puts the status in the shared preferences so it can be read at any time
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    // readStatus must use the same preferences name.
	    SharedPreferences settings = getSharedPreferences("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager", MODE_PRIVATE);
	    if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		// commit writes synchronously, so a readStatus right after this call sees the new
	    		// value.
	    		editor.commit();
	    	}
	    }		
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio250292_PlaylistManager.packagePrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcast.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN until a status has been stored. The stored value stays across restarts of
	 * the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Prefix of the actions and broadcasts of this class
	static public String packagePrefix() {
		return "com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.";
	}

	// Creates an intent that loads a playlist file in this service
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(packagePrefix() + "action.LOAD", null, ctx, Radio250292_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of zero accepts a playlist of any age
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	/**
	 * Returns a playlist only for an uncancelled, successful load that is fresh enough. Otherwise
	 * it returns null and the reason is left in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillisecs) {
		loader = new PlaylistLoader();
		Playlist r = null;
		try {
			if (loader != null) {
				// The time is taken before loading, so reading the file does not add to the age.
				long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {	// Only check the age and create the object if the loader is in a completed state
					long dataAgeMillisecs = startTime - loader.lastModified;
					// Example: startTime 10000 and timestamp 4000 give an age of 6000. That is
					// accepted when the limit is 0 or at least 6000. A negative age is stale
					// unless the limit is 0 or less.
					if (maxPlaylistAgeMillisecs <= 0 || (dataAgeMillisecs >= 0 && dataAgeMillisecs <= maxPlaylistAgeMillisecs)) {
						r = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(r);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return r;
	}

	/**
	 * Every path that does not reach SAVED falls through to ERROR_SAVING and an ERROR broadcast.
	 * That covers a null playlist, a null or empty name, and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null) {
			if (!"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				// This replaces any loading loader. Because status is SAVING, onDestroy leaves
				// this one running.
				loader = new PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Send a message that the playlist has been saved
					Intent broadcast = new Intent();
					broadcast.setAction(Radio250292_PlaylistManager.packagePrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}	
	
	// Gets the current playlist, although it might still be loading
	static Playlist getPlaylist() {
		return current;
	}

	static void setPlaylist(Playlist playlist) {
		current = playlist;
	}
	
	/**
	 * The arguments arrive in titles, descriptions, files, types order. That matches the saved
	 * fields handed over below.
	 */
	private Playlist expandPermaLinkedPlaylist(Playlist p, int savedTitlesResId, int savedDescriptionsResId, int savedFilesResId, int savedTrackTypesResId) {		
		Playlist result = null;
		Resources res = getResources();
		if (res != null) {
			// It is stored in the field before expand runs, so CANCEL and onDestroy can reach it
			// while it works.
			this.expander = new PlaylistExpander(p.id, p.name);
			if (expander != null) {
				// Read the files, titles, descriptions and types of the tracks of the app
				String[] files = res.getStringArray(savedFilesResId);
				String[] titles = res.getStringArray(savedTitlesResId);
				String[] descriptions = res.getStringArray(savedDescriptionsResId);
				String[] trackTypes = res.getStringArray(savedTrackTypesResId);
				// Hand the artist, album, artwork and genre of the current playlist to the expander
				expander.artist = p.artist;
				expander.album = p.album;
				expander.artworkUrl = p.artworkUrl;
				expander.genre = p.genre;
				result = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}
		return result;
	}	
}
