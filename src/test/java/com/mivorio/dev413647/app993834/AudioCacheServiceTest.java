/*
 * Robolectric tests for AudioCacheService. They cover downloads from the local MediaServer into
 * the current cache, saving that cache and reading it back, refusing an HTML answer, cancelling a
 * running download, and folding in another cache file. The service reports through local
 * broadcasts whose actions share one prefix, and LocalBroadcasts collects them so a test can wait
 * on a count or take the next one. setUp starts from empty cache maps, selects audio_cache.dat,
 * waits out the missing-file error and clears what was received, so each test counts only its own
 * broadcasts.
 */
package com.mivorio.dev413647.app993834;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.mivorio.dev413647.app993834.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev413647.app993834.extra.";
    private static final String TUNE = "http://127.0.0.1:18551/evening.wav";
    private static final String STREAM = "http://127.0.0.1:18551/stream";

    private final Application context = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private ServiceHost host;
    private AudioCacheService cache;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new MediaServer(18551, new File("stubs/media"), "evening.wav", "Evening, Live", 32);
        broadcasts = new LocalBroadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "SAVED",
                BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
        // The cache maps are registered process-wide; each test starts without them.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio551450_cache.dat", null);
        host = new ServiceHost();
        cache = host.get(AudioCacheService.class);
        cache.setCurrentCache("audio_cache.dat");
        // There is no saved cache yet: the loader reports it missing.
        host.runUntil(() -> broadcasts.count(BROADCAST + "ERROR") > 0);
        broadcasts.received.clear();
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop();
    }

    private void startDownload(String uri) {
        // The intent names the service class explicitly, and the track's address goes in the
        // FROM_URI extra.
        Intent download = new Intent("com.mivorio.dev413647.app993834.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        download.putExtra(EXTRA + "FROM_URI", uri);
        context.startService(download);
    }

    @Test
    public void downloadedTrackIsCachedSavedLoadedBackAndDeleted() throws Exception {
        startDownload(TUNE);
        host.runUntil(() -> broadcasts.count(BROADCAST + "DOWNLOADED") > 0);
        // DOWNLOADING carries the source address; DOWNLOADED carries the path of the stored file.
        assertEquals(TUNE, broadcasts.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(16044, new File(path).length());
        // The file is written inside the directory of the cache store registered for
        // audio_cache.dat.
        assertTrue(path.startsWith(AudioCacheService.getCacheStore("audio_cache.dat").getDirectory()));
        assertTrue(cache.isCached(TUNE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TUNE).state);
        host.runUntil(() -> broadcasts.count(BROADCAST + "SAVED") > 0);
        // After the download is done and the cache is saved, the service is no longer in the
        // foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A new service instance reads the saved cache back.
        cache = host.restart(AudioCacheService.class);
        // Clearing the registration means the new instance has nothing in memory and must read
        // audio_cache.dat from disk, which it reports with LOADED.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache.setCurrentCache("audio_cache.dat");
        host.runUntil(() -> broadcasts.count(BROADCAST + "LOADED") > 0);
        assertTrue(cache.isCached(TUNE));
        assertEquals(path, cache.getFilePath(TUNE));
        // A request for a cached track does not put the service in the foreground.
        cache.download(TUNE, false, false, null);
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // deleteCachedFile returns true straight away; the DELETED broadcast confirms the file's
        // removal.
        assertTrue(cache.deleteCachedFile(TUNE));
        host.runUntil(() -> broadcasts.count(BROADCAST + "DELETED") > 0);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(TUNE));
    }

    @Test
    public void htmlAnswerIsRefusedAndARunningDownloadCanBeCancelled() throws Exception {
        String page = "http://127.0.0.1:18551/7.html";
        startDownload(page);
        // The page comes back as text/html, and the service turns that into an ERROR naming the
        // address and the content type.
        host.runUntil(() -> broadcasts.count(BROADCAST + "ERROR") > 0);
        Intent error = broadcasts.await(BROADCAST + "ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        // No file is left at the path assigned to the failed item.
        assertFalse(new File(cache.getFilePath(page)).exists());

        // A cancel for a download that is not running is ignored; it is not run as a download.
        String downloaderError = "com.mivorio.dev413647.app993834.FileDownloader.broadcast.ERROR";
        LocalBroadcasts downloader = new LocalBroadcasts(downloaderError);
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, context, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", STREAM);
        // The cancel goes straight to FileDownloader while nothing is downloading the stream.
        context.startService(cancel);
        startDownload(TUNE);
        host.runUntil(() -> broadcasts.count(BROADCAST + "DOWNLOADED") > 0);
        // The tune download that follows gives FileDownloader time to handle the cancel before its
        // ERROR count is read.
        assertEquals(0, downloader.count(downloaderError));

        startDownload(STREAM);
        // The cancel is sent only once the item is DOWNLOADING, so it hits a running download.
        host.runUntil(() -> cache.getItem(STREAM).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(STREAM);
        host.runUntil(() -> cache.getItem(STREAM).state == CacheItem.CacheState.CANCELLED);
        File folder = new File(cache.getFilePath(STREAM)).getParentFile();
        // Only the tune's file is left.
        host.runUntil(() -> folder.list().length == 1);
        assertFalse(cache.isCached(STREAM));
    }

    @Test
    public void anotherCacheFileIsFoldedInAndDeleted() throws Exception {
        // A second map, saved as Audio551450_cache.dat, records the tune as downloaded at a
        // different path.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilePath(TUNE, "/sdcard/tune.wav");
        other.setDownloaded(TUNE, true);
        other.save(context, "Audio551450_cache.dat");

        // The merge reloads the current cache, reported by LOADED, with the tune's entry taken
        // from the other file. It then removes that file and its registered store.
        cache.mergeAndDelete("Audio551450_cache.dat");
        host.runUntil(() -> broadcasts.count(BROADCAST + "LOADED") > 0);
        assertTrue(cache.isCached(TUNE));
        assertEquals("/sdcard/tune.wav", cache.getFilePath(TUNE));
        host.runUntil(() -> !context.getFileStreamPath("Audio551450_cache.dat").exists());
        assertNull(AudioCacheService.getCacheStore("Audio551450_cache.dat"));
    }
}
