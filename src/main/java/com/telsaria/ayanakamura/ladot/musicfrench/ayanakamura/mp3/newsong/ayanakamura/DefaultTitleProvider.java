/*
 * Gives the resource id of the app's label, then turns an id into a title, falling back to the
 * loaded label.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.content.Context;

/** The app's title, used when a share has no track to name. */
public final class DefaultTitleProvider {
    private DefaultTitleProvider() {
    }

    /** The string resource of the app's label. */
    public static int resolve(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        // labelRes is 0 when the label isn't a resource, so any id of 0 or less loads the label
        // through the package manager.
        return (titleId > 0) ? context.getString(titleId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
