package com.mivorio.dev605259.app891864;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup that a screen runs and may cancel. Its callback is called on the main
 * thread, and never once the lookup is cancelled.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /**
     * What a lookup delivers: a station's status, a file's tags, or why a status page could not
     * be read. A screen implements the methods it shows; by default a file's tags and an error
     * come to onTrackInfoReady, as ShoutcastInfo.empty() and null.
     */
    public interface Callback {
        default void onTrackInfoReady(ShoutcastInfo info) {
        }

        /** A file's tags; each is null when the file has none. */
        default void onTrackInfoLoaded(String title, String artist, String album, String year) {
            onTrackInfoReady(ShoutcastInfo.empty());
        }

        /** html is the page that came instead of a status page, or null when none came. */
        default void onError(String html, int code) {
            onTrackInfoReady(null);
        }
    }

    protected final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    /** Title, artist, album and year as the retriever reads them from its source. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // nothing is left to read
        }
    }

    /** Tags that could not be read arrive as nulls, so the screen shows what it knows. */
    void deliverTags(String[] tags) {
        if (tags == null) {
            tags = new String[4];
        }
        callback.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
