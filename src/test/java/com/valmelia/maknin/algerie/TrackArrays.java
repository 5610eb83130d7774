package com.valmelia.maknin.algerie;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A test's own track list: under @Config(shadows = TrackArrays.class) the audio screen's four track
 * arrays, for the screen and the playlist manager alike, are those that set() gives.
 */
@Implements(Resources.class)
public class TrackArrays extends ShadowResources {

    /**
     * Null until set() runs, so a track-array lookup before that throws NullPointerException.
     */
    private static String[][] arrays;

    @RealObject
    private Resources real;

    static void set(String[] files, String[] titles, String[] descriptions, String[] types) {
        // Kept in the order of the id list in getStringArray, stored as given, with no check that
        // the lengths agree.
        arrays = new String[][] {files, titles, descriptions, types};
    }

    @Implementation
    protected String[] getStringArray(int id) {
        int index = Arrays.asList(R.array.Audio251538_track_files, R.array.Audio251538_track_titles,
                R.array.Audio251538_track_descriptions, R.array.Audio251538_track_types).indexOf(id);
        // Other ids go to the real method; @Direct skips this shadow, so the call does not come
        // back here.
        return index < 0 ? reflector(Real.class, real).getStringArray(id) : arrays[index];
    }

    @ForType(Resources.class)
    public interface Real {
        @Direct
        String[] getStringArray(int id);
    }
}
