/*
 * Collects the intents that reach a receiver registered with the app's LocalBroadcastManager for
 * the given actions, so tests can wait for them or count them. Delivery happens only while the
 * main looper runs, so both await and count idle it first. await takes out the intent it returns,
 * but count leaves the list as it is, so a count taken before an await still sees the intent that
 * await will take.
 */
package com.mivorio.dev413647.app993834;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of some actions, and waits for them while the main looper runs. */
class LocalBroadcasts extends BroadcastReceiver {
    /**
     * Filled in arrival order on the main thread, so await takes the oldest match first.
     */
    final List<Intent> received = new ArrayList<>();

    LocalBroadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The default category is added because a filter matches an intent only if it holds every
        // category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** Waits up to ten seconds for the next broadcast of an action after those already taken. */
    Intent await(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing inside the for-each loop works only because the method returns at
                    // once, before the iterator moves again.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    int count(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }
}
