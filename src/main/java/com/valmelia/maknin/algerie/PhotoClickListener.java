package com.valmelia.maknin.algerie;

/**
 * Receives taps on the gallery's thumbnails.
 */
public interface PhotoClickListener {
    /**
     * Called for a tap on a thumbnail, with that thumbnail's position.
     */
    void openPhotoAt(int position);
}
