/*
 * Holds one reading of a stream's status as final fields, filled through the package-private
 * constructor in the status page's order. empty() returns one shared instance whose counts are all
 * zero and whose name is blank. Callers tell that instance apart by identity, not by value, so a
 * real reading with the same numbers still counts as known.
 */
package net.calsazo.ShaikhAlzainMp3;

/**
 * What a Shoutcast server's status page tells of its live stream: whether a source is on air
 * (online is 1), the listener counts, the bitrate in kbps and the title of what is playing.
 */
public class ShoutcastInfo {

    /**
     * Built once, so every empty() call returns the same object and == comparisons against it
     * hold.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String name;

    /**
     * The values in the order of the status page.
     */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String name) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.name = name;
    }

    /**
     * The title of what the station is playing, "" when it gives none.
     */
    public String getName() {
        return name;
    }

    /**
     * The info of a stream whose status is unknown; callers test for it with ==.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
