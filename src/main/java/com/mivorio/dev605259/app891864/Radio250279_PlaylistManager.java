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
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * results through local broadcasts. The status is also written to SharedPreferences so the static
 * helpers can read it without a service instance.
 */
public class Radio250279_PlaylistManager extends IntentService {
   /**
    * Action prefix
    */
   private static final String ACTION_PREFIX = "com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.";
   /**
    * Prefix of the intent extras
    */
   private static final String EXTRA_PREFIX = "com.mivorio.dev605259.app891864.PlaylistManager.";
   /**
    * Intent action to load the desired playlist
    */
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   /**
    * Intent action to expand the loaded playlist
    */
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   /**
    * Intent action to cancel loading or expanding
    */
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   /**
    * Intent action to save the loaded playlist
    */
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   /**
    * Broadcast intent action indicating the playlist has been loaded
    */
   public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   /**
    * Broadcast intent action indicating an error or a cancellation
    */
   public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   /**
    * Broadcast intent action indicating the playlist loading was not successful
    */
   public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   /**
    * Broadcast intent action indicating the playlist has been expanded
    */
   public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   /**
    * Broadcast intent action indicating the playlist has been saved
    */
   public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   /**
    * Pref name for storing own preference info
    */
   private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
   /**
    * Intent extra property for configuration file name
    */
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   /**
    * Intent extra property number of milliseconds to wait before refreshing a downloaded config file
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   /**
    * Intent extra property containing {@link PlaylistStatus}
    */
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   /**
    * Intent extra property containing the loaded playlist id
    */
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   /**
    * Intent extra property containing the resource id for the file name array
    */
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   /**
    * Intent extra property containing the resource id for the title array
    */
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   /**
    * Intent extra property containing the resource id for the description array
    */
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   /**
    * Intent extra property containing the resource id for the track type array
    */
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   /**
    * Intent extra property indicating whether or not to save the playlist after expanding
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   /**
    * Default expiration for config files
    */
   private static final long DEFAULT_MAX_AGE = 1000L * 60L * 60L * 24L;
   /**
    * The one and only loaded playlist, i.e. only one playlist can be loaded at any one time
    */
   private static Playlist loadedPlaylist;
   /**
    * Current {@link PlaylistStatus}
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set once a cancel action was received
    */
   private volatile boolean cancelled;
   /**
    * Broadcast manager for local playlist loaded, expanded, saved broadcasts
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Playlist loader object
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Playlist expander object
    */
   private volatile Playlist.PlaylistExpander expander;

   public Radio250279_PlaylistManager() {
      // The name given to super is used for the IntentService worker thread.
      super("Radio250279_PlaylistManager");
   }

   /**
    * Create an intent to load the playlist in the background. Once loaded {@link #BROADCAST_LOADED} is broadcast
    * locally.
    *
    * @param context  context for intent
    * @param filename the config file name containing playlist items
    * @return intent ready to be started
    */
   static Intent createLoadIntent(final Context context, final String filename) {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Radio250279_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
      // the max age is above 0. Load intents built here never end as STALE.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * This is a synchronous load of the playlist (already done in the background by Android).
    *
    * @param filename         file of the config playlist
    * @param maxAgeMillisecs  number of milliseconds to keep previously downloaded configs
    * @return the loaded playlist, null if loading failed for some reason
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
      Playlist playlist = null;
      
      // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread while
      // this worker thread is loading.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {   
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns null without a status update, so the status stays at whatever the caller
            // set, normally LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
               return playlist;
            }

            // Age of the loaded config relative to the start of this load. A negative age counts
            // as stale too. Example: max age 86,400,000 ms and a timestamp 25 hours before start
            // give 90,000,000, so STALE and null.
            final long duration = start - loader.lastModified;
            if (maxAgeMillisecs > 0 && (duration < 0 || duration > maxAgeMillisecs)) {
               // requested so stale config downloads are re-loaded
               updateStatus(PlaylistStatus.STALE);
            }
            else {
               playlist = loader.getPlaylist(this);
               updateStatus(PlaylistStatus.FRESH);
               // The playlist is not stored here; onHandleIntent stores it after checking for
               // cancellation.
               AudioService.onPlaylistLoaded(playlist);
            }

         } catch (FileNotFoundException fnf) {
            updateStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Get the current {@link PlaylistStatus}
    *
    * @param context package context
    * @return status from the last attempt at downloading the config file
    */
   static PlaylistStatus readStatus(final ContextWrapper context) {
      // With no stored value the result is UNKNOWN. Stored values come from status.name() in
      // updateStatus, so valueOf gets a constant name.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      if (pref != null && pref.contains("STATUS")) {
         status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * Prefix of the actions handled by this service
    */
   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   /**
    * Set the loaded playlist
    */
   static void setLoadedPlaylist(Playlist set){
      loadedPlaylist = set;
   }
   /**
    * Save the playlist to disk
    *
    * @param playlist playlist to save
    * @param filename the config file name containing playlist items
    */
   private void savePlaylist(final Playlist playlist, final String filename) {
      // A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with an
      // error broadcast.
      if (playlist != null && filename != null && !"".equals(filename)) {
         updateStatus(PlaylistStatus.SAVING);
         // Replaces the loader field. onDestroy leaves the loader alone while the status is
         // SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
         
            // Returning here is what keeps a successful save out of the error path below. An
            // IOException falls through to it.
            return;
         
         } catch (IOException ioe) {
            ioe.printStackTrace();
         }
      }
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   private void updateStatus(final PlaylistStatus status) {
      // The field is written on the worker thread and read in onDestroy on the main thread, hence
      // volatile.
      this.status = status;

      final SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

      if (pref != null) {
         final SharedPreferences.Editor prefEdit = pref.edit();
         if (prefEdit != null) {
            prefEdit.putString("STATUS", status.name());
            // commit writes synchronously, so the new status is on disk before any broadcast that
            // follows. Receivers that call readStatus then see it.
            prefEdit.commit();
         }
      }
   }

   /**
    * Broadcast the current status as an error.
    *
    * @param filename         file name containing the currently attempting loading or null
    * @param playlistId id of the playlist being expanded
    */
   private void broadcastError(final String filename, final String playlistId) {
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Takes the current status field, so callers must call updateStatus before this method.
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(broadcast);
   }

   /**
    * Get the loaded playlist
    *
    * @return the loaded playlist, null if there is none
    */
   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * See if a playlist is currently being expanded
    *
    * @param context context to gain access to static help
    * @return true if the playlist is currently being expanded
    */
   static boolean isExpanding(final ContextWrapper context) {
      // Reads the persisted status. It stays until the next updateStatus, even after the service
      // has stopped.
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * See if a playlist is currently being loaded or expanded.
    *
    * @param context context to gain access to static help
    * @return true if the playlist is currently being loaded or expanded
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus statusSaved = readStatus(context);
      return statusSaved == PlaylistStatus.LOADING || statusSaved == PlaylistStatus.EXPANDING;
   }

   /**
    * See if a playlist is currently being saved or expanded
    *
    * @param context context to gain access to static help
    * @return true if the playlist is currently being saved or expanded
    */
   static boolean isSavingOrExpanding(final ContextWrapper context) {
      final PlaylistStatus statusSaved = readStatus(context);
      return statusSaved == PlaylistStatus.SAVING || statusSaved == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast goes through this manager, so nothing can be sent before onCreate.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Don't let the middle of saving get interrupted
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent workIntent) {
      // Intents are handled one after another on a single worker thread. A cancel has to arrive
      // through onStartCommand to take effect during a running request.
      if (workIntent != null) {
         final String action = workIntent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Persisted before the filename is checked, so isLoadingOrExpanding reports true for
            // the whole request.
            updateStatus(PlaylistStatus.LOADING);

            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            // With the extra absent the default is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
            final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

            if (filename == null || "".equals(filename)) {
               updateStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the result, so a playlist loaded after a cancel is
            // dropped and never stored.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
               updateStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
            else if (playlist != null) {
               if (playlist != null) {
                  final Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Stored before sending, so receivers calling getLoadedPlaylist get the new
                  // playlist.
                  Radio250279_PlaylistManager.setLoadedPlaylist(playlist);
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
            }
            else {
               final Intent broadcast = new Intent();
               broadcast.setAction(BROADCAST_NOT_LOADED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // The status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader
               // reported an error or a cancel.
               broadcast.putExtra(EXTRA_STATUS, status.name());
               broadcast.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcast);
            }
         }

         else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;

            final Playlist playlist = getLoadedPlaylist();

            // Expanding needs a playlist already loaded. Without one the error broadcast carries
            // neither a filename nor an id.
            if (playlist == null) {
               updateStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
            else {
               // The four resource ids default to 0, so callers must supply all of them.
               final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               final String filename = workIntent.getStringExtra(EXTRA_FILENAME);

               // A null filename passes this check, and savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               playlistId = playlist.id;

               Playlist newPlaylist = null;

               if (cancelled) {
                  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (playlist != null) {
                  final Resources res = getResources();
                  if (res != null) {
                     // Kept in a field so a cancel can reach it. It carries over the id, name and
                     // metadata of the loaded playlist.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                     if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.artist = playlist.artist;
                        expander.album = playlist.album;
                        expander.artworkUrl = playlist.artworkUrl;
                        expander.genre = playlist.genre;
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel during expansion wins over any result, and the loaded playlist is left
               // unchanged.
               if (expander != null && expander.isCancelled()) {
                  // cancelled while expanding
                  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               }
               else if (newPlaylist != null) {
                  updateStatus(PlaylistStatus.EXPANDED);

                  AudioService.onPlaylistExpanded(playlist);

                  if (newPlaylist != null) {
                     final Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Swapped in before sending, so receivers read the expanded playlist.
                     setLoadedPlaylist(newPlaylist);
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                     broadcastManager.sendBroadcast(broadcast);
                  }

                  if (saveAfterExpanding) {
                     // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                     // and SAVED or ERROR_SAVING.
                     savePlaylist(newPlaylist, filename);
                  }
               }
               else {
                  updateStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getLoadedPlaylist();
            savePlaylist(playlist, workIntent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            // onStartCommand runs on the main thread, so the flag and cancels apply while the
            // worker is busy. The flag is never cleared within this instance.
            cancelled = true;

            // Cancel any loading or expanding
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
               expander.cancel();
            }

            // Stopping the service also leads to onDestroy, which cancels again anything still
            // running or pending.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
