/*
 * Carries a track's address, display text and TrackType, plus artist, album and year fields that
 * start empty. sameAs decides whether two items are the same track: the same kind and the same
 * address, never the titles or tags. The order in which writeToParcel writes the fields is the
 * order CREATOR must read them.
 */
package com.mivorio.dev413647.app993834;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name inside the playlist's folder, a local file
 * path, or the address of a downloadable file, a live stream or a playlist file.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the resources name it in lower case (the track_types arrays). */
    public enum TrackType {
        ASSET, FILE, DOWNLOAD, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            // Only STREAM counts as live; PLAYLIST does not.
            return this == STREAM;
        }

        /** Reads a track_types entry; an unknown or empty entry is a local file. */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // Compared ignoring case after trimming, so " stream " gives STREAM, and null or
                // "" falls through to FILE.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * A shared placeholder that sameAs never matches, not even against itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    /**
     * Not constructor arguments; they stay empty until set, or are restored from a parcel.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.DOWNLOAD;
    }

    /** A remote track's address means something to whoever the track is shared with. */
    public boolean hasShareableUri() {
        return trackType == TrackType.DOWNLOAD || trackType == TrackType.STREAM;
    }

    /** The same track: the same address of the same kind. The empty item is the same as no track. */
    public boolean sameAs(AudioItem other) {
        // A null uri is never the same as anything, including another item with a null uri.
        return other != null && this != EMPTY && other != EMPTY && trackType == other.trackType
                && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false; a null second item is handled inside sameAs.
        return a != null && a.sameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // Written by name and read back with valueOf, so trackType must not be null when the item
        // is parcelled.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Description and type are read inside the call, after year, in the order they were
            // written; reading them in another order would shift every later field.
            AudioItem item = new AudioItem(uri, title, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
