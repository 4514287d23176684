/*
 * Two static helpers that turn the application's label into text.
 */
package com.dorvezo.iza;

import android.content.Context;

/** The app's name, which share texts use when there is no track to tell about. */
public final class AppUtils {

    private AppUtils() {
    }

    /** The string resource id of the application's label. */
    public static int getLabelRes(Context context) {
        // labelRes is 0 when the manifest label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The text of a name resource id from getLabelRes. */
    public static String getName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
