/*
 * Reads the player setting from the app's default shared preferences.
 */
package com.dorvezo.iza;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The "player_type" preference holds a PlayerType name; STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string names no PlayerType.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
