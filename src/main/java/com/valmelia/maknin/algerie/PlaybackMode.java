package com.valmelia.maknin.algerie;

/** How remote podcast tracks are played: streamed while playing, or downloaded first. */
public enum PlaybackMode
{
    /**
     * Also the mode used when PodcastPreferences holds none.
     */
    STREAM,
    DOWNLOAD
}
