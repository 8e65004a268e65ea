/*
 * Holds one shared static Boolean constant, fixed at false.
 */
package com.iab.omid.library.aktatech;

public final class a_2 {

    public static final Boolean a = false;

}
