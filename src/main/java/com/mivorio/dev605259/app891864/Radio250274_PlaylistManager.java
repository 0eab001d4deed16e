/*
 * Runs playlist jobs (load from a file, expand with resource-defined tracks, save to a file,
 * cancel) one intent at a time on the IntentService worker thread, and reports each outcome as a
 * local broadcast. A loaded or expanded playlist is kept in the static currentPlaylist, so EXPAND
 * and SAVE act on whatever the last successful LOAD or EXPAND produced. Each step records a
 * PlaylistStatus through setStatus, which also writes it to SharedPreferences so the static
 * getStatus helpers can read it from other components. CANCEL arrives through onStartCommand on
 * the main thread and reaches a running job through volatile fields that the worker checks.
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

public class Radio250274_PlaylistManager extends IntentService {
	/**
	 * Also feeds PREFS_NAME and BROADCAST_PREFIX, so changing it renames the preferences file and
	 * every broadcast action too.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev605259.app891864.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * ACTION_PREFIX minus its trailing dot; setStatus and getStatus must use the same name to
	 * share the stored status.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 86400000 ms is 24 h (24*60*60*1000); it applies only when a LOAD intent has no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000l;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are written by onStartCommand on the main thread and read by onHandleIntent on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * broadcastError and the not-loaded broadcast copy this value into EXTRA_STATUS, so it must be
	 * set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio250274_PlaylistManager() {
		super("Radio250274_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so the file is used whatever its
	 * age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(Radio250274_PlaylistManager.ACTION_LOAD, null, context, Radio250274_PlaylistManager.class);
		loadIntent.putExtra(Radio250274_PlaylistManager.EXTRA_FILENAME, fileName);
		loadIntent.putExtra(Radio250274_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist also keeps its writer in playlistLoader, so this check stops a save in
		// progress from being marked cancelled; the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			//cancel loading, unless we're saving the playlist
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio250274_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set before any check, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(Radio250274_PlaylistManager.EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(Radio250274_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Catches a CANCEL that came in during the load, either through the flag or
				// through the loader or expander it marked cancelled.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				// No playlist without a cancel means loadPlaylist left STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING if the loader reported failure; EXTRA_STATUS
				// lets receivers tell these apart.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}
				
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver calling getCurrentPlaylist
					// already sees the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, fileName);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}
				
				return;
			} else if (Radio250274_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				String fileName = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// Each of the four ids must be supplied, because Resources.getStringArray
					// throws NotFoundException for an id that does not exist, such as the default
					// 0.
					final int filesResId = intent.getIntExtra(Radio250274_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Radio250274_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Radio250274_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Radio250274_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(Radio250274_PlaylistManager.EXTRA_FILENAME);
					// Only an empty string turns saving off here; a null file name still yields
					// true, and savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfter = (!"".equals(fileName)) ? intent.getBooleanExtra(Radio250274_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the loaded playlist so the expanded one
								// keeps the same artist, album, artwork and genre.
								playlistExpander.artist = playlist.artist;
								playlistExpander.album = playlist.album;
								playlistExpander.artworkUrl = playlist.artworkUrl;
								playlistExpander.genre = playlist.genre;
								
								// The arrays go in the order files, titles, descriptions, track
								// types.
								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A CANCEL can mark the expander cancelled while expand runs, so this is
					// checked before the result is treated as a success.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the loaded playlist with the expanded one before telling
						// receivers.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					
					if (expandedPlaylist != null && saveAfter) {
						// Runs in the same worker call, so status moves on to SAVING and then
						// SAVED or ERROR_SAVING after EXPANDED.
						savePlaylist(expandedPlaylist, fileName);
					}
				}
				return;
			} else if (Radio250274_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra(Radio250274_PlaylistManager.EXTRA_FILENAME);
				// A null currentPlaylist or a missing file name makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(playlist, fileName);
				return;
			} else if (Radio250274_PlaylistManager.ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio250274_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				this.stopSelf();
			}
		}
		// The intent is still passed on, which queues it for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh; in every other case it returns
	 * null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			// Taken before the load, so age is measured from when loading began.
			final long currentTimeMillis = System.currentTimeMillis();
			
			playlistLoader.load(this, fileName);
			
			// Status is left as it was here, so a failed load still reads LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				//cancelled before we finished loading
				return playlist;
			}
			
			long fileTimestamp = playlistLoader.lastModified;
			boolean expired = false;
			// Example: maxAge 86400000 and a file changed 25 h ago gives fileAge 90000000 >
			// maxAge, so it is STALE; a negative age (timestamp ahead of the clock) is also stale,
			// and maxAge 0 or less never expires.
			long fileAge = currentTimeMillis - fileTimestamp;
			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
				//file is stale
				expired = true;
			}
			
			if (!expired) {
				//file is fresh, read the playlist from it
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist before the loaded broadcast that
				// onHandleIntent sends afterwards.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// Set before writing, so onDestroy leaves the writer in playlistLoader alone and
		// isSavingOrExpanding reports true.
		setStatus(PlaylistStatus.SAVING);
		// Overwrites the field used for loading, so a later CANCEL or onDestroy acts on this
		// writer.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, fileName);
			localBroadcastManager.sendBroadcast(savedIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * File name and playlist id are added only when non-null, so receivers must allow either extra
	 * to be absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Reads only the stored value, so it returns the last status any instance wrote, or UNKNOWN if
	 * none was ever written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
