/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. Entry point: version and activation, both handled by b_2.
 */
package com.iab.omid.library.aktatech;

import android.content.Context;

public final class Omid {
    private static final b_2 library = new b_2();

    private Omid() {
    }

    public static String getVersion() {
        return library.a();
    }

    public static void activate(Context context) {
        library.a(context);
    }

    public static boolean isActive() {
        return library.b();
    }
}
