package com.valmelia.maknin.algerie;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads attributes and colours from the screens' themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the theme attribute names, 0 when it names none. */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another resource gives
        // the final id. A literal value gives a resourceId of 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme made of the context's resources with the given style applied. */
    public static Resources.Theme resolveTheme(Context context, int themeResId) {
        // A new theme starts empty, so it holds only what the style applies.
        Resources.Theme theme = context.getResources().newTheme();
        // With force true, the style's values replace any the theme already holds.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        // This colour is used when the theme sets no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
    }

    public static int getAttrColor(Context context, int attr) {
        // A default of 0 cannot be told apart from an attribute that resolves to a fully
        // transparent colour.
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // The array is recycled even when getColor throws. It must not be used after this.
            array.recycle();
        }
    }
}
