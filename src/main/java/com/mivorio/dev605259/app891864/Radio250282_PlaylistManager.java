/*
 * Loads, expands and saves playlists on the IntentService worker thread, one LOAD, EXPAND or SAVE
 * intent at a time through onHandleIntent. Each step records its progress as a PlaylistStatus,
 * both in a field and in private SharedPreferences, so other components can query it through the
 * static getStatus helpers. Outcomes are reported as local broadcasts. The loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so both need an earlier successful
 * LOAD, expansion or setCurrentPlaylist call. A CANCEL intent is handled in onStartCommand on the
 * main thread, which sets the cancelled flag, cancels any loader or expander and stops the
 * service.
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

public class Radio250282_PlaylistManager
extends IntentService {
    /**
     * Static, so it is shared by every instance of the service and survives after the service
     * stops; onHandleIntent sets it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The expander and loader fields are volatile because the worker thread writes them while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value that setStatus writes to preferences; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast report this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so later LOAD and EXPAND intents
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    public Radio250282_PlaylistManager() {
        super("Radio250282_PlaylistManager");
    }

    /**
     * The max age of 0 turns the age check in loadPlaylist off, whereas a LOAD intent without this
     * extra gets the one-day default from onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.action.LOAD", null, context, Radio250282_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error. A
     * cancelled or failed loader returns without calling setStatus, so the status stays LOADING as
     * the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long now;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started and not from when the load finished.
                now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return null;
                }
                // Example: with maxAge 86400000 and lastModified two days earlier, age is
                // 172800000, which is greater than maxAge, so the result is STALE.
                long age = now - this.loader.lastModified;
                // A positive max age rejects playlists that are too old or dated in the future
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);

                // AudioService is notified before the caller stores the playlist as current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }
    /**
     * Reads the persisted status, so it works from any ContextWrapper whether or not the service
     * is running. It returns UNKNOWN when no status has been stored, and valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        String statusName;
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(statusName);
        }
        return value;
    }

    /**
     * Matches the start of the action and broadcast names and the preferences file name used here,
     * but not the extra keys, which use a different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING plus an error
     * broadcast. Success leads to SAVED and a PLAYLIST_SAVED broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any loading loader with one that wraps the playlist; onDestroy leaves the
            // loader alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
	            this.loader.save(this, filename);
	            this.setStatus(PlaylistStatus.SAVED);
	            Intent intent = new Intent();
	            intent.setAction("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            intent.addCategory("android.intent.category.DEFAULT");
	            intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
	            this.broadcastManager.sendBroadcast(intent);
	            // Returning here skips the error status and error broadcast below, which are
	            // reached only on invalid input or an IOException.
	            return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.ERROR");
    	intent.addCategory("android.intent.category.DEFAULT");
    	intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null)
    		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Radio250282_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND intent is in progress, judged only by the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio250282_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio250282_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so they depend on onCreate
        // having run first.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
	    // A loader is not marked cancelled while the status is SAVING, so a save in progress is
	    // left to finish.
	    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
	        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so status queries report
                // loading at once.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the intent carries no max age.
                long maxAge = intent.getLongExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns. A cancelled loader, or an
                    // expander this instance cancelled earlier, turns the result into
                    // CANCELLED_LOADING even if a playlist was loaded.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
					}
                    else {
	                    if (playlist != null) {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
	                        // Set before the broadcast goes out, so receivers can read it through
	                        // getCurrentPlaylist.
	                        Radio250282_PlaylistManager.setCurrentPlaylist(playlist);
	                        broadcastIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
	                        broadcastIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        this.broadcastManager.sendBroadcast(broadcastIntent);
	                    } else {
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
	                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
	                        // when the loader reported failure without setting any status.
	                        broadcastIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", this.status.name());
			                broadcastIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
	                        this.broadcastManager.sendBroadcast(broadcastIntent);
	                    }
					}
                }
            } else if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = Radio250282_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    // Keeps the source id for error broadcasts after the current playlist has
                    // changed.
                    String errorPlaylistId = sourcePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // If an extra is missing, its id stays 0, and getStringArray rejects 0 by
                    // throwing Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                // Stored in the field so that a CANCEL arriving during expand can
                                // reach it through onStartCommand.
                                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (this.expander != null) {
	                                String[] files = res.getStringArray(filesResId);
	                                String[] titles = res.getStringArray(titlesResId);
	                                String[] descriptions = res.getStringArray(descrResId);
	                                String[] trackTypes = res.getStringArray(typesResId);
	                                // The expander takes the source playlist's artist, album,
	                                // artwork and genre.
	                                this.expander.artist = sourcePlaylist.artist;
	                                this.expander.album = sourcePlaylist.album;
	                                this.expander.artworkUrl = sourcePlaylist.artworkUrl;
                                    this.expander.genre = sourcePlaylist.genre;
                                    expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
	                // A cancel during expand is detected here, after the fact, and any expanded
	                // result is discarded.
	                if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, errorPlaylistId);
                    } else {
	                    if (expandedPlaylist != null) {
	                        this.setStatus(PlaylistStatus.EXPANDED);

		                    // AudioService receives the source playlist, not the expanded one.
		                    AudioService.onPlaylistExpanded(sourcePlaylist);
	                    	if (expandedPlaylist != null) {
		                        Intent broadcastIntent = new Intent();
		                        broadcastIntent.setAction("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
		                        // The expanded playlist replaces the current one before the
		                        // broadcast and before any save.
		                        Radio250282_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
		                        broadcastIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                        this.broadcastManager.sendBroadcast(broadcastIntent);
		                    }
		                    if (saveAfterExpanding) {
		                        // Saving moves the status on from EXPANDED to SAVING and then to
		                        // SAVED or ERROR_SAVING, and sends its own broadcast.
		                        this.savePlaylist(expandedPlaylist, filename);
		                    }
	                    } else {
	                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        this.broadcastError(null, errorPlaylistId);
	                    }
                    }
                } else {
                    // Reached when no playlist has been loaded or set, so there is nothing to
                    // expand.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio250282_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while the worker is still busy with an earlier intent.
            if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            } 
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
