package com.valmelia.maknin.algerie;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

/**
 * Chooses how the gallery sets a photo as the wallpaper.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    /**
     * From Gingerbread the photo goes through the "set as" chooser, where the user picks the app
     * that crops and sets it. Older platforms get the photo set directly.
     */
    public static boolean isChooserPreferred() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * The system wallpaper picker, with static and live wallpapers, ships from API 7.
     */
    public static boolean canHandleFallback() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1;
    }

    /**
     * Opens the system wallpaper picker. The photo was already copied to Pictures, so the user
     * can pick it there. Without a picker the user is told the wallpaper was not set.
     */
    public static void handleFallback(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }
}
