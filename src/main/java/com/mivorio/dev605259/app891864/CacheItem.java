package com.mivorio.dev605259.app891864;

/**
 * A snapshot of one url's entry in an audio cache map: the file it was downloaded to, whether
 * that file is complete, its state and the stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public final String fileName;
    public final boolean downloaded;
    public final CacheState state;
    public final int progress;

    public CacheItem(String fileName, boolean downloaded, CacheState state, int progress) {
        this.fileName = fileName;
        this.downloaded = downloaded;
        this.state = state;
        this.progress = progress;
    }

    /** The entry of a url that is not tracked. */
    public static CacheItem empty() {
        return new CacheItem("", false, CacheState.NONE, 0);
    }
}
