/*
 * A plain holder for three tag strings; any field left unset stays null.
 */
package com.mivorio.dev413647.app993834;

/** The tags read from a track's file. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
