/*
 * Opens the source in a MediaMetadataRetriever in the background, reads three tags, always
 * releases the retriever, and passes the result or null to the listener.
 */
package com.mivorio.dev413647.app993834;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the artist, album and year tags of a local file or of a file at an address. */
public class LocalInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final LoadListener listener;

    public LocalInfoTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String source = sources[0];
            // Addresses go through the overload that takes request headers, here an empty map;
            // anything else is opened as a path.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The tags of the retriever's source, or null when it has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Without a year tag, the date's first four characters stand in: 2008-03-15 gives 2008,
        // while a date shorter than four characters is kept whole.
        if (info.year.length() == 0) {
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            info.year = date.length() >= 4 ? date.substring(0, 4) : date;
        }
        // Null only when artist, album and year all came back empty.
        return info.artist.length() + info.album.length() + info.year.length() == 0 ? null : info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, so callers can test its length without a null
        // check.
        return value == null ? "" : value.trim();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing is left to free.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onLoaded(trackInfo);
    }
}
