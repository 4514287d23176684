package com.dorvezo.iza;

/**
 * Passes stream info back to Audio583566 for the captured item.
 */
final class Audio583566$16 implements ShoutcastFetchTask.InfoCallback {
    final Audio583566 outer;
    final AudioItem item;

    Audio583566$16(Audio583566 audio583566, AudioItem audioItem) {

        outer = audio583566;
        item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Audio583566.access$3300(outer, item, info);
    }

    @Override
    public final void onError(String msg, int errorCode) {
        // Only error codes -3 and -1 store the message in lastBadHtml; other errors are ignored
        // here.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = msg;
        }
    }
}
