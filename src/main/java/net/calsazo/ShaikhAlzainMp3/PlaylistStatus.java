/*
 * Lists each stage of a playlist's load, expand and save cycles, each with its running, done,
 * error and cancelled outcomes.
 */
package net.calsazo.ShaikhAlzainMp3;

/**
 * The state a playlist manager is in. The managers store its name in their preferences, so the
 * constant names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
