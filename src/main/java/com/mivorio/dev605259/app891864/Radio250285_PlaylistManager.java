/*
 * Runs playlist loading, expansion and saving as queued background work. Each LOAD, EXPAND or SAVE
 * intent is handled in turn by onHandleIntent, which updates a status, may replace the static
 * current playlist, and reports the outcome through local broadcasts. Every status change goes
 * through setStatus, which also writes it to private shared preferences so the static getStatus,
 * isExpanding and related checks can read it from any ContextWrapper. A CANCEL intent acts at once
 * in onStartCommand by setting the cancelled flag and cancelling the active loader and expander.
 * The handlers check those after their work returns.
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
 * IntentService hands onHandleIntent one intent at a time on a worker thread, while onStartCommand
 * and onDestroy run on the main thread, which is why the fields shared between them are volatile.
 */
public class Radio250285_PlaylistManager extends IntentService {

    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Name of the private preferences file that holds the last status; getStatus and setStatus
     * must use the same name for the status to be shared.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.mivorio.dev605259.app891864.Radio250285.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev605259.app891864.PlaylistManager.";

    /**
     * Local broadcast manager used to send the Playlist Manager's broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /* The loader and expander currently in use, kept as members so that they can be cancelled
     * from onStartCommand() and onDestroy().
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Keep track of the status through status changes & put it into shared preferences for later.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // set in onStartCommand() when a CANCEL action arrives, read in onHandleIntent()
    private volatile boolean cancelled;

    public Radio250285_PlaylistManager() {
        super("Radio250285_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; because the max-age extra is always
     * present, onHandleIntent never falls back to DEFAULT_MAX_AGE for intents built here.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 means the playlist is loaded regardless of its age
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio250285_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load the playlist file w/the given filename.
     *
     * @param filename      filename of the playlist file to load
     * @param maxAge        the max number of milliseconds old (i.e. since last write/rewrite) to load the playlist
     * @return              A new Playlist object, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylistWithMaxAge(String filename, long maxAge)
    {
        // Stays UNKNOWN on the success, stale and cancelled paths, so the setStatus at the end
        // runs only when an exception was caught.
        PlaylistStatus statusForError = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;

        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before loading, so the age is measured from when the load began.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Cancelled or failed loads return null without setting a status here, so the
                // status stays what the caller set (LOADING in onHandleIntent).
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                {
                    // Canceled or interrupted
                    return playlist;
                }
                // maxAge == 0 implies don't check the age, just load it
                long playlistAge = currentTimeMillis - playlistLoader.lastModified;
                // Example: maxAge 86400000 and a file last modified two days earlier give an age
                // of 172800000, which exceeds the limit, so STALE is set and null returned; a
                // negative age, from a modification time after the current time, is also treated
                // as stale.
                if ((maxAge > 0L) && ((playlistAge < 0L) || (playlistAge > maxAge)))
                {
                    // Stale playlist
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service learns of the new playlist before onHandleIntent makes it
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe)
            {
                statusForError = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                statusForError = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (statusForError != PlaylistStatus.UNKNOWN)
        {
            setStatus(statusForError);
        }

        return playlist;
    }

    // Reads the last status saved to the shared preferences
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // Defaults to UNKNOWN when no status was ever saved; stored values come from name() in
        // setStatus, so valueOf maps them back to the same constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every action and broadcast string below begins with this prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    // the actions handled by this service
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // the following "extras" are the extras for one or more of the above intents and broadcasts
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read with DEFAULT_MAX_AGE as the default, so a LOAD intent without this extra rejects
     * playlists more than one day old.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * These four resource-id extras name string arrays read by the EXPAND handler; a missing extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name at the moment an error or not-loaded broadcast is sent.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final long DEFAULT_MAX_AGE = 86400000L;       // 24 * 60 * 60 * 1000; aka 1 day in milliseconds

    private static final String KEY_STATUS = "STATUS";

    /**
     * Return the currently-loaded playlist; returns null if there is no current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The service itself also overwrites this after each successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if the Playlist Manager is currently expanding the current playlist
     *
     * @return      true or false, depending on whether the Manager is expanding the playlist
     */

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // Reads the persisted status, so the answer reflects the last setStatus call, even one
        // made by a service instance that has since stopped.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    /**
     * Returns true if the Playlist Manager is currently either loading or expanding the current playlist.
     */

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if the Playlist Manager is currently either saving or expanding the current playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once per service instance; every broadcast below goes through it, so they reach
        // only receivers registered with LocalBroadcastManager in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel a pending or running loader unless we are saving, and cancel a pending or
        // running expander
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            // The loader is stopped by setting its state directly, as onStartCommand does; the
            // SAVING check above leaves a save's loader untouched.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // Set the playlist status to the new status, and save it to the shared preferences so that
    // other classes can read it via the static getStatus() method.
    private void setStatus(PlaylistStatus newStatus)
    {
        // The in-memory copy feeds broadcastError and the not-loaded broadcast, while the stored
        // copy serves the static checks.
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(KEY_STATUS, newStatus.name());

                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist expandedPlaylist, String filename)
    {
        // Null and empty filenames are rejected before any status change to SAVING.
        if ((expandedPlaylist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving, which is why onDestroy checks for SAVING before
        // cancelling it.
        playlistLoader = new Playlist.PlaylistLoader(expandedPlaylist);
        if (playlistLoader == null)
        {
            return;
        }

        try
        {
            playlistLoader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent playlistSaved = new Intent();
            playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSaved.putExtra(EXTRA_FILENAME, filename);
            // Sent only after save returns without an IOException, with SAVED already stored.
            broadcastManager.sendBroadcast(playlistSaved);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(String filename, String playlistID)
    {
        // Callers set the failing status first, since this broadcast reports the current status
        // field.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before validation so isLoadingOrExpanding reports true for the
                // whole handler.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylistWithMaxAge(filename, maxAge);
                // Checked after the load returns: a CANCEL that arrived meanwhile sets the flag or
                // the loader's state, and either turns the result into CANCELLED_LOADING even if a
                // playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The expander field is checked as well, so a cancelled expander stored there also
                // ends this load as CANCELLED_LOADING.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null)
                {
                    Playlist playlistJustLoaded = newPlaylist;

                    // Now notify the completed-loading.
                    if (playlistJustLoaded != null)
                    {
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The playlist becomes current before the broadcast, so receivers calling
                        // getCurrentPlaylist see it.
                        currentPlaylist = playlistJustLoaded;

                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                }
                else
                {
                    // Reached for stale, missing or unreadable files; the status extra carries
                    // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
                    // an exception.
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // work on a local copy, since the static playlist may be replaced meanwhile
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null)
                {
                    String playlistID = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra yields null, which passes this check and is then
                    // rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) &&
                                                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived before this point ends expansion before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so onStartCommand can cancel it during expand;
                            // only the id and name go to the constructor, and the other details
                            // are copied below.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null)
                            {
                                // The four arrays are passed to expand in this order: files,
                                // titles, descriptions, track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // copy the source playlist's details into the expander
                                playlistExpander.artist = sourcePlaylist.artist;
                                playlistExpander.album = sourcePlaylist.album;
                                playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
                                playlistExpander.genre = sourcePlaylist.genre;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // local copies of the fields for the checks below
                    Playlist.PlaylistExpander expander = playlistExpander;
                    Playlist exp = expandedPlaylist;
                    // Cancellation is checked before the result, so a playlist built by an
                    // expander that was cancelled meanwhile is discarded.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (exp != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the source playlist, not the expanded one,
                        // before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Now notify the completed-expanding.
                        if (exp != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = exp;

                            intent2.putExtra(EXTRA_PLAYLIST_ID, exp.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        // Saving comes after the expanded broadcast, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(exp, filename);
                        }
                    }
                    else
                    {
                        // Reached when resources were null or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, whether loaded
                // or expanded.
                Playlist exportedPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(exportedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // Runs on the main thread before the intent is queued, so cancellation reaches a loader or
        // expander that onHandleIntent is already running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Requests the service to stop; onDestroy then cancels the loader and expander again
            // if they are still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, where onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
