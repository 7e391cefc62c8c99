/*
 * Lets the episode list look up an item's cache state and saved position by key, and lets callers
 * hear about state changes through StatusListener.
 */
package net.calsazo.ShaikhAlzainMp3;

/**
 * What the episode list asks of the audio cache for each row.
 */
public interface CacheConnection {

    CacheItem.CacheState getStatus(String key);

    /**
     * The saved playback position of the item in milliseconds, -1 when none is stored.
     */
    int getProgress(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
