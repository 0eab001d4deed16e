package com.mivorio.dev605259.app891864;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The url is its key: a stream or file address, or an asset path under
 * the playlist's folder.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track; a _track_types array entry is the lower-case name of one of them.
     */
    public enum TrackType {
        /** A live stream, played by url and queried for its station status. */
        STREAM,
        /** A track bundled in the app's assets. */
        ASSET,
        /** A remote track played by url; its url is shared with it. */
        LINK,
        /** A remote file that can be downloaded into the cache. */
        FILE;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String url;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The sentinel for "no item"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    public boolean isWebLink() {
        return type == TrackType.LINK;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return (other != null) && url.equals(other.url);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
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
