/*
 * Reads the player type from the default shared preferences and falls back to STREAM when it is
 * unset.
 */
package com.mivorio.dev413647.app993834;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's listening preferences. */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
