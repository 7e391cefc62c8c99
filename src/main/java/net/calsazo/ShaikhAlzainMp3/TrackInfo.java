/*
 * An immutable group of five tag values, built only inside this package. year is kept as text and
 * is never parsed.
 */
package net.calsazo.ShaikhAlzainMp3;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackInfo {

    public final String song;
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    TrackInfo(String song, String artist, String album, String genre, String year) {
        this.song = song;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.year = year;
    }
}
