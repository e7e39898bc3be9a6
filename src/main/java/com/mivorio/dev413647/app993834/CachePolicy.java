/*
 * Bases every caching and download decision on a single check of the shared storage's state.
 */
package com.mivorio.dev413647.app993834;

import android.os.Environment;

/** Whether tracks may be kept in the cache: its folder is on the shared storage, so that must be there. */
public final class CachePolicy {
    private CachePolicy() {
    }

    public static boolean isCachingEnabled() {
        // Only a fully mounted volume counts, so a read-only or absent one gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are restarted for offline listening whenever the cache can take them. */
    public static boolean isOfflineDownloadEnabled() {
        return isCachingEnabled();
    }

    public static boolean canDownload() {
        return isCachingEnabled();
    }
}
