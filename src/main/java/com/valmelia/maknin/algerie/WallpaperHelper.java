package com.valmelia.maknin.algerie;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Chooses how the gallery sets a photo as the wallpaper.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /**
     * The photo goes through the "set as" chooser, where the user picks the app that crops and
     * sets it. (Only platforms before Gingerbread, below the app's minSdk 21, set it directly.)
     */
    public static boolean isChooserPreferred() {
        // Always true, so callers never take the direct-setting route.
        return true;
    }

    /**
     * The system wallpaper picker, which ships from API 7, is there at the app's minSdk 21.
     */
    public static boolean canHandleFallback() {
        return true;
    }

    /**
     * Opens the system wallpaper picker. The photo was already copied to Pictures, so the user
     * can pick it there. Without a picker the user is told the wallpaper was not set.
     */
    public static void handleFallback(Activity activity) {
        try {
            // The intent carries no photo. The user must find the copy in Pictures.
            activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
        } catch (ActivityNotFoundException e) {
            // The user learns of the failure only from this toast.
            Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }
}
