/*
 * Reads the player type from the package's default SharedPreferences file, named after the package
 * plus "_preferences".
 */
package com.mivorio.dev605259.app891864;

import android.content.Context;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // With no stored value this is STREAM. A stored name that is not a PlayerType constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
