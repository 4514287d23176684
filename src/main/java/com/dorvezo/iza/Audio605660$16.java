package com.dorvezo.iza;

/**
 * Only error codes -3 and -1 record the text; any other code leaves lastBadHtml as it was.
 */
final class Audio605660$16 implements PlaylistListenerHolder.PlaylistListener {
    final Audio605660 this$0;
    final AudioItem item;

    Audio605660$16(Audio605660 paramAudio605660, AudioItem paramAudioItem) {
        this$0 = paramAudio605660;
        item = paramAudioItem;
    }

    @Override
    public final void onItemLoaded(PlaylistItem paramPlaylistItem) {
        this$0.showTrackInfo(item, paramPlaylistItem);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        if ((paramInt == -3) || (paramInt == -1))
            this$0.lastBadHtml = paramString;
    }
}
