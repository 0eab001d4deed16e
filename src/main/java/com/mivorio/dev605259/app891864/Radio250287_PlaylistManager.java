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

/** An IntentService subclass for managing the loading, expanding, and saving of Playlist
objects asynchronously from the UI thread.
*/

public class Radio250287_PlaylistManager extends IntentService 
{
    // Actions we can process.
    // Load one argument: the name of the file to load. Broadcasts PLAYLIST_LOADED
    // or PLAYLIST_NOT_LOADED depending on whether it succeeds.
    private static final String ACTION_LOAD = "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.action.LOAD";
    // Expand the current Playlist, using the resources with the given IDs as the file
    // list, titles, descriptions and track types. Broadcasts PLAYLIST_EXPANDED when
    // it succeeds.
    private static final String ACTION_EXPAND = "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.action.EXPAND";
    // Saves the current Playlist.
    private static final String ACTION_SAVE = "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.action.SAVE";
    // Cancels any ongoing action, and stops the service.
    private static final String ACTION_CANCEL = "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.action.CANCEL";
    // Broadcast actions.
    // Broadcast after a Playlist has been loaded.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast when a Playlist cannot be loaded.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast after a Playlist has been expanded.
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast after a Playlist has been saved.
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Broadcast on error.
    private static final String BROADCAST_ERROR =
        "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.broadcast.ERROR";
    // Keys for Intent extras
    // The name of the file associated with the Playlist.
    private static final String EXTRA_FILENAME =
        "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME";
    // Key for if expanding a Playlist, the resource to use as the Playlist's file list.
    private static final String EXTRA_FILES_RES_ID =
        "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID";
    // Key for if expanding a Playlist, the resource to use as the Playlist's track titles.
    private static final String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID";
    // Key for if expanding a Playlist, the resource to use as the Playlist's track descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Key for if expanding a Playlist, the resource to use as the Playlist's track types.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // When loading, maximum allowed age of that file, in milliseconds.
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // When expanding, save the playlist to the given file after it has been expanded.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // The status of the operation if it fails.
    private static final String EXTRA_STATUS = "com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS";
    // Playlist ID.
    private static final String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID";
    
    // The currently loaded Playlist.
    private static Playlist currentPlaylist = null;
    
    // Performs the loading.
    private volatile Playlist.PlaylistLoader playlistLoader;
    // Performs the expanding.
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Written only through setStatus, which also persists it so getStatus can read the state from
     * any component without a reference to this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile. Nothing here sets it back to false, so later LOAD or EXPAND intents on this
     * instance report as cancelled.
     */
    private volatile boolean cancelled;
    
    // Used for sending local broadcasts.
    private LocalBroadcastManager broadcastManager;
    
    public Radio250287_PlaylistManager() 
    {
        // Names the IntentService worker thread. onHandleIntent runs there, one intent at a time
        // in arrival order.
        super("Radio250287_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filePath)
    {
        Intent intent = new Intent(Radio250287_PlaylistManager.ACTION_LOAD, null, context, Radio250287_PlaylistManager.class);

        intent.putExtra(Radio250287_PlaylistManager.EXTRA_FILENAME, filePath);
        // A max age of 0 turns off the age check in loadPlaylist. An intent without this extra
        // gets the 86400000 ms (24 h) default instead.
        intent.putExtra(Radio250287_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed. The last two leave the status at LOADING.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;
        try
        {
            // Read before open() so the time spent opening doesn't count toward the file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filePath);
            if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed())
            {
                long fileAge = now - playlistLoader.lastModified;
                // A negative age, meaning a timestamp in the future, is also stale. Example: with
                // max 86400000 and a file written 25 h ago, age 90000000 > 86400000, so STALE.
                if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
                {
                    // The file is too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before onHandleIntent makes it
                // currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException fnfe1)
        {
            // File does not exist.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by setStatus, so it outlives this service instance. It is
     * UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException for a string
     * that isn't a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Must match the preferences name in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        // The ACTION_ and BROADCAST_ strings start with this prefix. The EXTRA_ keys do not.
        return "com.mivorio.dev605259.app891864.Radio250287.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio250287_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath)
    {
        // A null or empty path is reported as ERROR_SAVING with no write attempted.
        if (playlist == null || filePath == null || "".equals(filePath))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load, so onDestroy checks this save's loader.
        // onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;
        try
        {
            playlistLoader.save(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Radio250287_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notificationIntent.putExtra(Radio250287_PlaylistManager.EXTRA_FILENAME, filePath);
            broadcastManager.sendBroadcast(notificationIntent);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    /**
     * Callers must set the status before broadcastError, which copies the field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev605259.app891864.Radio250287.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus sees the new value before any
                // broadcast that follows. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Either argument may be null. It is then left out of the intent.
     */
    private void broadcastError(String filePath, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(Radio250287_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio250287_PlaylistManager.EXTRA_STATUS, status.name());
        if (filePath != null)
            intent.putExtra(Radio250287_PlaylistManager.EXTRA_FILENAME, filePath);
        if (playlistId != null)
            intent.putExtra(Radio250287_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return Radio250287_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return Radio250287_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio250287_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Radio250287_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Create the broadcast manager (for sending local broadcasts).
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs after the queue empties or after stopSelf from a CANCEL. Unfinished work is flagged
     * cancelled so the worker stops reporting results.
     */
    @Override
    public void onDestroy()
    {
        // If destroyed while loading or expanding the Playlist, cancel those.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && 
            (playlistLoader.isPending() || playlistLoader.isRunning()) )
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && 
            (playlistExpander.isPending() || playlistExpander.isRunning()) )
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The system may pass a null intent. There is nothing to do.
        if (intent == null)
            return;
        
        final String action = intent.getAction();
        if (Radio250287_PlaylistManager.ACTION_LOAD.equals(action)) 
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Radio250287_PlaylistManager.EXTRA_FILENAME);
            // Missing extra means a 24 h limit. Zero or a negative value means no limit.
            final long maxAgeMillisecs = 
                intent.getLongExtra(Radio250287_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // This call blocks the worker thread. A CANCEL can arrive meanwhile through
            // onStartCommand.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // If cancelled, don't broadcast a successful or not-successful load result.
            if (cancelled || 
                (playlistLoader != null && playlistLoader.isCancelled()) ||
                (playlistExpander != null && playlistExpander.isCancelled()))
            {
                // Cancelled loads report CANCELLED_LOADING through BROADCAST_ERROR, never LOADED
                // or NOT_LOADED.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist == null)
            {
                Intent notificationIntent = new Intent();
                notificationIntent.setAction(Radio250287_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed without
                // an exception.
                notificationIntent.putExtra(Radio250287_PlaylistManager.EXTRA_STATUS, status.name());
                notificationIntent.putExtra(Radio250287_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notificationIntent);
                return;
            }
            // Load succeeded, but don't send the broadcast if the playlist was null.
            if (playlist != null)
            {
                Intent notificationIntent = new Intent();
                notificationIntent.setAction(Radio250287_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast so receivers calling getCurrentPlaylist get the
                // new playlist. It changes only on success.
                Radio250287_PlaylistManager.currentPlaylist = playlist;
                notificationIntent.putExtra(Radio250287_PlaylistManager.EXTRA_FILENAME, filename);
                notificationIntent.putExtra(Radio250287_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(notificationIntent);
            }
        }
        else if (Radio250287_PlaylistManager.ACTION_EXPAND.equals(action)) 
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already in place from a successful load or
            // setCurrentPlaylist.
            final Playlist playlist = Radio250287_PlaylistManager.currentPlaylist;
            if (playlist == null)
            {
                // Nothing to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, (String)null);
                return;
            }
            // Kept so error broadcasts after a cancel can still name the playlist.
            final String playlistId = playlist.id;
            Playlist modifiedPlaylist = null;
            // All four IDs must be supplied. getStringArray throws Resources.NotFoundException for
            // the default 0.
            final int filesResID = intent.getIntExtra(Radio250287_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(Radio250287_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(Radio250287_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(Radio250287_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Radio250287_PlaylistManager.EXTRA_FILENAME);
            // An empty name disables saving. A null name passes this test, and savePlaylist then
            // fails with ERROR_SAVING.
            final boolean shouldSave = !"".equals(filename) && 
                intent.getBooleanExtra(Radio250287_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
            String[] fileList;
            String[] titleList;
            String[] descriptionList;
            String[] trackTypesList;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlist.id);
                return;
            }
            Resources res = getResources();
            if (res != null)
            {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (playlistExpander != null)
                {
                    fileList = res.getStringArray(filesResID);
                    titleList = res.getStringArray(titlesResID);
                    descriptionList = res.getStringArray(descriptionsResID);
                    trackTypesList = res.getStringArray(trackTypesResID);
                    // Copied so the expanded playlist keeps the original's artist, album, artwork
                    // and genre.
                    playlistExpander.artist = playlist.artist;
                    playlistExpander.album = playlist.album;
                    playlistExpander.artworkUrl = playlist.artworkUrl;
                    playlistExpander.genre = playlist.genre;
                    modifiedPlaylist = playlistExpander.expand(fileList, titleList, descriptionList, trackTypesList).build();
                }
            }
            // If cancelled, don't broadcast a successful or not-successful expand event.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String)null, playlistId);
                return;
            }
            if (modifiedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                // Don't send the broadcast if the modifiedPlaylist was null.
                if (modifiedPlaylist != null)
                {
                    // Expand succeeded. Broadcast the event for anyone who cares...
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(Radio250287_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Swapped before the broadcast so receivers see the expanded playlist.
                    Radio250287_PlaylistManager.currentPlaylist = modifiedPlaylist;
                    notificationIntent.putExtra(Radio250287_PlaylistManager.EXTRA_PLAYLIST_ID, modifiedPlaylist.id);
                    broadcastManager.sendBroadcast(notificationIntent);
                }
                // Save if requested.
                if (shouldSave)
                    savePlaylist(modifiedPlaylist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, playlistId);
            }
        }
        else if (Radio250287_PlaylistManager.ACTION_SAVE.equals(action)) 
        {
            // Keeps isSavingOrExpanding true for the whole save.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Radio250287_PlaylistManager.currentPlaylist, intent.getStringExtra(Radio250287_PlaylistManager.EXTRA_FILENAME));
        }
        else if (Radio250287_PlaylistManager.ACTION_CANCEL.equals(action)) 
        {
            // Do nothing: cancellation is handled in onStartCommand().
        }
    }

    /**
     * A CANCEL is acted on here, on the main thread, because onHandleIntent would only see it
     * after the queued work ahead of it. It is still passed to super and ignored there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Null and every other action are queued normally.
        if (intent == null || !Radio250287_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            return super.onStartCommand(intent, flags, startId);
        }
        
        // If the action is to cancel, stop whatever we're doing (loading or expanding),
        // and stop the service.
        cancelled = true;
        if (playlistLoader != null)
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null)
            playlistExpander.cancel();
        // stopSelf() without an ID stops the service even with intents still queued.
        stopSelf();
       
        return super.onStartCommand(intent, flags, startId);
    }
}
