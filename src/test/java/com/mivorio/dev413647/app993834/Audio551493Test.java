/*
 * Robolectric tests for the Audio551493 screen, whose three rows are a bundled asset, a track from
 * the local MediaServer and that server's live stream. The media-info provider records every data
 * source the player is asked to open, so a test can tell whether a cached file or a URL was
 * played. The audio_cache.dat map is cleared before each test so no cache entry carries over.
 */
package com.mivorio.dev413647.app993834;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio551493Test {
    private static final String TUNE = "http://127.0.0.1:18551/evening.wav";

    private final List<DataSource> played = new ArrayList<>();
    private MediaServer server;
    private ServiceHost host;
    private ActivityController<Audio551493> controller;
    private Audio551493 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        server = new MediaServer(18551, new File("stubs/media"), "evening.wav", "Evening, Live", 32);
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audio551493.class).setup();
        screen = controller.get();
        host.runUntil(() -> true);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.shutDown();
        server.stop();
    }

    @Test
    public void theListShowsTheAssetTheDownloadAndTheStream() {
        assertEquals(3, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Bell", Screens.rowTitle(screen, 0));
        assertEquals("Evening tune", Screens.rowTitle(screen, 1));
        assertEquals("Evening, Live", Screens.rowTitle(screen, 2));
    }

    @Test
    public void playingTheStreamShowsItsNowPlayingTextAndItsListenerStats() throws Exception {
        AudioService service = host.get(AudioService.class);
        Screens.list(screen).getChildAt(2).performClick();
        host.runUntil(() -> service.isPlaying());
        // isStreaming is what separates the live stream from the downloadable file on the same
        // server.
        assertTrue(service.isStreaming());
        assertEquals("Evening, Live", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        Screens.contextItem(screen, 6, 2);
        Dialog info = Screens.awaitTrackInfo(host);
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The bitrate line comes from the server's statistics, next to the online status.
        assertTrue(stats, stats.contains("Stream is online") && stats.contains("Bitrate: 64 kbps"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileAndDeleteFromCacheRemovesIt() throws Exception {
        AudioService service = host.get(AudioService.class);
        AudioCacheService cache = host.get(AudioCacheService.class);
        Screens.contextItem(screen, 11, 1);
        // The row-1 context entry used here both downloads and plays, so the wait needs the
        // playing state and the cache entry together.
        host.runUntil(() -> service.isPlaying() && cache.isCached(TUNE));
        String path = cache.getFilePath(TUNE);
        assertEquals(16044, new File(path).length());
        // The last source opened is the cached file's path, not the URL.
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));

        Screens.contextItem(screen, 19, 1);
        // Removal from the cache is waited on, since it completes after the menu call returns.
        host.runUntil(() -> !cache.isCached(TUNE));
        assertFalse(new File(path).exists());
    }
}
