package com.dorvezo.iza;

/**
 * Copies a loaded TrackInfo into the activity's track info fields, then shows dialog 2.
 */
final class Audio605660$17 implements LoadCallback {
    final Audio605660 this$0;
    final AudioItem item;

    Audio605660$17(Audio605660 paramAudio605660, AudioItem paramAudioItem) {
        this$0 = paramAudio605660;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
        this$0.removeDialog(3);
        this$0.unlockOrientation();
        this$0.trackInfoTitle = item.title;
        // A null TrackInfo clears artist, album and year, so values from a previously shown item
        // don't appear in this dialog.
        if (paramTrackInfo != null) {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setTrackInfoLastfm();
        this$0.showingTrackInfo = true;
        this$0.setSoftKeysForPlayer();
        this$0.showDialog(2);
    }
}
