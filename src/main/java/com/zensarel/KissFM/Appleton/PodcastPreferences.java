/*
 * Reads the saved playback mode from the default shared preferences, or STREAM when none is set.
 */
package com.zensarel.KissFM.Appleton;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the audio preferences of the app.
 */
final class PodcastPreferences {
    private PodcastPreferences() {}

    static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("playback_mode", PlaybackMode.STREAM.name());
        // Throws when the stored name matches no constant.
        return PlaybackMode.valueOf(name);
    }
}
