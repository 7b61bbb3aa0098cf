package com.dormelio;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts for layouts that adapt their column count to the screen.
 */
public final class DisplayUtils {
    /**
     * The width one column aims for, in dp.
     */
    private static final int REFERENCE_WIDTH_DP = 600;

    private DisplayUtils() {
    }

    /**
     * Columns adapt on screens at least as wide as the reference width, the large screens.
     */
    public static boolean isAdaptiveLayout(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= REFERENCE_WIDTH_DP;
    }

    /**
     * The reference width in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(REFERENCE_WIDTH_DP * metrics.density);
    }
}
