/*
 * Background task that reads a sound's tags from an asset descriptor through
 * MediaMetadataRetriever and hands the result, or null, to the listener when it finishes. Reading
 * the tags and releasing the retriever are shared with LocalInfoTask.
 */
package com.mivorio.dev413647.app993834;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the artist, album and year tags of a sound in the app's assets. */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final LoadListener listener;

    public AssetInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's slice of the file that holds it.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return LocalInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure of the retriever gives a null result, which the listener gets
            // like any other.
            return null;
        } finally {
            // Runs on every path, so the retriever is released and the descriptor closed even
            // after a failure.
            LocalInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (java.io.IOException e) {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onLoaded(trackInfo);
    }
}
