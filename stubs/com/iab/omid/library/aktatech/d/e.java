/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. Argument checks.
 */
package com.iab.omid.library.aktatech.d;

public final class e {
    private e() {
    }

    /**
     * @throws IllegalArgumentException with the given message when the value is null.
     */
    public static void a(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
