/*
 * Hands out increasing request codes from one counter shared across the process.
 */
package com.mivorio.dev413647.app993834;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each new so that none replaces another. */
public final class NotificationIds {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        // The first call gives 1001, and concurrent callers each get a different value.
        return last.incrementAndGet();
    }
}
