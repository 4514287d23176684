package com.dorvezo.iza;

final class Audio605660$18 implements Runnable {
    final Audio605660 this$0;
    final AudioItem item;

    Audio605660$18(Audio605660 paramAudio605660, AudioItem paramAudioItem) {
        this$0 = paramAudio605660;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.unlockOrientation();
        this$0.setSoftKeysForPlayer();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setTrackInfoLastfm();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
