/*
 * Lists the stages and outcomes of loading, expanding and saving a playlist, which a manager
 * reports and screens read back.
 */
package com.mivorio.dev413647.app993834;

/**
 * The state of a playlist manager's last job, stored by name in its preferences so the screens can
 * read it across restarts.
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
