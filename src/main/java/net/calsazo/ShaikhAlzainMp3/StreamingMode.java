/*
 * Renaming a constant breaks preference values already stored under its old name.
 */
package net.calsazo.ShaikhAlzainMp3;

/**
 * How an episode is played: streamed from its address, or downloaded to the cache first. The
 * names are stored in the DEFAULT_PLAY_MODE preference.
 */
public enum StreamingMode {
    STREAM,
    DOWNLOAD
}
