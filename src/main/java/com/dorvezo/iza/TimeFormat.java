/*
 * Turns millisecond counts into minute:second labels.
 */
package com.dorvezo.iza;

import java.util.Locale;

/**
 * Formats positions and durations in milliseconds as "m:ss", e.g. 65000 gives "1:05".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * A negative value (no position or unknown duration) gives "0:00".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes are not capped, so 3600000 gives "60:00"; Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
