/*
 * Loads no ad; load() only hides a container that is not null, and reset() does nothing.
 */
package com.dorvezo.iza;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the content-ad network, which this build does not have: it serves no ad, so the
 * ad container stays empty and gone.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a content ad into the container; keeps the container (may be null) hidden. */
    public static void load(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    /** Would let ads load again after the screen comes back; there is nothing to re-arm. */
    public static void reset() {
    }
}
