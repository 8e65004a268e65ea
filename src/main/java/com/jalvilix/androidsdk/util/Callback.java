package com.jalvilix.androidsdk.util;

/**
 * A callback interface to be used in different areas of the program.
 *
 */
public interface Callback {
    /**
     * The meaning of param and of the return value is set by each caller.
     */
    Object call(Object param);
}
