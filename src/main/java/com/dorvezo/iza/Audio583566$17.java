package com.dorvezo.iza;

/**
 * Opens the track info dialog for the captured item once metadata lookup completes.
 */
final class Audio583566$17 implements MetadataCallback {
    final Audio583566 outer;
    final AudioItem item;

    Audio583566$17(Audio583566 audio583566, AudioItem audioItem) {

        outer = audio583566;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata m) {
        outer.removeDialog(3);
        Audio583566.clearLoadingState(outer);
        outer.trackInfoTitle = item.title;
        // Null metadata gives empty strings, so no field is null or left over from a previously
        // shown track.
        if (m != null) {
            outer.trackInfoArtist = m.artist;
            outer.trackInfoAlbum = m.album;
            outer.trackInfoYear = m.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared so stream info from an earlier item does not appear.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields are populated before showDialog so the dialog opens with this item's values.
        Audio583566.populateTrackInfo(outer);
        outer.showingTrackInfo = true;
        Audio583566.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
