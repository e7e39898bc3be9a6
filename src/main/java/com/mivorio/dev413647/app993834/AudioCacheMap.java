/*
 * Holds CacheItem records in insertion order and guards them with the map's own lock; listener
 * calls and file deletion happen outside that lock. A record is created on first write through
 * record(), so every setter starts tracking an unknown address. save and load share one binary
 * layout: a version int, the directory, a count, then for each record its address, file name,
 * downloaded flag, state name and progress. downloadedFile looks tracks up in the screens' cache
 * registered with AudioCacheService.
 */
package com.mivorio.dev413647.app993834;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records, keyed by track address, as kept in one cache file of the app's files
 * (audio_cache.dat and the like). Screens read it from worker threads, so access is synchronized.
 */
public class AudioCacheMap {

    /** Told when the map deletes a cached file itself. */
    public interface FileDeleteListener {
        void onDeleted(String fileUri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache file the screens make current in AudioCacheService. */
    private static final String SCREENS_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Written first by save; load rejects any other value with an IOException, so a change of the
     * layout needs a new value here.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Called after a merge deletes a duplicate file, never while the map is locked.
     */
    public FileDeleteListener deleteListener;
    /**
     * Called by setState only when a state really changes, after the lock is released.
     */
    public AudioCacheController.StatusListener statusListener;

    /**
     * LinkedHashMap keeps insertion order, so save writes records in the order they were first
     * tracked.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Defaults to cache/audio under the package's Android/data folder on external storage; load
     * replaces it with the directory stored in the file.
     */
    private String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the lock. Returns the existing record, or creates and stores a new one, so
     * tracking an address is a side effect of every setter.
     */
    private CacheItem record(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    public void setState(String url, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = record(url);
            // Compared and written under the lock. Setting the same state twice notifies only
            // once, and a new record notifies only if the state differs from the one a fresh
            // CacheItem starts with.
            changed = item.state != state;
            item.state = state;
        }
        // Copied to a local so the field cannot change between the null check and the call; the
        // listener runs after the lock is released.
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        record(url).downloaded = downloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        record(url).progress = progress;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // An untracked address and a record not yet downloaded both give false.
        return item != null && item.downloaded;
    }

    /** The path of a track's cached file, "" when none is planned. */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item == null ? "" : item.fileName;
    }

    public synchronized void setFilePath(String url, String path) {
        record(url).fileName = path;
    }

    /** A copy of a track's record, or the empty record when it is not tracked. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        // Untracked addresses report NONE, never null.
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /** A track's downloaded file in the screens' cache, or null when it has none there. */
    static File downloadedFile(String url) {
        AudioCacheMap cache = AudioCacheService.getCacheStore(SCREENS_CACHE_FILENAME);
        // A missing store, an address that is not downloaded, or a path that is not a regular file
        // all give null.
        File file = cache != null && cache.isCached(url) ? new File(cache.getFilePath(url)) : null;
        // isFile leaves out a record still marked downloaded whose file is no longer on storage.
        return file != null && file.isFile() ? file : null;
    }

    /** A file in the cache folder for an address, named after it and kept apart by its hash. */
    public String createFilePath(String url) {
        // guessFileName takes the name from the last path part of the address, or falls back to a
        // generic name.
        String name = URLUtil.guessFileName(url, null, null);
        // Prefixing the hash keeps equal file names from different addresses apart. A hash whose
        // hex is 1a2b gives 1a2b_song.mp3 for an address ending in song.mp3. A negative hash
        // prints as eight hex digits, since toHexString treats it as unsigned.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * Takes in the other map's records. A downloaded record wins over one that is not; when both
     * are downloaded to different files, this map keeps its own and deletes the other's file.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock and released before this map's lock is taken,
        // so the two locks are never held together.
        synchronized (other) {
            others = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), entry.getValue().copy());
            }
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            String url = entry.getKey();
            CacheItem theirs = entry.getValue();
            String duplicate = null;
            synchronized (this) {
                CacheItem ours = items.get(url);
                // Theirs is taken when there is no record here, or when only theirs is downloaded.
                // Example: ours not downloaded, theirs downloaded at a path, so ours is replaced
                // by theirs.
                if (ours == null || (!ours.downloaded && theirs.downloaded)) {
                    items.put(url, theirs);
                } else if (ours.downloaded && theirs.downloaded && !ours.fileName.equals(theirs.fileName)) {
                    duplicate = theirs.fileName;
                }
            }
            if (duplicate != null) {
                // Deleted outside the lock; the listener hears the outcome even when delete
                // returns false.
                boolean deleted = new File(duplicate).delete();
                // Read once into a local so the field cannot change between the check and the
                // call.
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(url, duplicate, deleted);
                }
            }
        }
    }

    /** Writes the map to a file of the app's files, replacing it only once complete. */
    synchronized void save(Context context, String fileName) throws IOException {
        // Writes into fileName.tmp, then renames it over the target, so an interrupted write
        // leaves the previous file in place.
        File target = context.getFileStreamPath(fileName);
        File temporary = context.getFileStreamPath(fileName + ".tmp");
        // openFileOutput takes a bare name, so the temporary file sits in the same app files
        // folder as the target.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temporary.getName(), Context.MODE_PRIVATE)))) {
            out.writeInt(FORMAT_VERSION);
            out.writeUTF(directory);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF throws on a null string, so every record needs a non-null fileName.
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                // State is stored by its enum name, so renaming a CacheState constant makes older
                // files unreadable.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
        // When the rename fails, the temporary file is removed and the caller gets an IOException.
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Unable to write " + fileName);
        }
    }

    /** Reads a map saved by save(); FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file; it is an IOException and
        // passes through unwrapped, as callers expect.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache format in " + fileName);
            }
            map.directory = in.readUTF();
            // Reads exactly the count save wrote. A count of 0 or less gives an empty map, and a
            // file that ends early throws EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown name, which is turned
                // into an IOException below.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(url, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }
}
