package com.mivorio.dev230101.app311123;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's playback settings, kept in the app's default preferences file.
 */
final class PodcastPreferences {
    /**
     * The preference holding the name of a PlayerType.
     */
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none, or an unknown one, is stored.
     */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String name = preferences.getString(PLAYER_TYPE, null);
        if (name != null) {
            for (PlayerType type : PlayerType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return PlayerType.STREAM;
    }
}
