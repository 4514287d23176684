package com.dorvezo.iza;

/**
 * Shows the track info dialog with only title and description, leaving all metadata fields empty.
 */
final class Audio583566$18 implements Runnable {
    final Audio583566 outer;
    final AudioItem item;

    Audio583566$18(Audio583566 audio583566, AudioItem audioItem) {

        outer = audio583566;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio583566.clearLoadingState(outer);
        // Unlike the metadata callback, the dialog is prepared here before the fields are
        // assigned.
        Audio583566.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio583566.populateTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
