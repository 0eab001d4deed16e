/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast. Each step sets a PlaylistStatus through setStatus, which keeps it both in
 * a field and in private shared preferences, so static helpers such as isLoading can read the last
 * status from any context. The loaded or expanded playlist lives in the static currentPlaylist,
 * which EXPAND and SAVE requests then read. A CANCEL request is handled in onStartCommand on the
 * main thread: it flags the service and cancels the active loader or expander, and onHandleIntent
 * checks those flags after loading or expanding.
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

public class Radio250273_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared across service instances; LOAD, EXPAND and setCurrentPlaylist replace
   * it, and null means nothing is loaded.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * A new loader is made for each load or save; onStartCommand and onDestroy set its state to
   * CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL request; the LOAD and EXPAND branches check it to report a cancelled outcome.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; every broadcast from this service goes through it, so receivers must
   * register with LocalBroadcastManager.
   */
  private LocalBroadcastManager broadcaster;

  public Radio250273_PlaylistManager()
  {
    super("Radio250273_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the age check in loadPlaylist, so the file is accepted however old
   * it is. Without this extra, onHandleIntent would fall back to one day.
   */
  static Intent buildLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.action.LOAD", null, context, Radio250273_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the parsed playlist, or null when the load is cancelled, fails, throws, or the file is
   * stale. Status is set for stale, fresh, not-found and I/O errors; after a cancelled or failed
   * load nothing is set here, so LOADING from onHandleIntent remains.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus loadStatus;
      try
      {
        // The time is read before loading, so age is measured from when the load started rather
        // than when it finished.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Example: with maxAge 86400000 (one day) and a file modified 90000000 ms before now,
          // age exceeds maxAge and the playlist is rejected as STALE.
          long age = now - this.loader.lastModified;
          // a positive max age rejects files that are too old or dated in the future
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.getPlaylist(this);
            loadStatus = PlaylistStatus.FRESH;
            setStatus(loadStatus);
            // AudioService hears about the playlist before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException is a subclass of IOException, so this catch must stay ahead of the
        // general one to report NOT_FOUND rather than ERROR_LOADING.
        playlist = null;
        loadStatus = PlaylistStatus.NOT_FOUND;
        setStatus(loadStatus);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        playlist = null;
        loadStatus = PlaylistStatus.ERROR_LOADING;
        setStatus(loadStatus);
      }
    }
    return playlist;
  }

  /**
   * Reads the status stored by setStatus, so callers outside the service see the last state even
   * after it has stopped; returns UNKNOWN when no status was ever stored.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", result.name()));
    return result;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
   * ERROR broadcast carrying the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        // Returning here skips the error reporting below, which is reached only by falling
        // through.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field is updated first because broadcastError reads it. commit writes synchronously, so a
   * readStatus right after this call sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers set the error status before calling this; a null
   * file name or id is simply left out of the intent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading as well as LOADING itself.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts here too, alongside SAVING.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any broadcast; IntentService calls onCreate before handling any intent.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is cancelled only when the status is not SAVING, so a save under way is not cut
    // short; a running or pending expander is always cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Requests are handled one at a time on the worker thread and dispatched on the action string:
    // LOAD, EXPAND or SAVE.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent; buildLoadIntent always sends 0.
        long maxAge = intent.getLongExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty name is reported as ERROR_LOADING before any file is touched.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // onStartCommand can set these flags while the load runs, so they are checked afterwards.
        // Cancellation wins over a null result, so a cancelled load reports CANCELLED_LOADING
        // rather than PLAYLIST_NOT_LOADED.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a failed load,
        // and it is sent in the STATUS extra.
        if (playlist == null)
        {
          Intent notLoaded = new Intent();
          notLoaded.setAction("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoaded.addCategory("android.intent.category.DEFAULT");
          notLoaded.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", this.status.name());
          notLoaded.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
          this.broadcaster.sendBroadcast(notLoaded);
          return;
        }
        Intent loaded = new Intent();
        loaded.setAction("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory("android.intent.category.DEFAULT");
        // Stored before the broadcast, so receivers that call getCurrentPlaylist get the new
        // playlist.
        currentPlaylist = playlist;
        loaded.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", fileName);
        loaded.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(loaded);
        return;
      }
      if ("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy, so the rest of this branch works on one playlist even if the static field
        // is reassigned.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // These are string-array resource ids, and each defaults to 0 when the extra is absent.
          int filesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a null name passes this test and is then rejected in
          // savePlaylist with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded;
          // A CANCEL that arrived before this request started stops it before any resources are
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // Id and name go to the constructor; the remaining metadata is copied here so the
                // expanded playlist keeps it.
                playlistExpander.artist = source.artist;
                playlistExpander.album = source.album;
                playlistExpander.artworkUrl = source.artworkUrl;
                playlistExpander.genre = source.genre;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even
          // if a playlist was built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the source playlist, not the expanded one, and is called
            // before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(source);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcaster.sendBroadcast(expandedIntent);
            // Saving runs after PLAYLIST_EXPANDED is sent, so listeners then get a second
            // broadcast, PLAYLIST_SAVED or ERROR.
            if (saveAfterExpanding)
              savePlaylist(expanded, fileName);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when no playlist is loaded, so the error carries neither file name nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.action.SAVE".equals(action))
      {
        // If currentPlaylist is null, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
        return;
      }
      // cancelling is handled in onStartCommand
      "com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL reaches the running
    // request instead of waiting behind it. The intent is still passed to super, and
    // onHandleIntent then ignores it.
    if ((intent != null) && ("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service leads to onDestroy, which cancels any loader or expander still
      // running or pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
