/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, building an
 * expanded playlist from four string-array resources, and saving a playlist to a file. Each
 * outcome is reported by a local broadcast, and each status is also stored in shared preferences
 * so any component can query it through the static getters, even when the service is not running.
 * CANCEL is handled at once on the main thread in onStartCommand, through the volatile loader,
 * expander and cancelled fields that the worker thread checks after each job. The loaded or
 * expanded result is kept in a static field that outlives the service; EXPAND works on that field
 * and SAVE writes it, so both need an earlier LOAD or setCurrentPlaylist.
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

public class Radio250278_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix; every action and broadcast string below begins with this
     * prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.";
    /**
     * Name of the preferences file holding the single "STATUS" key, which setStatus writes and
     * getStatus reads.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.ERROR";

    /**
     * The same extra keys serve both incoming job intents and outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, used only when a load intent lacks the max-age extra;
     * createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Used as the resource id when an EXPAND intent lacks one of the four resource-id extras.
     */
    private static final int DEFAULT_ID = 0;

    /**
     * In-memory copy of the last status written by setStatus, read by broadcastError and
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the loader
     * and expander state while the worker thread is still using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared, so once it is set it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist survives after the IntentService stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;


    /**
     * Builds an explicit intent for this service; the caller must pass it to startService for the
     * load to run.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio250278_PlaylistManager.ACTION_LOAD, null, context, Radio250278_PlaylistManager.class);
        intent.putExtra(Radio250278_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio250278_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);    // load regardless of age
        return intent;
    }

    /**
     * These helpers read the persisted status, so the result may be left over from an earlier run
     * of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);

        if (preferences != null) {
            // Use the stored status only if one has been saved.
            if (preferences.contains("STATUS")) {
                // setStatus stores the enum constant's name, and valueOf maps that name back to
                // the constant.
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Radio250278_PlaylistManager() {
        super("Radio250278_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs before the intent is queued, so this branch takes effect while
            // onHandleIntent is still busy with an earlier job; super still queues the intent, and
            // the CANCEL branch in onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING even if a playlist came back; the expander check also
                    // catches an expander left cancelled by an earlier EXPAND in this instance.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        // The status sent here says why there is no playlist: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(errorIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call from another thread cannot change
                // which playlist is expanded halfway through.
                Playlist actualCurrentPlaylist = currentPlaylist;

                if (actualCurrentPlaylist != null) {
                    String currentPlaylistId = actualCurrentPlaylist.id;

                    Playlist expandedPlaylist = null;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_ID);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_ID);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_ID);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_ID);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, actualCurrentPlaylist.id);
                        return;
                    } else if (actualCurrentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so that CANCEL or onDestroy can stop the expansion
                            // while it runs.
                            expander = new Playlist.PlaylistExpander(actualCurrentPlaylist.id, actualCurrentPlaylist.name);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist takes its artist, album, artwork and
                                // genre from the current one.
                                expander.artist = actualCurrentPlaylist.artist;
                                expander.album = actualCurrentPlaylist.album;
                                expander.artworkUrl = actualCurrentPlaylist.artworkUrl;
                                expander.genre = actualCurrentPlaylist.genre;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As in LOAD, cancellation takes precedence over any expanded result.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // currentPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(actualCurrentPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedPlaylistIntent = new Intent();
                            expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(expandedPlaylistIntent);
                        }
                        // The save runs after the expanded broadcast, and savePlaylist moves the
                        // status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, currentPlaylistId);
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if none was loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus in any component sees the new status as soon as
     * this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * file is fresh enough. For example, with maxAge 86400000 and a file modified two hours
     * earlier, age is 7200000 and the status is FRESH; a modification time in the future makes age
     * negative and gives STALE; maxAge 0 accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the load starts, so age is measured from the time of the request.
                long timestamp = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = timestamp - loader.lastModified;

                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh loads; a stale file leaves the
                        // playlist null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException must be caught before IOException because it is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field now holds this saving loader, so a later CANCEL marks it cancelled, while
     * onDestroy leaves it alone as long as the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

		// ACTION_SAVE has already set SAVING, but on the save-after-expanding path this is the
		// first time it is set.
		setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the in-memory status, so every caller sets the status before calling
     * this; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is pending or running is cancelled, and never during SAVING, so a
        // save in progress is not marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
