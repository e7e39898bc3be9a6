/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and the sound type; store() creates the MediaStore entry and fills it through copy() from
 * the stream open() picks; RingtoneManager then makes that entry the default. From Android Q the
 * sound is written through the inserted content address, and before Q it is written to the public
 * directory first and registered by its path. The result broadcast starts as ERROR and changes its
 * action only on success.
 */
package com.mivorio.dev413647.app993834;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification or alarm sound: it copies the track (an asset of
 * the playlist's folder, a local file, or a downloaded track's file in the cache) into the shared
 * sounds folder for that kind through MediaStore and sets it as the default. It reports
 * RINGTONE_SET, or ERROR with a message, as local broadcasts.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev413647.app993834.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev413647.app993834.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev413647.app993834.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev413647.app993834.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starting as ERROR means every path that does not reach setAction below reports an error.
        Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Live streams and playlist entries have no file to copy, so they are refused before
        // storage is touched.
        if (item == null || item.trackType.isLiveStream() || item.trackType == AudioItem.TrackType.PLAYLIST) {
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_live_stream, getString(labelOf(type))));
        } else {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type));
                result.setAction(BROADCAST_RINGTONE_SET);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static int labelOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are read relative to the playlist folder, so folder "rain" and uri
            // "storm.mp3" open "rain/storm.mp3". An empty or null folder reads from the asset
            // root.
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isDownloadable()) {
            // Downloadable tracks are read only from the cache; one not yet downloaded fails with
            // FileNotFoundException instead of being fetched.
            File downloaded = AudioCacheMap.downloadedFile(item.uri);
            if (downloaded == null) {
                throw new FileNotFoundException(item.uri + " is not downloaded");
            }
            return new FileInputStream(downloaded);
        }
        // Any other track's uri is opened as a local file path.
        return new FileInputStream(item.uri);
    }

    /**
     * Copies the track into the shared folder for sounds of the type and registers it with
     * MediaStore, replacing an older copy of the same name. Returns the sound's MediaStore address.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm sounds get their own folders, and every other type value goes to
        // the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the uri, so "sounds/bell.wav" gives "bell.wav". It names the
        // copy and is the key for replacing an older copy.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Names ending in .wav are registered as audio/x-wav, and every other name as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String where;
        String[] selection;
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage is written through MediaStore only.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            selection = new String[] {name, directory + "/"};
        } else {
            // Before Q, the public directory is created if it is missing. DATA records the file's
            // absolute path, which is also the key for finding an older entry.
            File sounds = Environment.getExternalStoragePublicDirectory(directory);
            if (!sounds.isDirectory() && !sounds.mkdirs()) {
                throw new IOException("Unable to create " + sounds);
            }
            file = new File(sounds, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            where = MediaStore.MediaColumns.DATA + "=?";
            selection = new String[] {file.getAbsolutePath()};
        }
        // An existing entry with the same name and folder (or the same path) is deleted first, so
        // that setting the same sound again replaces it rather than adding another entry.
        try (Cursor older = getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID}, where, selection, null)) {
            if (older != null && older.getCount() > 0) {
                getContentResolver().delete(table, where, selection);
            }
        }
        // Before Q the copy is made before the insert, so the size is known when the entry is
        // created; a failed copy deletes the partial file.
        if (file != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                copy(item, folder, out);
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            values.put(MediaStore.MediaColumns.SIZE, file.length());
        }
        // A null result from insert becomes an IOException, which the caller turns into an ERROR
        // broadcast.
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("Unable to register " + name);
        }
        // From Q the entry exists before its content, so a failed copy deletes the entry to avoid
        // leaving an empty sound registered.
        if (file == null) {
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(item, folder, out);
            } catch (IOException e) {
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        }
        return uri;
    }

    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        try (InputStream in = open(item, folder)) {
            // Copies in 16 KB chunks. The input is closed here, while the output stream belongs to
            // store(), which closes it.
            byte[] buffer = new byte[16384];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        }
    }
}
