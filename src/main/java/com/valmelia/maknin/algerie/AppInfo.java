package com.valmelia.maknin.algerie;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app and of its screens.
 */
public final class AppInfo {

    /**
     * Holds static helpers only, so it has no instances.
     */
    private AppInfo() {
    }

    /** The screen's position in R.array.activity_000_classes, -1 when it is not listed. */
    public static int getTitleIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Compares with the runtime class of the context, so it gives -1 unless the context is
            // a listed activity itself.
            if (classes[i].equals(context.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen at that index, or the app's title when the index names none. */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                // Reads the label of that activity's manifest entry. A listed class that is not
                // declared falls back to the app's title.
                return packageManager.getActivityInfo(new ComponentName(context, classes[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's title
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
