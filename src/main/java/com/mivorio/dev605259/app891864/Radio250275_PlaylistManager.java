/*
 * Runs playlist work on an IntentService worker thread: load intents read a playlist file through
 * Playlist.PlaylistLoader, expand intents build a larger playlist from four string-array resources
 * with Playlist.PlaylistExpander, and save intents write the current playlist to a file. Results
 * go back as local broadcasts on the BROADCAST_ actions, carrying filename, playlist id or status
 * extras. Progress is kept as a PlaylistStatus both in m_status and in private SharedPreferences,
 * so the static helpers such as getStatus can answer from any ContextWrapper. The loaded or
 * expanded playlist sits in a static field that later expand and save intents read. Cancel intents
 * are caught in onStartCommand, on the main thread, so they can stop work that is already running.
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

public class Radio250275_PlaylistManager extends IntentService {

	/**
	 * Shared prefix of the four action strings and, through BROADCAST_PREFIX, of every broadcast
	 * action.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250275.PlaylistManager.";

    /**
     * Name of the private preferences file; it only ever holds the PREF_STATUS key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev605259.app891864.Radio250275.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS";
    /**
     * Boolean extra on expand intents; the save runs only when it is true and the filename extra
     * is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long extra on load intents: a positive value makes loadPlaylist reject files older than it,
     * and zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Preference key whose value is a PlaylistStatus constant name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist){
        mCurrentPlaylist = playlist;
    }

    /**
     * With no stored key the result is UNKNOWN. The stored string goes to PlaylistStatus.valueOf,
     * so a name that matches no constant throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {

        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(
        		PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String statusName = prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(statusName);
            }
        }

        return ret;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING is reported both by this check and by isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {

        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. Max age 0 makes loadPlaylist skip
     * its freshness test; without that extra, onHandleIntent would use 86400000 ms (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load_intent = new Intent(ACTION_LOAD, null, context,
                Radio250275_PlaylistManager.class);
        load_intent.putExtra(EXTRA_FILENAME, filename);
        long zero_ms = 0L;
        load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, zero_ms);
        return load_intent;
    }

    /**
     * Uses a new loader kept in playlistLoader, so onStartCommand and onDestroy can cancel it.
     * Returns null on cancel or loader failure, leaving the status as LOADING, and also on a stale
     * file, missing file or IOException, after setting STALE, NOT_FOUND or ERROR_LOADING. On
     * success it sets FRESH and calls AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long millisecs_to_load_if_younger_than) {

        Playlist ret = null;

        try {
            playlistLoader = new Playlist.PlaylistLoader();
            if(playlistLoader != null){
                Playlist playlist = null;
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if(playlistLoader.isCancelled() || playlistLoader.isFailed()){
                    return ret;
                }
                long age = now - playlistLoader.lastModified;
                // With a limit of 86400000, a file last modified 90000000 ms ago has age 90000000,
                // which is over the limit, so it is STALE. A negative age, meaning lastModified is
                // later than now, is also stale.
                if ( millisecs_to_load_if_younger_than > 0 &&
                        (age < 0 || age > millisecs_to_load_if_younger_than)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                ret = playlistLoader.getPlaylist(this);
                playlist = ret;


                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * Sets m_status for this instance's broadcasts. commit() writes synchronously, so getStatus in
     * other components sees the value before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
        		PREFS_NAME, Context.MODE_PRIVATE);
        m_status = status;
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The name given to IntentService names its worker thread.
     */
    public Radio250275_PlaylistManager() {
        super("Radio250275_PlaylistManager");
    }

    /**
     * Static so it outlives each service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist mCurrentPlaylist;
    /**
     * Volatile because these are assigned on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, never cleared here, so every later load or expand handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Reads m_status, so callers must set the failure status first. Filename and id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, m_status.name());
        if (filename != null) {
        	broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        m_localBroadcaster.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service's context is attached only after construction, so the manager is fetched
        // here.
        m_localBroadcaster =  LocalBroadcastManager.getInstance(this);
    }
    private LocalBroadcastManager m_localBroadcaster;
    /**
     * Starts as UNKNOWN and is read on the main thread by onDestroy and on the worker thread by
     * broadcasts.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader belongs to savePlaylist and is left to finish. A
        // loader that is still loading is cancelled by setting its state directly.
        if(m_status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())){
        	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The wrapping loader is stored in playlistLoader, so the SAVING check in onDestroy covers it.
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus
     * BROADCAST_ERROR. Success sets SAVED and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
           setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            try {
            	
                if(playlistLoader != null){
                    playlistLoader.save(this, filename);
                }else{
                	return;
                }
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                m_localBroadcaster.sendBroadcast(broadcast);
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so a save queued
     * after an expand writes the expanded playlist. Each branch sets a starting status first, so
     * getStatus shows the work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 86400000 ms, so files older than a day come back
                // STALE.
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, max_age);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is thrown away, not broadcast. A cancelled expander left from earlier
                    // work also counts.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            mCurrentPlaylist = playlist;
                            broadcast.putExtra(
                                    EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            m_localBroadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                    	// Reached when loadPlaylist returned null without a cancel. EXTRA_STATUS
                    	// tells receivers whether the cause was STALE, NOT_FOUND, ERROR_LOADING,
                    	// or a loader failure that left LOADING.
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	broadcast.putExtra(EXTRA_STATUS, m_status.name());
                    	broadcast.putExtra(EXTRA_FILENAME, filename);
                    	m_localBroadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever mCurrentPlaylist holds. With nothing loaded in
                // this process, ERROR_EXPANDING is broadcast with no ids.
                Playlist playlist = mCurrentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // All four extras are needed: each defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test; savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }else{
                        Resources resources = getResources();

                        if (playlist != null && resources != null) {
                            // The expander copies the id, name, artist, album, artwork URL and
                            // genre of the current playlist. Keeping it in playlistExpander lets a
                            // cancel reach it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name);
                            if(playlistExpander != null){

                                String[] filesArray = resources.getStringArray(fileResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                playlistExpander.artist = playlist.artist;
                                playlistExpander.album = playlist.album;
                                playlistExpander.artworkUrl = playlist.artworkUrl;
                                playlistExpander.genre = playlist.genre;

                                expanded = playlistExpander.expand(filesArray,
                                        titlesArray, descriptionsArray, trackTypesArray).build();

                            }
                        }
                    }

                    // A cancel during expansion overrides any result it returned.
                    if(playlistExpander != null && playlistExpander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces mCurrentPlaylist before receivers
                            // hear of it, and it is what the optional save writes.
                            mCurrentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            m_localBroadcaster.sendBroadcast(broadcast);
                        }
                        if(save){
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

            	// With no playlist loaded, savePlaylist reports ERROR_SAVING.
            	Playlist playlist = mCurrentPlaylist;
                savePlaylist(playlist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander that onHandleIntent is still running. The cancel intent is still passed to super
     * and queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag also marks as cancelled any work that reaches its checks after this
                // point.
                cancelled = true;

                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                stopSelf();
                // No startId: final stop

            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


}
