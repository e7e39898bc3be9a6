/*
 * Robolectric tests for the Audio551492 screen, whose list is completed with the help of a local
 * MediaServer on port 18551. open() waits until the list shows four rows. The tests then check
 * that the expanded list is saved to the files directory and reloaded, that refresh shows a
 * spinner and keeps the playing row, and how the stream's statistics page feeds the track-info
 * dialog. A test that stops the server starts a new one before it returns, so tearDown always has
 * a server to stop.
 */
package com.mivorio.dev413647.app993834;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio551492Test {
    private static final String STREAM = "http://127.0.0.1:18551/stream";

    private final Application context = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private ServiceHost host;
    private ActivityController<Audio551492> controller;
    private Audio551492 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The server serves files from stubs/media. By its arguments it names the stream "Evening,
        // Live" and reports 32 maximum listeners, which the assertions below read back.
        server = new MediaServer(18551, new File("stubs/media"), "evening.wav", "Evening, Live", 32);
        host = new ServiceHost();
        open();
    }

    private void open() throws InterruptedException {
        controller = Robolectric.buildActivity(Audio551492.class).setup();
        screen = controller.get();
        // The adapter is checked for null first, so the wait does not fail while the list has none
        // yet.
        host.runUntil(() -> Screens.list(screen).getAdapter() != null && Screens.list(screen).getAdapter().getItemCount() == 4);
    }

    private void close() {
        controller.pause().stop().destroy();
    }

    @After
    public void tearDown() {
        close();
        host.shutDown();
        server.stop();
    }

    private Dialog trackInfoOfTheStream() throws InterruptedException {
        // The stream is row 3. Track info is fetched off the main thread, so the dialog is awaited
        // through the host.
        Screens.contextItem(screen, 6, 3);
        return Screens.awaitTrackInfo(host);
    }

    @Test
    public void firstStartExpandsThePlaylistEntryAndSavesItThenTheNextStartLoadsTheCopy() throws Exception {
        // Rows 2 and 3 appear only after expansion. Once the status is SAVED, the test checks that
        // the copy exists as Audio551492_playlist.json.
        assertEquals("Evening tune", Screens.rowTitle(screen, 2));
        assertEquals("Evening, Live", Screens.rowTitle(screen, 3));
        host.runUntil(() -> Audio551492_PlaylistManager.getStatus(context) == PlaylistStatus.SAVED);
        assertTrue(new File(context.getFilesDir(), "Audio551492_playlist.json").isFile());

        // Without the server, only the saved copy can give the expanded list.
        server.stop();
        close();
        open();
        // close() then open() build a new activity. Its status starts as FRESH, yet row 3 is
        // already there.
        assertEquals(PlaylistStatus.FRESH, Audio551492_PlaylistManager.getStatus(context));
        assertEquals("Evening, Live", Screens.rowTitle(screen, 3));
        // A new server on the same port, so tearDown has one to stop.
        server = new MediaServer(18551, new File("stubs/media"), "evening.wav", "Evening, Live", 32);
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() throws Exception {
        // Waits for the first expansion to finish so the refresh does not overlap it.
        host.runUntil(() -> Audio551492_PlaylistManager.getStatus(context) == PlaylistStatus.SAVED);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view is the spinner. It is expanded as soon as the item is
        // clicked and collapses when the work ends.
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> !refresh.isActionViewExpanded());
        // compareTo follows the declaration order of PlaylistStatus, so EXPANDED or any status
        // declared after it passes.
        assertTrue(Audio551492_PlaylistManager.getStatus(context).compareTo(PlaylistStatus.EXPANDED) >= 0);
    }

    @Test
    public void refreshKeepsThePlayingRowSoNextPlaysTheRowAfterIt() throws Exception {
        host.runUntil(() -> Audio551492_PlaylistManager.getStatus(context) == PlaylistStatus.SAVED);
        AudioService service = host.get(AudioService.class);
        Screens.list(screen).getChildAt(1).performClick();
        host.runUntil(() -> service.isPlaying());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> !refresh.isActionViewExpanded());
        // After the list is rebuilt, row 1 still carries the playing marker, so next goes on to
        // row 2, Evening tune.
        assertEquals(View.VISIBLE, Screens.list(screen).getChildAt(1).findViewById(R.id.playing).getVisibility());
        screen.findViewById(R.id.next).performClick();
        host.runUntil(() -> service.isPlaying() && "Evening tune".equals(service.getCurrentItem().title));
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        AudioService service = host.get(AudioService.class);
        Screens.list(screen).getChildAt(1).performClick();
        host.runUntil(() -> service.isPlaying());
        // Row 1 of this list is High chime.
        assertEquals("High chime", service.getNowPlayingText());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsListenersAndAFailedPageIsNotAskedAgain() throws Exception {
        Dialog info = trackInfoOfTheStream();
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The statistics text is also the failure message, so a failing run shows what the dialog
        // held.
        assertTrue(stats, stats.contains("Stream is online") && stats.contains("Maximum listeners: 32"));
        info.dismiss();

        // A server whose 7.html is not a statistics line.
        server.stop();
        AtomicInteger asked = new AtomicInteger();
        // Bound on loopback to the port the stopped MediaServer freed, so the screen's stream
        // address now reaches this server.
        HttpServer notShoutcast = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18551), 0);
        notShoutcast.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        notShoutcast.start();
        try {
            trackInfoOfTheStream().dismiss();
            // The page was requested exactly once, for the first info dialog.
            assertEquals(1, asked.get());
            // The address is not asked again: the dialog opens with no statistics.
            // (Robolectric prepares a managed dialog only when it first creates it, so the
            // screen's fields are read.)
            assertTrue(trackInfoOfTheStream().isShowing());
            assertEquals(1, asked.get());
            assertEquals("", screen.trackInfoShoutcast);
        } finally {
            // Stopped in finally so the port is free for the new MediaServer even when an
            // assertion fails.
            notShoutcast.stop(0);
        }
        server = new MediaServer(18551, new File("stubs/media"), "evening.wav", "Evening, Live", 32);
    }
}
