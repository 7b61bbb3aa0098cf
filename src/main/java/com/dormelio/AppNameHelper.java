package com.dormelio;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
public final class AppNameHelper {
    private AppNameHelper() {
    }

    /**
     * The app has one name, at index 0.
     */
    static int getNameIndex(Context context) {
        return 0;
    }

    static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
