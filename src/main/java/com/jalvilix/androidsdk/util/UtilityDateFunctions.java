/*
 * Turns a millisecond count into a clock string, dropping leftover milliseconds.
 */
package com.jalvilix.androidsdk.util;

import java.util.Locale;

/**
 * Time formatting helpers.
 */
public class UtilityDateFunctions {

    /**
     * @param ms a duration in milliseconds
     * @return "H:MM:SS" from one hour on, "MM:SS" below
     */
    public static String getTimeString(long ms) {
        // Negatives become 0. 3,725,000 ms gives 3725 s, so "1:02:05", and 65,400 ms gives
        // "01:05". Hours never wrap: 25 h shows "25:00:00".
        long totalSeconds = Math.max(0, ms) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
