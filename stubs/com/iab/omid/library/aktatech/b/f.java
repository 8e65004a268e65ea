/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. Keeps the application context for the library.
 */
package com.iab.omid.library.aktatech.b;

import android.content.Context;

public final class f {
    private static final f instance = new f();
    private Context applicationContext;

    private f() {
    }

    public static f a() {
        return instance;
    }

    public void a(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }
}
