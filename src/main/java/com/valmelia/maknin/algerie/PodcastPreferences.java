package com.valmelia.maknin.algerie;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's podcast settings, kept in the "PodcastPreferences" shared preferences. */
public final class PodcastPreferences
{
    private static final String PREFS_NAME = "PodcastPreferences";
    private static final String KEY_PLAYBACK_MODE = "PLAYBACK_MODE";
    
    private PodcastPreferences()
    {
    }
    
    /** The saved playback mode, stored by enum name; STREAM when none is saved. */
    public static PlaybackMode getPlaybackMode(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException for a stored name that is no PlaybackMode
        // constant, so renaming a constant breaks saved settings.
        return PlaybackMode.valueOf(prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
