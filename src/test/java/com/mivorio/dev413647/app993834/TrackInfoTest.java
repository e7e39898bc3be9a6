/*
 * Tests, under Robolectric, the loader that reads a stream server's listener statistics and the
 * tasks that read tags from local files and asset descriptors. Each check starts the work, then
 * polls with short sleeps while idling the main looper, so results posted to the main thread reach
 * the callbacks that record them. The statistics checks need real loopback servers: the
 * MediaServer stub for a full line, a bare HttpServer for a page without one, and a freed port for
 * no server at all. The tag checks first load Robolectric's shadow retriever with metadata or an
 * exception keyed by data source.
 */
package com.mivorio.dev413647.app993834;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Collects what a loader reports: errors as "address code", then the statistics. */
    private static class Callback implements BadHtmlLoader.LoadCallback {
        /**
         * Kept in arrival order, so toString() gives "[address code]" for a single error.
         */
        final List<String> errors = new ArrayList<>();
        /**
         * Null until onLoaded runs; load() polls on exactly this field.
         */
        ListenerStats stats;

        @Override
        public void onLoaded(ListenerStats stats) {
            this.stats = stats;
        }

        @Override
        public void onError(String url, int code) {
            errors.add(url + " " + code);
        }
    }

    /**
     * Polls at most 1000 times 10 ms, about ten seconds, and returns the callback even if stats is
     * still null, so a loader that never finishes fails the assertions instead of hanging the
     * test.
     */
    private static Callback load(String url) throws InterruptedException {
        Callback callback = new Callback();
        new BadHtmlLoader(callback).execute(url);
        // The error checks also end here only because onLoaded follows onError with empty stats;
        // without it they wait the full ten seconds.
        for (int i = 0; i < 1000 && callback.stats == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return callback;
    }

    @Test
    public void readsEveryFieldOfTheStatisticsLine() throws Exception {
        // Port 0 lets the system pick a free port, and the folder is resolved from the working
        // directory.
        MediaServer server = new MediaServer(0, new File("stubs/media"), "evening.wav", "Evening, Live, at eight", 32);
        try {
            String stream = "http://127.0.0.1:" + server.getPort() + "/stream";
            // Keeps one stream connection open for the whole check. The server counts a listener
            // before it sends headers, so once read returns, the count is already 1.
            try (InputStream listening = new URL(stream).openStream()) {
                listening.read(new byte[1024]);
                Callback callback = load(stream);
                ListenerStats stats = callback.stats;
                assertEquals(0, callback.errors.size());
                assertEquals(1, stats.currentListeners);
                assertEquals(1, stats.status);
                assertEquals(1, stats.peakListeners);
                assertEquals(32, stats.maxListeners);
                assertEquals(1, stats.uniqueListeners);
                // 64 comes from the WAV header's byte rate times 8, divided by 1000, so the file's
                // byte rate must lie between 8000 and 8124.
                assertEquals(64, stats.bitrate);
                // The title itself holds commas, so the loader has to take everything after the
                // sixth field as the title instead of splitting the whole line.
                assertEquals("Evening, Live, at eight", stats.getSongTitle());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPageThatIsNotStatisticsOrNoServerGivesAnErrorThenEmptyStats() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /7.html is the only page served, and it carries no statistics line, so reaching it
        // should yield error -3.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            Callback callback = load(stream);
            assertEquals("[" + stream + " -3]", callback.errors.toString());
            // assertSame requires empty() to hand back the same instance every time, not an equal
            // copy.
            assertSame(ListenerStats.empty(), callback.stats);
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Takes a free port and closes the socket at once, so nothing listens there and the
        // connection is refused, giving -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String nowhere = "http://127.0.0.1:" + closedPort + "/stream";
        Callback callback = load(nowhere);
        assertEquals("[" + nowhere + " -1]", callback.errors.toString());
        assertSame(ListenerStats.empty(), callback.stats);
    }

    /** Waits until a listener has marked result[1]. */
    private static void awaitLoaded(TrackInfo[] result) throws InterruptedException {
        // result[1] is a separate flag because null is a valid result in result[0]; at most 500
        // times 10 ms.
        for (int i = 0; i < 500 && result[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void tagsOfFilesAndAssetsAreReadAndUnreadableSourcesGiveNull() throws Exception {
        TrackInfo done = new TrackInfo();
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/tune.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/tune.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evenings");
        // No YEAR key is set for this file, so the expected "1999" must come from the first four
        // characters of this DATE value.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/tune.mp3", MediaMetadataRetriever.METADATA_KEY_DATE, "19991231T000000.000Z");
        TrackInfo[] file = {null, null};
        new LocalInfoTask(info -> { file[0] = info; file[1] = done; }).execute("/sdcard/Music/tune.mp3");
        awaitLoaded(file);
        assertEquals("The Band", file[0].artist);
        assertEquals("Evenings", file[0].album);
        assertEquals("1999", file[0].year);

        // openFd needs an uncompressed asset of this name in the test assets.
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("Audio551450/tone_a.wav");
        // The key has to match the data source built from the same descriptor, offset and length
        // that the task hands to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(descriptor.getFileDescriptor(),
                descriptor.getStartOffset(), descriptor.getLength()), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        TrackInfo[] asset = {null, null};
        new AssetInfoTask(info -> { asset[0] = info; asset[1] = done; }).execute(descriptor);
        awaitLoaded(asset);
        assertEquals("2024", asset[0].year);
        // A tag with no metadata comes back as an empty string, not null.
        assertEquals("", asset[0].artist);

        // Makes setDataSource on this path throw, which the task must turn into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"), new IllegalArgumentException("broken"));
        // Starts as non-null so that assertNull proves the listener really delivered null.
        TrackInfo[] broken = {done, null};
        new LocalInfoTask(info -> { broken[0] = info; broken[1] = done; }).execute("/sdcard/Music/broken.mp3");
        awaitLoaded(broken);
        assertNull(broken[0]);
    }
}
