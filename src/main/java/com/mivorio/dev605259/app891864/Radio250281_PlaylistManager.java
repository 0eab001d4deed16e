/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. A
 * successful LOAD or EXPAND stores its result in the static currentPlaylist, and EXPAND and SAVE
 * then work on that playlist, so a LOAD normally comes first. Each step records a PlaylistStatus
 * both in the volatile field and in shared preferences, and the static getStatus and isX helpers
 * read it from any context. Cancellation arrives through onStartCommand on the main thread: it
 * sets a flag and cancels the active loader or expander, and onHandleIntent checks these after the
 * work returns.
 */
package com.mivorio.dev605259.app891864;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250281_PlaylistManager extends IntentService {
    // Prefix of the actions this service receives and broadcasts
    private static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.";
	/**
	 * Obtained in onCreate, so it is ready before any intent reaches onHandleIntent; broadcasts
	 * sent through it stay inside this process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so the playlist outlives a single service instance while the process lives; it is
	 * written after a successful load or expansion and read by EXPAND, SAVE and callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The preferences file and key where setStatus stores the status name, so other components can
	 * read it through getStatus.
	 */
	private static final String PREF_PLAYLIST_MANAGER_NAME = "com.mivorio.dev605259.app891864.Radio250281.PlaylistManager";
	private static final String PREF_PLAYLIST_MANAGER_KEY_STATUS = "STATUS";

    // Intents this IntentService can receive
	static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev605259.app891864.Radio250281.PlaylistManager.action.CANCEL";

    // Extras on the intents this IntentService receives and broadcasts
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS";

	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * The action built here equals ACTION_LOAD_PLAYLIST. A max age of 0 turns off the staleness
	 * check in loadPlaylist, whereas a LOAD intent without this extra gets a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
        		getActionPrefix() + "action.LOAD", null, context, Radio250281_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// zero age means no limit
        return loadIntent;
	}

    public Radio250281_PlaylistManager() {
        super("Radio250281_PlaylistManager");
    }

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander while an earlier intent is still being handled. The CANCEL intent still goes to
     * super and is queued, but onHandleIntent does nothing with it. stopSelf leads to onDestroy,
     * which cancels any load or expansion that is still pending or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL_PLAYLIST.equals(action)) {
            	cancelled = true;
            	if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if(expander != null) {
            		expander.cancel();
            	}
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Ensure it's safe to kill service
     */
	@Override
	public void onDestroy() {
		// A save in progress (status SAVING) is left to finish so the file write is not cut short;
		// only loads and expansions are cancelled here.
		if((status != PlaylistStatus.SAVING) && (loader != null)) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is the default used when the extra is absent; intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null result, so a cancelled load is
                    // reported as ERROR with CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader ended cancelled or
                        // failed without an exception.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see it. FRESH was already set inside
                            // loadPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                	// A missing resource extra gives id 0, which Resources.getStringArray rejects
                	// with Resources.NotFoundException; nothing here catches it.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving needs the flag and a filename that is not empty. A null filename
                	// passes this test, and savePlaylist then reports ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(filename) &&
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this intent ran ends the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
					} else if (playlist != null) {
                    	Resources resources = getResources();
                    	if(resources != null) {
                            // The expander takes the id and name from the current playlist, is
                            // given its artist, album, artwork URL and genre, and build() produces
                            // a new Playlist from the four string arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
                                expander.artist = playlist.artist;
                                expander.album = playlist.album;
                                expander.artworkUrl = playlist.artworkUrl;
                                expander.genre = playlist.genre;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
                    	} else {
                    		playlist = null;
                    	}
                    } else {
                        playlist = null;
                    }
                    if((expander != null) && expander.isCancelled()) {
                    	// cancelled
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
                    } else {
                        if(playlist != null) {
                        	// success
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified before setCurrentPlaylist runs below, so at
                            // this call getCurrentPlaylist still returns the playlist as it was
                            // before this expansion.
                            AudioService.onPlaylistExpanded(getCurrentPlaylist());
                        	if(playlist != null) {
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            setCurrentPlaylist(playlist);
	                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        	}
                        	// The expanded playlist is saved, so the status moves on from EXPANDED
                        	// to SAVING and then to SAVED or ERROR_SAVING.
                        	if(saveAfterExpanding) {
                        		savePlaylist(playlist, filename);
                        	}
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist is loaded, so playlistId is still null and the ERROR
                    // broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and handles a null playlist or filename itself.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
            	;	// handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a loader kept in the field; status is SAVING while it writes, so onDestroy
     * does not cancel the write. An IOException ends in ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
        try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
		}
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh. Age is the start time
     * minus loader.lastModified: with maxAge 86400000 and a file modified two days earlier,
     * 172800000 > 86400000 gives STALE and null. A negative age also counts as stale, and maxAge 0
     * accepts any age. A cancelled or failed load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) {
        	try {
        		long startms = System.currentTimeMillis();
        		loader.load(this, filename);
				if ((loader.isCancelled()) || loader.isFailed()) {
					// status is left unchanged here
					return playlist;
				} else {
	        		long loaded_at = loader.lastModified;
					long duration = startms - loaded_at;
					if(		(maxAgeMillisecs > 0L) &&
							((duration < 0L) || (duration > maxAgeMillisecs))) {
						loadStatus = PlaylistStatus.STALE;
					} else {
						// The Playlist is built only on this fresh path; a stale file is read but
						// never turned into a playlist.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}
            setStatus(loadStatus);
        }

        return playlist;
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. Filename and
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    // commit() writes synchronously, so a getStatus call made right after this returns sees
	    // the new value.
	    SharedPreferences sharedPreferences = getSharedPreferences(PREF_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
	    if(sharedPreferences != null) {
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        if(editor != null) {
	            editor.putString(PREF_PLAYLIST_MANAGER_KEY_STATUS, status.name());
	            editor.commit();
	        }
	    }
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
	    if(sharedPreferences != null) {
	        if(sharedPreferences.contains(PREF_PLAYLIST_MANAGER_KEY_STATUS)) {
	        	status = PlaylistStatus.valueOf(
	                sharedPreferences.getString(PREF_PLAYLIST_MANAGER_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	        }
	    }
	    return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {	// including expanding!
		PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
        // True for SAVING and also for EXPANDING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
