/*
 * Robolectric tests for AudioService that run without an activity. The service is built directly,
 * given a three-track playlist from the Audio551450 resources, and driven by intents passed to
 * onStartCommand. After each command the main looper is idled, so state changes and STATE_CHANGED
 * or ERROR broadcasts have happened before the test reads them. Every track lasts one second, so
 * advancing the looper clock plays tracks to their end for the repeat-mode checks. One test uses a
 * ServiceHost instead so the service can load a saved playlist it was never given.
 */
package com.mivorio.dev413647.app993834;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String STATE_CHANGED = "com.mivorio.dev413647.app993834.broadcast.STATE_CHANGED";
    private static final String ERROR = "com.mivorio.dev413647.app993834.broadcast.ERROR";
    private static final String STATE = "com.mivorio.dev413647.app993834.extra.STATE";

    private final Application context = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        // Every sound plays for one second once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The four resource arrays are read in parallel, one entry per track.
        builder.key = "Audio551450/playlist_993834_413647_551450";
        playlist = builder.fromResources(context, R.array.Audio551450_track_files, R.array.Audio551450_track_titles,
                R.array.Audio551450_track_descriptions, R.array.Audio551450_track_types).build();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        broadcasts = new LocalBroadcasts(STATE_CHANGED, ERROR);
    }

    private void command(String action, int index) {
        Intent intent = new Intent(action);
        intent.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", index);
        // flags 0 and start id 1. The looper is idled next so work the service posts runs before
        // the test checks.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call reads the STATE extra of a STATE_CHANGED broadcast, so successive calls follow the
     * service's state sequence.
     */
    private String nextState() throws InterruptedException {
        return broadcasts.await(STATE_CHANGED).getStringExtra(STATE);
    }

    @Test
    public void playsPausesAndMovesBetweenTracks() throws Exception {
        // Index 1 is Tone C. Play first reports Preparing, then Playing once the zero-length
        // preparation ends.
        command(service.getPlayAction(), 1);
        assertEquals("Preparing", nextState());
        assertEquals("Playing", nextState());
        assertEquals("Tone C", service.getNowPlayingText());

        // -1 goes with every command that does not name a track.
        command(service.getPauseAction(), -1);
        assertEquals("Paused", nextState());
        command(service.getPlayAction(), -1);
        assertEquals("Playing", nextState());

        command(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Tone E", service.getCurrentItem().title);
        // Next moved to index 2, and two previous commands return to 0 while playback carries on.
        command(service.getPreviousAction(), -1);
        command(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        command(service.getStopAction(), -1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void completionFollowsTheRepeatMode() throws Exception {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 2);
        // ONE_TRACK restarts track 2 when it ends at 1 s, so at 1.5 s the index is still 2 and it
        // is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        // The repeated track ends at 2 s; at the end of the list ALL_TRACKS starts again.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The clock moves from 1.5 s to 2.2 s, past the end of the repeat, and ALL_TRACKS wraps
        // from the last index, 2, to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // With OFF, the last track ends at 1 s, playback stops and the index stays on that track.
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aPlayRequestForAnotherListLoadsThatListFirst() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio551493/playlist_993834_413647_551493";
        Playlist saved = builder.fromResources(context, R.array.Audio551493_track_files, R.array.Audio551493_track_titles,
                R.array.Audio551493_track_descriptions, R.array.Audio551493_track_types).build();
        // The playlist is only saved to a file; the service learns of it through the intent
        // extras.
        new Playlist.PlaylistFile(saved).save(context, "Audio551493_playlist.json");
        ServiceHost host = new ServiceHost();
        AudioService hosted = host.get(AudioService.class);

        Intent play = new Intent(hosted.getPlayAction());
        play.putExtra("com.mivorio.dev413647.app993834.extra.TRACK_INDEX", 0);
        play.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_ID", saved.id);
        play.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_MANAGER_PREFIX", Audio551493_PlaylistManager.getActionPrefix());
        play.putExtra("com.mivorio.dev413647.app993834.extra.TITLE", "Bell");
        // The PendingIntent starts the playlist manager loading that file. FLAG_IMMUTABLE keeps
        // its contents from being filled in by whoever sends it.
        play.putExtra("com.mivorio.dev413647.app993834.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio551493_PlaylistManager.createLoadIntent(context, "Audio551493_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        hosted.onStartCommand(play, 0, 1);
        host.runUntil(() -> hosted.isPlaying());
        // The service's playlist is now the saved one, matched by id.
        assertEquals(saved.id, hosted.getPlaylist().id);
        assertEquals("Bell", hosted.getNowPlayingText());
        host.shutDown();
    }

    @Test
    public void aSourceThatCannotBeReadGivesAnError() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio551493/playlist_993834_413647_551493";
        Playlist remote = builder.fromResources(context, R.array.Audio551493_track_files, R.array.Audio551493_track_titles,
                R.array.Audio551493_track_descriptions, R.array.Audio551493_track_types).build();
        // Opening track 1's address throws this IOException, and its message is what the ERROR
        // broadcast carries.
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote.getUri(1)), new IOException("unreachable"));
        service.setPlaylist(remote);
        command(service.getPlayAction(), 1);
        assertEquals("unreachable", broadcasts.await(ERROR).getStringExtra("com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }
}
