/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step also writes a status name to shared
 * preferences, so the static helpers can answer status queries without a service instance. Load
 * reads a file and, if it is not too old, makes it the static current playlist. Expand builds a
 * new playlist from that current one plus four string-array resources, and can then save it; save
 * writes the current playlist to a named file. Cancel requests arrive on the main thread in
 * onStartCommand, which sets shared volatile state that the worker checks after its work returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Radio250290_PlaylistManager extends IntentService {
	
	/**
	 * Serves as the prefix for actions and broadcasts and as the shared-preferences file name;
	 * extras use the separate EXTRA_PACKAGE prefix, which lacks the Radio250290 segment.
	 */
	private static final String PACKAGE = "com.mivorio.dev605259.app891864.Radio250290.PlaylistManager";
	private static final String EXTRA_PACKAGE = "com.mivorio.dev605259.app891864.PlaylistManager";
	public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
	
	/**
	 * Static, so it outlives a single service instance: load and expand replace it on success, and
	 * expand and save read it, so they depend on an earlier load or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the value persisted by setStatus; broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader playlistFile ;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio250290_PlaylistManager() {
		super("Radio250290_PlaylistManager");
	}
	
	/*package*/ static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness test in loadPlaylist, because that test requires
		// maxAgeMillis > 0, so any existing file is accepted.
		Intent intent = new Intent(Radio250290_PlaylistManager.ACTION_LOAD, null, context, Radio250290_PlaylistManager.class);
		intent.putExtra(Radio250290_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio250290_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on a stale, missing or unreadable file and sets the matching status; if the
	 * loader reports cancelled or failed, the status is left as the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pls = null;
		playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long fileAge = currentTime - playlistFile.lastModified;
					// Example: with max age 86400000 and a file modified 90000000 ms before the
					// start, fileAge exceeds the limit, so the status becomes STALE and null is
					// returned; a modification time later than the start gives a negative age and
					// is also stale.
					if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pls = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(pls);
					}
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pls;
	}
	
	/*package*/ static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, not the instance field, so callers need only a context.
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/*package*/ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
	}

	/*package*/ static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
	}

	/** Persist the specified playlist to the specified file. */
	private void savePlaylist(Playlist pList, String newFilename) {
		if(pList != null && newFilename != null && !"".equals(newFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(pList);
			if(playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, newFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent newIntent = new Intent();
				newIntent.setAction(Radio250290_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra(Radio250290_PlaylistManager.EXTRA_FILENAME, newFilename);
				localBroadcastManager.sendBroadcast(newIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(newFilename, null);
	}
	
	public static String getActionPrefix() {
		return PACKAGE + ".";
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStoredStatus call made right after sees
				// the new value.
				ed.commit();
			}
		}
	}
	
	// broadcast intent with the error status, and whatever filename or playlist ID was applicable
	private void broadcastError(String filename, String playlistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(Radio250290_PlaylistManager.BROADCAST_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the field, so callers set the status before calling this.
		newIntent.putExtra(Radio250290_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) newIntent.putExtra(Radio250290_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null) newIntent.putExtra(Radio250290_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(newIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, on the main thread, because IntentService queues intents and a
		// cancel seen only in onHandleIntent would wait for the current job to finish. The intent
		// still goes to super, so it also reaches the empty CANCEL branch of onHandleIntent.
		if(intent != null && Radio250290_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(playlistBuilder != null) playlistBuilder.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING, so a save in progress is
		// left to finish.
		if((status != PlaylistStatus.SAVING) && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE, MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			// A missing key yields UNKNOWN; a stored string that is not a PlaylistStatus name
			// makes valueOf throw IllegalArgumentException.
			storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return storedStatus;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (Radio250290_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Radio250290_PlaylistManager.EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(Radio250290_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L); // a day

				if(filename != null && !"".equals(filename)) {
					Playlist pls = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null test because a cancelled load also
					// returns null and would otherwise be reported as NOT_LOADED.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (pls == null) {
						Intent newIntent = new Intent();
						newIntent.setAction(Radio250290_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart;
						// a loader failure leaves LOADING.
						newIntent.putExtra(Radio250290_PlaylistManager.EXTRA_STATUS, status.name());
						newIntent.putExtra(Radio250290_PlaylistManager.EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(newIntent);						
					} else if(pls != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(Radio250290_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = pls;
						newIntent.putExtra(Radio250290_PlaylistManager.EXTRA_FILENAME, filename);
						newIntent.putExtra(Radio250290_PlaylistManager.EXTRA_PLAYLIST_ID, pls.id);
						localBroadcastManager.sendBroadcast(newIntent);
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (Radio250290_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pls = currentPlaylist;
				if(pls == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String plsId = pls.id;
				// Each resource ID defaults to 0, and Resources.getStringArray throws
				// NotFoundException for an ID that does not exist.
				final int filesResId = intent.getIntExtra(Radio250290_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Radio250290_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descrResId = intent.getIntExtra(Radio250290_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Radio250290_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Radio250290_PlaylistManager.EXTRA_FILENAME);
				// An empty filename disables saving here; a null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio250290_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist newPlaylist = null;
				if(cancelled) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plsId);
					return;
				} else if(pls != null) {
					Resources res = getResources();
					if(res != null) {
						// The new playlist keeps the source's id and name, and the next lines copy
						// its artist, album, artwork and genre.
						playlistBuilder = new Playlist.PlaylistExpander(pls.id, pls.name);
						if(playlistBuilder != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descrResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistBuilder.artist = pls.artist;
							playlistBuilder.album = pls.album;
							playlistBuilder.artworkUrl = pls.artworkUrl;
							playlistBuilder.genre = pls.genre;
							newPlaylist = playlistBuilder.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled expander is reported as CANCELLED_EXPANDING even when a playlist was
				// built.
				if((playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plsId);
				} else if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(pls);
					if(newPlaylist != null) {					
						Intent newIntent = new Intent();
						newIntent.setAction(Radio250290_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						newIntent.putExtra(Radio250290_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(newIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves on from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plsId);
				}
			} else if (Radio250290_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING if the current playlist is
				// null or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Radio250290_PlaylistManager.EXTRA_FILENAME);
				Playlist pList = currentPlaylist;
				savePlaylist(pList, filename);
			} else if(Radio250290_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
