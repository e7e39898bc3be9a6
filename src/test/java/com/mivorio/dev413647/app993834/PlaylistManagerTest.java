/*
 * Drives the playlist managers, which are IntentServices, by calling onStartCommand directly, and
 * waits on their local broadcasts to see each request finish. The first test saves a built
 * playlist through the static current-playlist slot, clears that slot, and loads the list back
 * from the file to check freshness against a maximum age. The second test runs an expand, a cancel
 * and a second expand on one worker for each of two managers, and checks that exactly one
 * cancellation error comes out.
 */
package com.mivorio.dev413647.app993834;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The Audio551450 manager's actions and broadcasts take this prefix followed by "action.X" or
     * "broadcast.Y".
     */
    private static final String PREFIX_450 = "com.mivorio.dev413647.app993834.Audio551450.PlaylistManager.";
    /**
     * Both managers' extras carry this prefix, so one constant also serves the Audio551493 run.
     */
    private static final String EXTRA = "com.mivorio.dev413647.app993834.PlaylistManager.extra.";
    /**
     * Saves and loads use this name in the app's files directory, where the staleness step later
     * ages the file.
     */
    private static final String FILE = "Audio551450_playlist.json";

    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Sets the builder's key before filling it from the files, titles, descriptions and types
     * arrays.
     */
    private static Playlist fromResources(Application context, String key, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = key;
        return builder.fromResources(context, files, titles, descriptions, types).build();
    }

    /**
     * Sends a SAVE or LOAD request with the shared file name and a maximum age in milliseconds,
     * always with flags 0 and start id 1.
     */
    private void start(Audio551450_PlaylistManager manager, String action, long maxAge) {
        Intent intent = new Intent(PREFIX_450 + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        manager.onStartCommand(intent, 0, 1);
    }

    @Test
    public void savedListLoadsFreshThenStaleAndMissingListIsNotLoaded() throws Exception {
        LocalBroadcasts broadcasts = new LocalBroadcasts(PREFIX_450 + "broadcast.PLAYLIST_LOADED",
                PREFIX_450 + "broadcast.PLAYLIST_NOT_LOADED", PREFIX_450 + "broadcast.PLAYLIST_SAVED");
        // create() runs only onCreate, so requests reach the service solely through start below.
        Audio551450_PlaylistManager manager = Robolectric.buildService(Audio551450_PlaylistManager.class).create().get();

        // No file has been saved yet in this test's files directory, so the load reports
        // NOT_FOUND.
        start(manager, "LOAD", 86400000L);
        Intent notLoaded = broadcasts.await(PREFIX_450 + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = fromResources(context, "Audio551450/playlist_993834_413647_551450", R.array.Audio551450_track_files,
                R.array.Audio551450_track_titles, R.array.Audio551450_track_descriptions, R.array.Audio551450_track_types);
        // A current index of 2 is set so the test can see that the save and load keep it.
        playlist.setCurrentIndex(2);
        Audio551450_PlaylistManager.setCurrentPlaylist(playlist);
        start(manager, "SAVE", 0);
        broadcasts.await(PREFIX_450 + "broadcast.PLAYLIST_SAVED");
        // Clearing the slot makes the later getCurrentPlaylist come only from the file just saved.
        Audio551450_PlaylistManager.setCurrentPlaylist(null);

        start(manager, "LOAD", 86400000L);
        broadcasts.await(PREFIX_450 + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audio551450_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isIdentical(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio551450", loaded.folder);
        // A load within the maximum age leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, Audio551450_PlaylistManager.readStatus(context));

        // Two days back is 172800000 ms, which is more than the one-day maximum of 86400000 ms, so
        // the next load reports STALE.
        assertTrue(new File(context.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        start(manager, "LOAD", 86400000L);
        assertEquals("STALE", broadcasts.await(PREFIX_450 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // Age 0 takes a saved list of any age.
        start(manager, "LOAD", 0);
        broadcasts.await(PREFIX_450 + "broadcast.PLAYLIST_LOADED");
    }

    /** Runs an expansion to its end, then a cancel, then a second expansion and a save. */
    private static void expandCancelAndExpandAgain(IntentService manager, String prefix, int files, int titles,
            int descriptions, int types) throws Exception {
        LocalBroadcasts broadcasts = new LocalBroadcasts(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR",
                prefix + "broadcast.PLAYLIST_SAVED");
        // The same intent object is started twice, so both expansions use the same four resource
        // ids.
        Intent expand = new Intent(prefix + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        manager.onStartCommand(expand, 0, 1);
        // The first expansion must finish before the cancel is sent, so the cancel falls between
        // the two expansions.
        broadcasts.await(prefix + "broadcast.PLAYLIST_EXPANDED");

        // Start ids 2 to 4 follow the first request's 1.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        manager.onStartCommand(expand, 0, 3);
        // The save runs after the expansion on the same worker, so its broadcast ends the wait.
        Intent save = new Intent(prefix + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        manager.onStartCommand(save, 0, 4);
        broadcasts.await(prefix + "broadcast.PLAYLIST_SAVED");
        // Counted before the await below, which removes the error it returns. A count of one means
        // only a single ERROR broadcast came from the whole sequence.
        assertEquals(prefix, 1, broadcasts.count(prefix + "broadcast.ERROR"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anExpansionAfterACancelReportsOneCancelledError() throws Exception {
        // A builder with only its key set supplies the current playlist that the expansion works
        // on.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.key = "Audio551450/playlist_993834_413647_551450";
        Audio551450_PlaylistManager.setCurrentPlaylist(template.build());
        expandCancelAndExpandAgain(Robolectric.buildService(Audio551450_PlaylistManager.class).create().get(), PREFIX_450,
                R.array.Audio551450_track_files, R.array.Audio551450_track_titles, R.array.Audio551450_track_descriptions,
                R.array.Audio551450_track_types);

        // The same builder is reused, and only its key changes for the Audio551493 manager, whose
        // names use its own prefix.
        template.key = "Audio551493/playlist_993834_413647_551493";
        Audio551493_PlaylistManager.setCurrentPlaylist(template.build());
        expandCancelAndExpandAgain(Robolectric.buildService(Audio551493_PlaylistManager.class).create().get(),
                "com.mivorio.dev413647.app993834.Audio551493.PlaylistManager.", R.array.Audio551493_track_files,
                R.array.Audio551493_track_titles, R.array.Audio551493_track_descriptions, R.array.Audio551493_track_types);
    }
}
