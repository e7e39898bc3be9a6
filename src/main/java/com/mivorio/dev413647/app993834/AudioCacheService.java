/*
 * Keeps the cache map of the chosen cache file in memory and coordinates separate background
 * services that download files, load, save and update cache files, linking them through local
 * broadcasts. Callers use the AudioCacheController methods or start commands. download() enters
 * the foreground and starts FileDownloader, and FileDownloaderReceiver turns the downloader's
 * broadcasts into state changes on cacheStore and AudioCache broadcasts for the UI. Status changes
 * stamp lastChangeTime, and when activeDownloads falls to zero the map is saved if it changed
 * since the last save. Maps are passed between services by cache file name through the static
 * audioCaches registry.
 */
package com.mivorio.dev413647.app993834;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are inner classes, so they read and change this instance's fields directly. They
 * are registered in onCreate and unregistered in onDestroy, so broadcasts sent outside that window
 * reach none of them.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Static registry of maps keyed by cache file name, shared with the saver and loader. It is
     * created lazily by putCacheMap and stays null until the first put. Because it is static,
     * entries outlive any single service instance.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Hands a finished download that belongs to a cache file other than the current one to
     * AudioCacheUpdater, which records it in that file. It returns without starting anything when
     * any of the three strings is null or empty.
     */
    private void startSetDownloaded(String cacheKey, String fileUri,
                                    String filePath, Intent intent) {
        if (cacheKey == null || cacheKey.isEmpty() ||
                fileUri == null || fileUri.isEmpty() ||
                filePath == null || filePath.isEmpty()) {
            return;
        }

        // Explicit component intent, so the SET_DOWNLOADED action is delivered only to
        // AudioCacheUpdater.
        Intent i = new Intent("com.mivorio.dev413647.app993834.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);

        if (intent != null) {
            // The downloader's extras, including the autoplay flag and PendingIntent, are copied
            // first. The three puts below then overwrite any extras with the same names.
            i.putExtras(intent.getExtras());
        }

        i.putExtra("com.mivorio.dev413647.app993834.extra.AUDIO_CACHE_FILENAME", cacheKey);
        i.putExtra("com.mivorio.dev413647.app993834.extra.KEY", fileUri);
        i.putExtra("com.mivorio.dev413647.app993834.extra.PATH", filePath);
        // ContextCompat starts a foreground service on API 26 and later and falls back to
        // startService on older releases.
        ContextCompat.startForegroundService(this, i);
    }

    /**
     * Handles the outcome of a save started by startSaver, acting only when FILENAME equals
     * currentSavingFile. Each outcome clears currentSavingFile, which lets startSaver accept that
     * key again, and then starts any load that was waiting in queuedFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app993834.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FILENAME");
                if (key != null && key.equals(currentSavingFile)) {
                    // lastSaveTime is stamped only on success, so after a cancel or error
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev413647.app993834.extra.FILENAME", key);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // startSaver refuses a key equal to currentSavingFile, so this reset is what
                    // allows further saves of the same file.
                    currentSavingFile = "";

                    // load any queued cache file
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // A queued load starts only after the save has finished, so the loader
                        // never reads a file that is still being written by this service's saver.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev413647.app993834.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FILENAME");
                if (key != null && key.equals(currentSavingFile)) {
                    // The cancellation is forwarded to the UI with the same file name.
                    broadcastCancelled(key);
                    currentSavingFile = "";

                    // load any queued cache file
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev413647.app993834.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FILENAME");
                if (key != null && key.equals(currentSavingFile)) {
                    // The generic error carries an empty FILE and no message, so listeners cannot
                    // tell which save failed.
                    broadcastError();
                    currentSavingFile = "";

                    // load any queued cache file
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load: normal loads tracked by loadingFile,
     * and merge loads started by mergeAndDelete. Merge loads are flagged with MERGE_AND_DELETE and
     * never touch loadingFile, currentFile or queuedFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev413647.app993834.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // A merge load is folded into the current cache by mergeCache, which looks up
                    // the loaded map in audioCaches under the same key.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.mivorio.dev413647.app993834.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache returns false for the current file or when no map is
                        // registered under the key; then nothing is stamped or broadcast.
                        if (mergeCache(key)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                        return;
                    }

                    // A load that completes after setCurrentCache has moved to another file is
                    // ignored. In that case loadingFile is not cleared here, so a later
                    // startLoader for that name is refused until a cancel or error clears it.
                    if (key.equals(currentFile)) {
                        // initialise the cacheStore with the loaded cache
                        setCurrentFile(key, true);
                        // clear the queued file if not used
                        if (key.equals(queuedFile)) {
                            // startLoader already clears queuedFile when it starts this file; this
                            // covers the case where the name was queued after the load began.
                            queuedFile = "";
                        }
                        // assume changes were loaded
                        lastChangeTime = System.currentTimeMillis();
                        // lastChangeTime is stamped before the broadcast, so the loaded content
                        // counts as unsaved and is written on the next saveIfChanged.
                        broadcastLoaded(key);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev413647.app993834.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FILENAME");
                // Cancellations of any load other than the one in progress are dropped.
                if (key != null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev413647.app993834.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev413647.app993834.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A merge source that does not exist is flagged in preferences, so
                    // mergeAndDelete skips that name from then on.
                    markNotFound(AudioCacheService.this, key);
                    return;
                }
                if (key != null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev413647.app993834.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev413647.app993834.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merge errors are silent and are not flagged, so a later mergeAndDelete with
                    // the same key tries the load again.
                    return;
                }
                if (key != null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Maps downloader broadcasts onto the cache. A broadcast is relevant when its
     * AUDIO_CACHE_FILENAME equals currentFile (download() stamps that extra) or when cacheStore
     * already tracks its URI. The action checks are separate ifs, but an intent has one action, so
     * at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // analyse download progress and update cache status
            String action = intent.getAction();
            String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was "a" still carries "a" after a
            // switch to "b". It then counts only if "b"'s map tracks the URI.
            boolean isCurrentCache = key != null && key.equals(currentFile);

            if ("com.mivorio.dev413647.app993834.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FROM_URI");
                if (fileUri == null || fileUri.length() == 0 ||
                        !(isCurrentCache || cacheStore.isTracked(fileUri))) {
                    return;
                }

                String filePath = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.TO_PATH");
                // DOWNLOADING also registers the URI as pending, so a download first seen here is
                // still counted by isPendingDownload when its final broadcast arrives. Being a
                // set, repeated adds leave one entry.
                cacheStore.setState(fileUri, CacheItem.CacheState.DOWNLOADING);
                addPendingDownload(fileUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", fileUri);
                downloadingIntent.putExtra("com.mivorio.dev413647.app993834.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.mivorio.dev413647.app993834.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FROM_URI");
                if (fileUri == null || fileUri.length() == 0) {
                    return;
                }

                // Only a relevant URI updates this map and notifies the UI. Autoplay fires once
                // the file is marked downloaded.
                if (isCurrentCache || cacheStore.isTracked(fileUri)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.TO_PATH");
                    cacheStore.setDownloaded(fileUri, true);
                    cacheStore.setState(fileUri, CacheItem.CacheState.DOWNLOADED);

                    boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY", false);
                    if (doAutoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // don't do anything as we can't handle this intent
                            }
                        }
                    }

                    // fromBackground must be read before removePendingDownload, because
                    // isPendingDownload is false once the URI is removed.
                    boolean fromBackground = (isCurrentCache || isPendingDownload(fileUri));

                    // remove it from the queue
                    removePendingDownload(fileUri);

                    broadcastDownloaded(fileUri, filePath);
                    if (fromBackground) {
                        // Balances the activeDownloads increment made in download(); the last one
                        // to finish triggers the save and leaves the foreground.
                        onDownloadDone();
                    }
                }

                // When the download was started under another cache file, the result is also
                // handed to AudioCacheUpdater for that file. A URI tracked here but started
                // elsewhere therefore goes through both paths.
                if (!isCurrentCache) {
                    String filePath = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.TO_PATH");
                    startSetDownloaded(key, fileUri, filePath, intent);
                }
            }

            if ("com.mivorio.dev413647.app993834.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FROM_URI");
                if (fileUri == null || fileUri.length() == 0 ||
                        !(isCurrentCache || cacheStore.isTracked(fileUri))) {
                    return;
                }

                // Both byte counts default to 0 when the extras are missing.
                long bytes = intent.getLongExtra("com.mivorio.dev413647.app993834.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.mivorio.dev413647.app993834.extra.TOTAL_BYTES", 0);
                // update UI with the new progress
                String filePath = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.TO_PATH");
                // Only the last path segment is shown, e.g. "/data/cache/a.mp3" gives "a.mp3"; a
                // missing path shows empty text.
                String text = (filePath != null) ? extractFileName(filePath) : "";
                // The shared builder is reused, so each update overwrites the text and progress of
                // the previous one.
                Notification notification = getNotificationBuilder()
                        .setContentText(text)
                        .setProgress((int) totalBytes, (int) bytes, false)
                        .build();
                // Same id that download() passed to startForeground, so this updates the
                // foreground notification in place.
                notificationManager.notify(
                        R.id.audio_download_notification, notification);
            }

            if ("com.mivorio.dev413647.app993834.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FROM_URI");
                if (fileUri == null || fileUri.length() == 0 ||
                        !(isCurrentCache || cacheStore.isTracked(fileUri))) {
                    return;
                }

                // A cancelled download stays in the map as CANCELLED. It still releases its
                // activeDownloads slot below.
                cacheStore.setState(fileUri, CacheItem.CacheState.CANCELLED);

                boolean fromBackground = (isCurrentCache || isPendingDownload(fileUri));
                // remove it from the queue
                removePendingDownload(fileUri);
                if (fromBackground) {
                    onDownloadDone();
                }

                // we do not throw an error as we cancelled
            }

            if ("com.mivorio.dev413647.app993834.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FROM_URI");
                if (fileUri == null || fileUri.length() == 0 ||
                        !(isCurrentCache || cacheStore.isTracked(fileUri))) {
                    return;
                }

                // The item is marked ERROR before the UI is told.
                cacheStore.setState(fileUri, CacheItem.CacheState.ERROR);

                String errorMessage = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE");
                // A downloader message is passed on with the URI; without one, the generic error
                // with an empty FILE is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.mivorio.dev413647.app993834.extra.FILE", fileUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                boolean fromBackground = (isCurrentCache || isPendingDownload(fileUri));
                // remove it from the queue
                removePendingDownload(fileUri);
                if (fromBackground) {
                    onDownloadDone();
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater runs started by startSetDownloaded, where KEY holds
     * the downloaded file URI. Only URIs still pending here release an activeDownloads slot, and
     * the URI is then removed so the slot cannot be released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev413647.app993834.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }

                String filePath = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.PATH");
                // The autoplay extras arrive here because startSetDownloaded copied the downloader
                // intent's extras into the updater request.
                boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY", false);
                if (doAutoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // don't do anything as we can't handle this intent
                        }
                    }
                }

                // if this was submitted to the queue for the background service
                if (isPendingDownload(key)) {
                    // remove it from the queue
                    removePendingDownload(key);
                    // DOWNLOADED is broadcast in both branches; only a pending download also goes
                    // through onDownloadDone.
                    broadcastDownloaded(key, filePath);
                    onDownloadDone();
                } else {
                    broadcastDownloaded(key, filePath);
                }
            } else if ("com.mivorio.dev413647.app993834.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                // if this was submitted to the queue for the background service
                if (isPendingDownload(key)) {
                    // remove it from the queue
                    removePendingDownload(key);
                    onDownloadDone();
                }
            } else if ("com.mivorio.dev413647.app993834.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                // if this was submitted to the queue for the background service
                if (isPendingDownload(key)) {
                    // remove it from the queue
                    removePendingDownload(key);
                    onDownloadDone();
                }
            }
        }
    }

    /**
     * Registers or replaces the map for a cache file; a null map removes the entry. A null or
     * empty key is ignored.
     */
    public static void putCacheMap(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0) return;
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<>();
        }
        if (audioCaches == null) return;
        if (cacheMap != null) {
            audioCaches.put(key, cacheMap);
        } else {
            audioCaches.remove(key);
        }
    }

    /**
     * Returns null when the key is empty, when nothing has been registered yet, or when the key
     * has no map.
     */
    public static AudioCacheMap getCacheStore(String key) {
        if (key == null || key.length() <= 0 || audioCaches == null) {
            return null;
        }

        return audioCaches.get(key);
    }

    /**
     * Given to every map this service creates or adopts. It reports deletions done by the map as
     * DELETED broadcasts, or as an error with a formatted message naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleted(String fileUri, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(fileUri, filePath);
            } else {
                broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The map for currentFile, package-visible. setCurrentFile and mergeCache replace it, and
     * onDestroy sets it to null, which is why each controller method checks it first.
     */
    AudioCacheMap cacheStore = new AudioCacheMap(deleteListener);
    /**
     * Empty until setCurrentCache picks a file. download() and cancelDownload stamp this name into
     * the downloader intents.
     */
    private String currentFile = "";
    /**
     * A cache file whose load waits for the current save; the saver receiver starts it and then
     * clears it.
     */
    private String queuedFile = "";

    /**
     * Starts a save of currentFile only if a change was stamped after the last successful save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cacheStore);
        }
    }

    /**
     * Writes the boolean "notfound_" plus the key into the private "AudioCacheService"
     * preferences; mergeAndDelete reads the same entry. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        String PREFS_NAME = "AudioCacheService";
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * The map is registered in audioCaches before the saver starts, because the saver gets only
     * the FILENAME extra. A second request for a key already being saved is refused until the
     * saver reports back.
     */
    private void startSaver(String key, AudioCacheMap cacheMap) {
        if (key == null || key.length() <= 0 || cacheMap == null
                || key.equals(currentSavingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(key, cacheMap);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FILENAME", key);
        // Set before the service starts, so the result broadcast can be matched against it.
        currentSavingFile = key;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A repeated request for the file already loading is ignored. loadingFile is set before the
     * start so the loader receiver can match the result.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FILENAME", fileName);
        loadingFile = fileName;
        // Started with plain startService, unlike the saver.
        startService(intent);
        if (fileName.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Makes key the current file. If no map is registered under key, it starts from a fresh map,
     * registers it, and asks the loader for the file; the LOADED broadcast later calls back with
     * copyChanges true. Otherwise it adopts the registered map, rebinds both listeners to this
     * service and, when copyChanges is set, calls mergeFrom on it with the map in use. Example:
     * switching to unregistered "b" gives an empty map under "b" and starts a load. When the load
     * returns, whatever map is registered under "b" is merged with the entries recorded in the
     * meantime.
     */
    private void setCurrentFile(String key, boolean copyChanges) {
        AudioCacheMap map = getCacheStore(key);
        if (map == null) {
            cacheStore = new AudioCacheMap(deleteListener);
            cacheStore.statusListener = statusListener;
            putCacheMap(key, cacheStore);
            startLoader(key);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // if there's anything in the current cache then update the new one
            if (copyChanges && cacheStore != null && map != cacheStore) {
                // Skipped when the adopted map is already the current one, so a map is never
                // merged with itself.
                map.mergeFrom(cacheStore);
            }
            cacheStore = map;
        }
        // currentFile changes only after cacheStore has been swapped.
        currentFile = key;
    }

    /**
     * Both times start at 0, so the result is false until a change is stamped. Example: a change
     * at 1000 ms and a save at 900 ms give true.
     */
    private boolean hasUnsavedChanges() {
        // changed since the last save
        return lastChangeTime > lastSaveTime;
    }

    // merges another cache file into the current cache and deletes it
    private boolean mergeCache(String filename) {
        // Adopts the secondary map as cacheStore after passing the current map to its mergeFrom,
        // and re-registers it under currentFile. It then deletes the secondary file from the app's
        // files directory in the background, ignoring the outcome, flags the name as not found and
        // drops it from the registry. Returns false for an empty name, the current file or an
        // unregistered map; otherwise true, even if no file existed.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFile)) return false;
        AudioCacheMap map = getCacheStore(filename);
        if (map == null) return false;
        // merge
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            // if there's anything in the current cache then update the new one
            if (map != cacheStore && cacheStore != null) {
                map.mergeFrom(cacheStore);
            }
            cacheStore = map;
            // Registering under currentFile lets a later save find the merged map by the current
            // name.
            putCacheMap(currentFile, cacheStore);
        }
        // delete
        File file = getFileStreamPath(filename);
        final String filePath = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                }
            }).execute(filePath);
        }
        // Flagging the name makes later mergeAndDelete calls for it return early, so it is not
        // merged twice.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) audioCaches.remove(filename);
        }
        return true;
    }

    /**
     * Every status report from a map stamps lastChangeTime; this is how ordinary status changes
     * become unsaved changes. It then broadcasts STATUS_CHANGE with the enum name and URL, and
     * forwards the change to listener when one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev413647.app993834.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev413647.app993834.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * URIs whose downloads this service started or saw start. Set to null whenever it becomes
     * empty, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download() calls that reached startForeground, minus onDownloadDone calls; it
     * never goes below zero.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds of the last recorded change and of the last confirmed save; their
     * order drives hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name being saved or loaded; "" means none. Both are null until onCreate registers the
     * receivers.
     */
    private String currentSavingFile;
    private String loadingFile;

    // notification display
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // track file downloads
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is non-null only while registered, which keeps onCreate from registering it
     * twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional external listener told of each status change after the broadcast.
     */
    private AudioCacheController.StatusListener listener;

    // UI messaging
    LocalBroadcastManager localBroadcastManager;

    /**
     * Built once and shared by download() and the progress updates. The "audio_cache" channel id
     * matches the channel created in onCreate, and the notification is ongoing and alerts only
     * once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Removing an absent key does nothing. An emptied set becomes null again.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: with two downloads running, the first call leaves 1 and does nothing; the second
     * reaches 0, saves if changed and leaves the foreground, removing the notification. Extra
     * calls keep the counter clamped at 0.
     */
    private void onDownloadDone() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\' only when there is no '/'.
     * "C:\a\b.mp3" gives "b.mp3", and "song" is returned unchanged.
     */
    private static String extractFileName(String filePath) {
        if (filePath == null) return "";
        int i = filePath.lastIndexOf('/');
        if (i < 0) {
            i = filePath.lastIndexOf('\\');
        }
        if (i >= 0) {
            filePath = filePath.substring(i + 1);
        }
        return filePath;
    }

    /**
     * Saves whatever map is current under the given name, which may differ from currentFile.
     */
    private void saveFile(String key) {
        startSaver(key, cacheStore);
    }

    /**
     * Duplicate keys are ignored by the set.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Every broadcast from this service adds CATEGORY_DEFAULT, so receivers must list that
     * category in their filters to match.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with the URI and a readable message; used for failed deletions.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A new ServiceBinder wrapping this instance is returned for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, instead of onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up messaging, the notification channel, the map and the four receivers. Each receiver
     * is registered only if its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // access the NotificationManager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW /* importance */);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map, or the shared EMPTY one, is replaced so later state changes have a map of
        // their own to write into.
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap(deleteListener);
        }
        // Without this listener, status changes on the first map would not stamp lastChangeTime or
        // reach the UI.
        cacheStore.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993834.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev413647.app993834.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev413647.app993834.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev413647.app993834.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app993834.FileDownloader.broadcast.ERROR");
            // The downloader's broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it
            // lists every category of the intent.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993834.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app993834.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app993834.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the saving state when the saver receiver is registered.
                currentSavingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993834.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev413647.app993834.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev413647.app993834.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app993834.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the loading state when the loader receiver is registered.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev413647.app993834.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev413647.app993834.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev413647.app993834.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; unknown actions, START and SET_ITEM do nothing. With
     * START_NOT_STICKY, Android does not recreate the service after killing it unless start
     * requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev413647.app993834.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.mivorio.dev413647.app993834.AudioCache.action.SAVE_CACHE")) {
            // ask the background saver to persist changes
            String filename = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FILENAME");
            // Without a FILENAME the current file is used. If both are empty, the name stays empty
            // and startSaver ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev413647.app993834.extra.ONLY_IF_CHANGED", false);
            // if specified and there have been no changes, skip
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev413647.app993834.AudioCache.action.LOAD_CACHE")) {
            // ask the background loader to read the cache
            String filename = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // startLoader ignores an empty name and a file already loading.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev413647.app993834.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev413647.app993834.AudioCache.action.DOWNLOAD")) {
            String fileUri = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev413647.app993834.extra.OVERWRITE", false);
            boolean doAutoplay = intent.getBooleanExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY_INTENT");
            // Same path as the controller's download(); its boolean result is dropped here.
            download(fileUri, overwrite, doAutoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev413647.app993834.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.mivorio.dev413647.app993834.extra.FROM_URI");
            // Returns to the caller without a result; outcomes arrive as DELETED or ERROR
            // broadcasts.
            deleteCachedFile(fileUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first so no late broadcast changes state during teardown. The
     * save runs before cacheStore is nulled, because startSaver needs the map to register it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSavingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheStore != null) {
            cacheStore.statusListener = null;
            cacheStore.deleteListener = null;
        }
        // From here on every controller method returns its default value.
        cacheStore = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Passing the current file does nothing. If no file was chosen yet, the new file is adopted
     * with copyChanges true, so entries recorded before any file was picked are kept. Otherwise
     * the outgoing map is registered and saved under its old name, and the switch happens without
     * copying. Example: from "a" to "b", "a" is saved, then "b" is adopted or loaded.
     */
    @Override
    public final void setCurrentCache(String key) {
        // An empty key is ignored.
        if (key.length() <= 0) {
            return;
        }
        if (cacheStore != null) {
            if (key.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                setCurrentFile(key, true);
                return;
            }
            putCacheMap(currentFile, cacheStore);
            saveFile(currentFile);
        }
        // With no map at all, switching starts fresh.
        setCurrentFile(key, false);
    }

    @Override
    public final void updateStatus(String url, CacheItem.CacheState status) {
        // The controller methods below delegate to cacheStore and do nothing or return defaults
        // (false, "" or CacheItem.empty()) when it is null.
        if (cacheStore != null) cacheStore.setState(url, status);
    }

    @Override
    public final void updateProgress(String url, int progress) {
        if (cacheStore != null) cacheStore.setProgress(url, progress);
    }

    @Override
    public final void setItemCached(String url, boolean isSynchronised) {
        if (cacheStore != null) cacheStore.setDownloaded(url, isSynchronised);
    }

    @Override
    public final boolean isTracked(String url) {
        if (cacheStore != null) return cacheStore.isTracked(url);
        return false;
    }

    @Override
    public final boolean isCached(String url) {
        if (cacheStore != null) return cacheStore.isCached(url);
        return false;
    }

    @Override
    public final String getFilePath(String url) {
        if (cacheStore != null) return cacheStore.getFilePath(url);
        return "";
    }

    @Override
    public final CacheItem getItem(String url) {
        if (cacheStore != null) return cacheStore.getItem(url);
        return CacheItem.empty();
    }

    /**
     * Starts a merge of the secondary cache file into the current one. Names flagged as not found
     * and the current file are skipped. The load is flagged MERGE_AND_DELETE and does not set
     * loadingFile, so a normal load in progress is unaffected; the result comes back through
     * AudioCacheLoaderReceiver to mergeCache.
     */
    @Override
    public final void mergeAndDelete(String key) {
        if (key.length() <= 0) return;
        boolean searched = false;
        if (key.length() > 0) {
            String PREFS_NAME = "AudioCacheService";
            SharedPreferences settings = getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) searched = settings.getBoolean("notfound_" + key, false);
        }

        // skip caches already known to be missing and the current cache
        if (searched || key.equals(currentFile)) return;
        // load from a secondary file in order to merge and delete
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FILENAME", key);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    @Override
    public final boolean downloadFile(String fileUri) {
        // Plain download with no overwrite and no autoplay.
        return download(fileUri, false, false, null);
    }

    /**
     * Returns true without restarting anything if the URI is already pending. When overwrite is
     * false and the item is cached with its file on disk, it marks the item READY, broadcasts
     * ALREADY_IN_CACHE and returns true. A cached item whose file is missing falls through to a
     * new download. Returns false when there is no map, the URI is empty, or CachePolicy refuses.
     */
    @Override
    public final boolean download(String fileUri, boolean overwrite,
                                  boolean doAutoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fileUri)) {
            // do nothing
            return true;
        }
        if (cacheStore == null) return false;

        String filePath;
        Intent intent;
        if (fileUri == null || fileUri.length() <= 0) return false;
        if (!overwrite && cacheStore.isCached(fileUri)) {
            String key = cacheStore.getFilePath(fileUri);
            File localFile = new File(key);
            if (localFile.exists()) {
                cacheStore.setState(fileUri, CacheItem.CacheState.READY);
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev413647.app993834.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", fileUri);
                localIntent.putExtra("com.mivorio.dev413647.app993834.extra.TO_PATH", key);
                localBroadcastManager.sendBroadcast(localIntent);
                return true;
            }
        }

        if (!CachePolicy.canDownload()) return false;
        // The counter rises before startForeground, and each download later releases it through
        // onDownloadDone. Example: two starts make it 2, so the notification stays until both
        // finish.
        Notification notification =
                getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // QUEUED is set before the downloader starts, so cancelDownload can cancel the item
        // straight away.
        cacheStore.setState(fileUri, CacheItem.CacheState.QUEUED);
        //check directory exists, if not create them
        File directory = new File(cacheStore.getDirectory());
        if (!directory.exists()) directory.mkdirs();
        // generate the target file path
        filePath = cacheStore.createFilePath(fileUri);
        cacheStore.setFilePath(fileUri, filePath);

        intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", fileUri);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.TO_PATH", cacheStore.getFilePath(fileUri));
        intent.putExtra("com.mivorio.dev413647.app993834.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY", doAutoplay);
        // Records which cache file this download belongs to; the receiver compares it with
        // currentFile when results arrive.
        intent.putExtra("com.mivorio.dev413647.app993834.extra.AUDIO_CACHE_FILENAME", currentFile);

        intent.putExtra("com.mivorio.dev413647.app993834.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.mivorio.dev413647.app993834.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev413647.app993834.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        // The URI is marked pending right after the start. The DOWNLOADED or ERROR handling then
        // treats it as a background download and releases its slot.
        startService(intent);

        // mark it as pending
        addPendingDownload(fileUri);
        return true;
    }

    /**
     * Returns false when there is no map, the URI is empty, CachePolicy refuses, or the item is
     * not cached. Otherwise it returns true before the background deletion finishes; success or
     * failure is reported through the callback's broadcasts.
     */
    @Override
    public final boolean deleteCachedFile(final String fileUri) {
        if (cacheStore == null ||
                fileUri == null || fileUri.length() <= 0 ||
                !CachePolicy.canDownload() ||
                !cacheStore.isCached(fileUri))
            return false;

        final String filePath = cacheStore.getFilePath(fileUri);
        // An empty path means there is no file to delete, and the item is left as it is.
        if (filePath == null || filePath.length() <= 0) return true;
        File file = new File(filePath);
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.ResultCallback() {
                @Override
                public void onResult(boolean success) {
                    // On success the item is marked not downloaded and READY, so a later
                    // download() fetches it again.
                    if (success) {
                        cacheStore.setDownloaded(fileUri, false);
                        cacheStore.setState(fileUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fileUri, filePath);
                    } else {
                        broadcastErrorMessage(fileUri,
                                getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            }).execute(filePath);
        } else {
            // reset the cache status if missing
            cacheStore.setDownloaded(fileUri, false);
            // A file missing from disk is handled like a completed deletion, but without a DELETED
            // broadcast.
            cacheStore.setState(fileUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items. The outcome comes back as a CANCELLED
     * broadcast, which FileDownloaderReceiver uses to release the download slot.
     */
    @Override
    public final void cancelDownload(String fileUri) {
        if (cacheStore == null) return;
        if (fileUri == null || fileUri.length() <= 0) return;
        CacheItem.CacheState status = cacheStore.getState(fileUri);
        if (status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.mivorio.dev413647.app993834.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev413647.app993834.extra.FROM_URI", fileUri);
            intent.putExtra("com.mivorio.dev413647.app993834.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev413647.app993834.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * False when the set is null or the key is null.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null
                && key != null && pendingDownloads.contains(key);
    }
}
