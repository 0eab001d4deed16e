/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step stores a PlaylistStatus in
 * SharedPreferences, so the static helpers can query progress without a service instance. A load
 * puts its result in the static currentPlaylist. Expand builds a new playlist from currentPlaylist
 * plus string-array resources, optionally saving it, and save writes currentPlaylist, so a load or
 * setCurrentPlaylist must come first. A cancel request is caught in onStartCommand on the main
 * thread, which flags the running loader and expander and stops the service.
 */
package com.mivorio.dev605259.app891864;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250276_PlaylistManager extends IntentService {
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;	
	/**
	 * Static, so it outlives each service instance; it is read by getCurrentPlaylist and by the
	 * expand and save actions.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
    private static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250276.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev605259.app891864.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
	public Radio250276_PlaylistManager() {
		super("Radio250276_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio250276_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns null unless the load succeeds and the file is young enough. Status becomes STALE,
	 * FRESH, NOT_FOUND or ERROR_LOADING. If the loader reports cancelled or failed without
	 * throwing, the caller's LOADING status is left as it is.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {	
				// The time is captured before loading, so the time spent reading is not counted in
				// the file age.
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				if (!storage.isCancelled() && !storage.isFailed()) {	
					long fileAge = now - storage.lastModified;
					// For example, with a max age of 86,400,000 ms and a file modified 90,000,000
					// ms before now, fileAge exceeds the limit and the result is STALE with null
					// returned. A negative age, meaning a timestamp in the future, is also STALE.
					if (maxAgeMilliSecs>0 && (fileAge<0 || fileAge>maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the same preference file that setStatus writes, and gives UNKNOWN if no status was
	 * ever stored. Enum valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev605259.app891864.Radio250276.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS" )) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}				
		return status;
	}
	
	/**
	 * Returns the same text as ACTION_PREFIX, written out literally.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev605259.app891864.Radio250276.PlaylistManager.";
	}
	
	/**
	 * Lets other code supply the playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * carrying the filename. Success gives SAVED and a SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			// SAVING is set before writing so that onDestroy leaves the loader running instead of
			// marking it cancelled mid-save.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
				    e.printStackTrace();
				    setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
		    setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step. commit() writes synchronously, so
	 * the status is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev605259.app891864.Radio250276.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure occurred. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio250276_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio250276_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(Radio250276_PlaylistManager.EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(Radio250276_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); }
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the instance field, so callers need only
	 * a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any onHandleIntent
		// call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled unless a save is in progress, while a pending or running
		// expander is always cancelled.
		if (status !=PlaylistStatus.SAVING && storage != null) {
			if (storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000*60*60*24 = 86,400,000 ms (one day) applies when the extra is
				// absent.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if (filename == null || "".equals(filename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after the load returns. Any of the three flags
					// replaces whatever status loadPlaylist set with CANCELLED_LOADING.
					if (cancelled 
							|| (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The NOT_LOADED broadcast carries the status left by loadPlaylist, which
						// is STALE, NOT_FOUND, ERROR_LOADING or still LOADING.
						if (playlist == null) {			
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intent2);
						} else {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Storing the result here is what later expand and save requests
								// rely on.
								currentPlaylist = playlist;
								intent2.putExtra(Radio250276_PlaylistManager.EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent2);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A snapshot of the shared playlist; if it is null, the outer else reports
				// ERROR_EXPANDING with neither filename nor id.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					String originalPlaylistId = originalPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// throws Resources.NotFoundException for an id that names no array.
					int fileArrayResourceId = intent.getIntExtra(Radio250276_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titleArrayResourceId = intent.getIntExtra(Radio250276_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResourceId = intent.getIntExtra(Radio250276_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayResourceId = intent.getIntExtra(Radio250276_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Radio250276_PlaylistManager.EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename. A null filename passes
					// this test, but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(Radio250276_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion starts ends the request here, with no
					// playlist built.
					if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the id and name from the original, and the
								// metadata is copied below; the four arrays are passed in the
								// order files, titles, descriptions, types.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (expander != null) {
									String[] items = resources.getStringArray(fileArrayResourceId);
									String[] titles = resources.getStringArray(titleArrayResourceId);
									String[] descriptions = resources.getStringArray(descriptionsArrayResourceId);
									String[] types = resources.getStringArray(trackTypeArrayResourceId);	
									expander.artist = originalPlaylist.artist;
									expander.album = originalPlaylist.album;
									expander.artworkUrl = originalPlaylist.artworkUrl;
									expander.genre = originalPlaylist.genre;
									playlist = expander
										.expand(items, titles, descriptions, types)
										.build();
								}
							}
						}
					}
					// If cancellation arrived during expand, the built playlist is discarded and
					// CANCELLED_EXPANDING is reported.
					if (expander != null && expander.isCancelled()) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (playlist != null) {
						    setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the original playlist. currentPlaylist is
							// replaced by the expanded one only afterwards.
							AudioService.onPlaylistExpanded(originalPlaylist);
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent2);
							}
							// Saving follows the EXPANDED broadcast, so the status moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
						    setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						}
					}
				} else {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; if currentPlaylist is null it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Radio250276_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already in progress. The cancel intent is still passed to super, and onHandleIntent
		// ignores it. stopSelf leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {				
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}			
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
