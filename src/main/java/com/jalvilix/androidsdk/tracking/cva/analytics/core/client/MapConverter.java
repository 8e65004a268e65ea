/*
 * Both methods return new maps and never change their inputs; a null input gives an empty map, not
 * null.
 */
package com.jalvilix.androidsdk.tracking.cva.analytics.core.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts metadata maps for the session: caller values to strings, and caller field names to
 * wire keys.
 */
public class MapConverter {

    /**
     * Each value as its string form; a null value stays null.
     */
    public static HashMap<String, String> convert(HashMap<String, Object> map) {
        HashMap<String, String> converted = new HashMap<String, String>();
        if (map == null) {
            return converted;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Uses toString, so an Integer 12 becomes "12".
            converted.put(entry.getKey(), value == null ? null : value.toString());
        }
        return converted;
    }

    /**
     * Keeps the fields whose name keyMap holds, stored under keyMap's wire key for that name,
     * e.g. "media_id" becomes "a:id". Other fields are left out.
     */
    public static HashMap<String, String> convert(HashMap<String, String> keyMap, HashMap<String, String> fields) {
        HashMap<String, String> converted = new HashMap<String, String>();
        if (keyMap == null || fields == null) {
            return converted;
        }
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Fields with no entry in keyMap are dropped and null values are kept. If two names
            // map to the same wire key, which one wins depends on HashMap iteration order.
            String wireKey = keyMap.get(entry.getKey());
            if (wireKey != null) {
                converted.put(wireKey, entry.getValue());
            }
        }
        return converted;
    }
}
