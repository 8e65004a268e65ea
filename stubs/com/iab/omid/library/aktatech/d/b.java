/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. Keeps the display density, to turn view sizes from pixels into density-independent units.
 */
package com.iab.omid.library.aktatech.d;

import android.content.Context;

public final class b {
    private static float density = 1.0f;

    private b() {
    }

    public static void a(Context context) {
        if (context != null) {
            density = context.getResources().getDisplayMetrics().density;
        }
    }
}
