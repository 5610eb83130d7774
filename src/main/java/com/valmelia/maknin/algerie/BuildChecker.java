package com.valmelia.maknin.algerie;

/**
 * Checks what the platform this runs on can do.
 */
public final class BuildChecker {
    /**
     * Only static checks here, so no instance is ever made.
     */
    private BuildChecker() {
    }

    /**
     * The gallery sets wallpapers through WallpaperManager, which the platform has from API 5,
     * so always at the app's minSdk 21.
     */
    public static boolean isWallpaperUnsupported() {
        return false;
    }
}
