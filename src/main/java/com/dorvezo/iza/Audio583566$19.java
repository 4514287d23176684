package com.dorvezo.iza;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast (1 is LENGTH_LONG).
 */
final class Audio583566$19 implements Runnable {
    final Audio583566 outer;

    Audio583566$19(Audio583566 audio583566) {

        outer = audio583566;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
