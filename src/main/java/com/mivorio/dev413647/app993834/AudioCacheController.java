/*
 * Declares the cache operations on tracks keyed by address, and a StatusListener that is given
 * each state change. The calls that start or remove files return a boolean.
 */
package com.mivorio.dev413647.app993834;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache once bound to it: which tracks are tracked and
 * downloaded, their states, and downloads and deletes of their files. Tracks are keyed by address.
 */
public interface AudioCacheController {

    /** Told of every change of a tracked item's state. */
    interface StatusListener {
        /**
         * Gets the track's address and the state it has just entered.
         */
        void onStatusChanged(String url, CacheItem.CacheState status);
    }

    /**
     * Chooses, by key, which cache the other calls work on.
     */
    void setCurrentCache(String key);

    void updateStatus(String url, CacheItem.CacheState status);

    void updateProgress(String url, int progress);

    void setItemCached(String url, boolean isSynchronised);

    /**
     * True for any tracked address, whether downloaded or not.
     */
    boolean isTracked(String url);

    /**
     * Unlike isTracked, also needs the track's file to be downloaded.
     */
    boolean isCached(String url);

    String getFilePath(String url);

    CacheItem getItem(String url);

    void mergeAndDelete(String key);

    boolean downloadFile(String fileUri);

    boolean download(String fileUri, boolean overwrite, boolean doAutoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fileUri);

    void cancelDownload(String fileUri);
}
