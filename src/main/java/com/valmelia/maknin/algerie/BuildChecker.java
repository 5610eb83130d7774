package com.valmelia.maknin.algerie;

import android.os.Build;

/**
 * Checks what the platform this runs on can do.
 */
public final class BuildChecker {
    private BuildChecker() {
    }

    /**
     * The gallery sets wallpapers through WallpaperManager, which the platform has from API 5.
     */
    public static boolean isWallpaperUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
