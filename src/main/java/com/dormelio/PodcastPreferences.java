/*
 * Player preferences: getPlayerType ignores its context and always answers STREAM.
 */
package com.dormelio;

import android.content.Context;

/**
 * The app's player preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
