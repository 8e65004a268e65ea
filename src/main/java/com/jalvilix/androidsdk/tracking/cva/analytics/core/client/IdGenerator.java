/*
 * Each call returns a new random UUID in its standard dashed text form.
 */
package com.jalvilix.androidsdk.tracking.cva.analytics.core.client;

import java.util.UUID;

/**
 * Random ids for sessions and users.
 */
public class IdGenerator {
    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
