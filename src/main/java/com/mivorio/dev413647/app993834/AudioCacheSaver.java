/*
 * Each request names one cache file; the map registered under that name is saved on the worker
 * thread, and a local broadcast reports the outcome. Every start first shows a download
 * notification in the foreground, and onDestroy removes it once the queue is done.
 */
package com.mivorio.dev413647.app993834;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a cache file name (AudioCacheService.putCacheMap) to that
 * file of the app's files, and reports SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev413647.app993834.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** AudioCacheService starts the saver and the updater with startForegroundService, so they must show themselves. */
    static void showInForeground(Service service) {
        // Uses the audio_cache channel and the audio_download_notification id; AudioCacheUpdater
        // makes the same call, so both share one notification.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the base class queues the intent, so the notification is shown on every
        // start.
        showInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheStore(fileName);
        // Stays ERROR when no map is registered under the name or when save throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev413647.app993834.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is passed back so receivers can tell which file the result is about.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification when the service leaves the foreground.
        stopForeground(true);
        super.onDestroy();
    }
}
