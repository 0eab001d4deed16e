/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a LocalBroadcastManager intent carrying the filename, playlist id or status. Each
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static helpers such as isLoading can read it without a service instance. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which expand and save then read. Cancel intents
 * are caught in onStartCommand, which marks the loader and expander cancelled while onHandleIntent
 * checks them after each step.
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
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and
 * saving requests in a background thread.
 */
public class Radio250286_PlaylistManager extends IntentService {
    /**
     * Action, extra and broadcast names share these prefixes; receivers must match the full
     * strings built below, and every broadcast here also adds CATEGORY_DEFAULT.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250286.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev605259.app891864.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev605259.app891864.Radio250286.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written only through setStatus; broadcastError and the not-loaded broadcast copy its name,
     * so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives each service instance between requests; set by a successful load or
     * expand and by setCurrentPlaylist, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio250286_PlaylistManager() {
        super("Radio250286_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 turns off the staleness check
     * in loadPlaylist, so the 86400000 default in onHandleIntent applies only to load intents
     * built without that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio250286_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist, or null when the load is cancelled, fails, is stale, is missing or
     * throws; a cancelled or failed load sets no status here and leaves the one the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // Taken before loading, so the age counts from when the request started rather
                // than from when reading finished.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    return(playlist);
                }

                long age = currentTime - loader.lastModified;

                // Example: maxAge 1000 and a file modified 1500 ms before currentTime give age
                // 1500, so the result is STALE and null; a lastModified later than currentTime
                // gives a negative age, which is also treated as stale.
                if (maxAgeMillis > 0 &&
                        (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return(null);
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none is stored yet; valueOf
     * accepts the stored string because setStatus writes status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref =
                context.getSharedPreferences("com.mivorio.dev605259.app891864.Radio250286.PlaylistManager", MODE_PRIVATE);

        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public static String getActionPrefix() {
        return(ACTION_PREFIX);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename and sends PLAYLIST_SAVED with the
     * filename; rejected input or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);

                return;

            } catch (IOException e) { e.printStackTrace(); }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously on the calling
     * thread, so getStatus calls made after this returns see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences pref = getSharedPreferences("com.mivorio.dev605259.app891864.Radio250286.PlaylistManager", MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlistId are added only when non-null, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();

        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() { return(currentPlaylist); }

    static boolean isExpanding(ContextWrapper context) {
        return(getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so
        // destroying the service does not abort a save; a running or pending expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time on a single worker thread, so these
        // branches do not overlap; cancel gets through out of turn only by way of onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first, so a load that returns null without setting a status reports LOADING
                // in the not-loaded broadcast.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // An empty or missing filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked before the result, so a cancel that arrived during loading wins even
                // when a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = playlist;

                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    return;
                }

                // Reached when loadPlaylist returned null; the broadcast carries the status it
                // left, such as STALE, NOT_FOUND or ERROR_LOADING.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expanding starts from the static currentPlaylist, so a load or
                // setCurrentPlaylist must come first; without one the action ends with
                // ERROR_EXPANDING.
                Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = srcPlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename still takes the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                } else if (srcPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;

                        // Stored in the field before the resources are read, so onStartCommand or
                        // onDestroy can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);

                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // The expander takes the source playlist's artist, album, artwork
                            // and genre, and expand adds the resource arrays.
                            expander.artist = srcPlaylist.artist;
                            expander.album = srcPlaylist.album;
                            expander.artworkUrl = srcPlaylist.artworkUrl;
                            expander.genre = srcPlaylist.genre;

                            playlist = expander.expand(files,titles,descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A cancel during expand takes precedence over a built playlist and gives
                // CANCELLED_EXPANDING with the source id.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, not the expanded one, and is
                    // called before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(srcPlaylist);

                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // Saving runs on this same worker thread after the EXPANDED broadcast, so
                    // receivers see EXPANDED first and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its input passes; a null playlist or an
                // empty filename goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives, before onHandleIntent sees it, so a
     * cancel takes effect while earlier work is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }
            // The cancel intent still goes to super below and is queued, and onHandleIntent does
            // nothing with it.
            stopSelf();
        }

        return(super.onStartCommand(intent, flags, startId));
    }
}
