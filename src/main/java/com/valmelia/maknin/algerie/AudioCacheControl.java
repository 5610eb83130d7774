package com.valmelia.maknin.algerie;

/**
 * Implemented by AudioCacheService.
 */
public interface AudioCacheControl {

    /**
     * Told when an item of the cache changes state; file is the item's key (its uri).
     */
    interface StatusListener {
        /**
         * Called outside the map's lock, on the thread that set the state, and only when the state
         * really changed.
         */
        void onStatusChanged(String file, CacheItem.ItemState state);
    }
}
