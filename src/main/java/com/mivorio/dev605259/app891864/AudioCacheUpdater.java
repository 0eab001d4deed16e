/*
 * Applies one finished download to an audio cache map and writes the map back, showing the shared
 * cache notification while it works. It prefers the map registered with AudioCacheService, so a
 * map already in memory gets the change; otherwise it reads the file or starts an empty map. The
 * result goes out as a local broadcast whose action is set on every path before it is sent.
 */
package com.mivorio.dev605259.app891864;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev605259.app891864.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another audio cache file than the one in use: on
 * SET_DOWNLOADED, KEY gets PATH as its downloaded file in the map of AUDIO_CACHE_FILENAME, which
 * is written back. As a foreground service it reports SAVED (echoing the autoplay extras),
 * ERROR or CANCELLED, each with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev605259.app891864.";
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each start, before the intent is queued, so the service is in the foreground
        // while the write runs.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.KEY", key);
        try {
            // A registered map is used first, so the in-memory copy and the written file end up
            // alike.
            AudioCacheMap map = AudioCacheService.lookup(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // With no file yet, the update starts a new map holding only this entry, and
                    // save then creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath comes first: if KEY had a different file that still exists, that file is
            // deleted before the new one is marked downloaded.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // setState also tells the map's status listener, when one is set.
            map.setState(key, CacheState.DOWNLOADED);
            map.save(this, fileName);
            // destroyed is checked only after save, so a CANCELLED report still means the file was
            // written.
            if (destroyed) {
                broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtra(PREFIX + "extra.PATH", path);
                broadcast.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
                // The pending intent is passed on as given, and is null when the request carried
                // none.
                PendingIntent autoplayIntent = intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
                broadcast.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            // A damaged file, a failed read or a failed write all end here; PATH and the autoplay
            // extras are left out.
            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // volatile, because onHandleIntent reads it on the worker thread while this runs on the
        // main thread.
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }
}
