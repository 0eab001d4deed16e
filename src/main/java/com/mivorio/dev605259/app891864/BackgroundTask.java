package com.mivorio.dev605259.app891864;

import android.app.PendingIntent;

/** The audio cache as its clients use it: entries by url, and the downloads that fill them. */
public interface BackgroundTask {
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }

    void setProgress(String url, int progress);

    void setState(String url, CacheItem.CacheState state);

    /** Never null: an untracked url gives CacheItem.empty(). */
    CacheItem getItem(String url);

    boolean isTracked(String url);

    /** True when the url's file is downloaded. */
    boolean isCached(String url);

    /** The url's file, or "" when it has none. */
    String getPath(String url);

    void setCurrentFile(String fileName);

    boolean enqueue(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancel(String url);

    boolean delete(String url);
}
