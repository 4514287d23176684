/*
 * Lists the phases of loading, expanding and saving, each with its running, done, cancelled and
 * error states.
 */
package com.dorvezo.iza;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE. The managers store it by name in
 * their shared preferences, so renaming a constant affects values already stored.
 */
public enum ExpandStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
