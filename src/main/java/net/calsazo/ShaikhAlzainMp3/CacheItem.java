/*
 * Holds a cache entry's public, mutable fields and the CacheState values, each of which is bound
 * to the string resource that labels it. empty() hands out one shared default entry.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;

/**
 * One entry of the audio cache: the state of an episode's file and where it is stored.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.cache_state_none),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        READY(R.string.cache_state_ready),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for this state, empty for NONE.
         */
        public String getLabel(Context context) {
            // The label is looked up through the context on every call, so it follows the app's
            // current language.
            return context.getString(labelId);
        }
    }

    /**
     * This one instance stands for every missing key. Its fields are public and mutable, so any
     * change to it would show for all of those keys.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True once the file is completely downloaded to filePath.
     */
    public boolean completed;
    /**
     * A new entry starts as NONE, with an empty path and no saved position.
     */
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    /**
     * The saved playback position in milliseconds, -1 when none is stored.
     */
    public int progress = -1;

    /**
     * The item of a key that the cache does not hold. It must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
