/*
 * Parcelable value for one playlist track: identity is uri plus type, the type decides how the
 * player and cache treat it, and the optional tag fields travel with it through the parcel. NONE
 * is a shared placeholder whose null uri never matches any track.
 */
package com.dorvezo.iza;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is an asset path relative to the playlist's folder, or the
 * http URL of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds named in the *_track_types resource arrays. A PLAYLIST entry is an M3U file whose
     * entries become tracks when the playlist is expanded; no AudioItem keeps that type.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        /** Parses an entry of a *_track_types array: "asset", "remote", "stream" or "playlist". */
        public static TrackType of(String name) {
            // Trims and upper-cases with Locale.ROOT, so " Remote " gives REMOTE whatever the
            // device language; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, null);

    /**
     * artist, album and year are not set by the constructor and stay null until filled, as
     * createFromParcel does.
     */
    public String title, description, artist, album, year, uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A remote file or a stream, whose URL anyone may open; asset paths are private. */
    public boolean hasPublicUri() {
        return (type == TrackType.REMOTE || type == TrackType.STREAM) && uri != null && !uri.isEmpty();
    }

    /** A remote file, which the cache can download. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE && uri != null && !uri.isEmpty();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The same uri and type; false for null and for none(). */
    public boolean isSameAs(AudioItem other) {
        // Titles and tags are ignored; two items with a null uri are never the same.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // A null a gives false, as a null b does.
        return a != null && a.isSameAs(b);
    }

    /** A placeholder that is the same as no track. */
    public static AudioItem none() {
        return NONE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order written here, uri, title, description, type, artist, album, year, is the order
        // createFromParcel reads.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum goes by name, with null kept as null.
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Declarators initialize left to right, so these four reads follow the write order.
            String uri = in.readString(), title = in.readString(), description = in.readString(),
                    type = in.readString();
            // valueOf rather than of: the name is taken exactly as written, with no trimming.
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
