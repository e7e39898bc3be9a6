/*
 * Holds the mutable cache record for one track, with a shared blank instance for untracked tracks
 * and a copy method that hands out an independent snapshot of the four fields.
 */
package com.mivorio.dev413647.app993834;

/** The cache's record of one track: its downloaded file, whether that file is complete, its state. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() caller gets this same instance, so its public fields are shared by all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The path of the track's file in the cache, empty until a download is planned. */
    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /** The record of an untracked track. */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
