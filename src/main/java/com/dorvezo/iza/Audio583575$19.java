package com.dorvezo.iza;

import android.widget.Toast;

final class Audio583575$19 implements Runnable {
    final Audio583575 this$0;

    Audio583575$19(Audio583575 paramAudio583575) {
        this$0 = paramAudio583575;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast in place of track info.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
