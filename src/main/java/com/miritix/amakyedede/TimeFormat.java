/*
 * Converts milliseconds to a clock-style string, dropping any fraction of a second.
 */
package com.miritix.amakyedede;

import java.util.Locale;

/**
 * Formats a play time for the time labels.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on; 0 gives "0:00".
     */
    public static String format(int ms) {
        // Negative input counts as 0, and integer division truncates, so 59,999 ms gives "0:59".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // 3,725,000 ms is 3725 s: 1 hour, 62 % 60 = 2 minutes and 5 s, giving "1:02:05".
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
