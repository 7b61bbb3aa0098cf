package com.dormelio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN: the ad network is not rebuilt here. This plain stand-in shows no ad and leaves the
 * ad layout empty, so that the screen's own code runs as it would beside an ad.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
