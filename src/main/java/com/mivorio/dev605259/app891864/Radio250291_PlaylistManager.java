/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and checks
 * its age, EXPAND builds a larger playlist from the shared one plus four string-array resources,
 * and SAVE writes the shared playlist to a file. Results go out as local broadcasts, and the
 * loaded or expanded playlist is kept in the static sharedPlaylist, where receivers and later
 * EXPAND or SAVE requests can reach it. Each step records a PlaylistStatus in shared preferences,
 * which the static isLoading, isExpanding and isSaving checks read back. A CANCEL intent is acted
 * on in onStartCommand, ahead of the queue, by flagging the running loader or expander.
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
 */
public class Radio250291_PlaylistManager extends IntentService {
    /**
     * Names the preferences file that holds the status, and prefixes every action and broadcast,
     * so the prefix from getActionPrefix matches all of them.
     */
    private static final String PKG = "com.mivorio.dev605259.app891864.Radio250291.PlaylistManager";
    private static final String EXTRA_PKG = "com.mivorio.dev605259.app891864.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so the playlist outlives any one queued intent and service instance in the same
     * process; EXPAND and SAVE read it, while LOAD and EXPAND replace it.
     */
    static private Playlist sharedPlaylist = null;

    private static final String LOAD = PKG + ".action.LOAD";
    private static final String EXPAND = PKG + ".action.EXPAND";
    private static final String CANCEL = PKG + ".action.CANCEL";
    private static final String SAVE = PKG + ".action.SAVE";

    private static final String FILENAME = EXTRA_PKG + ".extra.FILENAME";
    private static final String STATUS = EXTRA_PKG + ".extra.STATUS";
    private static final String PLAYLIST_ID = EXTRA_PKG + ".extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS = EXTRA_PKG + ".extra.MAX_AGE_MILLISECS";

    private static final String FILES_RES_ID = EXTRA_PKG + ".extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PKG + ".extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PKG + ".extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PKG + ".extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PKG + ".extra.SAVE_AFTER_EXPANDING";

    private static final String LOADED = PKG + ".broadcast.PLAYLIST_LOADED";
    private static final String EXPANDED = PKG + ".broadcast.PLAYLIST_EXPANDED";
    private static final String NOT_LOADED = PKG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ERROR_BROADCAST = PKG + ".broadcast.ERROR";
    private static final String SAVED = PKG + ".broadcast.PLAYLIST_SAVED";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last status passed to setStatus; the error and NOT_LOADED broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit intent that targets this service with the LOAD action.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(LOAD, null, context, Radio250291_PlaylistManager.class);
        // a max age of zero never treats the saved playlist as stale
        intent.putExtra(FILENAME, file).putExtra(MAX_AGE_MILLISECS, 0*24*60*60*1000L);
        return intent;
    }

    public Radio250291_PlaylistManager() {
        super("Radio250291_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file was read and is fresh enough; otherwise it returns
     * null and leaves the reason in status. A cancelled or failed loader returns null and leaves
     * status unchanged, still LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }

                long age = now - loader.lastModified;

                // With a one-day limit of 86,400,000 ms, a file written two hours earlier has age
                // 7,200,000 and is fresh, while one written two days earlier has age 172,800,000
                // and is stale. A negative age, from a timestamp later than now, is stale unless
                // maxAge is zero or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) { // fresh
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else { // stale
                    setStatus(PlaylistStatus.STALE);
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
     * Reads the persisted status and falls back to UNKNOWN when none was ever written. Because it
     * is static, any component holding a ContextWrapper can ask without binding to the service.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences sh = ctx.getSharedPreferences(PKG, Context.MODE_PRIVATE);

        if ( (sh != null) && sh.contains(STATUS_KEY) ) {
            ps = PlaylistStatus.valueOf(sh.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return(ps);
    }

    public static String getActionPrefix() {
        return PKG + ".";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Keeps the field and the preferences copy in step. Because commit writes synchronously, a
     * getStatus call made after any later broadcast already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sh = getSharedPreferences(PKG, Context.MODE_PRIVATE);

        if (sh != null) {
            SharedPreferences.Editor editor = sh.edit();

            if ( editor != null ) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading too, so callers treat an expand as part of the load.
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING also counts as saving, because an expand request may end with a save.
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Carries the current status name so that receivers can tell which step failed; the file and
     * id extras are added only when they are not null.
     */
    private void broadcastError(String file, String id) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if(file != null) {
            intent.putExtra(FILENAME, file);
        }
        if(id != null) {
            intent.putExtra(PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Needs a playlist and a filename that is neither null nor empty; if either is missing, or the
     * write throws IOException, it falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if( (playlist != null) && (filename != null) && !"".equals(filename) ) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    // Returning here skips the error path below, which every other path reaches.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, because every result path in onHandleIntent
        // broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because onHandleIntent handles queued intents one at a time, a CANCEL would otherwise
        // wait behind the running work, so it is acted on here on the main thread. The intent
        // still goes to super and later reaches onHandleIntent, where it does nothing.
        if((intent != null) && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only a loader that is running or pending is cancelled, and not while status is SAVING,
        // so a save in progress is not interrupted here.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( ((expander != null) && (expander.isRunning() || expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file, id;
        Playlist playlist;
        String action;

        if (intent != null) {
            action = intent.getAction();
            if(LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                file = intent.getStringExtra(FILENAME);

                // The default of one day applies only when the extra is absent; createLoadIntent
                // always passes 0.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 24*60*60*1000L);

                if( (file == null) || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }

                playlist = loadPlaylist(file, maxAge);

                // Checked after the load returns and before the result is used, so a cancel that
                // arrives mid-load reports CANCELLED_LOADING even if a playlist was read.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                    return;
                }

                if(playlist != null) {
                    if(playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast goes out, so a receiver that calls
                        // getSharedPlaylist gets the new playlist.
                        sharedPlaylist = playlist;
                        localIntent.putExtra(FILENAME, file);
                        localIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // The status extra tells the receiver why nothing loaded, for example STALE or
                    // NOT_FOUND.
                    Intent localIntent = new Intent();
                    localIntent.setAction(NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(STATUS, status.name());
                    localIntent.putExtra(FILENAME, file);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if(EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD or setSharedPlaylist;
                // without one it stops with ERROR_EXPANDING.
                playlist = sharedPlaylist;
                if(playlist != null) {
                    id = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                    return;
                }
                Playlist source = playlist;

                // The caller must supply all four array IDs; 0 is only the value used when an
                // extra is missing.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                file = intent.getStringExtra(FILENAME);
                // Saving needs both the flag and a file that is not empty; savePlaylist
                // additionally turns a null file into ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(file) && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, playlist.id);
                    return;
                } else if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            // The metadata is copied so the expanded playlist keeps the artist,
                            // album, artwork and genre of the source.
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.artworkUrl = playlist.artworkUrl;
                            expander.genre = playlist.genre;

                            // The expanded result replaces playlist, while source still refers to
                            // the original shared playlist.
                            playlist = expander.expand(files, titles, descriptions, types).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // Checked after expand returns, so a cancel during expansion wins over any built
                // result.
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, id);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist as it was before expansion, while
                    // sharedPlaylist and the broadcast refer to the expanded one.
                    AudioService.onPlaylistExpanded(source);
                    if(playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        localIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    // Runs after the EXPANDED broadcast, so status moves on from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, each outcome with its own
                    // broadcast.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, file);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, id);
                }

            } else if(SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                playlist = sharedPlaylist;
                file = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, file);
            } else if(CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
