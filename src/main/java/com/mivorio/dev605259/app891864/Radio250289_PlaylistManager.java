/*
 * Runs playlist work one request at a time on a background worker thread: it loads a playlist from
 * a file, expands the shared playlist from string-array resources, and saves the shared playlist
 * to a file. Each step records a status through setStatus, which keeps it in the field and in
 * SharedPreferences, so the static getStatus and is... helpers can read progress without a
 * reference to the running service. Results reach listeners as local broadcasts. Each success, and
 * each failure that ends in broadcastError, carries the filename and/or playlist id, and error
 * broadcasts also carry the status name. The static sharedPlaylist holds the latest loaded or
 * expanded playlist and is the input for expand and save. A cancel request is handled in
 * onStartCommand, where it marks the flag and cancels the current loader and expander.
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

public class Radio250289_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev605259.app891864.Radio250289.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_PREFIX = "com.mivorio.dev605259.app891864.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Playlist shared with the rest of the app through the static accessors
	private static Playlist sharedPlaylist;
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
	 * it must be volatile to be seen across threads.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load and each save, so cancelling reaches whichever loader is running now.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio250289_PlaylistManager() {
		super("Radio250289_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio250289_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist. The 24-hour default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, missing or
	 * unreadable. In each case the status has been set, except after a cancel or a failed load,
	 * where the caller's checks decide what happens next.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// This local shadows the status field. The catch blocks fill it, and setStatus then copies
		// it to the field and to the preferences.
		PlaylistStatus status;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// began.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long playlistAge = currentTimeMillis - loader.lastModified;
					// A positive maximum age marks older playlists as stale
					if ((maxAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS_KEY)) {
			// The status is stored by its enum name, so it is read back with valueOf.
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Radio250289_PlaylistManager.sharedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is rejected the same way as null. The status is set before
		// broadcastError because the broadcast reports the current status field.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING first keeps onDestroy from cancelling this loader in the middle of a
		// save, and makes isSavingOrExpanding report true.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is already visible to getStatus by the
	 * time the broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current field value, so callers must call setStatus before this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone. Only a load that is pending or running is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist;
			String filename;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// This check runs after loading and overrides any status that loadPlaylist set. A
				// cancel that arrived during the load therefore ends as CANCELLED_LOADING.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A stale, missing or unreadable file gets here. The broadcast carries the status
				// that loadPlaylist set, so listeners can tell these cases apart.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before the broadcast, so receivers that call
				// getSharedPlaylist get the new one.
				sharedPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = sharedPlaylist;
				String playlistId = null;
				if (source != null) {
					playlistId = source.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expanded playlist keeps the source's id, name, artist, album,
						// artwork URL and genre. The four resource arrays supply the track data.
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.artist = source.artist;
							expander.album = source.album;
							expander.artworkUrl = source.artworkUrl;
							expander.genre = source.genre;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander can be cancelled from onStartCommand or onDestroy while expand
				// runs. That case is reported as a cancel, not as an expansion error.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(source);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						sharedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving happens after the EXPANDED broadcast and writes the playlist that has
					// just been shared.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while the worker may still be busy with an
		// earlier intent, so a cancel takes effect at once. The cancel intent is still passed to
		// super, where it is queued and ignored by onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
