package com.valmelia.maknin.algerie;

/**
 * One entry of an AudioCacheMap, keyed there by the track's uri.
 */
public class CacheItem {

    public enum ItemState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
                            PLAYING, STREAMING, PAUSED, STOPPED }

    /** True while the downloaded file is on disk and must survive trimming of the map. */
    public boolean keep;
    /** Bare name of the downloaded file. */
    public String filename = "";
    /** Full path of the downloaded file. */
    public String path = "";
    /**
     * Volatile so a state set on one thread is seen by others without a lock.
     */
    public volatile ItemState state = ItemState.NONE;
    /** Download progress, as set by the caller. */
    public int progress;
    /** Where the player resumes this track, in ms. */
    public int resumePosition;

    /** A new item that belongs to no map. */
    static CacheItem empty() {
        // A fresh item starts in state NONE, not kept, with progress 0.
        return new CacheItem();
    }
}
