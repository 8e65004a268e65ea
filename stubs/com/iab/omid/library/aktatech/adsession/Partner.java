/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. The integration partner's name and version.
 */
package com.iab.omid.library.aktatech.adsession;

import com.iab.omid.library.aktatech.d.e;

public final class Partner {
    private final String name;
    private final String version;

    private Partner(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static Partner createPartner(String name, String version) {
        e.a(name, "Name is null");
        e.a(version, "Version is null");
        if (name.trim().isEmpty() || version.trim().isEmpty()) {
            throw new IllegalArgumentException("Name and version must not be empty");
        }
        return new Partner(name, version);
    }
}
