/*
 * Reads a remote file's tags off the main thread and hands them back on it through the inherited
 * callback.
 */
package com.mivorio.dev605259.app891864;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its url. */
public class UrlInfoTask extends TrackInfoTask<String, String[]> {
    public UrlInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A url the retriever cannot open ends here, and deliverTags then reports four null
            // tags.
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(tags);
    }
}
