package com.valmelia.maknin.algerie;

import android.content.Context;

/**
 * Gives a screen an id for the content it shows: the id of the screen's title string,
 * "&lt;ActivityName&gt;_activity_title", or 0 when there is no such string.
 */
public final class ContentIdProvider {
    private ContentIdProvider() {
    }

    public static int getId(Context context) {
        // Uses the runtime class, e.g. MainActivity looks up MainActivity_activity_title;
        // getIdentifier returns 0 if absent.
        return context.getResources().getIdentifier(
                context.getClass().getSimpleName() + "_activity_title", "string",
                context.getPackageName());
    }
}
