/*
 * Holds one process-wide Android Context; DataPackager reads it to reach SharedPreferences.
 */
package com.jalvilix.androidsdk.config;

import android.content.Context;

public class AppContext {
    public static Context context;
}
