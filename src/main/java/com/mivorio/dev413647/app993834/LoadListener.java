/*
 * Lets a tag-reading task hand its result back to its caller.
 */
package com.mivorio.dev413647.app993834;

/** Receives, on the main thread, the tags read from a track, or null when none could be read. */
public interface LoadListener {
    void onLoaded(TrackInfo trackInfo);
}
