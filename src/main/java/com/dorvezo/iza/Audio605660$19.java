package com.dorvezo.iza;

import android.widget.Toast;

final class Audio605660$19 implements Runnable {
    final Audio605660 this$0;

    Audio605660$19(Audio605660 paramAudio605660) {
        this$0 = paramAudio605660;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast in place of track info.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
