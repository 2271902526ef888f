/*
 * Describes a playlist track by URI, display fields and kind, and lets it pass between components
 * as a Parcelable. TrackType maps the words of the track-types arrays to kinds. The kind alone
 * decides whether a track can be cached, is an asset, or has a shareable URL. isSameItem compares
 * tracks by uri, kind and title.
 */
package com.miritix.amakyedede;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a path under the playlist folder in the app's assets, or an
 * http URL; it is also the key of the track in the offline cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in the track-types arrays as one of the words "asset", "file",
     * "stream" or "podcast".
     */
    public enum TrackType {
        /** A clip bundled in the app's assets, opened as folder/uri. */
        ASSET("asset"),
        /** A remote audio file: it can be cached, and its URL can be shared. */
        FILE("file"),
        /** A live stream: never cached or set as a ringtone; its status page gives track info. */
        STREAM("stream"),
        /** A podcast feed (RSS 2.0): expanding the playlist turns its episodes into file tracks. */
        PODCAST("podcast");

        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Returns the type named by a word of the track-types arrays.
         *
         * @throws IllegalArgumentException for an unknown word
         */
        public static TrackType fromWord(String word) {
            // Matching is exact and case-sensitive; a null word matches nothing, so it also
            // throws.
            for (TrackType type : values()) {
                if (type.word.equals(word)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    /**
     * Must not be null when the item is parcelled, because writeToParcel calls name() on it.
     */
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A placeholder that matches no real item.
     */
    public static AudioItem empty() {
        // The empty uri makes isSameItem false for it and for anything compared with it.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    public boolean isCacheable() {
        return trackType == TrackType.FILE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * The path of an asset track in the app's assets: folder/uri, or the uri alone when the
     * folder is null or empty.
     */
    String assetPath(String folder) {
        // Example: folder clips and uri a.mp3 give clips/a.mp3.
        return folder != null && !folder.isEmpty() ? folder + "/" + uri : uri;
    }

    /**
     * True for tracks whose uri is a remote URL, which share texts may carry.
     */
    public boolean hasShareableUrl() {
        return trackType == TrackType.FILE || trackType == TrackType.STREAM;
    }

    /**
     * True when other is the same track: same uri, kind and title. The empty item and null match
     * nothing.
     */
    public boolean isSameItem(AudioItem other) {
        // Description, artist, album and year are not compared, so a retitled track counts as a
        // different item while a changed description does not.
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri)
                && trackType == other.trackType && equal(title, other.title);
    }

    /**
     * Null-safe {@link #isSameItem}: false when either item is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match the read order in CREATOR: uri, title, description,
        // kind, artist, album, year. A field added to one must be added at the same place in the
        // other.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // Writes the enum constant's name (e.g. FILE), not its word, because CREATOR reads it back
        // with valueOf.
        dest.writeString(trackType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the first three reads are
            // uri, title and description in the order written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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
