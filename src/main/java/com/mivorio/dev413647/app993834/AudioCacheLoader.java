/*
 * IntentService that reads a named cache file on its worker thread and registers the map with
 * AudioCacheService before answering with a local broadcast whose action ends in the result.
 * Requests are handled one at a time, in the order they arrive.
 */
package com.mivorio.dev413647.app993834;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a map, registers it with AudioCacheService under the
 * file's name, then reports LOADED; FILE_NOT_FOUND or ERROR otherwise. Every report carries the
 * name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev413647.app993834.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev413647.app993834.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // putCacheMap runs only after load returns, so a failed read registers nothing and
            // leaves any map already held under that name.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Receivers match the full action, for example the prefix followed by FILE_NOT_FOUND,
        // together with CATEGORY_DEFAULT.
        Intent broadcast = new Intent("com.mivorio.dev413647.app993834.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The flag is passed back unchanged, false when the request did not set it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
