/*
 * Names the single playback mode the app supports.
 */
package com.mivorio.dev413647.app993834;

/** How tracks are played: streamed from their address. */
public enum PlayerType {
    STREAM
}
