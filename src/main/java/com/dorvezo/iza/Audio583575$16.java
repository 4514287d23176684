package com.dorvezo.iza;

/**
 * Only error codes -3 and -1 record the URL; any other code leaves lastFailedUrl as it was.
 */
final class Audio583575$16 implements PlaylistListenerHolder.PlaylistListener {
    final Audio583575 this$0;
    final AudioItem item;

    Audio583575$16(Audio583575 paramAudio583575, AudioItem paramAudioItem) {
        this$0 = paramAudio583575;
        item = paramAudioItem;
    }

    @Override
    public final void onItemLoaded(PlaylistItem paramPlaylistItem) {
        this$0.showTrackInfo(item, paramPlaylistItem);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        if ((paramInt == -3) || (paramInt == -1))
            this$0.lastFailedUrl = paramString;
    }
}
