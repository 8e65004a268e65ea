/*
 * Keeps a one-way activation flag and a fixed version string. The context-taking method first
 * passes the context to a check, returns at once if the flag is already set, and otherwise sets
 * the flag before handing the context to four other components in a fixed order.
 */
package com.iab.omid.library.aktatech;

import android.content.Context;

import com.iab.omid.library.aktatech.b.b;
import com.iab.omid.library.aktatech.b.d;
import com.iab.omid.library.aktatech.b.f;
import com.iab.omid.library.aktatech.d.e;

public class b_2 {

    /**
     * Returns the version of the OMID Library.
     * @return Version of the OMID Library
     */
    String a() {
        return "1.3.28-Aktatech";
    }


    private boolean a;

    boolean b() { return a; }
    void a(boolean a) { this.a = a; }

    void a(Context context) {
        b(context);
        if (b()) {
            return;
        }

        // The flag is raised before the four calls below, so if one of them throws, later calls
        // still return early and the rest are not retried.
        a(true);

        f.a().a(context);
        b.a().a(context);
        com.iab.omid.library.aktatech.d.b.a(context);
        d.a().a(context);
    }

    private void b(Context context) {
        e.a(context, "Application Context cannot be null");
    }
}
