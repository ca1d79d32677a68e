/*
 * Keeps every ad slot empty: loadContentAd clears and hides the layout it is given, and reset has
 * nothing to undo.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad layout
 * empty and hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            // GONE rather than INVISIBLE, so the empty layout takes no room on the screen.
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    public static void reset() {
    }
}
