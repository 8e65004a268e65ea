/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls.
 */
package com.iab.omid.library.aktatech.adsession;

public enum FriendlyObstructionPurpose {
    /**
     * Only OTHER in this stub; the library's FriendlyObstructionPurpose has more values.
     */
    OTHER
}
