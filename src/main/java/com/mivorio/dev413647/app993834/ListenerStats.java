/*
 * Holds one immutable snapshot of a stream's listener counts, bitrate and current title, built
 * within this package from a parsed statistics line.
 */
package com.mivorio.dev413647.app993834;

/** The listener statistics a SHOUTcast server gives on its /7.html page. */
public class ListenerStats {
    /**
     * All counts are zero and the title is empty.
     */
    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the stream is up, 0 when the server has no source. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Kept exactly as parsed, untrimmed, and may contain commas.
     */
    private final String songTitle;

    /**
     * Package-private, so only this package builds instances; the arguments follow the order of
     * the fields on the page.
     */
    ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                  int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No statistics: the one shared instance, so callers may compare with it. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
