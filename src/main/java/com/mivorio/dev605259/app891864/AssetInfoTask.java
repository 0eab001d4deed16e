/*
 * Reads the metadata tags of a bundled audio asset in the background, using the offset and length
 * inside the asset's file descriptor. It hands the tag array, or null on failure, to deliverTags.
 */
package com.mivorio.dev605259.app891864;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset through its file descriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read, so one descriptor is expected per run.
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed once per run.
            release(retriever);
            try {
                fd.close();
            } catch (IOException ignored) {
                // the descriptor is gone either way
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(tags);
    }
}
