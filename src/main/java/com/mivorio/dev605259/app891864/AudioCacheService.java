/*
 * Runs a bound and started Android service that keeps a map of audio download state for one named
 * cache file at a time and drives separate downloader, loader, saver and updater services through
 * intents. Public calls such as download, cancel and delete act on the active map. Replies come
 * back as local broadcasts to four inner receivers, which update the map, re-broadcast AudioCache
 * events and count down activeDownloads. When that count reaches zero, a map that changed since
 * its last save is saved and the foreground notification is removed. A static registry keyed by
 * file name lets the saver, the loader and a later service instance reach the same map object.
 */
package com.mivorio.dev605259.app891864;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev605259.app891864.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements BackgroundTask {

    /**
     * Name of the cache file whose map is active; empty until setCurrentFile or switchTo sets it.
     * It is sent to the downloader as AUDIO_CACHE_FILENAME so replies can be matched back to the
     * active map.
     */
    private String currentFile = "";
    /**
     * Name of a file to load once the outstanding save ends; the saver receiver loads it and
     * resets it after a SAVED, CANCELLED or ERROR reply for savingFile.
     */
    private String queuedFile = "";

    /**
     * Timestamps compared by needsSave: changedAt moves on every status change and every switch
     * after a load, savedAt only when the saver reports SAVED.
     */
    private long changedAt;
    private long savedAt;

    /**
     * If set, statusListener forwards each state change to it after sending the STATUS_CHANGE
     * broadcast.
     */
    private BackgroundTask.StatusListener listener;

    /**
     * Each receiver is created and registered in onCreate and unregistered and nulled in
     * onDestroy, so a null field means it is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name handed to the running saver, or empty when no save is outstanding; saver replies for
     * any other name are ignored, and startSaver skips a second save of this name.
     */
    private String savingFile;
    /**
     * Name handed to the running loader, or empty; loadFile skips a repeat request for this name,
     * and loader replies for other names are mostly ignored.
     */
    private String loadingFile;
    private NotificationManager notificationManager;
    /**
     * Built lazily by notification() and reused, so each progress update replaces the content of
     * the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose downloads this instance counts in activeDownloads; set back to null whenever it
     * empties, so every reader must go through the null checks used here.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented by download for each started download and decremented by each DOWNLOADED,
     * CANCELLED or ERROR reply for a pending or current URL; clamped at zero, where the cache is
     * saved and foreground mode ends.
     */
    private int activeDownloads;

    /**
     * Assigned in onCreate; every send and receiver registration goes through it, so no broadcast
     * helper may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    // We need a static map of named caches, and return a reference to one of these when the new service
    // instance is created, because the old service instance will be lingering but keep saving our cache,
    // wiping out what we just loaded.  These will be reclaimed by the garbage collector eventually.
    //
    private static Map<String,AudioCacheMap> mapsByName;

    /**
     * Stores the map under the name, or removes the entry when the map is null. ConcurrentHashMap
     * rejects null keys and values, which is why both null cases are handled before put. Null or
     * empty names are ignored.
     */
    public static void register(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0)
            return;
        if (mapsByName == null) {
            mapsByName = new ConcurrentHashMap<>();
        }
        if (mapsByName == null)
            return;
        if (map != null) {
            mapsByName.put(filename, map);
        }
        else {
            mapsByName.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name and before the first register call creates the
     * registry.
     */
    public static AudioCacheMap lookup(String filename) {
        if (filename != null && filename.length()>0 && mapsByName != null) {
            return mapsByName.get(filename);
        }
        return null;
    }

    /**
     * Declared before cacheMap because instance field initializers run in textual order;
     * cacheMap's initializer passes this listener to its map, which would receive null if the two
     * were swapped. A successful delete becomes a DELETED broadcast, a failed one an ERROR
     * broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromurl, String path, boolean success) {
            if (success) {
                broadcastDeleted(fromurl, path);
            }
            else {
                broadcastErrorMessage(fromurl, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Not final, as we load the saved cache data in the background
    //
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Stamping changedAt here is what makes needsSave true, so any state change on the active map
     * makes the next saveCache write the file. The state travels as its enum name in the STATUS
     * extra.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheState state) {
            changedAt = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev605259.app891864.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev605259.app891864.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(url, state);
        }
    };

    /**
     * Handles replies from the saver. Only a reply whose FILENAME equals savingFile is acted on,
     * so replies from a save started by another instance or for an older name are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves savedAt; after CANCELLED or ERROR needsSave
                    // stays true and a later saveCache retries.
                    savedAt = System.currentTimeMillis();
                    // Re-broadcast this for our listeners
                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev605259.app891864.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msg);
                    // Cleared before the queued load so a new save of the same name is no longer
                    // blocked by startSaver.
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length()>0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev605259.app891864.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length()>0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev605259.app891864.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length()>0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. The filename extra names the cache file the download was
     * started for, and isCurrent compares it with the active file. Events for URLs that are
     * neither current nor tracked in the active map are ignored, except DOWNLOADED, which is then
     * forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFile);
            // For example, a download started under "b.cache" while "a.cache" is active gives
            // isCurrent false, and only a URL tracked in the active map passes this test.
            if ("com.mivorio.dev605259.app891864.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FROM_URI");
                if (fromurl != null && fromurl.length()>0 && (isCurrent || cacheMap.isTracked(fromurl))) {
                    String path = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.TO_PATH");
                    // Setting the state also fires statusListener, so listeners get STATUS_CHANGE
                    // as well as the DOWNLOADING broadcast below, which adds the target path.
                    cacheMap.setState(fromurl, CacheState.DOWNLOADING);

                    // Makes the later DOWNLOADED, CANCELLED or ERROR reply count down
                    // activeDownloads even if the active file changes meanwhile.
                    addPending(fromurl);

                    Intent msg = new Intent();
                    msg.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.DOWNLOADING");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", fromurl);
                    msg.putExtra("com.mivorio.dev605259.app891864.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(msg);
                }
            }
            if ("com.mivorio.dev605259.app891864.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Update the AudioCacheMap, broadcast a message, and handle autoplay.
                //
                String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FROM_URI");
                if (fromurl != null && fromurl.length()>0) {
                    boolean copySaver = false;
                    if (isCurrent || cacheMap.isTracked(fromurl)) {
                        String path = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.TO_PATH");

                        // Marks the file as present and moves the state, which also sends
                        // STATUS_CHANGE through statusListener.
                        cacheMap.setDownloaded(fromurl, true);
                        cacheMap.setState(fromurl, CacheState.DOWNLOADED);

                        // The caller's pending intent is sent only after the file is in place; a
                        // cancelled pending intent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to do
                                }
                            }
                        }

                        // Decided before the URL is removed from pendingDownloads below, since
                        // isPending would be false after the removal.
                        copySaver = (isCurrent || isPending(fromurl));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromurl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromurl, path);

                        // Example: two downloads started give activeDownloads 2; the first
                        // DOWNLOADED drops it to 1 and does nothing else; the second drops it to
                        // 0, saves the map if changed and removes the foreground notification.
                        if (copySaver) {
                            activeDownloads = activeDownloads - 1;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the download belongs to another cache file, including when the
                    // URL is also tracked in the active map and was just updated above.
                    if (!isCurrent) {
                        // Forward this to the audio cache updater, which will notify us when it's
                        //  finished.
                        // The current file's map has already been updated above, so it is skipped.
                        //
                        String path = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.TO_PATH");
                        // Both the cache file name and the downloaded path are needed for the
                        // updater to record the entry; without either nothing is forwarded.
                        if (filename != null && filename.length() > 0 && path != null && path.length() > 0) {
                            Intent updater = new Intent(getApplicationContext(), AudioCacheUpdater.class);
                            updater.setAction("com.mivorio.dev605259.app891864.AudioCacheUpdater.action.SET_DOWNLOADED");
                            //
                            // Set the extras from the event intent, so this intent has the Autoplay
                            // data on it
                            if (intent != null)
                                updater.putExtras(intent.getExtras());
                            //
                            // Also set these, to be sure
                            //
                            updater.putExtra("com.mivorio.dev605259.app891864.extra.AUDIO_CACHE_FILENAME", filename);
                            // AudioCacheUpdaterReceiver reads KEY and PATH from the updater's
                            // replies, so these mirror FROM_URI and TO_PATH under those names.
                            updater.putExtra("com.mivorio.dev605259.app891864.extra.KEY", fromurl);
                            updater.putExtra("com.mivorio.dev605259.app891864.extra.PATH", path);
                            // ContextCompat starts a foreground service on Android O and later and
                            // a plain service before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev605259.app891864.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FROM_URI");
                if (fromurl != null && fromurl.length()>0 && (isCurrent || cacheMap.isTracked(fromurl))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev605259.app891864.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev605259.app891864.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.TO_PATH");
                    // Shows only the last path segment: "/data/cache/a1.mp3" gives "a1.mp3", and a
                    // path with neither '/' nor '\\' is shown whole.
                    String filepart = "";
                    if (path != null) {
                        filepart = path;
                        int pos = path.lastIndexOf('/');
                        if (pos < 0)
                            pos = path.lastIndexOf('\\');
                        if (pos >= 0)
                            filepart = path.substring(pos+1);
                    }
                    // Both byte counts are cast to int for the progress bar, so sizes above
                    // 2147483647 bytes wrap.
                    Notification notification = notification()
                            .setContentText(filepart)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground in download, so the foreground
                    // notification itself is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev605259.app891864.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FROM_URI");
                if (fromurl != null && fromurl.length()>0 && (isCurrent || cacheMap.isTracked(fromurl))) {
                    cacheMap.setState(fromurl, CacheState.CANCELLED);
                    // Same countdown as for DOWNLOADED: a pending or current URL leaves the
                    // pending set and decrements activeDownloads, and reaching zero saves and
                    // leaves foreground mode.
                    if (isCurrent || isPending(fromurl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromurl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads = activeDownloads-1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
                // Don't send the broadcast, because it's easier to just listen for the callback to onStatusChanged() that
                // will happen when we set the state on the map.
                //
            }
            else if ("com.mivorio.dev605259.app891864.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FROM_URI");
                if (fromurl != null && fromurl.length()>0 && (isCurrent || cacheMap.isTracked(fromurl))) {
                    // The ERROR state also sends STATUS_CHANGE; the extra ERROR broadcast carries
                    // the downloader's message and URL when there is one, otherwise broadcastError
                    // sends one with an empty FILE.
                    cacheMap.setState(fromurl, CacheState.ERROR);
                    String message = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                    if (message != null && message.length()>0) {
                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.ERROR");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE", message);
                        msg.putExtra("com.mivorio.dev605259.app891864.extra.FILE", fromurl);
                        broadcastManager.sendBroadcast(msg);
                    }
                    else
                        broadcastError();
                    if (isCurrent || isPending(fromurl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromurl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads = activeDownloads-1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads that belong to a cache file other
     * than the active one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.KEY");
                if (fromurl != null && fromurl.length()>0) {
                    String path = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.PATH");
                    // We will have done this already if this was the active cache, since we're listening
                    // to broadcast messages from the FileDownloader, but that's ok.
                    //
                    // We don't set state to DOWNLOADED here.
                    //
                    if (intent.getBooleanExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do
                            }
                        }
                    }

                    // A pending URL is removed and counted down like a DOWNLOADED reply; a URL
                    // this instance is not counting only gets the DOWNLOADED broadcast.
                    if (isPending(fromurl)) {
                        boolean copySaver = (isPending(fromurl));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromurl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromurl, path);

                        if (copySaver) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                    else {
                        broadcastDownloaded(fromurl, path);
                    }
                }
            }
            else if ("com.mivorio.dev605259.app891864.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.KEY");
                // Cancelled or failed updates only release the pending slot and the count; no
                // broadcast is sent for them.
                if (fromurl != null && fromurl.length()>0 && isPending(fromurl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromurl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev605259.app891864.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.KEY");
                if (fromurl != null && fromurl.length()>0 && isPending(fromurl)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromurl);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads = activeDownloads - 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A reply with MERGE_AND_DELETE comes from mergeAndDelete; any other
     * reply is a normal load requested through loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FILENAME");
                if (filename != null && filename.length()>0) {
                    if (intent.getBooleanExtra("com.mivorio.dev605259.app891864.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current service cache map into the candidate cache map, switch to
                        // the candidate under the current file name, and delete the candidate's file.
                        //
                        boolean switched = false;
                        // The loader left the loaded map in the registry under filename. It
                        // absorbs the active map, becomes the active map under currentFile, and
                        // its own file is then removed.
                        if (filename.length()>0 && !filename.equals(currentFile)) {
                            AudioCacheMap candidate = AudioCacheService.lookup(filename);
                            if (candidate != null) {
                                candidate.deleteListener = deleteListener;
                                candidate.statusListener = statusListener;
                                // Skipped when both are the same object, which would otherwise
                                // merge a map into itself.
                                if (candidate != cacheMap && cacheMap != null) {
                                    candidate.merge(cacheMap);
                                }
                                cacheMap = candidate;
                                // Registering under currentFile lets the next save and a later
                                // service instance find the merged map.
                                register(currentFile, cacheMap);

                                // Delete the file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // Nothing to do
                                        }
                                    }).execute(path);
                                }

                                // Mark the file as not found, so it isn't merged again
                                clearNotFound(AudioCacheService.this, filename);
                                // Drops the registry entry for the merged-away name so that name
                                // no longer resolves to the now active map.
                                if (filename.length()>0 && mapsByName != null)
                                    mapsByName.remove(filename);

                                switched = true;
                            }
                        }
                        // LOADED is broadcast only when a merge happened; a merge reply with no
                        // registered map, or for the current file, changes nothing.
                        if (switched) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // loadingFile still equals filename during this call, so if the registry
                        // has no map for it, the loadFile inside switchTo returns at once instead
                        // of starting a second load. With loaded set to true, entries collected
                        // during the load are merged into the loaded map.
                        switchTo(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";
                        changedAt = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    // A file that is no longer current stays registered under its name.
                    else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev605259.app891864.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FILENAME");
                // Only the outstanding load is reported; a cancel for another name is dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev605259.app891864.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FILENAME");
                // A merge whose file is missing is recorded so mergeAndDelete skips that name from
                // then on; clearNotFound ignores a null or empty name.
                if (intent.getBooleanExtra("com.mivorio.dev605259.app891864.extra.MERGE_AND_DELETE", false)) {
                    // Store the not found data, so we don't try to call again
                    clearNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev605259.app891864.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FILENAME");
                // Errors from merge loads are dropped silently; merge loads never set loadingFile,
                // so there is nothing to reset.
                if (!intent.getBooleanExtra("com.mivorio.dev605259.app891864.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Carries no message and an empty FILE, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        // Broadcast a message to our listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, with the message and the URL it concerns.
     */
    final void broadcastErrorMessage(String fromurl, String message) {
        // Broadcast a message to our listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.FILE", fromurl);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file was removed from storage.
     */
    final void broadcastDeleted(String fromurl, String path) {
        // Broadcast a message to our listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", fromurl);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download has been recorded, either in the active map or by the updater.
     */
    final void broadcastDownloaded(String fromurl, String path) {
        // Broadcast a message to our listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", fromurl);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or a merge has switched the active map.
     */
    final void broadcastLoaded(String filename) {
        // Broadcast a message to our listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads; cancelled downloads are reported through STATUS_CHANGE
     * instead.
     */
    final void broadcastCancelled(String filename) {
        // Broadcast a message to our listeners
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes only if something changed since the last successful save; startSaver also does
     * nothing when currentFile is empty or a save of it is already running.
     */
    private void saveCache() {
        // We don't save the empty cache map, since it has an empty filename
        if (needsSave()) {
            long t1 = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Sets the flag notfound_<name> in the private "AudioCacheService" preferences that
     * mergeAndDelete checks; apply writes to disk in the background.
     */
    private static void clearNotFound(Context context, String filename) {
        if (filename==null || filename.length()==0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String prefKey = "notfound_" + filename;
                edit.putBoolean(prefKey, true);
                edit.apply();
            }
        }
    }

    /**
     * The saver is given only a file name, so the map is registered under that name first for the
     * saver to reach it. savingFile is set before the start so the reply can be matched.
     */
    private void startSaver(String filename, AudioCacheMap candidate) {
        // Save the candidate map to the given filename
        if (filename == null || filename.length() == 0 || candidate == null || filename.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        register(filename, candidate);
        intent.putExtra("com.mivorio.dev605259.app891864.extra.FILENAME", filename);
        savingFile = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    private void startSave(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Without a registered map, a fresh empty map is registered and a load is requested to fill
     * it. With one, that map is adopted and the old map's entries are merged in only when loaded
     * is true. currentFile changes last in both cases.
     */
    private void switchTo(String filename, boolean loaded) {
        // Use the registered cache map for this file, if there is one
        AudioCacheMap candidate = lookup(filename);
        // Load filename into a new cache map
        if (candidate == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            register(filename, cacheMap);
            // Load it to replace the candidate cache map
            loadFile(filename);
        } else {
            // A map from the registry may carry another instance's listeners or none, so ours are
            // attached before it becomes active.
            candidate.deleteListener = deleteListener;
            candidate.statusListener = statusListener;
            if (loaded && cacheMap != null && candidate != cacheMap) {
                candidate.merge(cacheMap);
            }
            cacheMap = candidate;
        }
        currentFile = filename;
    }

    /**
     * Example: a status change at 5000 ms after a save at 4000 ms gives true; when changedAt is
     * not newer than savedAt it gives false.
     */
    private boolean needsSave() {
        return (changedAt > savedAt);
    }

    /**
     * The "audio_cache" channel is created in onCreate on Android O and later. The notification is
     * ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder notification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts the loader as a plain service; its result arrives at AudioCacheLoaderReceiver. A null
     * or empty name, or the name already loading, is ignored.
     */
    final void loadFile(String filename) {
        // Load the given audio cache filename into the cache map
        if (filename==null || filename.length()==0 || filename.equals(loadingFile))
            return;
        Intent iLoad = new Intent(this, AudioCacheLoader.class);
        iLoad.putExtra("com.mivorio.dev605259.app891864.extra.FILENAME", filename);
        loadingFile = filename;
        startService(iLoad);
        // The queued load is now under way, so the saver receiver must not start it again.
        if (filename.equals(queuedFile))
            queuedFile = "";
    }

    @Override
    public final void setProgress(String fromurl, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromurl, progress);
    }

    @Override
    public final void setState(String fromurl, CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(fromurl, state);
    }

    public final void setDownloaded(String fromurl, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromurl, downloaded);
    }

    @Override
    public final CacheItem getItem(String fromurl) {
        if (cacheMap != null)
            return cacheMap.getItem(fromurl);
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String fromurl) {
        if (cacheMap != null)
            return cacheMap.isTracked(fromurl);
        return false;
    }

    @Override
    public final boolean isCached(String fromurl) {
        if (cacheMap != null)
            return cacheMap.isCached(fromurl);
        return false;
    }

    /**
     * The path of a cached file: a name alone is in the cache folder; a full path is kept.
     */
    public final String getCachePath(String fileName) {
        // Example: "a1.mp3" becomes "<cache directory>/a1.mp3", while "/sdcard/a1.mp3" comes back
        // unchanged, as does any name when there is no map.
        if (new File(fileName).isAbsolute() || cacheMap == null)
            return fileName;
        return new File(cacheMap.getDirectory(), fileName).getAbsolutePath();
    }

    @Override
    public final String getPath(String fromurl) {
        if (cacheMap != null)
            return cacheMap.getPath(fromurl);
        return "";
    }

    /**
     * Asks the loader to load another cache file for merging into the active map. The file is then
     * deleted in AudioCacheLoaderReceiver. Names flagged in preferences, either merged before or
     * found missing, and the current file are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length()==0)
            return;
        // Skip files that were already merged or not found
        boolean notFound = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
            notFound = prefs.getBoolean("notfound_" + filename, false);
        if (!notFound && !filename.equals(currentFile)) {
            Intent iLoad = new Intent(this, AudioCacheLoader.class);
            iLoad.putExtra("com.mivorio.dev605259.app891864.extra.FILENAME", filename);
            iLoad.putExtra("com.mivorio.dev605259.app891864.extra.MERGE_AND_DELETE", true);
            startService(iLoad);
        }
    }

    /**
     * The same name as now does nothing. With no current name yet, entries gathered in the unnamed
     * map are kept by switching with a merge. Otherwise the current map is saved under its old
     * name and the switch does not merge.
     */
    @Override
    public final void setCurrentFile(String currentFile) {
        if (currentFile.length()==0)
            return;
        if (cacheMap != null) {
            if (currentFile.equals(this.currentFile))
                return;
            if (this.currentFile == null || this.currentFile.length()<=0) {
                // Switch to the new file, and merge in the current data
                switchTo(currentFile, true);
                return;
            }
            // Start a save of the current file
            register(this.currentFile, cacheMap);
            // The old map stays registered under the old name, so the saver writes it even though
            // switchTo replaces cacheMap right after.
            startSave(this.currentFile);
        }
        // Switch to the new file
        switchTo(currentFile, false);
    }

    /**
     * Safe when the set is null or the URI is null; both give false.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    private void addPending(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }

    @Override
    public final boolean enqueue(String fromurl) {
        // A plain queued download that neither overwrites a cached file nor autoplays.
        return download(fromurl, false, false, null);
    }

    @Override
    public final boolean download(final String fromurl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromurl))
            return true;
        if (cacheMap != null) {
            if (fromurl != null && fromurl.length() > 0) {
                // A cached entry whose file has vanished falls through and is downloaded again.
                if (!overwrite && cacheMap.isCached(fromurl)) {
                    // Also check to see if the file exists.  If it doesn't, we'll start downloading it.
                    //
                    String path = cacheMap.getPath(fromurl);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setState(fromurl, CacheState.READY);
                        Intent msg = new Intent();
                        msg.setAction("com.mivorio.dev605259.app891864.AudioCache.broadcast.ALREADY_IN_CACHE");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", fromurl);
                        msg.putExtra("com.mivorio.dev605259.app891864.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(msg);
                        // A track already in the cache is played at once.
                        if (autoplay && autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do
                            }
                        }
                        return true;
                    }
                }
                // Without a connection nothing changes and false is returned.
                if (NetworkState.isConnected()) {
                    // The target path is stored in the map before the downloader starts, so the
                    // DOWNLOADING and DOWNLOADED replies and delete can find it.
                    cacheMap.setState(fromurl, CacheState.QUEUED);
                    // Make sure the cache directory exists
                    File targetDir = new File(cacheMap.getDirectory());
                    targetDir.mkdirs();
                    String tofile = cacheMap.createFileName(fromurl);
                    cacheMap.setPath(fromurl, tofile);
                    Intent iDownloader = new Intent(this, FileDownloader.class);
                    iDownloader.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", fromurl);
                    iDownloader.putExtra("com.mivorio.dev605259.app891864.extra.TO_PATH", cacheMap.getPath(fromurl));
                    iDownloader.putExtra("com.mivorio.dev605259.app891864.extra.ACCEPT_HEADER", "audio/*");
                    iDownloader.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", autoplay);
                    iDownloader.putExtra("com.mivorio.dev605259.app891864.extra.AUDIO_CACHE_FILENAME", currentFile);
                    iDownloader.putExtra("com.mivorio.dev605259.app891864.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        iDownloader.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT", autoplayIntent);
                    iDownloader.putExtra("com.mivorio.dev605259.app891864.extra.OVERWRITE", false);
                    // The downloader is told to refuse responses typed text/html.
                    ArrayList<String> badTypes = new ArrayList<>();
                    badTypes.add("text/html");
                    iDownloader.putStringArrayListExtra("com.mivorio.dev605259.app891864.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                    // We make the service run in the foreground, and create the notification. The
                    // notification is removed when activeDownloads falls back to zero.
                    Notification notification = notification()
                            .setContentText("")
                            .build();
                    // Counted before entering the foreground so the matching DOWNLOADED, CANCELLED
                    // or ERROR reply can bring the count back to zero.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(iDownloader);

                    // Marks the URL so a repeat call returns true at the top instead of starting a
                    // second download.
                    addPending(fromurl);

                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void cancel(final String uri) {
        if (cacheMap != null) {
            if (uri != null && uri.length() > 0) {
                CacheState state = cacheMap.getState(uri);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev605259.app891864.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev605259.app891864.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev605259.app891864.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public final boolean delete(final String uri) {
        if (cacheMap != null && uri != null && uri.length()>0 && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            final AudioCacheMap map = cacheMap;
            if (path != null && path.length()>0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                map.setDownloaded(uri, false);
                                map.setState(uri, CacheState.READY);
                                broadcastDeleted(uri, path);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }
                else {
                    // The file is already gone, so the entry is reset directly and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setState(uri, CacheState.READY);
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before anything else that broadcasts or registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later a channel must exist before the foreground notification is
        // posted; this one is low importance, hidden on the lock screen, and has no badge, lights
        // or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Create the empty cache map, in case the user never sets the filename.
        // The empty map will not be written to disk
        //
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        // The initial map gets statusListener so that state changes before any file is chosen
        // still broadcast and stamp changedAt.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once, and only for the actions it handles.
        if (downloaderReceiver == null) {
            IntentFilter ifilter = new IntentFilter();
            ifilter.addAction("com.mivorio.dev605259.app891864.FileDownloader.broadcast.DOWNLOADED");
            ifilter.addAction("com.mivorio.dev605259.app891864.FileDownloader.broadcast.DOWNLOADING");
            ifilter.addAction("com.mivorio.dev605259.app891864.FileDownloader.broadcast.PROGRESS");
            ifilter.addAction("com.mivorio.dev605259.app891864.FileDownloader.broadcast.CANCELLED");
            ifilter.addAction("com.mivorio.dev605259.app891864.FileDownloader.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, ifilter);
        }

        if (saverReceiver == null) {
            IntentFilter sfilter = new IntentFilter();
            sfilter.addAction("com.mivorio.dev605259.app891864.AudioCacheSaver.broadcast.SAVED");
            sfilter.addAction("com.mivorio.dev605259.app891864.AudioCacheSaver.broadcast.CANCELLED");
            sfilter.addAction("com.mivorio.dev605259.app891864.AudioCacheSaver.broadcast.ERROR");
            sfilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, sfilter);
                // Starts with no save outstanding, so the first reply cannot match.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter lfilter = new IntentFilter();
            lfilter.addAction("com.mivorio.dev605259.app891864.AudioCacheLoader.broadcast.LOADED");
            lfilter.addAction("com.mivorio.dev605259.app891864.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            lfilter.addAction("com.mivorio.dev605259.app891864.AudioCacheLoader.broadcast.CANCELLED");
            lfilter.addAction("com.mivorio.dev605259.app891864.AudioCacheLoader.broadcast.ERROR");
            lfilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, lfilter);
                // Starts with no load outstanding, so the first loadFile is not skipped.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter ufilter = new IntentFilter();
            ufilter.addAction("com.mivorio.dev605259.app891864.AudioCacheUpdater.broadcast.SAVED");
            ufilter.addAction("com.mivorio.dev605259.app891864.AudioCacheUpdater.broadcast.CANCELLED");
            ufilter.addAction("com.mivorio.dev605259.app891864.AudioCacheUpdater.broadcast.ERROR");
            ufilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, ufilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev605259.app891864.AudioCache.action.START")) {
            // Nothing to do - setup happens in onCreate()
            //
            return START_NOT_STICKY;
        }
        // With no name given and no current file, filename stays null or empty and startSaver does
        // nothing.
        if (action.equals("com.mivorio.dev605259.app891864.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FILENAME");
            // Save the current cache map, falling back to the current file
            if (filename==null || filename.length()==0) {
                if (currentFile != null && currentFile.length()>0)
                    filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev605259.app891864.extra.ONLY_IF_CHANGED", false);
            // Example: ONLY_IF_CHANGED true with no change since the last save skips the save;
            // without the flag it runs whenever a name is known.
            if (!onlyIfChanged || needsSave()) {
                startSave(filename);
            }
        }
        else if (action.equals("com.mivorio.dev605259.app891864.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FILENAME");
            // Load the cache map from disk storage, falling back to the current file
            //
            if (filename==null || filename.length()==0) {
                if (currentFile != null && currentFile.length()>0)
                    filename = currentFile;
            }
            // A null or empty name, or one already loading, is ignored by loadFile.
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev605259.app891864.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD")) {
            final String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev605259.app891864.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT");

            // The result is not reported; callers learn the outcome from the broadcasts that
            // download and the downloader send.
            download(fromurl, overwrite, autoplay, pi);
        }
        else if (action.equals("com.mivorio.dev605259.app891864.AudioCache.action.DELETE")) {
            final String fromurl = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.FROM_URI");
            // delete ignores unknown or empty URLs.
            delete(fromurl);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // No cache memory is released here; only the platform's handling runs.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task does not stop downloads or save here.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no reply changes state while the service shuts down.
     * saveCache then starts a last save whose reply this instance never sees; the map stays in the
     * registry for the saver and any later instance. Listeners are detached so the map no longer
     * calls back into this dead service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
