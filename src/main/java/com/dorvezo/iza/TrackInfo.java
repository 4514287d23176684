/*
 * Captures four tag values from a MediaMetadataRetriever at construction; the retriever must have
 * its data source set first.
 */
package com.dorvezo.iza;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an asset or remote file, shown in the track info dialog. Any field may be null when the
 * file has no such tag.
 */
final class TrackInfo {
    final String title;
    final String album;
    final String artist;
    final String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag; the year stays the tag's text, not a
        // number.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
