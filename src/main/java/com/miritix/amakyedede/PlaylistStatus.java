/*
 * Loading can end FRESH, STALE, NOT_FOUND, errored or cancelled; expanding and saving have fewer
 * outcomes, and saving cannot be cancelled.
 */
package com.miritix.amakyedede;

/**
 * Status of the last request a playlist manager handled. Stored and broadcast by name, so the
 * constant names must not change.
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
