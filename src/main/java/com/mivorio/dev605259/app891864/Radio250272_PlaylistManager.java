/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * step's status is recorded in shared preferences so other components can poll it through
 * readStatus and its helpers, and outcomes are reported through in-process local broadcasts. A
 * successful LOAD stores its result in the static loadedPlaylist; EXPAND reads that playlist and
 * replaces it with the expanded copy, and SAVE writes it to a file, so both depend on an earlier
 * LOAD or setLoadedPlaylist call. CANCEL is handled at once on the calling thread in
 * onStartCommand, flagging the loader and expander the worker thread is using.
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
 * Loads playlists in the background.
 * The current status is saved to preferences.
 * The Service actions are:
 * <list>
 * <li>LOAD - loads the playlist</li>
 * <li>SAVE - saves the playlist</li>
 * <li>EXPAND - expands the loaded playlist</li>
 * <li>CANCEL - cancels any loading current in progress</li>
 * </list>
 * The Service broadcasts the results of loading and saving.
 */
public class Radio250272_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names share this prefix, while extra keys use EXTRA_PREFIX, which
     * differs from it, so senders and receivers should build keys only from these constants.
     */
    static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250272.PlaylistManager.";
    static final String EXTRA_PREFIX = "com.mivorio.dev605259.app891864.PlaylistManager.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see them;
     * each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent by broadcastError; receivers read EXTRA_STATUS to tell the failures apart and
     * EXTRA_FILENAME or EXTRA_PLAYLIST_ID when present.
     */
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds the PlaylistStatus name as a string, not the enum itself.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * A long in milliseconds; zero or a negative value disables the staleness check in
     * loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * String-array resource ids read during EXPAND; all four arrays are passed together to the
     * expander.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; see the EXPAND branch of
     * onHandleIntent.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is kept in this private preferences file, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev605259.app891864.Radio250272.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 1 Day

    /**
     * Static, so it outlives any single service instance and is shared with setLoadedPlaylist and
     * getLoadedPlaylist; LOAD and EXPAND replace it on success.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by the worker thread and flagged as cancelled from onStartCommand or onDestroy on the
     * main thread; savePlaylist also reuses this field for its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never cleared, so later LOAD and EXPAND requests handled by this instance
     * end in a cancelled status once past their input checks.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an Intent to load the filename.
     *
     * @return The intent.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Radio250272_PlaylistManager.ACTION_LOAD,
                null, context,
                Radio250272_PlaylistManager.class);
        intent.putExtra(Radio250272_PlaylistManager.EXTRA_FILENAME, filename);
        // A zero max age makes loadPlaylist accept the file however old it is.
        intent.putExtra(Radio250272_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Radio250272_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Radio250272_PlaylistManager");
    }

    /**
     * Loads the playlist, but only if it is fresh enough.
     *
     * @param filename The filename to load from.
     * @param maxAgeMillisecs The max age of the playlist.
     * @return The playlist or null if not loaded or stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Returns a playlist only when the loader finishes without being cancelled or failing and
        // the file is fresh enough. Stale, missing or unreadable files return null and set a
        // status explaining why; a failed or cancelled loader returns null and leaves the status
        // unchanged.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so the age reflects when the request started
                // rather than how long the read took.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // With the default max age of 86,400,000 ms, a file modified 90,000,000 ms ago
                    // is STALE, while one modified 3,600,000 ms ago is FRESH; a max age of 0 skips
                    // the check entirely.
                    long age = now - loader.lastModified;
                    // A negative age means lastModified is later than now, and it is treated as
                    // stale too.
                    if (maxAgeMillisecs > 0
                            && (age < 0      // If time changed, force update
                            || age > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so it must be caught first to give
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the current loading or expanding status of the Service.
     *
     * @return The current status.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(PREF_STATUS))
        {
            // setStatus stores name(), so valueOf turns the stored string back into the same
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets the action prefix for actions and broadcasts.
     *
     * @return The prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Sets the currently loaded playlist.
     *
     * @param playlist The playlist.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Whether the playlist is currently expanding.
     *
     * @param context The context.
     * @return True if currently expanding.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // These checks read preferences rather than the field, so they work from any component
        // without a service instance.
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Whether the playlist is currently loading or expanding.
     * 
     * @param context The context.
     * @return True if currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the playlist is currently saving or expanding.
     * 
     * @param context The context.
     * @return True if currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast needs the manager, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone, while a running or pending load is flagged as
        // cancelled; a running or pending expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null
                    && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions.
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within one instance.
        if (intent != null)
        {
            final String action = intent.getAction();

            // Load the playlist, and broadcast the result
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is saved first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename is rejected before any loader is made; broadcastError
                // omits a null filename but includes an empty one.
                if (null == filename
                        || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Load the playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the null test because a cancelled load also
                    // returns null; the expander test can see an expander left from an earlier
                    // EXPAND in this instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (null == playlist)
                    {
                        // Broadcasts that the playlist was not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio250272_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or still LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(Radio250272_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Radio250272_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else
                    {
                        // If a playlist was loaded from a file, broadcast that it was loaded.
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio250272_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;  // Store and broadcast the loaded playlist
                            broadcastIntent.putExtra(Radio250272_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio250272_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }

            // Expand the playlist, and optionally save it
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The shared playlist is read once into a local, so later changes to
                // loadedPlaylist do not affect this expansion.
                Playlist fromPlaylist = loadedPlaylist;
                if (null == fromPlaylist)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String fromPlaylistId = fromPlaylist.id;
                    // Missing resource-id extras default to 0.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded: a null filename with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                                    && intent.getBooleanExtra(
                                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A CANCEL received before this point ends the request before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    }
                    else if (fromPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander takes the source id and name; artist, album, artwork
                            // and genre are copied over before expand is called.
                            expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Update the expander from the playlist
                                expander.artist = fromPlaylist.artist;
                                expander.album = fromPlaylist.album;
                                expander.artworkUrl = fromPlaylist.artworkUrl;
                                expander.genre = fromPlaylist.genre;

                                // Expand the playlist and build the result
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expansion because cancel() from the main thread may stop it
                    // partway, and a cancellation takes precedence over a non-null result.
                    if (expander != null
                            && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, while loadedPlaylist
                            // becomes the expanded one.
                            AudioService.onPlaylistExpanded(fromPlaylist);

                            if (playlist != null)
                            {
                                // Broadcasts that a playlist was expanded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Radio250272_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;  // Store and broadcast the expanded playlist
                                broadcastIntent.putExtra(Radio250272_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save uses the local expanded playlist and runs after the
                            // EXPANDED broadcast, so receivers see EXPANDED before either SAVED or
                            // an error.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, fromPlaylistId);
                        }
                    }
                }
            }

            // Save the playlist, and broadcast the result
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever loadedPlaylist currently holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker reaches it, so CANCEL can
     * interrupt the request in progress. The CANCEL intent is still queued by super, and
     * onHandleIntent then ignores it because it matches no branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel right away, without waiting for queued work
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which repeats the cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Saves the playlist.
     *
     * @param filename The filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // success stays false for a null playlist, a null or empty filename, or an IOException,
        // and each of those ends in ERROR_SAVING with an error broadcast.
        boolean success = false;

        if (playlist != null
                    && (filename != null
                            && !"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, so onDestroy, seeing SAVING, does not flag it
            // as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    success = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                if (success)
                {
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcasts that the playlist was saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio250272_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Radio250272_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
            {
                return;
            }
        }

        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the loading or expanding status of the Service.
     * Saves a string representation of the status to Preferences.
     *
     * @param status The status.
     * @see android.content.Context#MODE_PRIVATE
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set before the preferences write, so a broadcastError call right after
        // carries the new status.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(Radio250272_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(Radio250272_PlaylistManager.PREF_STATUS, status.name());
                // commit writes synchronously before returning, so readStatus called afterwards
                // sees this value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename The filename, if available.
     * @param playlistId The playlist ID, if available.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio250272_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, so the broadcast carries the specific failure, such as
        // CANCELLED_LOADING or ERROR_SAVING.
        broadcastIntent.putExtra(Radio250272_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(Radio250272_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(Radio250272_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

}
