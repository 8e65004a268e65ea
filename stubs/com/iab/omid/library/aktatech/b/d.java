/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. Keeps whether the app's process is in the foreground.
 */
package com.iab.omid.library.aktatech.b;

import android.app.ActivityManager;
import android.content.Context;

public final class d {
    private static final d instance = new d();
    private boolean foreground;

    private d() {
    }

    public static d a() {
        return instance;
    }

    public void a(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        foreground = info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
