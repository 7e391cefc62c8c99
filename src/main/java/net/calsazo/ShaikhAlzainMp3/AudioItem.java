/*
 * Holds a track's text fields, its length and its source, and classifies its address by scheme.
 * scheme takes the lowercased text before ://, and the is methods compare it. Items pass between
 * components as Parcelables, and isSameItem compares them by title and uri only. isFileCached asks
 * AudioCacheMap for the name the address would have in the cache folder.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One track of a playlist: a podcast episode, an audio file or a live stream. Where the audio is
 * comes from the form of its uri: an http(s) address is remote, android.resource:// a resource,
 * file:// or an absolute path a local file, and a plain relative name an asset in the playlist's
 * folder.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        FILE,
        LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance with an empty title and an empty uri.
     */
    private static final AudioItem EMPTY = new AudioItem("", "");

    public String title;
    public String uri;
    public String description;
    /**
     * The publication date as the feed gives it; DateParser reads it.
     */
    public String date;
    public String artist;
    public String album;
    public String author;
    /**
     * Length in seconds, 0 when unknown.
     */
    public int duration;
    /**
     * FILE unless set; the parcel stores its name.
     */
    public Source source = Source.FILE;

    public AudioItem(String title, String uri) {
        this.title = title;
        this.uri = uri;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        date = in.readString();
        artist = in.readString();
        album = in.readString();
        author = in.readString();
        duration = in.readInt();
        // Fields are read in the order writeToParcel writes them, so a change to one must be made
        // to the other.
        source = Source.valueOf(in.readString());
    }

    /**
     * The item that stands for no item. It must not be changed.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two items are the same when both are null or they have the same title and uri.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // For example, null and null count as the same; null and an item do not.
        return a == null ? b == null : a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        // Description, date, duration and the other fields do not count.
        return other != null && equal(title, other.title) && equal(uri, other.uri);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private String scheme() {
        int colon = uri == null ? -1 : uri.indexOf("://");
        return colon > 0 ? uri.substring(0, colon).toLowerCase() : "";
    }

    public boolean isRemote() {
        String scheme = scheme();
        return scheme.equals("http") || scheme.equals("https");
    }

    public boolean isResource() {
        return scheme().equals("android.resource");
    }

    public boolean isAsset() {
        // For example, intro.mp3 is an asset, /sdcard/a.mp3 is a path but not an asset, and an
        // empty uri is neither.
        return uri != null && uri.length() > 0 && scheme().isEmpty() && !uri.startsWith("/");
    }

    /**
     * A file on this device: a file:// address, an absolute path or an asset.
     */
    public boolean isLocalFile() {
        return scheme().equals("file") || (uri != null && uri.startsWith("/")) || isAsset();
    }

    /**
     * A downloaded copy of the item's file lies in the audio cache folder, whichever cache file
     * records it.
     */
    public boolean isFileCached() {
        // Checked only for remote items. The name depends only on uri, so any AudioCacheMap gives
        // it, and asking EMPTY adds nothing to a cache.
        return isRemote() && new File(AudioCacheMap.EMPTY.createFilePath(uri)).exists();
    }

    /**
     * True for an address that nothing here can play, an empty one included.
     */
    public boolean isUnsupported() {
        return !isRemote() && !isResource() && !isLocalFile();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(author);
        dest.writeInt(duration);
        dest.writeString(source.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
