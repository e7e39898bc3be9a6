/*
 * Robolectric tests that drive the Audio551450 screen through its views and menus while a
 * ServiceHost runs the services it uses. They check the list rows, the player bar, AudioService
 * state, saved preferences, toasts and started activities. setUp mounts external storage, makes
 * every media source a 60-second track that needs no preparation time, and gives each asset its
 * own data source before it builds the screen. Most tests follow the same order: act on the
 * screen, let the host run until the service reaches the expected state, then assert.
 */
package com.mivorio.dev413647.app993834;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio551450Test {
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private ActivityController<Audio551450> controller;
    private Audio551450 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Assets are told apart by their place in the app's package.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        host = new ServiceHost();
        // setup() carries the activity through create, start and resume, so its views and menu
        // exist when the tests look them up.
        controller = Robolectric.buildActivity(Audio551450.class).setup();
        screen = controller.get();
        host.runUntil(() -> true);
    }

    @After
    public void tearDown() {
        // The activity goes through its closing callbacks before the host's services are shut
        // down.
        controller.pause().stop().destroy();
        host.shutDown();
    }

    private void click(int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        // The host runs after the click, so work started by the click can take effect before the
        // caller asserts.
        host.runUntil(() -> true);
    }

    private String barTitle() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void theListShowsTheThreeTracks() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Rows are read as laid-out child views in list order.
        assertEquals("Tone A", ((TextView) Screens.list(screen).getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("A one-second tone at 659 Hz.", ((TextView) Screens.list(screen).getChildAt(2).findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void aTappedRowPlaysAndTheBarPausesSkipsAndStops() throws Exception {
        AudioService service = host.get(AudioService.class);
        // Row 1 holds Tone C. While it plays, the bar shows the pause button and hides play, and
        // the two buttons swap when playback pauses.
        Screens.list(screen).getChildAt(1).performClick();
        host.runUntil(() -> service.isPlaying());
        assertEquals("Tone C", barTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        host.runUntil(() -> service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next moves from row 1 to row 2, which is Tone E.
        click(R.id.next);
        host.runUntil(() -> service.isPlaying());
        assertEquals("Tone E", service.getCurrentItem().title);

        // Stop is an options-menu item, not a bar button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> service.isStopped());
    }

    @Test
    public void afterPauseATappedRowPlaysThatRowAndPlayResumesThePausedOne() throws Exception {
        AudioService service = host.get(AudioService.class);
        Screens.list(screen).getChildAt(0).performClick();
        host.runUntil(() -> service.isPlaying());
        click(R.id.pause);
        // Pause followed by play resumes the same track, so the bar still names Tone A.
        click(R.id.play);
        host.runUntil(() -> service.isPlaying());
        assertEquals("Tone A", barTitle());

        click(R.id.pause);
        // Tapping a different row while paused starts that row instead of resuming the paused
        // track.
        Screens.list(screen).getChildAt(2).performClick();
        host.runUntil(() -> service.isPlaying());
        assertEquals("Tone E", barTitle());
    }

    @Test
    public void shuffleAndRepeatButtonsChangeIconPreferenceAndService() throws Exception {
        AudioService service = host.get(AudioService.class);
        // The shuffle choice reaches the service and is stored as the enum name under
        // PLAYLIST_MODE in the AudioActivity preferences file. A toast confirms it.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
        assertEquals("SHUFFLE", context.getSharedPreferences("com.mivorio.dev413647.app993834.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // Each click moves repeat to the next mode. Here the first click gives ONE_TRACK with the
        // repeat-one icon, and the second gives ALL_TRACKS, which is stored under REPEAT_MODE.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", context.getSharedPreferences("com.mivorio.dev413647.app993834.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        AssetFileDescriptor tone = context.getAssets().openFd("Audio551450/tone_a.wav");
        // The metadata is keyed by the same data source, offset included, that the screen builds
        // for the asset. Only the artist tag is set, so the album heading stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(),
                tone.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        // Choosing track info on the Tone A row opens a dialog, and the host is run until that
        // dialog appears.
        Screens.contextItem(screen, 6, 0);
        Dialog info = Screens.awaitTrackInfo(host);
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The Tuners", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
    }

    @Test
    public void aTrackBecomesTheNotificationSoundOncePermitted() throws Exception {
        // Both write permissions are granted before the menu entry is chosen, so the test covers
        // the permitted path. It then waits until a default notification sound is set.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        Screens.contextItem(screen, 2, 2);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void shareSendsThePressedRow() {
        Screens.contextItem(screen, 4, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Row 1 is Tone C, so the shared text begins with that title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone C"));
    }

    @Test
    public void goToCurrentTrackWithNothingPlayingSaysThereIsNone() {
        // With no track ever started, the menu item only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }
}
