/*
 * Static lookups of player settings that take a Context; the one present ignores the context and
 * returns a constant.
 */
package com.miritix.amakyedede;

import android.content.Context;

/**
 * The player settings of the app.
 */
public class PodcastPreferences {

    /**
     * The player type to use. There is no setting for it, so it is always {@link PlayerType#STREAM}.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
