package com.jalvilix.androidsdk.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * A profiler to track method durations.
 *
 */
public class AnvtProfiler {

    /**
     * Start times are kept per key in one unsynchronized static map.
     */
    private final static String TAG = AnvtProfiler.class.getSimpleName();
    // Map storing the started time of each tracking method.
    private static Map<String, Long> methodTimes = new HashMap<>();

    /**
     * Starts tracking the given method.
     * @param key Method name
     */
    public static void startMethodTracking(String key) {
        // Starting a key again overwrites its earlier start time.
        methodTimes.put(key, System.currentTimeMillis());
    }

    /**
     * Stops tracking for the given method.
     * @param key Method name
     */
    public static void stopMethodTracking(String key) {
        // Removing the key means each start is reported once; a stop without a start logs nothing.
        Long startTime = methodTimes.remove(key);
        if (startTime == null)
            return;
        // Wall clock time, so a change to the system clock skews the result.
        long estimatedTime = System.currentTimeMillis() - startTime;

        Log.d(TAG, "[ANVT] " + key + " is tracked for " + estimatedTime + " ms.");
    }

}
