/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. Each step writes its status name to private
 * shared preferences, so the static helpers can read progress from any context, even after the
 * service has stopped. The last loaded or expanded playlist lives in a static field; EXPAND and
 * SAVE act on that field, so a LOAD or a setPlaylist call must come first. A CANCEL intent is
 * handled in onStartCommand, which runs on the main thread, so it can flag the loader and expander
 * while a job is still running.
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

public class Radio250277_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast string below starts with this prefix, but the extra keys use a
   * shorter prefix without the Radio250277 part.
   */
  public static String getIntentPrefix() {
    return "com.mivorio.dev605259.app891864.Radio250277.PlaylistManager.";
  }

  /**
   * Set only by a CANCEL intent and never cleared, so once set it cancels every later job that
   * this instance handles.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last status that setStatus persisted; sendError and the
   * PLAYLIST_NOT_LOADED broadcast report its name.
   */
  private volatile PlaylistStatus status;
  /**
   * Volatile because it is replaced on the worker thread but read and cancelled from the main
   * thread in onStartCommand and onDestroy.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so it outlives each service instance and is what getPlaylist returns to callers
   * between jobs.
   */
  private static Playlist loadedPlaylist;

  public Radio250277_PlaylistManager() {
    super("Radio250277_PlaylistManager");
    // Only the in-memory copy starts as UNKNOWN; the persisted status keeps the last value any
    // instance wrote until the first setStatus.
    status = PlaylistStatus.UNKNOWN;
  }

  static Playlist getPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * This and the two helpers below read the persisted status, not the field, so they work without
   * a running service instance.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus currentStatus;

    currentStatus= getStatus(wrapper);

    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    // Returns UNKNOWN when no status was ever saved; setStatus stores the constant's name(), which
    // valueOf maps back to the same constant.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev605259.app891864.Radio250277.PlaylistManager", MODE_PRIVATE);
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    if ((preferences != null) && (preferences.contains("STATUS")))
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return savedStatus;
  }

  static Intent createLoadIntent(Context context, String filename) {
    String packagePrefix;
    Intent intent;

    packagePrefix= "com.mivorio.dev605259.app891864.Radio250277.";
    intent = new Intent(packagePrefix + "PlaylistManager.action.LOAD", null, context, Radio250277_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 makes loadPlaylist accept a saved file of any age, while an intent
    // without this extra falls back to one day in onHandleIntent.
    intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static void setPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  private void sendError(String filename, String playlistId) {
    String packagePrefix;
    Intent intent;

    packagePrefix= "com.mivorio.dev605259.app891864.Radio250277.";
    intent = new Intent();
    intent.setAction(packagePrefix + "PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Reports whatever status the caller set just before, so callers call setStatus first.
    intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns null on cancellation, loader failure, a stale file, a missing file or an IOException,
   * and sets STALE, NOT_FOUND or ERROR_LOADING for the last three. After a cancel or failure the
   * status stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        long now;
        long age;

        // Taken before load, so the time spent loading does not count toward the file's age.
        now = System.currentTimeMillis();

        playlistLoader.load(this, filename);

        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
          return playlist;
        }

        age= now - playlistLoader.lastModified;

        // A non-positive maximum age accepts a saved playlist of any age.
        if (maxAgeMillis > 0L && (age< 0L || age> maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          playlist= null;
        } else {
          playlist = playlistLoader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores the playlist and sends
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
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

  private void setStatus(PlaylistStatus newStatus) {
    status= newStatus;

    SharedPreferences preferences;
    preferences= getSharedPreferences("com.mivorio.dev605259.app891864.Radio250277.PlaylistManager", MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor;
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        // commit() writes synchronously, so getStatus called from another thread sees the new
        // status as soon as this returns.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    String packagePrefix;
    Intent intent;

    // A null playlist, a null filename or an empty filename skips the save and falls through to
    // ERROR_SAVING, as does an IOException from save.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

      packagePrefix= "com.mivorio.dev605259.app891864.Radio250277.";
      // Replaces any loader left from a load; because the status is SAVING, onDestroy will not
      // mark this loader cancelled.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      try {
        if (playlistLoader == null) {
          return;
        }

        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        intent= new Intent();
        intent.setAction(packagePrefix + "PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
        // Returning here skips the ERROR_SAVING path below, which only failures reach.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    sendError(filename, null);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Only a pending or running load is marked cancelled; while the status is SAVING the loader is
    // left to finish.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.mivorio.dev605259.app891864.Radio250277.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
        // Defaults to one day when the extra is absent; createLoadIntent always passes 0, which
        // accepts any age.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked before the null test, so a cancelled job reports CANCELLED_LOADING through the
          // error broadcast even when a playlist was returned.
          if ((this.cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);
          } else if (playlist != null) {
            Intent loadedIntent;

            String packagePrefix;

            packagePrefix= "com.mivorio.dev605259.app891864.Radio250277.";

            if (playlist != null) {
              loadedIntent = new Intent();
              loadedIntent.setAction(packagePrefix + "PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast, so receivers that call getPlaylist get the new
              // playlist.
              loadedPlaylist = playlist;
              loadedIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
          } else {
            String packagePrefix;

            packagePrefix= "com.mivorio.dev605259.app891864.Radio250277.";
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(packagePrefix + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // Carries why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
            // loader itself failed.
            notLoadedIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
          }
        }
      } else if ("com.mivorio.dev605259.app891864.Radio250277.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the playlist in the static field; without one it ends with
        // ERROR_EXPANDING and an error broadcast carrying no playlist id.
        Playlist sourcePlaylist = loadedPlaylist;
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          int filesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
          // Only an empty filename turns the save off; a null filename with the flag set still
          // reaches savePlaylist, which then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Resources resources;
          Playlist expandedPlaylist;

          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, sourcePlaylist.id);
            return;
          } else {
            if ((sourcePlaylist != null) && ((resources = getResources()) != null)) {
              // The expander takes the source id and name, and the copied artist, album, artwork
              // and genre, so the expanded playlist keeps the source's identity and metadata.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null) {
                Playlist.PlaylistExpander playlistExpander = this.playlistExpander;

                playlistExpander.artist = sourcePlaylist.artist;
                playlistExpander.album = sourcePlaylist.album;
                playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
                playlistExpander.genre = sourcePlaylist.genre;

                expandedPlaylist = playlistExpander.expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId),
                    resources.getStringArray(trackTypesResId))
                    .build();
              } else {
                expandedPlaylist = null;
              }
            } else {
              expandedPlaylist = null;
            }
          }

          // Checked after expansion returns, so a cancel that arrived during expand discards the
          // result and leaves loadedPlaylist unchanged.
          if ((this.playlistExpander != null) && (playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, playlistId);
            return;
          }

          if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is told before loadedPlaylist is replaced and before the
            // PLAYLIST_EXPANDED broadcast.
            AudioService.onPlaylistExpanded(sourcePlaylist);

            if (expandedPlaylist != null) {
              String packagePrefix;
              Intent expandedIntent;

              packagePrefix= "com.mivorio.dev605259.app891864.Radio250277.";
              expandedIntent= new Intent();
              expandedIntent.setAction(packagePrefix + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }

            // The save runs after the broadcast, moving the status from EXPANDED to SAVING and
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
        }
      } else if ("com.mivorio.dev605259.app891864.Radio250277.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the static field holds; if it is null, savePlaylist reports ERROR_SAVING.
        Playlist playlist = loadedPlaylist;
        String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else {
        // CANCEL was already handled in onStartCommand before being queued, so nothing is left to
        // do here; other unknown actions are ignored too.
        if (!"com.mivorio.dev605259.app891864.Radio250277.PlaylistManager.action.CANCEL".equals(action));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent joins the queue, so a cancel reaches the job in
    // progress instead of waiting behind it.
    if ((intent != null) && ("com.mivorio.dev605259.app891864.Radio250277.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
