package com.valmelia.maknin.algerie;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens that one activity opens from another.
 */
public final class Navigator {
    private Navigator() {
    }

    public static void launch(Activity activity, Intent intent) {
        // Throws ActivityNotFoundException when no activity matches the intent.
        activity.startActivity(intent);
    }
}
