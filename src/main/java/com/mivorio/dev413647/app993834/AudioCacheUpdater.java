/*
 * Handles only ACTION_SET_DOWNLOADED. The registered map is changed when there is one, so the
 * change shows in memory as well as on disk. Otherwise the file is read into a fresh map, or a new
 * empty map is used when the file is missing. Like AudioCacheSaver, it shows a foreground
 * notification on every start and removes it on destroy.
 */
package com.mivorio.dev413647.app993834;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded track in a cache file that is not the service's current one: the track
 * (KEY) is downloaded at PATH in the file named by AUDIO_CACHE_FILENAME, which is read first when
 * it is not registered, then saved. SAVED hands back every extra of the request; ERROR the KEY.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev413647.app993834.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev413647.app993834.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev413647.app993834.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev413647.app993834.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions return without any broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        // Starts as ERROR and becomes SAVED only after save succeeds.
        Intent broadcast = new Intent("com.mivorio.dev413647.app993834.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheStore(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new map, which save then creates. Other read errors
                    // fall to the catch below and report ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Path, flag and state are set in this order before a single save. setState notifies a
            // registered map's statusListener when the state changes.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            broadcast.setAction("com.mivorio.dev413647.app993834.AudioCacheUpdater.broadcast.SAVED");
            // Every request extra, including the file name, key and path, is copied into the SAVED
            // broadcast.
            broadcast.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Added on both paths, so an ERROR broadcast carries KEY too.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
