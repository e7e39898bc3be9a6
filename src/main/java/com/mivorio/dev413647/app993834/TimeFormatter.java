/*
 * Turns milliseconds into minutes and zero-padded seconds and drops any partial second. Locale.US
 * keeps the digits ASCII on every device.
 */
package com.mivorio.dev413647.app993834;

import java.util.Locale;

/** Formats a playing time for the player bar. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", for example 75000 as "1:15"; an unknown (negative) time as "0:00". */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
