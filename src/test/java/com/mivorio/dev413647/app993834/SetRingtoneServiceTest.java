/*
 * Checks SetRingtoneService end to end. The test starts it as an app would, then lets ServiceHost
 * deliver the start and run the main looper until the service's local broadcast arrives. It then
 * reads the default sound URIs through RingtoneManager and their content through the content
 * resolver. One test sets an asset as two kinds of default sound. The other checks that a stream
 * and a missing asset each give an error and set nothing.
 */
package com.mivorio.dev413647.app993834;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private LocalBroadcasts broadcasts;

    @Before
    public void setUp() {
        // A new host per test, so every service starts from its onCreate; tearDown destroys them.
        host = new ServiceHost();
        // Registered before any start, so no broadcast from the service is missed.
        broadcasts = new LocalBroadcasts(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
    }

    @After
    public void tearDown() {
        host.shutDown();
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Under Robolectric this only records the start; host.runUntil hands it to the service.
        context.startService(intent);
    }

    @Test
    public void anAssetBecomesTheNotificationSoundAndTheAlarmSound() throws Exception {
        AudioItem tone = new AudioItem("tone_c.wav", "Tone C", "", AudioItem.TrackType.ASSET);
        set(tone, "Audio551450", RingtoneManager.TYPE_NOTIFICATION);
        // count idles the main looper itself, so each pass sees newly delivered broadcasts.
        host.runUntil(() -> broadcasts.count(SetRingtoneService.BROADCAST_RINGTONE_SET) > 0);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream copied = context.getContentResolver().openInputStream(notification)) {
            // The default notification URI must open and yield exactly 8044 bytes.
            assertEquals(8044, copied.readAllBytes().length);
        }

        set(tone, "Audio551450", RingtoneManager.TYPE_ALARM);
        // The first RINGTONE_SET intent is still in the list, because count does not remove it, so
        // the wait is for a second one.
        host.runUntil(() -> broadcasts.count(SetRingtoneService.BROADCAST_RINGTONE_SET) > 1);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // Each type gets its own URI, and setting the alarm leaves the notification sound as it
        // was.
        assertFalse(alarm.equals(notification));
        assertEquals(notification, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamOrAMissingFileGivesAnErrorAndChangesNothing() throws Exception {
        set(new AudioItem("http://127.0.0.1:18551/stream", "Evening, Live", "", AudioItem.TrackType.STREAM),
                "Audio551493", RingtoneManager.TYPE_RINGTONE);
        host.runUntil(() -> broadcasts.count(SetRingtoneService.BROADCAST_ERROR) > 0);
        // await takes this error out of the list, which the next wait relies on.
        assertEquals("A live stream cannot be set as the ringtone.", broadcasts.await(SetRingtoneService.BROADCAST_ERROR)
                .getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));

        set(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), "Audio551450", RingtoneManager.TYPE_RINGTONE);
        // After that removal the list holds no error, so this waits for the one from the missing
        // asset.
        host.runUntil(() -> broadcasts.count(SetRingtoneService.BROADCAST_ERROR) > 0);
        // Neither failed request set a ringtone, and neither produced a success broadcast.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, broadcasts.count(SetRingtoneService.BROADCAST_RINGTONE_SET));
    }
}
