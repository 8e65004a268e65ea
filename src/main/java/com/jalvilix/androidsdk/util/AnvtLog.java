/*
 * Static logging facade over android.util.Log that drops messages below the level in
 * JalvilixConfig.logLevel and prefixes each line with [ANVT]. Info messages also go to the
 * PlayerSession stored by setPlayer before being passed to d. Debug and error text is split into
 * 2000-character pieces, and each error is preceded by a line naming the calling class, file and
 * line.
 */
package com.jalvilix.androidsdk.util;

import android.util.Log;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.PlayerSession;

/**
 * API logging helper to dump logs from the API
 *
 */
public class AnvtLog {

    private static PlayerSession player;
    /**
     * Chunk size for d and e; a 4500-character message becomes lines of 2000, 2000 and 500
     * characters.
     */
    private static int maxChunkLength = 2000;

    public static void setPlayer(PlayerSession p) {
        player = p;
        // dump the version info once the player is set
        i("Jalvilix SDK", JalvilixSDK.getSDKVersionLong());
    }

    public static void i(String tag, String message) {
        if (JalvilixConfig.LogLevel.info.ordinal() < JalvilixConfig.logLevel)
            return;
        if (player != null)
            player.printDebug(message);
        // Passing to d means an info message reaches logcat only if the debug level also passes
        // the threshold.
        d(tag, message);
    }

    public static void d(String tag, String message) {
        if (JalvilixConfig.LogLevel.debug.ordinal() < JalvilixConfig.logLevel)
            return;
        // Runs length/2000 + 1 times, so an empty message still produces one line holding only the
        // prefix.
        for (int index = 0; index <= message.length() / maxChunkLength; index++) {
            int startPosition = index * maxChunkLength;
            int endPosition = (index + 1) * maxChunkLength;
            endPosition = endPosition > message.length() ? message.length() : endPosition;
            Log.d(tag, "[ANVT] " + message.substring(startPosition, endPosition));
        }
    }

    public static void e(String tag, String message) {
        if (JalvilixConfig.LogLevel.error.ordinal() < JalvilixConfig.logLevel)
            return;

        // Trace where the error is coming from
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        // Frame 3 is taken as the caller of e; wrapping e in another helper would shift which
        // frame is reported.
        Log.e(tag, "[ANVT] DEBUG at " + stacks[3].getClassName() + "(" + stacks[3].getFileName() + ":" + stacks[3].getLineNumber() + ") \n");

        for (int index = 0; index <= message.length() / maxChunkLength; index++) {
            int startPosition = index * maxChunkLength;
            int endPosition = (index + 1) * maxChunkLength;
            endPosition = endPosition > message.length() ? message.length() : endPosition;
            Log.e(tag, "[ANVT] " + message.substring(startPosition, endPosition));
        }
    }

    public static void w(String tag, String message) {
        if (JalvilixConfig.LogLevel.warning.ordinal() < JalvilixConfig.logLevel)
            return;

        Log.w(tag, "[ANVT] " + message);
    }

}
